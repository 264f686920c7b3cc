/*
 * Lets the user apply one vintage filter to an image and hands the result back through the shared
 * CommonStatus singleton. initData reads the source bitmap and edit key and builds the filter
 * list. initView then wires a horizontal filter list and a MagicImageDisplay over the GL view;
 * because it uses the adapter and bitmap made in initData, initData must run first. Each tap in
 * the list sets that filter on the display and marks the edit as adjusted. Confirming either
 * commits the filtered image asynchronously, finishing in onCommitted, or returns the untouched
 * source with change set to false.
 */
package com.nordevik.eserials;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.ImageEditConfig;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.nordevik.imageedit.bean.FilterInfo;
import com.seu.magicfilter.display.MagicImageDisplay;
import com.seu.magicfilter.filter.helper.MagicFilterType;
import com.seu.magicfilter.utils.MagicParams;

import java.util.ArrayList;

public class IEFilterVintageActivity extends IEToolsBaseActivity implements MagicFiltersAdapter.onFilterChangeListener, MagicImageDisplay.OnCommitFilterListener {
    private static final String TAG = IEFilterVintageActivity.class.getName();

    /**
     * Key the new step is recorded under in OperateHistoryUtil; it is 0 when the intent carries no
     * such extra.
     */
    private int mCurrentImageEditKey;
    private ArrayList<FilterInfo> mFilterList;
    private RecyclerView mFiltersRecyclerView;
    private MagicFiltersAdapter mFiltersAdapter;
    private Bitmap mSrcBitmap;
    private GLSurfaceView mGLSurfaceView;
    private MagicImageDisplay mMagicImageDisplay;
    /**
     * Last filter chosen; it starts as NONE and is what the display returns to when the compare
     * button is released.
     */
    private MagicFilterType mSelectFilterType;
    private CommonStatus mCommonStatus;
    private Bitmap mResultBitmap;


    @Override
    protected void onPause() {
        super.onPause();
        // The display is only built in initView, so these lifecycle forwards skip it until then.
        if (mMagicImageDisplay != null) {
            mMagicImageDisplay.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMagicImageDisplay != null) {
            mMagicImageDisplay.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMagicImageDisplay != null) {
            mMagicImageDisplay.onDestroy();
        }
    }


    @Override
    protected void setRootView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ie_filter_vintage);

    }

    @Override
    protected void initView() {
        // The list sits inside the filtersContainer view, so it is looked up through that parent.
        mFiltersRecyclerView = (RecyclerView) findViewById(R.id.filtersContainer).findViewById(R.id.filterRcv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mFiltersRecyclerView.setLayoutManager(layoutManager);
        mFiltersRecyclerView.setAdapter(mFiltersAdapter);
        mFiltersAdapter.setOnFilterChangeListener(this);
        setTopBarTitle(R.string.act_label_vintage);
        getBottomValueTv().setVisibility(View.GONE);
        mGLSurfaceView = (GLSurfaceView) findViewById(R.id.contentGlView);
        mMagicImageDisplay = new MagicImageDisplay(this.mContext, mGLSurfaceView);
        mMagicImageDisplay.setImageBitmap(mSrcBitmap);

        // The label starts at the name for NONE, which matches the first list entry that
        // initFilterList marks selected.
        setBottomName(ImageEditConfig.filterType2Name(MagicFilterType.NONE));

    }

    @Override
    public void onFilterChanged(MagicFilterType filterType, int position) {
        mSelectFilterType = filterType;
        // Any tap counts as an adjustment, even choosing NONE again, so confirming afterwards
        // commits rather than returning the source.
        mAdjust = true;
        mMagicImageDisplay.setFilter(filterType);
        setBottomName(ImageEditConfig.filterType2Name(filterType));
    }

    @Override
    public void onCommitted(Bitmap mResultBitmap) {
        // Runs when the display's commit finishes: the filtered bitmap is added as a history step
        // under the edit key, then published as the result with change set.
        OperateHistoryUtil.addStep(mCurrentImageEditKey, mResultBitmap);
        mCommonStatus.change = true;
        mCommonStatus.vHandlerResBp = mResultBitmap;
        finish();
    }

    @Override
    protected void initData() {
        mSelectFilterType = MagicFilterType.NONE;
        // The library's static context is stored here, before initView creates the
        // MagicImageDisplay.
        MagicParams.context = mContext;
        mFilterList = new ArrayList<FilterInfo>();
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, 0);
        mFiltersAdapter = new MagicFiltersAdapter(mContext);
        initFilterList();
        mFiltersAdapter.setFilterList(mFilterList);
    }

    private void initFilterList() {

        // Entry 0 is the unfiltered NONE choice and is preselected; the vintage types from
        // ImageEditConfig follow in array order, all unselected, so list position 1 is the first
        // vintage filter.
        FilterInfo info = new FilterInfo();
        info.mType = MagicFilterType.NONE;
        info.mSelected = true;
        mFilterList.add(info);

        MagicFilterType[] vintageFilterType = ImageEditConfig.getVintageFilterType();
        for (int i = 0; i < vintageFilterType.length; i++) {
            FilterInfo picFilterInfo = new FilterInfo();
            picFilterInfo.mType = vintageFilterType[i];
            picFilterInfo.mSelected = false;

            mFilterList.add(picFilterInfo);
        }
    }

    @Override
    protected void onTopBarCompareTouchDown() {
        // While the compare button is held the image shows unfiltered; with NONE chosen there is
        // nothing to compare, so the display is left alone.
        if (!mSelectFilterType.equals(MagicFilterType.NONE)) {
            mMagicImageDisplay.setFilter(MagicFilterType.NONE);
        }
    }

    @Override
    protected void onTopBarCompareTouchUp() {
        if (!mSelectFilterType.equals(MagicFilterType.NONE)) {
            mMagicImageDisplay.setFilter(mSelectFilterType);
        }
    }

    @Override
    protected void onClickExitDialogCancel() {
    }

    @Override
    protected void onClickExitDialogConfirm() {
        // An adjusted image is committed while the loading dialog shows, and onCommitted then
        // finishes; with no adjustment the source goes back as the result with change false.
        showLoadingDialog();
        if (mAdjust) {
            mMagicImageDisplay.commit(this);
        } else {
            mCommonStatus.change = false;
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            finish();
        }
    }

    @Override
    protected void onClickBottomBarConfirm() {
        // Same flow as the exit dialog's confirm.
        showLoadingDialog();
        if (mAdjust) {
            mMagicImageDisplay.commit(this);
        } else {
            mCommonStatus.change = false;
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            finish();
        }
    }

    @Override
    protected void onClickBottomLeft2() {

    }

    @Override
    protected void onClickBottomRight2() {

    }

}
