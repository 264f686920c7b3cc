/*
 * Lets the user straighten and turn the shared source image: a slider tilts the preview, one
 * button flips the source horizontally, another adds quarter turns, and the preview ImageView is
 * rotated and scaled live while the real bitmap work waits for confirmation. initData must run
 * before initView, since initView shows mSrcBitmap and builds slider entries through
 * mTunImageManager. On confirm the source is turned by the summed quarter turns, then tilted and
 * scaled, and the result is written to CommonStatus and recorded in OperateHistoryUtil before the
 * activity finishes. A dialog flag and delayed re-measuring keep mRotationView's image bounds in
 * step with layout.
 */
package com.nordevik.eserials;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.custom.CustomIEImageRotationView;
import com.nordevik.custom.CustomIEScrollEditView;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.ImageEditConfig;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.nordevik.imageedit.TunImageManager;

import java.util.ArrayList;

//Image edit rotation
public class IEToolsRotationActivity extends IEToolsBaseActivity implements
        CustomIEScrollEditView.OnConfigChangeListener {

    /**
     * How long, in ms, the label naming the last flip or turn stays up before
     * mDismissTopTvRunnable hides it.
     */
    private static final int TIME_LONG_TOP_ITEM_DISPLAY = 1000;

    // 延时获取ImageView位置的时间(ms)
    private static final int DELAY_GET_IMAGE_VIEW_LOCATION = 200;

    private ImageView mContentIv;

    private CustomIEScrollEditView mScrollEv;

    private TextView mTopItemTv;

    private CommonStatus mCommonStatus;
    private Bitmap mSrcBitmap;
    private TunImageManager mTunImageManager;
    /**
     * Edit type read from the intent (0 when the extra is absent); passed to
     * OperateHistoryUtil.addStep so the saved step is tagged with it.
     */
    private int mCurrentImageEditKey;

    // 图片被翻转过的角度
    private int mRotation;

    /**
     * Tilt applied to preview and bitmap; it is the negated slider rotation, so a slider angle of
     * 10 gives -10.
     */
    private float mDegrees;
    /**
     * Zoom from mRotationView for the current tilt, reused on confirm so the saved bitmap is
     * cropped like the preview.
     */
    private float mScale;

    private CustomIEImageRotationView mRotationView;

    // Dialog的状态是否改变
    private boolean mDialogStatusChanged;

    /**
     * Posts the delayed label-hide, dialog-flag reset and re-measure runnables; each is removed
     * before reposting where repeats are possible.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void setRootView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ie_tools_rotation);
    }

    @Override
    protected void initView() {
        setTopBarTitle(R.string.image_edit_tools_rotate);
        setTopBarCompareVisible(false);

        mTopItemTv = (TextView) findViewById(R.id.topItemTv);
        mTopItemTv.setVisibility(View.GONE);
        setBottomLeftRes(R.drawable.image_edit_history_convert);
        setBottomLeft2Tag(R.string.image_edit_rotation_convert_left_2_right);

        setBottomRightRes(R.drawable.image_edit_history_rotate_gray);
        setBottomRight2Tag(R.string.image_edit_rotation_rotation_right);

        mScrollEv = (CustomIEScrollEditView) findViewById(R.id.editScrollView);
        mScrollEv.setDefaultValue(prepareDefaultValue());
        mScrollEv.setOnConfigChangeListener(this);
        mScrollEv.setMiddleItemNameRes(ImageEditConfig.getRotationItemName(mContext));

        setBottomValue("0");
        setBottomName(R.string.image_edit_tools_rotate);

        mContentIv = (ImageView) findViewById(R.id.rotationContentIv);

        // 设置图片
        mContentIv.setImageBitmap(mSrcBitmap);
        mRotationView = (CustomIEImageRotationView) findViewById(R.id.rotationView);

        setBottomLeft2Visible(true);
        setBottomRight2Visible(true);
    }

    @Override
    protected void initData() {
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
        mCommonStatus.change = false;
        mTunImageManager = TunImageManager.getInstance();

        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, 0);
    }

    /**
     * Slider entries come from TunImageManager in the order of ImageEditConfig.IMAGE_ROTATION_SET.
     */
    private ArrayList<CustomIEScrollEditView.ValueEntity> prepareDefaultValue() {
        ArrayList<CustomIEScrollEditView.ValueEntity> valueEntityList = new ArrayList<>();

        int[] rotationSet = ImageEditConfig.IMAGE_ROTATION_SET;
        for (int item : rotationSet) {
            valueEntityList.add(mTunImageManager.getValueEntityByKey(item));
        }
        return valueEntityList;
    }

    @Override
    public void onChangeItem(int key, String value) {
        setBottomValue(value);
        setBottomName(ImageEditConfig.getNameStrByKey(mContext, key));
    }

    @Override
    public void onChangeValue(int key, int value) {
        mAdjust = true;
        // The label shows the clamped slider value with a degree sign, while the applied angle
        // comes separately from rangeInt with 255 as its second argument.
        setBottomValue(TunImageManager.range(value, TunImageManager.RANGE_ROTATION_MIN, TunImageManager.RANGE_ROTATION_MAX) + "\u00b0");
        float rotation = TunImageManager.rangeInt(value, 255, TunImageManager.RANGE_ROTATION_MIN, TunImageManager.RANGE_ROTATION_MAX);
        mDegrees = -rotation;
        // Preview angle is tilt plus quarter turns; one right turn with a tilt of -5 gives 85.
        mContentIv.setRotation(mDegrees + mRotation);
        adjustImgSize(mDegrees);
    }

    /**
     * 图片旋转过程中裁剪到边界
     *
     * @param degrees 图片旋转的角度
     */
    private void adjustImgSize(float degrees) {
        // The same zoom goes to both axes so the rotated image keeps its aspect ratio while
        // filling the bounds the rotation view computes for this angle.
        mScale = mRotationView.getScale(-degrees);
        mContentIv.setScaleX(mScale);
        mContentIv.setScaleY(mScale);
    }

    @Override
    protected void onClickBottomBarConfirm() {
        showLoadingDialog();

        if (mAdjust) {
            Bitmap bitmap;
            // The quarter turns first, then the tilt; with no tilt the turned source is the result.
            Bitmap turned = TunImageManager.rotateBmp(mSrcBitmap, mRotation);
            bitmap = TunImageManager.rotationBitmap(turned, mDegrees, mScale);
            if (bitmap == null) {
                bitmap = turned;
            }

            // If no bitmap is produced, nothing is written and change stays false from initData,
            // so the caller sees no edit.
            if (bitmap != null) {
                mCommonStatus.vHandlerResBp = bitmap;
                OperateHistoryUtil.addStep(mCurrentImageEditKey, bitmap);
                mCommonStatus.change = true;
            }
        } else {
            // Nothing was adjusted, so the source is handed back unchanged.
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            mCommonStatus.change = false;
        }
        finish();
    }

    @Override
    protected void onClickBottomLeft2() {
        mAdjust = true;
        // The flip replaces mSrcBitmap itself, so later quarter turns and the confirm step all
        // start from the flipped image.
        mSrcBitmap = TunImageManager.flipBmpHorizontal(mSrcBitmap);
        mContentIv.setImageBitmap(mSrcBitmap);

        mTopItemTv.setVisibility(View.VISIBLE);
        mTopItemTv.setText(R.string.image_edit_rotation_convert_left_2_right);

        // Removing the pending hide first restarts the 1000 ms timer, so rapid taps keep the label
        // up until one second after the last tap.
        mHandler.removeCallbacks(mDismissTopTvRunnable);
        mHandler.postDelayed(mDismissTopTvRunnable, TIME_LONG_TOP_ITEM_DISPLAY);
    }

    @Override
    protected void onClickBottomRight2() {
        mAdjust = true;
        // Quarter turns add up without wrapping; four taps give 360, which rotateBmp receives as
        // is.
        mRotation = mRotation + 90;
        mContentIv.setRotation(mDegrees + mRotation);
        mRotationView.rotationImgBound();

        mTopItemTv.setVisibility(View.VISIBLE);
        mTopItemTv.setText(R.string.image_edit_rotation_rotation_right);

        mHandler.removeCallbacks(mDismissTopTvRunnable);
        mHandler.postDelayed(mDismissTopTvRunnable, TIME_LONG_TOP_ITEM_DISPLAY);
    }

    private Runnable mDismissTopTvRunnable = new Runnable() {
        @Override
        public void run() {
            mTopItemTv.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onClickExitDialogConfirm() {
        showLoadingDialog();
        // Same save path as the bottom-bar confirm, so leaving through the exit dialog keeps the
        // edits.
        if (mAdjust) {
            Bitmap bitmap;
            Bitmap turned = TunImageManager.rotateBmp(mSrcBitmap, mRotation);
            bitmap = TunImageManager.rotationBitmap(turned, mDegrees, mScale);

            if (bitmap == null) {
                bitmap = turned;
            }

            if (bitmap != null) {
                mCommonStatus.vHandlerResBp = bitmap;
                OperateHistoryUtil.addStep(mCurrentImageEditKey, bitmap);
                mCommonStatus.change = true;
            }
        } else {
            mCommonStatus.vHandlerResBp = mSrcBitmap;
            mCommonStatus.change = false;
        }
        finish();
    }

    @Override
    protected void onClickExitDialogCancel() {

    }

    @Override
    protected void onTopBarCompareTouchDown() {

    }

    @Override
    protected void onTopBarCompareTouchUp() {

    }

    @Override
    public void dialogDismiss() {
        super.dialogDismiss();
        // The flag stays true while a dialog is up and for 500 ms after it closes, so focus
        // changes caused by the dialog do not trigger re-measuring.
        mDialogStatusChanged = true;
        mHandler.removeCallbacks(mDelaySetDialogStatusRunnable);
        mHandler.postDelayed(mDelaySetDialogStatusRunnable, 500L);
    }

    @Override
    public void dialogShow() {
        super.dialogShow();
        mDialogStatusChanged = true;
    }

    private Runnable mDelaySetDialogStatusRunnable = new Runnable() {
        @Override
        public void run() {
            mDialogStatusChanged = false;
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-measures only outside that window, passing the drawable's size and the view's layout
        // rectangle to mRotationView.
        if (!mDialogStatusChanged) {
            Rect contentRect = mContentIv.getDrawable().getBounds();
            Rect layoutRect = new Rect(mContentIv.getLeft(), mContentIv.getTop(),
                    mContentIv.getRight(), mContentIv.getBottom());
            mRotationView.setImgPosition(contentRect.width(), contentRect.height(), layoutRect);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Positions are read 200 ms later so the view has been laid out in the new configuration
        // before it is measured.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Rect contentRect = mContentIv.getDrawable().getBounds();
                Rect layoutRect = new Rect(mContentIv.getLeft(), mContentIv.getTop(),
                        mContentIv.getRight(), mContentIv.getBottom());
                mRotationView.setImgPosition(contentRect.width(), contentRect.height(), layoutRect);
            }
        }, DELAY_GET_IMAGE_VIEW_LOCATION);
    }
}
