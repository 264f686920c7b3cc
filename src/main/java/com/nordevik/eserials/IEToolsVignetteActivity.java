/*
 * Applies a vignette adjustment to the shared source bitmap on the GPU and hands the result back
 * through the CommonStatus singleton. initData must run before initView, because initView attaches
 * mSrcBitmap and the filter group built from TunImageManager to the GPUImageView and reads the
 * manager for the slider defaults. Slider moves go to TunImageManager.adjust and trigger a
 * re-render, and the compare button swaps the manager between its original and current values. On
 * confirm, an adjusted image is rendered at source size and passed to onPictureSaved; an
 * unadjusted one is returned unchanged.
 */
package com.nordevik.eserials;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.android.gpuimage.GPUImage;
import com.android.gpuimage.GPUImageFilterGroup;
import com.android.gpuimage.GPUImageView;
import com.nordevik.custom.CustomIEScrollEditView;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.ImageEditConfig;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.nordevik.imageedit.TunImageManager;

import java.util.ArrayList;

public class IEToolsVignetteActivity extends IEToolsBaseActivity
        implements CustomIEScrollEditView.OnConfigChangeListener, GPUImageView.OnPictureSavedListener {

    private CustomIEScrollEditView mEditScrollView;
    private GPUImageView mContent;
    private CommonStatus mCommonStatus;
    private Bitmap mResultBitmap, mSrcBitmap;
    private float mDisplayWidth, mDisplayHeight;
    private float mBottomBarHeight;
    /**
     * Built from the filters TunImageManager returns for the vignette item, so changes made
     * through the manager appear the next time the view renders.
     */
    private GPUImageFilterGroup mFilterGroup;
    private TunImageManager mTunImageManager;
    /**
     * Edit type from the launch intent, defaulting to 0; used as the history key when the result
     * is saved.
     */
    private int mCurrentImageEditKey;

    @Override
    protected void setRootView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ie_tools_vignette);
    }

    @Override
    protected void initView() {
        setTopBarTitle(R.string.image_edit_tools_selective);

        mContent = (GPUImageView) findViewById(R.id.contentIv);
        mContent.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mContent.setBackgroundResource(R.color.edit_content_background_gray);
        // mSrcBitmap and mFilterGroup are set in initData, so both are attached before the first
        // render request.
        mContent.setImage(mSrcBitmap);
        mContent.setFilter(mFilterGroup);
        mContent.requestRender();

        mEditScrollView = (CustomIEScrollEditView) findViewById(R.id.editScrollView);
        // Default slider entries come from TunImageManager, so they show the manager's current
        // value for each vignette key.
        mEditScrollView.setDefaultValue(prepareDefaultValue());
        mEditScrollView.setOnConfigChangeListener(this);
        mEditScrollView.setTopValue(0);
        mEditScrollView.setMiddleItemNameRes(ImageEditConfig.getVignetteItemName(mContext));
        setBottomValue("0");
        setBottomName(R.string.image_edit_tools_selective);
    }

    @Override
    protected void initData() {
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
        mTunImageManager = TunImageManager.getInstance();
        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, 0);
        mFilterGroup = new GPUImageFilterGroup(
                mTunImageManager.getFilters(ImageEditConfig.getVignetteItemName(mContext)));
    }

    @Override
    protected void onClickExitDialogConfirm() {
        showLoadingDialog();
        // mAdjust is set only by a slider move; without one the source bitmap is returned as is
        // and change is set to false.
        if (mAdjust) {
            // The filtered image is rendered at the source bitmap's width and height, not at the
            // on-screen size. The result arrives later in onPictureSaved, which finishes the
            // activity, and the loading dialog covers the wait.
            mContent.saveToPictures(
                    null, null,
                    mSrcBitmap.getWidth(),
                    mSrcBitmap.getHeight(),
                    false,
                    this);
        } else {
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            mCommonStatus.change = false;
            finish();
        }
    }

    @Override
    protected void onClickExitDialogCancel() {

    }

    @Override
    protected void onClickBottomBarConfirm() {
        showLoadingDialog();
        if (mAdjust) {
            mContent.saveToPictures(
                    null, null,
                    mSrcBitmap.getWidth(),
                    mSrcBitmap.getHeight(),
                    false,
                    this);
        } else {
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            mCommonStatus.change = false;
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
    protected void onTopBarCompareTouchDown() {
        setTopBarTitleTextColor(ContextCompat.getColor(mContext, R.color.Grey));
        setTopBarCompareIvResource(R.drawable.ic_action_ie_bar_compare_press);
        // While the compare button is pressed, the manager loads the original values and the view
        // re-renders without the adjustment; onTopBarCompareTouchUp reverses this with
        // loadCurrent.
        mTunImageManager.loadOriginal();
        mContent.requestRender();
    }

    @Override
    protected void onTopBarCompareTouchUp() {
        setTopBarTitleTextColor(ContextCompat.getColor(mContext, R.color.White));
        setTopBarCompareIvResource(R.drawable.ic_action_ie_bar_compare_normal);
        mTunImageManager.loadCurrent();
        mContent.requestRender();
    }

    @Override
    public void onChangeItem(int key, String value) {
        setBottomValue(value);
        setBottomName(ImageEditConfig.getNameStrByKey(mContext, key));
    }

    @Override
    public void onChangeValue(int key, int value) {
        // The label is first clamped to the one-part range. setItemValue then rewrites it with the
        // range chosen for this key, so the second call decides what is shown.
        setBottomValue(TunImageManager.range(value, TunImageManager.RANGE_ONE_PART_MIN, TunImageManager.RANGE_ONE_PART_MAX));
        // The raw, unclamped slider value goes to the manager, and requestRender makes the view
        // redraw with the changed filter parameters.
        mTunImageManager.adjust(key, value, true);
        mContent.requestRender();
        // 设置值
        setItemValue(key, value);
        // 设置标识
        mAdjust = true;
    }

    /**
     * KEY_TUNE_IMAGE_VIGNETTE is shown in 0..100 and every other key in -100..100.
     */
    private void setItemValue(int key, int value) {
        switch (key) {
            case TunImageManager.KEY_TUNE_IMAGE_VIGNETTE:
                setBottomValue(TunImageManager.range(value, TunImageManager.RANGE_ONE_PART_MIN, TunImageManager.RANGE_ONE_PART_MAX));
                break;
            default:
                setBottomValue(TunImageManager.range(value, TunImageManager.RANGE_DEFAULT_MIN, TunImageManager.RANGE_DEFAULT_MAX));
                break;
        }
    }

    @Override
    public void onPictureSaved(Uri uri, Bitmap vHandlerResBp, boolean result) {
        // Runs after saveToPictures completes. The rendered bitmap becomes the shared result and
        // is added to the history under mCurrentImageEditKey, and change is set before finishing.
        mCommonStatus.vHandlerResBp = vHandlerResBp;
        OperateHistoryUtil.addStep(mCurrentImageEditKey, vHandlerResBp);
        mCommonStatus.change = true;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reSizeContentView();
    }

    private void reSizeContentView() {
        calcImgDisplaySize();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContent.getLayoutParams();
        int srcWidth = mSrcBitmap.getWidth();
        int srcHeight = mSrcBitmap.getHeight();
        // The larger ratio fits the image inside the display area and keeps its aspect ratio. For
        // example, a 4000x3000 source in a 1080x1500 area gives scale max(3.70, 2.0) = 3.70, so
        // the view is 1080x810. A 500x400 source in a 1000x1000 area gives scale 0.5 and is
        // enlarged to 1000x800.
        float scale = Math.max(srcWidth * 1.0f / mDisplayWidth, srcHeight * 1.0f / mDisplayHeight);
        int contentWidth = (int) Math.rint(srcWidth / scale);
        int contentHeight = (int) Math.rint(srcHeight / scale);
        lp.width = contentWidth;
        lp.height = contentHeight;
        mContent.setLayoutParams(lp);
    }

    private void calcImgDisplaySize() {
        mBottomBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.image_edit_detail_bar_height);
        mConfig = mContext.getResources().getConfiguration();
        // Both orientations subtract the same bar and status-bar heights from the screen height.
        // For any other orientation value, the previously computed sizes are kept. mDisplayMetrics
        // and mStatusBarHeight are inherited.
        if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mDisplayWidth = mDisplayMetrics.widthPixels;
            mDisplayHeight = mDisplayMetrics.heightPixels - mBottomBarHeight - mStatusBarHeight;
        } else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDisplayWidth = mDisplayMetrics.widthPixels;
            mDisplayHeight = mDisplayMetrics.heightPixels - mStatusBarHeight - mBottomBarHeight;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the view size for the new screen dimensions.
        reSizeContentView();
    }

    private ArrayList<CustomIEScrollEditView.ValueEntity> prepareDefaultValue() {
        ArrayList<CustomIEScrollEditView.ValueEntity> mValues =
                new ArrayList<CustomIEScrollEditView.ValueEntity>();
        // Adds one entry per key in ImageEditConfig.IMAGE_VIGNETTE_SET, in the set's order. This
        // needs mTunImageManager, so it works only after initData.
        for (int key : ImageEditConfig.IMAGE_VIGNETTE_SET) {
            mValues.add(mTunImageManager.getValueEntityByKey(key));
        }
        return mValues;
    }
}
