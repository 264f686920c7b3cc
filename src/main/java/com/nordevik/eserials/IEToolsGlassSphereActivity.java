/*
 * Shows the shared source bitmap through a glass-sphere GPU filter, lets the user tune its
 * refractive index and radius from a scroll editor, and on confirm renders the filtered image at
 * source size into CommonStatus and the edit history. initData must run before initView, because
 * initView binds the bitmap and filter that initData creates. The compare button swaps in fixed
 * filter values while held and restores the cached ones on release. The cache is refreshed by
 * refreshValue after every change.
 */
package com.nordevik.eserials;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.android.gpuimage.GPUImage;
import com.android.gpuimage.GPUImageGlassSphereFilter;
import com.android.gpuimage.GPUImageView;
import com.nordevik.custom.CustomIEScrollEditView;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.ImageEditConfig;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.nordevik.imageedit.TunImageManager;

import java.util.ArrayList;

public class IEToolsGlassSphereActivity extends IEToolsBaseActivity implements CustomIEScrollEditView.OnConfigChangeListener, GPUImageView.OnPictureSavedListener {
    private CommonStatus mCommonStatus;
    private float mDisplayWidth;
    private float mDisplayHeight;
    private float mBottomBarHeight;
    private Bitmap mSrcBitmap;
    private GPUImageView mContent;
    private GPUImageGlassSphereFilter mFilter;
    private CustomIEScrollEditView mEditScrollView;
    private TunImageManager mTunImageManager;
    /**
     * Edit-type key from the launching intent (0 when absent), passed to
     * OperateHistoryUtil.addStep when the result is saved.
     */
    private int mCurrentImageEditKey;
    /**
     * Last values read back from the filter by refreshValue, so onTopBarCompareTouchUp can restore
     * them after the compare preview.
     */
    private float mRadius;
    private PointF mPoint;
    private float mRefractive;

    @Override
    protected void setRootView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ie_tools_glass_sphere);
    }

    @Override
    protected void initView() {
        setTopBarTitle(R.string.image_edit_tools_glass_sphere);
        mContent = findViewById(R.id.contentIv);
        mContent.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mContent.setBackgroundResource(R.color.edit_content_background_gray);
        // mSrcBitmap and mFilter are null here unless initData has already run.
        mContent.setImage(mSrcBitmap);
        mContent.setFilter(mFilter);
        mContent.requestRender();
        mEditScrollView = findViewById(R.id.editScrollView);
        mEditScrollView.setDefaultValue(prepareDefaultValue());
        mEditScrollView.setOnConfigChangeListener(IEToolsGlassSphereActivity.this);
        mEditScrollView.setMiddleItemNameRes(ImageEditConfig.getGlassSphereItemName(mContext));
        setBottomValue("50");
        setBottomName(R.string.image_edit_tools_glass_sphere_radius);
        // Seeds the compare cache from the freshly built filter, so a compare press before any
        // edit still restores correctly.
        refreshValue();
    }

    @Override
    protected void initData() {
        mTunImageManager = TunImageManager.getInstance();
        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, 0);
        mFilter = new GPUImageGlassSphereFilter();
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
    }

    @Override
    protected void onTopBarCompareTouchDown() {
        setTopBarTitleTextColor(ContextCompat.getColor(mContext, R.color.Grey));
        setTopBarCompareIvResource(R.drawable.ic_action_ie_bar_compare_press);
        // While the compare button is held, the filter shows a fixed centred sphere (radius 0.225,
        // index 0.5) instead of the user's settings.
        mFilter.setRadius(0.225f);
        mFilter.setRefractiveIndex(0.5f);
        mFilter.setCenter(new PointF(0.5f, 0.5f));
        mContent.requestRender();
    }

    @Override
    protected void onTopBarCompareTouchUp() {
        setTopBarTitleTextColor(ContextCompat.getColor(mContext, R.color.White));
        setTopBarCompareIvResource(R.drawable.ic_action_ie_bar_compare_normal);
        mFilter.setRadius(mRadius);
        mFilter.setRefractiveIndex(mRefractive);
        mFilter.setCenter(mPoint);
        mContent.requestRender();
    }


    private ArrayList<CustomIEScrollEditView.ValueEntity> prepareDefaultValue() {
        ArrayList<CustomIEScrollEditView.ValueEntity> list = new ArrayList<>();
        // Builds one editor entry per key in IMAGE_GLASS_SPHERE_SET, in the set's order, from the
        // TunImageManager singleton.
        for (int index : ImageEditConfig.IMAGE_GLASS_SPHERE_SET) {
            list.add(mTunImageManager.getValueEntityByKey(index));
        }
        return list;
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
        // With an edit made, saveToPictures renders off-screen at the source's pixel size, and the
        // flow continues in onPictureSaved. Without one, the untouched source is handed back with
        // change false.
        if (mAdjust) {
            mContent.saveToPictures(null, null, mSrcBitmap.getWidth(), mSrcBitmap.getHeight(), false, IEToolsGlassSphereActivity.this);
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
            mContent.saveToPictures(null, null, mSrcBitmap.getWidth(), mSrcBitmap.getHeight(), false, IEToolsGlassSphereActivity.this);
        } else {
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            mCommonStatus.change = false;
            finish();
        }
    }

    @Override
    public void onPictureSaved(Uri uri, Bitmap resultBitmap, boolean showEffect) {
        // Publishes the rendered bitmap, records it as a history step under the current edit key,
        // and marks the image changed before closing.
        mCommonStatus.vHandlerResBp = resultBitmap;
        OperateHistoryUtil.addStep(mCurrentImageEditKey, resultBitmap);
        mCommonStatus.change = true;
        finish();
    }

    @Override
    public void onChangeItem(int locateKey, String defaultString) {
        // Called when the editor switches to another parameter. It relabels the bottom bar with
        // that item's default text and name.
        setBottomValue(defaultString);
        setBottomName(ImageEditConfig.getNameStrByKey(mContext, locateKey));
        refreshValue();
    }

    @Override
    public void onChangeValue(int key, int value) {
        // Any value change marks the image as adjusted, so confirm will render instead of
        // returning the source.
        mAdjust = true;
        setBottomValue(TunImageManager.range(value, TunImageManager.RANGE_ONE_PART_MIN, TunImageManager.RANGE_ONE_PART_MAX));
        if (key == TunImageManager.KEY_TUNE_IMAGE_GLASS_SPHERE_INDEX) {
            // The refractive index uses the bounds 0.0 to 1.0 and the radius uses 0.1 to 0.35.
            // Both are derived from the raw editor value with 255 as its scale.
            float real = TunImageManager.rangeFloat(value, 255, 0.0f, 1.0f);
            mFilter.setRefractiveIndex(real);
        } else if (key == TunImageManager.KEY_TUNE_IMAGE_GLASS_SPHERE_RADIUS) {
            float real = TunImageManager.rangeFloat(value, 255, 0.1f, 0.35f);
            mFilter.setRadius(real);
        }
        // Re-caches the filter's current values after the change, so a later compare release
        // restores what the user set.
        refreshValue();
        mContent.requestRender();
    }

    private void refreshValue() {
        mRadius = mFilter.getRadius();
        mPoint = mFilter.getCenter();
        mRefractive = mFilter.getRefractiveIndex();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reSizeContentView();
    }

    private void reSizeContentView() {
        calcImgDisplaySize();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContent.getLayoutParams();
        int width = mSrcBitmap.getWidth();
        int height = mSrcBitmap.getHeight();
        float widthScale = width * 1.0f / mDisplayWidth;
        float heightScale = height * 1.0f / mDisplayHeight;
        // Uses the larger ratio so the image fits inside the display area without distortion.
        // Example: a 2000×1000 bitmap in a 1080×1500 area gives ratios 1.852 and 0.667. Dividing
        // by 1.852 yields 1080×540.
        float scale = Math.max(widthScale, heightScale);
        lp.width = (int) Math.rint(width / scale);
        lp.height = (int) Math.rint(height / scale);
        mContent.setLayoutParams(lp);
    }

    private void calcImgDisplaySize() {
        mBottomBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.image_edit_detail_bar_height);
        // The usable height subtracts the bottom bar and status bar. Orientations other than
        // portrait or landscape leave the display sizes unchanged.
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
        // Recomputes the view size for the new orientation's display metrics.
        reSizeContentView();
    }

}
