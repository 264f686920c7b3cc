/*
 * Lets the user paint over the shared source bitmap with one of three brush textures (pixel
 * mosaic, blur, or a flower pattern resized to the source) or erase. On confirm, the painted
 * bitmap goes to CommonStatus and the edit history. The textures are built on a background task,
 * and mPrepared blocks brush selection until that task posts back. mType and mPopMenuShowing are
 * the state that refreshUI reflects into the bottom bar label, the disabled selected container,
 * and the menu-toggle icon. A bottom-bar button slides the brush bar in or out.
 */
package com.nordevik.eserials;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.nordevik.custom.CustomIEMosaicsView;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.MosaicUtil;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;

public class IEToolsMosaicActivity extends IEToolsBaseActivity implements View.OnClickListener {
    /**
     * Brush selection codes stored in mType. refreshUI maps each one to its label and highlighted
     * container.
     */
    private static final int M_TYPE_M = 1;
    private static final int M_TYPE_BLUR = 2;
    private static final int M_TYPE_FLOWER = 3;
    private static final int M_TYPE_ERASER = 4;

    private CommonStatus mCommonStatus;
    private Bitmap mSrcBitmap;
    private Bitmap mResultBitmap;
    private int mWidth, mHeight;
    private int mType;
    private int mCurrentImageEditKey;
    private CustomIEMosaicsView mContent;
    private DecodeBitmapTask mTask;

    private Bitmap mMosaicBp;
    private Bitmap mFlowerBp;
    private Bitmap mBlurBp;
    private float mPopMenuHeight;

    private LinearLayout mMosaicContainer, mBlurContainer, mFlowerContainer, mEraserContainer;
    private View mPopContainer;
    private boolean mPopMenuShowing;
    /**
     * False until DecodeBitmapTask finishes, so onClick ignores taps while the brush bitmaps are
     * still null.
     */
    private boolean mPrepared;

    @Override
    protected void setRootView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ie_tools_mosaic);
    }

    @Override
    protected void initView() {
        setTopBarTitle(R.string.image_edit_tools_mosaics);
        setTopBarCompareVisible(false);
        getBottomValueTv().setVisibility(View.GONE);
        mContent = findViewById(R.id.mosaicView);
        mContent.setMosaicBackgroundResource(mSrcBitmap);
        mContent.setMosaicBrushWidth(30);
        setBottomValue("0");
        setBottomName(R.string.image_edit_tools_mosaics_flower);
        setBottomRightRes(R.drawable.image_edit_bottom_bar_matrix_type_selected);
        setBottomRight2Visible(true);
        mPopContainer = findViewById(R.id.toolsBar);
        mMosaicContainer = findViewById(R.id.mosaicContainer);
        mMosaicContainer.setOnClickListener(this);
        mBlurContainer = findViewById(R.id.blurContainer);
        mBlurContainer.setOnClickListener(this);
        mFlowerContainer = findViewById(R.id.flowerContainer);
        mFlowerContainer.setOnClickListener(this);
        mEraserContainer = findViewById(R.id.eraserContainer);
        mEraserContainer.setOnClickListener(this);
        // mAdjust is set true up front, so confirm takes the painted bitmap from the view rather
        // than returning the source.
        mAdjust = true;
        mType = M_TYPE_FLOWER;
        mPopMenuShowing = true;
        mPrepared = false;
        // Starts the background decode. The view only gets its flower texture in onPostExecute.
        prepareBitmap();
        refreshUI();
    }

    @Override
    protected void initData() {
        mPopMenuHeight = getResources().getDimension(R.dimen.image_edit_detail_crop_pop_height);
        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, 0);
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
        // Source dimensions are cached here because the background task resizes the flower pattern
        // to exactly mWidth×mHeight.
        mWidth = mSrcBitmap.getWidth();
        mHeight = mSrcBitmap.getHeight();
    }

    private void prepareBitmap() {
        if (mTask != null) {
            mTask = null;
        }
        mTask = new DecodeBitmapTask();
        mTask.execute();
    }

    private class DecodeBitmapTask extends AsyncTask<Void, Void, Void> {
        /**
         * The handler is bound to the main looper, so the delayed dialog show runs on the UI
         * thread.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final Runnable mShowLoading = new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
            }
        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog appears only after a 100 ms delay on the main thread.
            // onPostExecute cancels the pending show and dismisses it.
            mHandler.postDelayed(mShowLoading, 100);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // All three brush bitmaps are written to activity fields on the worker thread. The
            // click handlers read them only after mPrepared is set in onPostExecute.
            mMosaicBp = MosaicUtil.getMosaic(mSrcBitmap);
            mBlurBp = MosaicUtil.getBlur(mSrcBitmap);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_edit_mosaic_style);
            mFlowerBp = FileUtils.resizeBitmap(bitmap, mWidth, mHeight);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mHandler.removeCallbacks(mShowLoading);
            dismissLoadingDialog();
            // mPrepared is set before the flower texture is applied, matching the flower type
            // chosen in initView.
            mPrepared = true;
            mContent.setMosaicResource(mFlowerBp);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive before the brush bitmaps exist are dropped entirely.
        if (!mPrepared) {
            return;
        }
        switch (v.getId()) {

            case R.id.mosaicContainer: {
                mContent.setMosaicResource(mMosaicBp);
                mType = M_TYPE_M;
                refreshUI();
            }
            break;

            case R.id.flowerContainer: {
                mContent.setMosaicResource(mFlowerBp);
                mType = M_TYPE_FLOWER;
                refreshUI();
            }
            break;

            case R.id.blurContainer: {
                mContent.setMosaicResource(mBlurBp);
                mType = M_TYPE_BLUR;
                refreshUI();
            }
            break;

            // The eraser keeps the current texture and only switches the view's mosaic type to
            // ERASER.
            case R.id.eraserContainer: {
                mType = M_TYPE_ERASER;
                mContent.setMosaicType(MosaicUtil.MosaicType.ERASER);
                refreshUI();
            }
            break;

            default: {
            }
            break;
        }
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
    protected void onClickExitDialogConfirm() {
        showLoadingDialog();
        if (mAdjust) {
            // getMosaicBitmap supplies the painted result, which is stored as a history step under
            // the edit key from the intent and marked as a change.
            Bitmap resultBitmap = mContent.getMosaicBitmap();
            OperateHistoryUtil.addStep(mCurrentImageEditKey, resultBitmap);
            mCommonStatus.change = true;
            mCommonStatus.vHandlerResBp = resultBitmap;
        } else {
            mCommonStatus.change = false;
            mCommonStatus.vHandlerResBp = mSrcBitmap;
        }
        finish();
    }

    @Override
    protected void onClickBottomLeft2() {

    }

    @Override
    protected void onClickBottomBarConfirm() {
        showLoadingDialog();
        if (mAdjust) {
            Bitmap resultBitmap = mContent.getMosaicBitmap();
            OperateHistoryUtil.addStep(mCurrentImageEditKey, resultBitmap);
            mCommonStatus.change = true;
            mCommonStatus.vHandlerResBp = resultBitmap;
        } else {
            mCommonStatus.change = false;
            mCommonStatus.vHandlerResBp = mSrcBitmap;
        }
        finish();
    }

    @Override
    protected void onClickBottomRight2() {
        // Toggles the brush bar. mPopMenuShowing changes only when an animation ends, so the
        // toggle uses the state from before any running slide.
        showCropPopMenu(!mPopMenuShowing);
    }

    private void showCropPopMenu(boolean show) {
        // Show path: the bar is made visible first, then slides up from mPopMenuHeight below its
        // place to 0 over 300 ms, and the flag and icon update at the end.
        if (!mPopMenuShowing && show) {
            mPopContainer.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(mPopContainer, "translationY", mPopMenuHeight, 0)
                    .setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setRepeatCount(0);
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mPopMenuShowing = true;
                    refreshUI();
                }
            });
        } else if (!show && mPopMenuShowing) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(mPopContainer, "translationY", 0, mPopMenuHeight)
                    .setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setRepeatCount(0);
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mPopContainer.setVisibility(View.GONE);
                    mPopMenuShowing = false;
                    refreshUI();
                }
            });
        }
    }

    private void refreshUI() {
        // Every container's children are re-enabled first, then only the selected type's children
        // are disabled to mark it. Example: with mType M_TYPE_BLUR, the label reads frosted glass
        // and only the blur container is greyed.
        enableContainer(mMosaicContainer, true);
        enableContainer(mFlowerContainer, true);
        enableContainer(mBlurContainer, true);
        enableContainer(mEraserContainer, true);
        if (mType == M_TYPE_M) {
            setBottomName(R.string.image_edit_tools_mosaics);
            enableContainer(mMosaicContainer, false);
        } else if (mType == M_TYPE_BLUR) {
            setBottomName(R.string.image_edit_tools_mosaics_frosted_glass);
            enableContainer(mBlurContainer, false);
        } else if (mType == M_TYPE_FLOWER) {
            setBottomName(R.string.image_edit_tools_mosaics_flower);
            enableContainer(mFlowerContainer, false);
        } else if (mType == M_TYPE_ERASER) {
            setBottomName(R.string.image_edit_tools_mosaics_eraser);
            enableContainer(mEraserContainer, false);
        }
        if (mPopMenuShowing) {
            setBottomRightRes(R.drawable.image_edit_bottom_bar_matrix_type_selected);
        } else {
            setBottomRightRes(R.drawable.image_edit_bottom_bar_matrix_type_default);
        }

    }

    /**
     * Only the children are toggled, never the container itself, so a container's click listener
     * still fires while it is marked as selected.
     */
    private void enableContainer(LinearLayout container, boolean enabled) {
        if (container != null) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                child.setEnabled(enabled);
            }
        }
    }

}
