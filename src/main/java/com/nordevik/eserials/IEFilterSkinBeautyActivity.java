/*
 * Shows skin-beauty filters in a horizontal strip, renders the selected one live on a
 * GLSurfaceView through MagicImageDisplay, and passes the outcome back through the CommonStatus
 * singleton. initData prepares the adapter, the filter list and the source bitmap. initView wires
 * the strip, creates the display on that bitmap, and registers this activity for filter changes;
 * the activity lifecycle is relayed to the display. Confirming an adjusted image asks the display
 * to commit, and onCommitted stores the rendered bitmap, adds a history step and finishes; an
 * unadjusted exit returns the source with change cleared.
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

public class IEFilterSkinBeautyActivity extends IEToolsBaseActivity implements
        MagicFiltersAdapter.onFilterChangeListener, MagicImageDisplay.OnCommitFilterListener {

    private static final String TAG = IEFilterSkinBeautyActivity.class.getName();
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
     * Relays pausing to the display; the null check handles a callback while the display has not
     * been created.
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
        setContentView(R.layout.activity_ie_filter_skin_beauty);
    }

    @Override
    protected void initView() {
        // The RecyclerView sits inside the filtersContainer view, so it is found through that
        // view.
        mFiltersRecyclerView = findViewById(R.id.filtersContainer).findViewById(R.id.filterRcv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mFiltersRecyclerView.setLayoutManager(layoutManager);
        mFiltersRecyclerView.setAdapter(mFiltersAdapter);
        mFiltersAdapter.setOnFilterChangeListener(this);

        setTopBarTitle(R.string.act_label_skin_beauty);

        getBottomValueTv().setVisibility(View.GONE);

        mGLSurfaceView = (GLSurfaceView) findViewById(R.id.contentGlView);
        mMagicImageDisplay = new MagicImageDisplay(mContext, mGLSurfaceView);
        mMagicImageDisplay.setImageBitmap(mSrcBitmap);

        setBottomName(ImageEditConfig.filterType2Name(MagicFilterType.NONE));
    }

    /**
     * Any selection, NONE included, sets the adjusted flag, so confirming will render through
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
        // Static context for the filter library, assigned before the adapter and the display are
        // constructed.
        MagicParams.context = mContext;
        mFilterList = new ArrayList<>();
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
        // Falls back to 0 without the intent extra; onCommitted uses it to file the history step.
        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY,0);

        mFiltersAdapter = new MagicFiltersAdapter(mContext);
       initFilterList();
        mFiltersAdapter.setFilterList(mFilterList);
    }

    /**
     * Entry 0 is always NONE and starts selected; the skin-beauty types from ImageEditConfig
     * follow at positions 1 onward.
     */
    private void initFilterList(){
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.mType = MagicFilterType.NONE;
        filterInfo.mSelected = true;
        mFilterList.add(filterInfo);
        MagicFilterType[] skinBeautyFilterType = ImageEditConfig.getSkinBeautyFilterType();
        for (int i = 0; i < skinBeautyFilterType.length; i++) {
            filterInfo = new FilterInfo();
            filterInfo.mType = skinBeautyFilterType[i];
            filterInfo.mSelected = false;
            mFilterList.add(filterInfo);
        }
    }

    @Override
    protected void onTopBarCompareTouchDown() {
        // Pressing compare shows the image without its filter, unless NONE is selected and there
        // is no difference to show.
        if(!mSelectFilterType.equals(MagicFilterType.NONE)){
            mMagicImageDisplay.setFilter(MagicFilterType.NONE);

        }
    }

    @Override
    protected void onTopBarCompareTouchUp() {
        // Re-applies the chosen filter when compare is released.
        if(!mSelectFilterType.equals(MagicFilterType.NONE)){
            mMagicImageDisplay.setFilter(mSelectFilterType);
        }
    }

    @Override
    protected void onClickBottomBarConfirm() {
        showLoadingDialog();

        // An adjusted image is finished by onCommitted once the display returns the rendered
        // bitmap; the other branch finishes immediately with the source.
        if(mAdjust){
            mMagicImageDisplay.commit(this);
        }else{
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

    @Override
    protected void onClickExitDialogCancel() {

    }

    @Override
    protected void onClickExitDialogConfirm() {
        showLoadingDialog();

        // Mirrors the bottom-bar confirm, so the exit dialog also keeps a chosen filter.
        if(mAdjust){
            mMagicImageDisplay.commit(this);
        }else{
            mCommonStatus.change = false;
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            finish();
        }
    }

    /**
     * Callback from commit with the filtered bitmap: it is saved in history and as the shared
     * result, and the activity closes.
     */
    @Override
    public void onCommitted(Bitmap bitmap) {
        OperateHistoryUtil.addStep(mCurrentImageEditKey, bitmap);
        mCommonStatus.change = true;
        mCommonStatus.vHandlerResBp = bitmap;
        finish();
    }
}
