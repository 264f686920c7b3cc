/*
 * Offers a strip of extra image filters, previews the chosen one live on a GLSurfaceView through
 * MagicImageDisplay, and returns the result through the shared CommonStatus. initData builds the
 * filter adapter and its list. initView then attaches them, creates the display on the source
 * bitmap, and registers this activity for filter changes, while pause, resume and destroy are
 * forwarded to the display. On confirm, an adjusted image is rendered by the display and delivered
 * to onCommitted, which records history and finishes; otherwise the source is handed back
 * unchanged.
 */
package com.nordevik.eserials;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;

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

public class IEFilterOthersActivity extends IEToolsBaseActivity implements
        MagicFiltersAdapter.onFilterChangeListener, MagicImageDisplay.OnCommitFilterListener {

    private static final String TAG = IEFilterOthersActivity.class.getName();
    private MagicFilterType mSelectFilterType;

    private ArrayList<FilterInfo> mFilterList;
    private RecyclerView mFiltersRecyclerView;
    private MagicFiltersAdapter mFiltersAdapter;

    private GLSurfaceView mGLSurfaceView;
    private MagicImageDisplay mMagicImageDisplay;

    private Bitmap mResultBitmap;
    private Bitmap mSrcBitmap;

    private int mCurrentImageEditKey;

    private CommonStatus mCommonStatus;

    /**
     * Forwards pausing to the display; the null check covers a callback arriving while the display
     * does not exist yet.
     */
    @Override
    protected void onPause() {
        super.onPause();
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
        requestWindowFeature(getWindow().FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ie_filter_other);
    }

    @Override
    protected void initView() {
        // The RecyclerView is looked up inside the filtersContainer view rather than directly in
        // the activity layout.
        mFiltersRecyclerView = findViewById(R.id.filtersContainer).findViewById(R.id.filterRcv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mFiltersRecyclerView.setLayoutManager(layoutManager);
        mFiltersRecyclerView.setAdapter(mFiltersAdapter);
        mFiltersAdapter.setOnFilterChangeListener(this);
        setTopBarTitle(R.string.act_label_other);

        getBottomValueTv().setVisibility(View.GONE);

        mGLSurfaceView = (GLSurfaceView) findViewById(R.id.contentGlView);
        mMagicImageDisplay = new MagicImageDisplay(mContext, mGLSurfaceView);
        mMagicImageDisplay.setImageBitmap(mSrcBitmap);

        setBottomName(ImageEditConfig.filterType2Name(MagicFilterType.NONE));
    }

    /**
     * Any tap, including one on NONE, marks the edit as adjusted, so a later confirm goes through
     * commit.
     */
    @Override
    public void onFilterChanged(MagicFilterType mFilterType, int position) {
        mSelectFilterType = mFilterType;
        mAdjust = true;
        mMagicImageDisplay.setFilter(mFilterType);
        setBottomName(ImageEditConfig.filterType2Name(mFilterType));
    }

    @Override
    protected void initData() {
        mSelectFilterType = MagicFilterType.NONE;
        // Static context for the filter library, set before the adapter and the display are built.
        MagicParams.context = mContext;
        mFilterList = new ArrayList<>();
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
        // Defaults to 0 when the launching intent carries no edit type; onCommitted files the
        // history step under it.
        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY,0);
        mFiltersAdapter = new MagicFiltersAdapter(mContext);
        initFilterList();
        mFiltersAdapter.setFilterList(mFilterList);
    }

    /**
     * NONE always comes first and starts selected, so position 0 is the unfiltered image and the
     * configured types follow from position 1 in the order ImageEditConfig returns them.
     */
    private void initFilterList() {
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.mType = MagicFilterType.NONE;
        filterInfo.mSelected = true;
        mFilterList.add(filterInfo);
        MagicFilterType[] otherFilterType = ImageEditConfig.getOtherFilterType();
        for (int i = 0; i < otherFilterType.length; i++) {
            filterInfo = new FilterInfo();
            filterInfo.mType = otherFilterType[i];
            filterInfo.mSelected = false;
            mFilterList.add(filterInfo);
        }
    }

    @Override
    protected void onTopBarCompareTouchDown() {
        // While pressed, shows the unfiltered image; skipped when NONE is selected because there
        // is nothing to compare against.
        if(!mSelectFilterType.equals(MagicFilterType.NONE)){
            mMagicImageDisplay.setFilter(MagicFilterType.NONE);

        }
    }

    @Override
    protected void onTopBarCompareTouchUp() {

        // Puts the selected filter back on release.
        if(!mSelectFilterType.equals(MagicFilterType.NONE)){
            mMagicImageDisplay.setFilter(mSelectFilterType);
        }
    }

    @Override
    protected void onClickBottomLeft2() {

    }

    @Override
    protected void onClickBottomRight2() {

    }

    @Override
    protected void onClickExitDialogCancel() {

    }

    @Override
    protected void onClickExitDialogConfirm() {
        showLoadingDialog();

        // Adjusted images leave through commit, whose callback onCommitted finishes the activity;
        // only the unchanged path finishes here.
        if(mAdjust){
            mMagicImageDisplay.commit(this);
        }else{
            mCommonStatus.change = false;
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            finish();
        }
    }

    @Override
    protected void onClickBottomBarConfirm() {
        showLoadingDialog();

        // Same split as the exit-dialog confirm: commit hands off to onCommitted, otherwise the
        // source is restored and change is cleared.
        if(mAdjust){
            mMagicImageDisplay.commit(this);
        }else{
            mCommonStatus.change = false;
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            finish();
        }
    }

    /**
     * Receives the bitmap rendered by commit, records it as a history step, and makes it the
     * shared result before closing.
     */
    @Override
    public void onCommitted(Bitmap bitmap) {
        OperateHistoryUtil.addStep(mCurrentImageEditKey, bitmap);
        mCommonStatus.change = true;
        mCommonStatus.vHandlerResBp = bitmap;
        finish();
    }
}
