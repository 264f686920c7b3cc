/*
 * Blur tool: a CustomIEScrollEditView lists the filters in ImageEditConfig.IMAGE_BLUR_SET;
 * choosing one installs its GPUImage filter on the preview, and slider moves drive it through a
 * TunImageManager.ImageHandAdjust. mDefaultValue keeps the filter's starting value and
 * mCurrentValue the latest adjusted one; pressing the compare icon renders the default, and
 * releasing it restores the current value. On confirm the preview is rendered at the source
 * bitmap's size, and onPictureSaved adds a history step and sets change only if the value moved
 * off the default. The preview is resized to fit above the bottom bar on resume and on
 * configuration change.
 */
package com.nordevik.eserials;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.android.gpuimage.GPUImage;
import com.android.gpuimage.GPUImageFilter;
import com.android.gpuimage.GPUImageView;
import com.nordevik.custom.CustomIEScrollEditView;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.ImageEditConfig;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.nordevik.imageedit.TunImageManager;

import java.util.ArrayList;

public class IEFilterBlurActivity extends IEToolsBaseActivity
    implements CustomIEScrollEditView.OnConfigChangeListener,
    GPUImageView.OnPictureSavedListener {
  private float mCurrentValue;
  private float mDefaultValue;
  private GPUImageView mContent;
  private Bitmap mSrcBitmap;
  private Bitmap mResultBitmap;
  private float mBottomBarHeight;
  private float mDisplayHeight;
  private float mDisplayWidth;
  private CommonStatus mCommonStatus;
  /**
   * Null until an item is chosen, and set back to null when a filter of the same class is chosen
   * again.
   */
  private TunImageManager.ImageHandAdjust mAdjuster;
  private GPUImageFilter mImageFilter;
  private CustomIEScrollEditView mEditScrollView;
  private TunImageManager mTunImageManager;
  private int mCurrentImageEditKey;

  @Override protected void onTopBarCompareTouchDown() {

    setTopBarTitleTextColor(ContextCompat.getColor(mContext, R.color.Grey));
    setTopBarCompareIvResource(R.drawable.ic_action_ie_bar_compare_press);
    // Before any filter is chosen, a press changes only the title colour and icon.
    if (mAdjuster != null) {
      mAdjuster.adjust(mDefaultValue);
      mContent.requestRender();
    }
  }

  @Override protected void onTopBarCompareTouchUp() {

    setTopBarTitleTextColor(getResources().getColor(R.color.White));
    setTopBarCompareIvResource(R.drawable.ic_action_ie_bar_compare_normal);
    if (mAdjuster != null) {
      mAdjuster.adjust(mCurrentValue);
      // Redraws the preview with the restored slider value.
      mContent.requestRender();
    }
  }

  @Override protected void setRootView() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_ie_filter_blur);
  }

  @Override protected void initView() {

    setTopBarTitle(R.string.image_edit_filters_blur);
    mContent = findViewById(R.id.contentIv);
    mContent.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
    mContent.setBackgroundResource(R.color.edit_content_background_gray);
    mContent.setImage(mSrcBitmap);

    mEditScrollView = findViewById(R.id.editScrollView);
    mEditScrollView.setDefaultValue(prepareDefaultValue());
    mEditScrollView.setOnConfigChangeListener(this);
    // The slider starts at 0 and the value label shows "0", matching that start.
    mEditScrollView.setTopValue(0);
    mEditScrollView.setMiddleItemNameRes(ImageEditConfig.getBlurItemName(mContext));
    setBottomValue("0");
    setBottomName(R.string.image_edit_blur_gaussian);
  }

  @Override protected void initData() {
    mCommonStatus = CommonStatus.getInstance();
    mSrcBitmap = mCommonStatus.vHandlerSrcBp;
    mTunImageManager = TunImageManager.getInstance();
    mCurrentImageEditKey =
        getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, 0);
  }

  private ArrayList<CustomIEScrollEditView.ValueEntity> prepareDefaultValue() {

    ArrayList<CustomIEScrollEditView.ValueEntity> data = new ArrayList<>();
    // One ValueEntity per key, in the order of IMAGE_BLUR_SET.
    for (int i : ImageEditConfig.IMAGE_BLUR_SET) {
      data.add(mTunImageManager.getValueEntityByKey(i));
    }
    return data;
  }

  @Override public void onPictureSaved(Uri uri, Bitmap bitmap, boolean vHandlerEdit) {

    // If the value ends exactly on the default, no history step is added and change is left
    // unchanged, though the rendered bitmap is still returned.
    if (mDefaultValue != mCurrentValue) {
      OperateHistoryUtil.addStep(mCurrentImageEditKey, bitmap);
      mCommonStatus.change = true;
    }
    mCommonStatus.vHandlerResBp = bitmap;
    finish();
  }

  @Override protected void onClickExitDialogCancel() {

  }

  @Override protected void onClickExitDialogConfirm() {

    showLoadingDialog();
    // mAdjust is set only in onChangeValue, so without a slider move, confirm returns the source
    // unchanged, clears change and finishes without rendering.
    if (mAdjust) {
      mContent.saveToPictures(null, null, mSrcBitmap.getWidth(), mSrcBitmap.getHeight(),
          false, this);
    } else {
      mCommonStatus.vHandlerResBp = mSrcBitmap;
      mCommonStatus.change = false;
      finish();
    }
  }

  @Override protected void onClickBottomBarConfirm() {

    showLoadingDialog();
    if (mAdjust) {
      mContent.saveToPictures(null, null, mSrcBitmap.getWidth(), mSrcBitmap.getHeight(),
          false, this);
    } else {
      mCommonStatus.vHandlerResBp = mSrcBitmap;
      mCommonStatus.change = false;
      finish();
    }
  }

  @Override protected void onClickBottomLeft2() {

  }

  @Override protected void onClickBottomRight2() {

  }

  @Override public void onChangeItem(int imageHandValue, String name) {

    setBottomValue(name);

    GPUImageFilter newImageFilter = TunImageManager.getFilter(imageHandValue);
    // A filter is installed when none is active yet or the chosen one has a different class;
    // otherwise the current filter stays and mAdjuster is cleared, so the next onChangeValue
    // builds a fresh filter from imageHandValue.
    if (null == mImageFilter || (null != newImageFilter &&
        !newImageFilter.getClass().getName().equals(mImageFilter.getClass().getName()))) {
      mImageFilter = newImageFilter;
      mContent.setFilter(mImageFilter);
      // Both values restart from the new filter's own start, so the compare icon and change
      // detection ignore the previous filter's slider position.
      mCurrentValue = mImageFilter.getValue();
      mDefaultValue = mImageFilter.getValue();
      mAdjuster = new TunImageManager.ImageHandAdjust(mImageFilter);
      mContent.requestRender();
    } else {
      mAdjuster = null;
    }

    setBottomName(ImageEditConfig.getNameStrByKey(mContext, imageHandValue));
  }

  @Override public void onChangeValue(int imageHandValue, int value) {

    // Any slider move marks the screen edited, so back and cancel now ask before leaving.
    mAdjust = true;
    // The label uses TunImageManager.range with bounds 0 and 100, while the adjuster receives the
    // raw value.
    setBottomValue(TunImageManager.range(value, 0, 100));
    if (mAdjuster != null) {
      mAdjuster.adjust(value);
      // mCurrentValue is read from the adjuster after adjusting, not taken from the raw slider
      // value.
      mCurrentValue = mAdjuster.getValue();
      mContent.requestRender();
    } else {
      // This branch only installs a fresh filter and adjuster; the value is applied from the next
      // change, and mCurrentValue and mDefaultValue stay as they were.
      mImageFilter = TunImageManager.getFilter(imageHandValue);
      if (null != mImageFilter) {
        mAdjuster = new TunImageManager.ImageHandAdjust(mImageFilter);
        mContent.setFilter(mImageFilter);
        mContent.requestRender();
      }
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Runs after init, so mContent and mSrcBitmap are already set.
    reSizeContentView();
  }

  private void reSizeContentView() {
    calcImgDisplaySize();
    FrameLayout.LayoutParams imgLayoutParams =
        (FrameLayout.LayoutParams) mContent.getLayoutParams();
    int bp_width = mSrcBitmap.getWidth();
    int bp_height = mSrcBitmap.getHeight();
    // The larger ratio makes the image fit both dimensions while keeping its aspect; e.g.
    // 4000×3000 in a 1080×1600 area gives ratios 3.70 and 1.875, so scale 3.70 and a 1080×810
    // view. A scale below 1 enlarges small bitmaps.
    float scale = Math.max((float) (bp_width) / mDisplayWidth,
        (float) (bp_height) / mDisplayHeight);

    imgLayoutParams.width = (int) (Math.rint(bp_width / scale));
    imgLayoutParams.height = (int) (Math.rint(bp_height / scale));
    mContent.setLayoutParams(imgLayoutParams);
  }

  /**
   * calculate content view display height and width.
   */
  private void calcImgDisplaySize() {

    // Both orientations take the full width and subtract the bottom bar and status bar from the
    // height; any other orientation value leaves the previous sizes in place.
    mBottomBarHeight = mContext.getResources()
        .getDimensionPixelSize(R.dimen.image_edit_detail_bar_height);
    if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      mDisplayWidth = mDisplayMetrics.widthPixels;
      mDisplayHeight = mDisplayMetrics.heightPixels - mBottomBarHeight - mStatusBarHeight;
    } else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      mDisplayWidth = mDisplayMetrics.widthPixels;
      mDisplayHeight = mDisplayMetrics.heightPixels - mStatusBarHeight - mBottomBarHeight;
    }
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // super has already refreshed mDisplayMetrics, mStatusBarHeight and mConfig, so the resize
    // uses the new dimensions.
    reSizeContentView();
  }
}
