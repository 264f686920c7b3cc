/*
 * Black-and-white tool: shows the shared source bitmap from CommonStatus through a GPUImage
 * grayscale filter and, on confirm, renders the filtered image at the source's size. The filter is
 * attached and mAdjust set in onResume, so once the screen is visible it counts as edited, and
 * back or cancel raise the exit dialog. onPictureSaved stores the rendered bitmap as
 * vHandlerResBp, records it in OperateHistoryUtil under the edit key from the intent, sets change
 * and finishes.
 */
package com.nordevik.eserials;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.android.gpuimage.GPUImage;
import com.android.gpuimage.GPUImageGrayscaleFilter;
import com.android.gpuimage.GPUImageView;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.OperateHistoryUtil;

public class IEFilterBlackWhiteActivity extends IEToolsBaseActivity
    implements GPUImageView.OnPictureSavedListener {

  private GPUImageView mContent;
  private GPUImageGrayscaleFilter mGrayFilter;
  private Bitmap mSrcBitmap;
  private Bitmap mResultBitmap;
  private CommonStatus mCommonStatus;
  private int mCurrentImageEditKey;

  @Override protected void onTopBarCompareTouchDown() {

  }

  @Override protected void onTopBarCompareTouchUp() {

  }

  @Override protected void setRootView() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_ie_filter_black_white);
  }

  @Override protected void initView() {
    setTopBarTitle(R.string.image_edit_tools_black_white);
    setTopBarCompareVisible(false);
    setBottomName(R.string.image_edit_tools_black_white);
    // The name label is stretched to full height while the value label is hidden, so the bar shows
    // only the tool name.
    LinearLayout.LayoutParams layoutParams =
        (LinearLayout.LayoutParams) getBottomNameTv().getLayoutParams();
    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    getBottomNameTv().setLayoutParams(layoutParams);
    getBottomValueTv().setVisibility(View.GONE);

    mContent = findViewById(R.id.contentIv);
    mContent.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
    mContent.setBackgroundResource(R.color.edit_content_background_gray);
    // mSrcBitmap is already set, because initData runs before initView.
    mContent.setImage(mSrcBitmap);
  }

  @Override protected void initData() {
    mCommonStatus = CommonStatus.getInstance();
    mSrcBitmap = mCommonStatus.vHandlerSrcBp;
    // Cleared at start so that closing without a save reports no change.
    mCommonStatus.change = false;
    // Falls back to key 0 when the intent carries no edit type.
    mCurrentImageEditKey =
        getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, 0);
  }

  @Override protected void onResume() {
    super.onResume();
    // A new filter and the source image are set on each resume, replacing whatever the view held
    // before.
    mGrayFilter = new GPUImageGrayscaleFilter();
    mContent.setImage(mSrcBitmap);
    mContent.setFilter(mGrayFilter);
    // Grayscale output differs from the source from the start, so the screen is treated as edited
    // without any user input.
    mAdjust = true;
  }

  @Override public void onPictureSaved(Uri uri, Bitmap bitmap, boolean vHandlerEdit) {
    // The result is stored before the history step and change flag, and finish comes last so the
    // caller sees all three.
    mCommonStatus.vHandlerResBp = bitmap;
    OperateHistoryUtil.addStep(mCurrentImageEditKey, bitmap);
    mCommonStatus.change = true;
    finish();
  }

  @Override protected void onClickExitDialogCancel() {

  }

  @Override protected void onClickExitDialogConfirm() {

    // The loading popup stays up until onPictureSaved finishes the activity; onDestroy then
    // dismisses it.
    showLoadingDialog();
    if (mAdjust) {
      // Output size equals the source size; e.g. a 3000×2000 source yields a 3000×2000 result,
      // with this activity as the save listener.
      mContent.saveToPictures(null, null, mSrcBitmap.getWidth(), mSrcBitmap.getHeight(),
          false, this);
    } else {
      mCommonStatus.vHandlerResBp = mSrcBitmap;
      mCommonStatus.change = false;
      finish();
    }
  }

  @Override protected void onClickBottomBarConfirm() {

    // Same save path as the exit dialog's confirm button.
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
}
