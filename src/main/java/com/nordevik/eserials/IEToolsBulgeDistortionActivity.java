/*
 * Bulge-distortion tool that renders the shared source bitmap through a GPUImage bulge filter and
 * lets the user tune its radius, scale and centre. A scrolling item list chooses the parameter,
 * value changes go to the filter, and the centre is dragged on an overlay select view whose bounds
 * follow the on-screen image. After each change the filter's radius, centre and scale are cached.
 * The compare button swaps in fixed filter values while pressed and restores the cached ones on
 * release. Confirming with adjustments saves the rendered picture at the source size and finishes
 * from onPictureSaved; otherwise the source is handed back unchanged.
 */
package com.nordevik.eserials;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.android.gpuimage.GPUImage;
import com.android.gpuimage.GPUImageBulgeDistortionFilter;
import com.android.gpuimage.GPUImageView;
import com.nordevik.custom.CustomIEScrollEditView;
import com.nordevik.custom.CustomIESelectView;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.ImageEditConfig;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.nordevik.imageedit.TunImageManager;

import java.math.BigDecimal;
import java.util.ArrayList;

public class IEToolsBulgeDistortionActivity extends IEToolsBaseActivity implements CustomIEScrollEditView.OnConfigChangeListener,
        GPUImageView.OnPictureSavedListener, CustomIESelectView.OnCenterPointMoveListener {

    private CustomIEScrollEditView mEditScrollView;
    private Bitmap mSrcBitmap;
    private GPUImageView mContent;
    private TunImageManager mTunImageManager;
    private GPUImageBulgeDistortionFilter mFilter;
    private float mRadius;
    private PointF mPoint;
    private float mScale;
    private CustomIESelectView mSelectView;
    private CommonStatus mCommonStatus;
    private int mCurrentImageEditKey;
    private Handler mHandler = new Handler();
    private float mDisplayWidth;
    private float mDisplayHeight;
    private float mBottomBarHeight;
    /**
     * Milliseconds to wait after a configuration change before reading the image view's on-screen
     * rectangle.
     */
    private final static int DELAY_GET_IMAGE_VIEW_LOCATION = 200;

    @Override
    protected void setRootView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ie_tools_bulge_distortion);
    }

    @Override
    protected void initView() {
        setTopBarTitle(R.string.image_edit_tools_bulge_distortion);
        mSelectView = findViewById(R.id.selectView);
        mSelectView.setOnMoveCenterPointListener(this);
        mContent = findViewById(R.id.contentIv);
        mContent.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mContent.setBackgroundResource(R.color.edit_content_background_gray);
        mContent.setImage(mSrcBitmap);
        mContent.setFilter(mFilter);
        mContent.requestRender();
        mEditScrollView = findViewById(R.id.editScrollView);
        mEditScrollView.setDefaultValue(prepareDefaultValue());
        mEditScrollView.setOnConfigChangeListener(this);
        mEditScrollView.setMiddleItemNameRes(ImageEditConfig.getBulgeDistortionItemName(mContext));
        // The initial label is a fixed "50" rather than a value read from the filter.
        setBottomValue("50");
        setBottomName(R.string.image_edit_tools_bulge_distortion_radius);
        // refreshValue must run here because onMove, onChangeItem and setSelectViewBound use
        // mPoint, which is only assigned from the filter in refreshValue.
        refreshValue();
    }

    @Override
    protected void initData() {
        mTunImageManager = TunImageManager.getInstance();
        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, 0);
        mFilter = new GPUImageBulgeDistortionFilter();
        //从共享数据中获取进行图片编辑前的原图
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
    }

    @Override
    protected void onTopBarCompareTouchDown() {
        setTopBarTitleTextColor(ContextCompat.getColor(mContext, R.color.Grey));
        setTopBarCompareIvResource(R.drawable.ic_action_ie_bar_compare_press);
        // While the button is pressed the filter shows fixed parameters; the user's values stay in
        // the cached fields for the release.
        mFilter.setRadius(0.25f);
        mFilter.setScale(0.5f);
        mFilter.setCenter(new PointF(0.5f, 0.5f));
        mContent.requestRender();
    }

    @Override
    protected void onTopBarCompareTouchUp() {
        setTopBarTitleTextColor(getResources().getColor(R.color.White));
        setTopBarCompareIvResource(R.drawable.ic_action_ie_bar_compare_normal);
        // Restores from the cache, which refreshValue keeps current after every value change.
        mFilter.setRadius(mRadius);
        mFilter.setScale(mScale);
        mFilter.setCenter(mPoint);
        mContent.requestRender();
    }

    private ArrayList<CustomIEScrollEditView.ValueEntity> prepareDefaultValue() {
        ArrayList<CustomIEScrollEditView.ValueEntity> valueEntities = new ArrayList<>();
        int[] result = ImageEditConfig.IMAGE_BULGE_DISTORTION;
        // One entry per key in ImageEditConfig.IMAGE_BULGE_DISTORTION, in that order, looked up
        // from TunImageManager.
        for (int key : result) {
            valueEntities.add(mTunImageManager.getValueEntityByKey(key));
        }
        return valueEntities;
    }

    @Override
    public void onPictureSaved(Uri uri, Bitmap bitmap, boolean b) {
        // Runs after saveToPictures completes; an adjusted session finishes the activity here,
        // with the rendered bitmap as both the result and a new history step.
        mCommonStatus.vHandlerResBp = bitmap;
        OperateHistoryUtil.addStep(mCurrentImageEditKey, bitmap);
        mCommonStatus.change = true;
        finish();
    }

    @Override
    protected void onClickBottomBarConfirm() {
        showLoadingDialog();
        if (mAdjust) {//有调整，保存完成后在onPictureSaved中finish
            // The save uses the source bitmap's width and height, so the result has the original
            // resolution rather than the view size.
            mContent.saveToPictures(null, null, mSrcBitmap.getWidth(), mSrcBitmap.getHeight(), false, this);
        } else {//没有调整
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            mCommonStatus.change = false;
            finish();
        }
    }

    @Override
    protected void onClickExitDialogConfirm() {
        showLoadingDialog();
        if (mAdjust) {//有调整
            mContent.saveToPictures(null, null, mSrcBitmap.getWidth(), mSrcBitmap.getHeight(), false, this);
        } else {//没有调整
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            mCommonStatus.change = false;
            finish();
        }
    }

    @Override
    public void onMove(float x, float y) {
        BigDecimal temp = new BigDecimal(x);
        // Rounds half-up to two decimals for display and for the filter: 0.4567 becomes 0.46.
        // BigDecimal of a float uses its exact binary value, so a tie such as 0.125 rounds up to
        // 0.13.
        x = (float) temp.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        temp = new BigDecimal(y);
        y = (float) temp.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        setBottomValue("(" + x + " , " + y + ")");
        // The rounded point is stored and sent to the filter, so the rendered centre moves in
        // steps of 0.01.
        mPoint.set(x, y);
        mFilter.setCenter(mPoint);
        mContent.requestRender();
    }

    @Override
    public void onChangeItem(int key, String value) {
        setBottomValue(value);
        setBottomName(ImageEditConfig.getNameStrByKey(mContext, key));
        // refreshValue runs before the select view is shown, so it opens at the current filter
        // radius.
        refreshValue();
        // Choosing the center item shows the select view and disables the top view,
        // any other item hides it.
        if(key != ImageEditConfig.KEY_TOOLS_BULGE_DISTORTION_CENTER){
            mSelectView.dismiss();
        }else{
            mEditScrollView.setTopViewEnable(false);
            mSelectView.shown(mRadius);
            // Shows the current centre, rounded the same way as in onMove.
            float x = mPoint.x;
            float y = mPoint.y;
            BigDecimal temp = new BigDecimal(x);
            x = (float) temp.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            temp = new BigDecimal(y);
            y = (float) temp.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            setBottomValue("(" + x + "," + y + ")");
        }
    }

    @Override
    public void onChangeValue(int key, int value) {
        // Any value change, even one back to the starting value, marks the image as adjusted,
        // which makes confirm save a new picture.
        mAdjust = true;
        if(key == ImageEditConfig.KEY_TOOLS_BULGE_DISTORTION_CENTER){
            mSelectView.shown(mRadius);
        }else if(key == ImageEditConfig.KEY_TOOLS_BULGE_DISTORTION_RADIUS){
            // The label shows the value rescaled by TunImageManager.range, while the filter gets
            // its own float mapping below.
            setBottomValue(TunImageManager.range(value, TunImageManager.RANGE_ONE_PART_MIN, TunImageManager.RANGE_ONE_PART_MAX));
            mSelectView.dismiss();
            float radius = TunImageManager.rangeFloat(value,255,0.0f,0.5f);
            mFilter.setRadius(radius);
        }else if(key == ImageEditConfig.KEY_TOOLS_BULGE_DISTORTION_SCALE){
            setBottomValue(TunImageManager.range(value, TunImageManager.RANGE_ONE_PART_MIN, TunImageManager.RANGE_ONE_PART_MAX));
            mSelectView.dismiss();
            float scale = TunImageManager.rangeFloat(value,255,0.1f,1.0f);
            mFilter.setScale(scale);
        }
        // Re-caching after the filter update keeps compare touch-up and the select view in step
        // with the latest values.
        refreshValue();
        mContent.requestRender();
    }

    private void refreshValue(){
        mRadius = mFilter.getRadius();
        mPoint = mFilter.getCenter();
        mScale = mFilter.getScale();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reSizeContentView();
    }

    /**
     * 重新绘制图片的大小
     */
    private void reSizeContentView() {
        calcImgDisplaySize();
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mContent.getLayoutParams();
        int imgWidth = mSrcBitmap.getWidth();
        int imgHeight = mSrcBitmap.getHeight();
        // The larger ratio makes the image fit inside the display area with its aspect ratio kept.
        // For example, 4000x3000 on 1080x1600 gives max(3.70, 1.875) = 3.70 and a 1080x810 view; a
        // ratio below 1 enlarges small images.
        float ratio = Math.max(imgWidth * 1.0f / mDisplayWidth, imgHeight * 1.0f / mDisplayHeight);
        param.width = (int) Math.rint(imgWidth / ratio);
        param.height = (int) Math.rint(imgHeight / ratio);
        mContent.setLayoutParams(param);
    }

    /**
     * 计算图片空间大小
     */
    private void calcImgDisplaySize() {
        mBottomBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.image_edit_detail_bar_height);
        // Both orientations subtract the bottom bar and status bar from the screen height; any
        // other orientation value leaves the previous sizes.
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
        reSizeContentView();
        // The new layout params apply on a later layout pass, so the select view bounds are read
        // after a short delay; removing first keeps only the latest pending read.
        mHandler.removeCallbacks(mDelayGetBoundRunnable);
        mHandler.postDelayed(mDelayGetBoundRunnable,DELAY_GET_IMAGE_VIEW_LOCATION);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bounds are also refreshed on each focus change, including when the window first gains
        // focus.
        setSelectViewBound();
    }

    private void setSelectViewBound(){
        Rect rect = new Rect();
        mContent.getGlobalVisibleRect(rect);
        rect.offset(0,-(int)mStatusBarHeight);
        mSelectView.setBound(rect);
        mSelectView.setCenter(mPoint);
    }

    private Runnable mDelayGetBoundRunnable = new Runnable() {
        @Override
        public void run() {
            setSelectViewBound();
        }
    };

    /**
     * This screen never makes the extra bottom buttons visible, so they stay GONE from the base
     * class and these handlers are empty.
     */
    @Override
    protected void onClickBottomLeft2() {

    }

    @Override
    protected void onClickBottomRight2() {

    }

    @Override
    protected void onClickExitDialogCancel() {

    }
}
