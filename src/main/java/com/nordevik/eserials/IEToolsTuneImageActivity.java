/*
 * Adjusts tone settings of the shared source image with a GPU-rendered live preview. initData
 * takes the source bitmap from CommonStatus and builds a GPUImageFilterGroup from the filters
 * TunImageManager returns for the tune items; onResume binds image and group to the GPUImageView
 * and sizes the view to fit the screen. Slider moves go to TunImageManager.adjust and trigger a
 * re-render, while holding the compare button loads the original settings and releasing restores
 * the current ones. Confirm renders the filtered image at source size asynchronously, and
 * onPictureSaved writes the result, or the source on failure, back to CommonStatus and finishes.
 */
package com.nordevik.eserials;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.android.gpuimage.GPUImage;
import com.android.gpuimage.GPUImageFilter;
import com.android.gpuimage.GPUImageFilterGroup;
import com.android.gpuimage.GPUImageView;
import com.nordevik.custom.CustomIEHistogramView;
import com.nordevik.custom.CustomIEScrollEditView;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.ImageEditConfig;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.nordevik.imageedit.TunImageManager;
import com.nordevik.utils.Utils;

import java.util.ArrayList;

public class IEToolsTuneImageActivity extends IEToolsBaseActivity implements
        CustomIEScrollEditView.OnConfigChangeListener, GPUImageView.OnPictureSavedListener {

    private GPUImageView mContent;
    private CustomIEScrollEditView mEditScrollView;
    private CustomIEHistogramView mHistogramView;
    private ImageView mHistogramIcon;

    private CommonStatus mCommonStatus;
    private Bitmap mSrcBitmap;
    private Bitmap mResultBitmap;
    private int mCurrentImageEditKey;

    private TunImageManager mTunImageManager;

    /**
     * Space available for the preview: screen size minus status bar and bottom bar, set in
     * calcImgDisplaySize.
     */
    private float mBottomBarHeight, mDisplayWidth, mDisplayHeight;

    /**
     * Item the slider is editing; reset to the first tune item in onResume and updated by
     * onChangeItem.
     */
    private int mCurrentAdjustKey;

    private GPUImageFilterGroup mImageFilterGroup;

    /**
     * One bin per luminance level 0–255, filled by convertBitmapToYuvyHistogramData.
     */
    private int[] mHistogramYData = new int[256];
    /**
     * Set once a histogram has been computed; refreshUI picks the detail view only when this and
     * mShowHistogram are both true.
     */
    private boolean mHistogramYDataAvailable;
    private boolean mShowHistogram;

    @Override
    protected void setRootView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ie_tools_tune_image);
    }

    @Override
    protected void initView() {
        mHistogramIcon = (ImageView) findViewById(R.id.imageHistogramIconIv);
        mHistogramIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the icon asks for the detail histogram; tapping the detail view switches
                // back to the icon.
                mShowHistogram = true;
                refreshUI();
            }
        });

        mHistogramView = (CustomIEHistogramView) findViewById(R.id.detailHistogramView);
        mHistogramView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowHistogram = false;
                refreshUI();
            }
        });

        // 初始化自定义view
        mContent = (GPUImageView) findViewById(R.id.contentIv);
        mContent.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mContent.setBackgroundResource(R.color.edit_content_background_gray);

        mEditScrollView = (CustomIEScrollEditView) findViewById(R.id.editScrollView);
        mEditScrollView.setOnConfigChangeListener(this);
        mEditScrollView.setDefaultValue(prepareDefaultValue());
        mEditScrollView.setMiddleItemNameRes(ImageEditConfig
                .getTuneImageItemName(mContext));
    }

    @Override
    protected void initData() {
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
        mCommonStatus.change = false;

        mTunImageManager = TunImageManager.getInstance();

        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, 0);

        mShowHistogram = false;

        // 获取调节用的滤镜组
        ArrayList<GPUImageFilter> filters = mTunImageManager
                .getFilters(ImageEditConfig.getTuneImageItemName(mContext));
        // Kept in a field so onResume can attach the same group to the view after every resume.
        mImageFilterGroup = new GPUImageFilterGroup(filters);
    }

    @Override
    protected void onTopBarCompareTouchDown() {
        setTopBarTitleTextColor(ContextCompat.getColor(mContext, R.color.Grey));
        setTopBarCompareIvResource(R.drawable.ic_action_ie_bar_compare_press);

        Log.i(TAG, "onTouch: ACTION_DOWN");

        // The original settings are loaded and redrawn only while the button is held;
        // onTopBarCompareTouchUp restores the current ones.
        mTunImageManager.loadOriginal();
        mContent.requestRender();
    }

    @Override
    protected void onTopBarCompareTouchUp() {
        setTopBarTitleTextColor(ContextCompat.getColor(mContext, R.color.White));
        setTopBarCompareIvResource(R.drawable.ic_action_ie_bar_compare_normal);

        Log.i(TAG, "onTouch: ACTION_UP");

        mTunImageManager.loadCurrent();
        mContent.requestRender();
    }

    private ArrayList<CustomIEScrollEditView.ValueEntity> prepareDefaultValue() {
        ArrayList<CustomIEScrollEditView.ValueEntity> valueEntityList = new ArrayList<>();

        int[] tuneImageSet = ImageEditConfig.IMAGE_EDIT_TUNE_IMAGE_SET;
        for (int item : tuneImageSet) {
            valueEntityList.add(mTunImageManager.getValueEntityByKey(item));
        }
        return valueEntityList;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // GPUImage初始化
        mContent.onResume();
        // After the view resumes, the image is bound and the view resized to the bitmap's fitted
        // size before the filter group is set and a frame requested.
        mContent.setImage(mSrcBitmap);
        reSizeContentView();
        mContent.setFilter(mImageFilterGroup);
        mContent.requestRender();

        // 初始化参数
        mCurrentAdjustKey = ImageEditConfig.IMAGE_EDIT_TUNE_IMAGE_SET[0];

        // CustomIEScrollEditView 初始化
        mShowHistogram = true;
        // The bottom label is filled from whatever item and value the slider holds, so it matches
        // the slider after a resume.
        int editItem = mEditScrollView.getKey();
        int value = mEditScrollView.getValue();
        setItemValue(editItem, value);
        setBottomName(ImageEditConfig.getNameStrByKey(mContext, editItem));
        refreshUI();
    }

    private void reSizeContentView() {
        calcImgDisplaySize();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContent
                .getLayoutParams();
        final int width = mSrcBitmap.getWidth();
        final int height = mSrcBitmap.getHeight();
        // The larger of the two ratios fits the image inside the area; a 4000×3000 bitmap in
        // 1080×1800 gives kw 3.70 and kh 1.67, so k is 3.70 and the view becomes 1080×810.
        float kw = width * 1.0f / mDisplayWidth;
        float kh = height * 1.0f / mDisplayHeight;
        float k = Math.max(kw, kh);
        params.width = (int) Math.rint(width / k);
        params.height = (int) Math.rint(height / k);
        mContent.setLayoutParams(params);
    }

    private void calcImgDisplaySize() {
        mBottomBarHeight = mContext.getResources().getDimensionPixelSize(
                R.dimen.image_edit_detail_bar_height);

        // Both orientations use the same sum; any other orientation value leaves the previous size
        // unchanged.
        if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mDisplayWidth = mDisplayMetrics.widthPixels;
            mDisplayHeight = mDisplayMetrics.heightPixels - mBottomBarHeight - mStatusBarHeight;
        } else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDisplayWidth = mDisplayMetrics.widthPixels;
            mDisplayHeight = mDisplayMetrics.heightPixels - mStatusBarHeight - mBottomBarHeight;
        }
    }

    /**
     * 刷新UI（按钮、图像）
     */
    private void refreshUI() {
        // The detail view and its data are used only when the histogram is asked for and computed;
        // otherwise the icon is chosen.
        if (!mShowHistogram || !mHistogramYDataAvailable) {
            mHistogramIcon.setVisibility(View.VISIBLE);
            mHistogramView.setVisibility(View.GONE);
        } else {
            mHistogramIcon.setVisibility(View.GONE);
            mHistogramView.setVisibility(View.VISIBLE);
            mHistogramView.updateHistogramYuvY(mHistogramYData);
        }

        // 屏蔽直方图
        mHistogramIcon.setVisibility(View.GONE);
        mHistogramView.setVisibility(View.GONE);
    }

    private void convertBitmapToYuvyHistogramData(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Only ARGB_8888 bitmaps are read; others log a warning and leave the availability flag as
        // it was.
        if (!bitmap.getConfig().equals(Bitmap.Config.ARGB_8888)) {
            Log.w(TAG, "bmp is no ARGB_8888 !");
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The bitmap is processed in strips of rows to keep the buffers small.
        final int calculationSegmentHeight = 10;
        // Both buffers hold one strip of width × 10 pixels and are reused for every strip.
        final int arrayLength = width * calculationSegmentHeight;
        int[] rgbIntValues = new int[arrayLength];
        int[] yuvData = new int[arrayLength];

        // mHistogramYData goes through Utils.initYuvPointsRange before any strip is counted into
        // it.
        Utils.initYuvPointsRange(mHistogramYData);

        int heightIndex = 0;
        int remainingRows = height;
        // Full 10-row strips are read while more than 10 rows remain, then the last 1 to 10 rows
        // in one pass; a height of 25 gives strips of 10, 10 and 5.
        while (remainingRows > 0) {
            if (remainingRows > calculationSegmentHeight) {
                bitmap.getPixels(rgbIntValues, 0, width, 0, heightIndex, width,
                        calculationSegmentHeight);
                Utils.formatArgb2YuvY(rgbIntValues, yuvData, width * calculationSegmentHeight);
                Utils.calculateYuvPointsRange(yuvData, width * calculationSegmentHeight,
                        mHistogramYData);
                heightIndex += calculationSegmentHeight;
                remainingRows -= calculationSegmentHeight;
            } else {
                // Only width × remainingRows entries are converted and counted, so leftovers from
                // the previous strip at the buffer's end are not counted.
                bitmap.getPixels(rgbIntValues, 0, width, 0, heightIndex, width, remainingRows);
                Utils.formatArgb2YuvY(rgbIntValues, yuvData, width * remainingRows);
                Utils.calculateYuvPointsRange(yuvData, width * remainingRows, mHistogramYData);
                heightIndex += remainingRows;
                remainingRows -= remainingRows;
            }
        }

        mHistogramYDataAvailable = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The preview is re-fitted to the new screen size.
        reSizeContentView();
    }

    @Override
    public void onChangeItem(int key, String value) {
        setBottomValue(value);
        mCurrentAdjustKey = key;
        setBottomName(ImageEditConfig.getNameStrByKey(mContext, key));
    }

    @Override
    public void onChangeValue(int key, int value) {
        // The new value goes to TunImageManager, requestRender redraws the preview, and mAdjust
        // marks that confirming must render a new bitmap.
        mTunImageManager.adjust(key, value, true);
        mContent.requestRender();
        setItemValue(key, value);
        mAdjust = true;
    }

    private void setItemValue(int key, int value) {
        // KEY_TUNE_IMAGE_SHARPNESS 的取值范围为 0~100，其余为 -100~100
        if (key == TunImageManager.KEY_TUNE_IMAGE_SHARPNESS) {
            setBottomValue(TunImageManager.range(value, TunImageManager.RANGE_ONE_PART_MIN, TunImageManager.RANGE_ONE_PART_MAX));
        } else {
            setBottomValue(TunImageManager.range(value, TunImageManager.RANGE_DEFAULT_MIN, TunImageManager.RANGE_DEFAULT_MAX));
        }
    }

    @Override
    protected void onClickBottomBarConfirm() {
        showLoadingDialog();
        if (mAdjust) {
            // Rendering is asynchronous: the filtered frame comes out at the source bitmap's width
            // and height and is delivered to onPictureSaved, which finishes the activity.
            mContent.saveToPictures(null, null, mSrcBitmap.getWidth(),
                    mSrcBitmap.getHeight(), false, this);
        } else {
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            mCommonStatus.change = false;
            finish();
        }
    }

    @Override
    public void onPictureSaved(Uri uri, Bitmap bitmap, boolean isError) {
        // On a failed or empty render the source is returned unchanged and no history step is
        // added.
        if (isError || bitmap == null) {
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            mCommonStatus.change = false;
            finish();
            return;
        }
        mCommonStatus.vHandlerResBp = bitmap;
        // A successful render becomes the result, is recorded under the edit type from the intent
        // and marks the image as changed.
        OperateHistoryUtil.addStep(mCurrentImageEditKey, bitmap);
        mCommonStatus.change = true;
        finish();
    }

    @Override
    protected void onClickBottomLeft2() {

    }

    @Override
    protected void onClickBottomRight2() {

    }

    @Override
    protected void onClickExitDialogConfirm() {
        showLoadingDialog();
        // Same as the bottom-bar confirm, so leaving through the exit dialog keeps the
        // adjustments.
        if (mAdjust) {
            mContent.saveToPictures(null, null, mSrcBitmap.getWidth(),
                    mSrcBitmap.getHeight(), false, this);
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
    protected void onPause() {
        // The GPU view is paused before the activity itself.
        mContent.onPause();
        super.onPause();
    }
}
