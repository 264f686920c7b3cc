/*
 * Crop screen for the image editor. initData reads the source bitmap from the CommonStatus
 * singleton and loads the localized option labels, and initView then binds the option containers
 * of a sliding menu. A click stores the chosen label in mCurrentItemTag and sets the matching type
 * on the CustomCropImageView overlay. refreshUI redraws the selection, the menu icon and the
 * rotate/reset icon from mCurrentItemTag, mCropPopMenuShowing, mRotated and mEnableRotated. Focus
 * and configuration changes pass the image's on-screen rectangle to the overlay. On confirm, the
 * selection is mapped to bitmap pixels, corrected to the ratio, recorded in history and written
 * back to CommonStatus before the activity finishes.
 */
package com.nordevik.eserials;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordevik.custom.CustomCropImageView;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.nordevik.utils.Utils;

/**
 * Handles the menu's option clicks itself and gets the bottom-bar callbacks from
 * IEToolsBaseActivity.
 */
public class IEToolsCropImageActivity extends IEToolsBaseActivity implements View.OnClickListener{

    /**
     * Fixed-ratio labels used as container tags, as the value shown in the bottom bar and as the
     * possible values of mCurrentItemTag.
     */
    private static final String CROP_3TO2 = "3:2";
    private static final String CROP_4TO3 = "4:3";
    private static final String CROP_5TO4 = "5:4";
    private static final String CROP_7TO5 = "7:5";
    private static final String CROP_16TO9 = "16:9";
    /**
     * These three labels come from string resources in initData and stay null until it runs, so
     * initView and refreshUI depend on initData having run first.
     */
    private static String CROP_FREE;
    private static String CROP_ORIGINAL;
    private static String CROP_SQUARE;

    private CommonStatus mCommonStatus;
    private int mCurrentImageEditKey;

    private LinearLayout mCropFreeContainer;
    private LinearLayout mCropOriginalContainer;
    private LinearLayout mCropSquareContainer;
    private LinearLayout mCropDinContainer;
    private LinearLayout mCrop3to2Container;
    private LinearLayout mCrop4to3Container;
    private LinearLayout mCrop5to4Container;
    private LinearLayout mCrop7to5Container;
    private LinearLayout mCrop16to9Container;
    private ImageView mContentIv;
    private CustomCropImageView mCropSelectView;
    private Bitmap mSrcBitmap;
    private Bitmap mCurrentBitmap;
    private View mCropPopMenu;
    /**
     * Label of the selected option; refreshUI compares it case-insensitively against the label
     * constants to decide which container is disabled.
     */
    private String mCurrentItemTag;
    /**
     * Distance in pixels that the menu slides on translationY: 0 is fully shown, this value is
     * pushed down.
     */
    private float mCropPopMenuHeight;
    /**
     * Updated only when a show or hide animation ends, not when it starts.
     */
    private boolean mCropPopMenuShowing;
    private boolean mRotated;
    private boolean mEnableRotated;
    /**
     * Set while a dialog is showing or has just closed, so that onWindowFocusChanged does not
     * reset the crop overlay.
     */
    private boolean mDialogStatusChanged;

    private static final int DELAY_GET_IMAGE_VIEW_LOCATION = 200;

    /**
     * Built during field initialization, so it posts to the thread that created the activity; used
     * for the dialog-flag timeout and the delayed re-measure.
     */
    private Handler mHandler = new Handler();
    private Runnable mDelaySetDialogStatusRunnable = new Runnable() {
        @Override
        public void run() {
            mDialogStatusChanged = false;
        }
    };

    @Override
    protected void setRootView() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ie_tools_crop_image);
    }

    @Override
    protected void initView() {
        setTopBarTitle(R.string.image_edit_crop_title);
        setTopBarCompareVisible(false);

        mCropPopMenu = findViewById(R.id.cropPopMenu);
        mCropFreeContainer = (LinearLayout) mCropPopMenu.findViewById(R.id.cropFreeContainer);
        mCropFreeContainer.setOnClickListener(this);
        mCropFreeContainer.setTag(CROP_FREE);
        mCropOriginalContainer = (LinearLayout) mCropPopMenu.findViewById(R.id.cropOriginalContainer);
        mCropOriginalContainer.setOnClickListener(this);
        mCropOriginalContainer.setTag(CROP_ORIGINAL);
        mCropSquareContainer = (LinearLayout) mCropPopMenu.findViewById(R.id.cropSquareContainer);
        mCropSquareContainer.setOnClickListener(this);
        mCropSquareContainer.setTag(CROP_SQUARE);
        mCropDinContainer = (LinearLayout) mCropPopMenu.findViewById(R.id.cropDinContainer);
        // The DIN option is hidden and gets no listener or tag, so it can never be selected.
        mCropDinContainer.setVisibility(View.GONE);

        mCrop3to2Container = (LinearLayout) mCropPopMenu.findViewById(R.id.crop3to2Container);
        mCrop3to2Container.setOnClickListener(this);
        mCrop3to2Container.setTag(CROP_3TO2);
        mCrop4to3Container = (LinearLayout) mCropPopMenu.findViewById(R.id.crop4to3Container);
        mCrop4to3Container.setOnClickListener(this);
        mCrop4to3Container.setTag(CROP_4TO3);
        mCrop5to4Container = (LinearLayout) mCropPopMenu.findViewById(R.id.crop5to4Container);
        mCrop5to4Container.setOnClickListener(this);
        mCrop5to4Container.setTag(CROP_5TO4);
        mCrop7to5Container = (LinearLayout) mCropPopMenu.findViewById(R.id.crop7to5Container);
        mCrop7to5Container.setOnClickListener(this);
        mCrop7to5Container.setTag(CROP_7TO5);
        mCrop16to9Container = (LinearLayout) mCropPopMenu.findViewById(R.id.crop16to9Container);
        mCrop16to9Container.setOnClickListener(this);
        mCrop16to9Container.setTag(CROP_16TO9);

        setBottomLeftRes(R.drawable.image_edit_bottom_bar_reset_disable);
        setBottomName(R.string.image_edit_crop_crop_bottom_name);

        mContentIv = (ImageView) findViewById(R.id.cropContentIv);
        // mSrcBitmap is set only in initData. mCurrentBitmap starts as the same object, and
        // cropImgAction later replaces it with the cropped copy.
        mContentIv.setImageBitmap(mSrcBitmap);
        mCurrentBitmap = mSrcBitmap;
        mCropSelectView = (CustomCropImageView)findViewById(R.id.selectView);
        // Tapping the crop overlay hides the ratio menu.
        mCropSelectView.setOnClickListener(new CustomCropImageView.OnClickListener() {
            @Override
            public void onClick() {
                showCropPopMenu(false);
            }
        });
        // Starting state: free crop, menu shown, rotation off and not rotated.
        mRotated = false;
        mEnableRotated = false;
        mCropPopMenuShowing = true;
        mCurrentItemTag = CROP_FREE;

        refreshUI();
    }

    @Override
    protected void initData() {
        mCommonStatus = CommonStatus.getInstance();
        mSrcBitmap = mCommonStatus.vHandlerSrcBp;
        mCommonStatus.change = false;
        mCurrentImageEditKey = getIntent().getIntExtra(IEMainImageActivity.KEY_CODE_IMAGE_EDIT_TYPE_KEY, 0);

        CROP_FREE = getString(R.string.image_edit_crop_item_name_free);
        CROP_ORIGINAL = getString(R.string.image_edit_crop_item_name_original);
        CROP_SQUARE = getString(R.string.image_edit_crop_item_name_square);
        mCropPopMenuHeight = getResources().getDimension(R.dimen.image_edit_detail_crop_pop_height);
    }

    /**
     * The selected container's children are set disabled and all others enabled. The right button
     * icon follows the menu state. The left reset icon has three states: disabled when the type
     * can't rotate, otherwise enabled or normal depending on mRotated.
     */
    private void refreshUI() {
        setBottomLeft2Visible(true);
        setBottomRight2Visible(true);
        enableContainer(mCropFreeContainer, true);
        enableContainer(mCropOriginalContainer, true);
        enableContainer(mCropSquareContainer, true);
        enableContainer(mCrop3to2Container, true);
        enableContainer(mCrop4to3Container, true);
        enableContainer(mCrop5to4Container, true);
        enableContainer(mCrop7to5Container, true);
        enableContainer(mCrop16to9Container, true);

        // If the tag matches no label, every container stays enabled.
        if (mCurrentItemTag.equalsIgnoreCase(CROP_FREE)) {
            enableContainer(mCropFreeContainer, false);
        } else if (mCurrentItemTag.equalsIgnoreCase(CROP_ORIGINAL)) {
            enableContainer(mCropOriginalContainer, false);
        } else if (mCurrentItemTag.equalsIgnoreCase(CROP_SQUARE)) {
            enableContainer(mCropSquareContainer, false);
        } else if (mCurrentItemTag.equalsIgnoreCase(CROP_3TO2)) {
            enableContainer(mCrop3to2Container, false);
        } else if (mCurrentItemTag.equalsIgnoreCase(CROP_4TO3)) {
            enableContainer(mCrop4to3Container, false);
        } else if (mCurrentItemTag.equalsIgnoreCase(CROP_5TO4)) {
            enableContainer(mCrop5to4Container, false);
        } else if (mCurrentItemTag.equalsIgnoreCase(CROP_7TO5)) {
            enableContainer(mCrop7to5Container, false);
        } else if (mCurrentItemTag.equalsIgnoreCase(CROP_16TO9)) {
            enableContainer(mCrop16to9Container, false);
        }

        setBottomValue(mCurrentItemTag);

        if (mCropPopMenuShowing) {
            setBottomRightRes(R.drawable.image_edit_bottom_bar_matrix_type_selected);
        } else {
            setBottomRightRes(R.drawable.image_edit_bottom_bar_matrix_type_default);
        }

        if (mEnableRotated) {
            setBottomLeft2Enable(true);
            if (mRotated) {
                setBottomLeftRes(R.drawable.image_edit_bottom_bar_reset_enable);
            } else {
                setBottomLeftRes(R.drawable.image_edit_bottom_bar_reset_normal);
            }
        } else {
            setBottomLeft2Enable(false);
            setBottomLeftRes(R.drawable.image_edit_bottom_bar_reset_disable);
        }
    }

    /**
     * Only direct children are changed, and a null layout is ignored.
     */
    private void enableContainer(LinearLayout linearLayout, boolean isEnable) {
        if (linearLayout != null) {
            int l = linearLayout.getChildCount();
            for (int i = 0; i < l; i++) {
                View v = linearLayout.getChildAt(i);
                v.setEnabled(isEnable);
            }
        }
    }

    @Override
    protected void onTopBarCompareTouchDown() {

    }

    @Override
    protected void onTopBarCompareTouchUp() {

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id, not the tag. Each case sets the label and the overlay's crop
        // type together so that the two stay in step.
        switch (v.getId()) {
            // 固定比例
            case R.id.crop16to9Container:
                mCurrentItemTag = CROP_16TO9;
                mCropSelectView.setCropType(CustomCropImageView.K_CROP_16TO9);
                refreshUI();
                break;
            case R.id.crop3to2Container:
                mCurrentItemTag = CROP_3TO2;
                mCropSelectView.setCropType(CustomCropImageView.K_CROP_3TO2);
                refreshUI();
                break;
            case R.id.crop4to3Container:
                mCropSelectView.setCropType(CustomCropImageView.K_CROP_4TO3);
                mCurrentItemTag = CROP_4TO3;
                refreshUI();
                break;
            case R.id.crop5to4Container:
                mCurrentItemTag = CROP_5TO4;
                mCropSelectView.setCropType(CustomCropImageView.K_CROP_5TO4);
                refreshUI();
                break;
            case R.id.crop7to5Container:
                mCurrentItemTag = CROP_7TO5;
                mCropSelectView.setCropType(CustomCropImageView.K_CROP_7TO5);
                refreshUI();
                break;
            // 其他类型
            case R.id.cropFreeContainer:
                mCurrentItemTag = CROP_FREE;
                mCropSelectView.setCropType(CustomCropImageView.K_CROP_FREE);
                refreshUI();
                break;
            case R.id.cropOriginalContainer:
                mCurrentItemTag = CROP_ORIGINAL;
                mCropSelectView.setCropType(CustomCropImageView.K_CROP_ORIGINAL);
                refreshUI();
                break;
            case R.id.cropSquareContainer:
                mCurrentItemTag = CROP_SQUARE;
                mCropSelectView.setCropType(CustomCropImageView.K_CROP_SQUARE);
                refreshUI();
                break;
            default:
                break;
        }
        // The rotate permission is read back from the overlay's crop type, so it is also
        // recomputed for ids that match no case.
        int cropType = mCropSelectView.getCropType();
        // free and square cannot be rotated
        if (cropType == CustomCropImageView.K_CROP_FREE || cropType == CustomCropImageView.K_CROP_SQUARE) {
            mEnableRotated = false;
        } else {
            mEnableRotated = true;
        }

        refreshUI();
    }

    @Override
    protected void onClickBottomBarConfirm() {
        // onClickExitDialogConfirm repeats this exact sequence. mAdjust is a base-class flag that
        // onResume sets to true.
        showLoadingDialog();
        if (mAdjust) {
            cropImgAction();
            // cropImgAction must run first, so that both the history step and vHandlerResBp
            // receive the cropped bitmap rather than the source one.
            OperateHistoryUtil.addStep(mCurrentImageEditKey, mCurrentBitmap);
            mCommonStatus.change = true;
            mCommonStatus.vHandlerResBp = mCurrentBitmap;
        } else {
            mCommonStatus.change = false;
            // Without adjustment, the untouched source bitmap is handed back and change is false.
            mCommonStatus.vHandlerResBp = mSrcBitmap;
        }
        finish();
    }

    @Override
    protected void onClickBottomLeft2() {
        // This button is enabled only when mEnableRotated is true (see refreshUI). Each press
        // flips the overlay between the ratio and its rotated form, for example 16:9 and 9:16.
        mRotated = !mRotated;
        mCropSelectView.setRotated(mRotated);
        refreshUI();
    }

    @Override
    protected void onClickBottomRight2() {
        // Toggles the menu. The new state is stored only after the animation ends.
        showCropPopMenu(!mCropPopMenuShowing);
    }

    @Override
    protected void onClickExitDialogConfirm() {
        showLoadingDialog();
        if (mAdjust) {
            cropImgAction();
            OperateHistoryUtil.addStep(mCurrentImageEditKey, mCurrentBitmap);
            mCommonStatus.change = true;
            mCommonStatus.vHandlerResBp = mCurrentBitmap;
        } else {
            mCommonStatus.change = false;
            mCommonStatus.vHandlerResBp = mSrcBitmap;
        }
        finish();
    }

    @Override
    protected void onClickExitDialogCancel() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so mAdjust is true when the confirm handlers are reached.
        mAdjust = true;
    }

    /**
     * True when any edge of the selection is 3 or more pixels from the image's edge. For example,
     * image 0,0,1000,750 with selection 2,1,999,748 has every gap below 3, so it gives false.
     */
    private boolean isCrop() {
        Rect imgRect = mCropSelectView.getImgRect();
        Rect selectRect = mCropSelectView.getCropViewRect();

        int itl = imgRect.left;
        int itt = imgRect.top;
        int irr = imgRect.right;
        int ibb = imgRect.bottom;

        int sll = selectRect.left;
        int stt = selectRect.top;
        int srr = selectRect.right;
        int sbb = selectRect.bottom;

        int dLeft = Math.abs(itl - sll);
        int dTop = Math.abs(itt - stt);
        int dRight = Math.abs(irr - srr);
        int dBottom = Math.abs(ibb - sbb);

        return !(dLeft < 3 && dRight < 3 && dTop < 3 && dBottom < 3);
    }

    /**
     * Maps the overlay's selection from view pixels to bitmap pixels, forces the chosen ratio by
     * shrinking one side and centring, then replaces mCurrentBitmap with that sub-bitmap. Example:
     * bitmap 2000x1500 shown at image rect 0,0,1000,750 with selection left 100, top 50, 600x300
     * gives scale 2 and a crop at 200,100 of size 1200x600.
     */
    private Bitmap cropImgAction() {
        Bitmap result;

        Rect imgRect = mCropSelectView.getImgRect();
        Rect selectRect = mCropSelectView.getCropViewRect();

        int bpWidth = mCurrentBitmap.getWidth();
        int bpHeight = mCurrentBitmap.getHeight();

        // Horizontal and vertical scales are computed separately, so the mapping holds even if the
        // image is scaled unevenly.
        float scale = bpWidth * 1.f / imgRect.width();
        int tempX_1 = (int)((selectRect.left - imgRect.left) * scale);
        scale = bpHeight * 1.f / imgRect.height();
        int tempY_1 = (int)((selectRect.top - imgRect.top) * scale);
        // The width and height are scaled straight from the selection size instead of by mapping
        // both edges, so truncation happens once per dimension.
        int tempX_2 = (int)(selectRect.width() * bpWidth * 1.f / imgRect.width());
        int tempY_2 = (int)(selectRect.height() * bpHeight * 1.f / imgRect.height());

        int cropType = mCropSelectView.getCropType();
        // By default the ratio is the pair Utils.simpleFraction returns for the bitmap's own width
        // and height, which is what the original option uses.
        int[] fraction = Utils.simpleFraction(bpWidth, bpHeight);
        int ratioWidth = fraction[0];
        int ratioHeight = fraction[1];
        boolean isRatio = false;

        // Any other crop type keeps the bitmap's own fraction and skips ratio correction.
        switch (cropType) {
            case CustomCropImageView.K_CROP_FREE:
                isRatio = false;
                break;
            case CustomCropImageView.K_CROP_ORIGINAL:
                ratioWidth = fraction[0];
                ratioHeight = fraction[1];
                isRatio = true;
                break;
            case CustomCropImageView.K_CROP_SQUARE:
                ratioWidth = 1;
                ratioHeight = 1;
                isRatio = false;
                break;
            case CustomCropImageView.K_CROP_16TO9:
                ratioWidth = 16;
                ratioHeight = 9;
                isRatio = true;
                break;
            case CustomCropImageView.K_CROP_3TO2:
                ratioWidth = 3;
                ratioHeight = 2;
                isRatio = true;
                break;
            case CustomCropImageView.K_CROP_7TO5:
                ratioWidth = 7;
                ratioHeight = 5;
                isRatio = true;
                break;
            case CustomCropImageView.K_CROP_5TO4:
                ratioWidth = 5;
                ratioHeight = 4;
                isRatio = true;
                break;
            case CustomCropImageView.K_CROP_4TO3:
                ratioWidth = 4;
                ratioHeight = 3;
                isRatio = true;
                break;
            default:
                break;
        }

        // Cross products test whether width:height equals ratioWidth:ratioHeight without division.
        // Example for 16:9 with 1200x600: 16*600=9600 and 1200*9=10800, which differ, so a
        // correction follows.
        int cp1 = ratioWidth * tempY_2;
        int cp2 = tempX_2 * ratioHeight;

        boolean isPressCorrect = (cp1 == cp2);
        if (isRatio && !isPressCorrect) {
            // shrink the wider/taller side to the ratio and keep the area centered
            if (tempX_2 * 1.f / tempY_2 > ratioWidth * 1.f / ratioHeight) {
                // Continuing the example: 1200/600=2.0 is more than 16/9, so the new width is
                // 9600/9=1066. The left edge moves by (1200-1066)/2=67 to 267, giving a 1066x600
                // crop.
                int newWidth = (int)(cp1 * 1.f / ratioHeight);
                tempX_1 += (int)((tempX_2 - newWidth) * 1.f / 2);
                tempX_2 = newWidth;
            } else {
                int newHeight = (int)(cp2 * 1.f / ratioWidth);
                tempY_1 += (int)((tempY_2 - newHeight) * 1.f / 2);
                tempY_2 = newHeight;
            }
        }
        // Builds a new bitmap from mCurrentBitmap with no matrix and no filtering. The rectangle
        // must lie inside the bitmap, or createBitmap throws.
        mCurrentBitmap = Bitmap.createBitmap(mCurrentBitmap, tempX_1, tempY_1, tempX_2, tempY_2, null, false);
        result = mCurrentBitmap;
        return result;
    }

    /**
     * Acts only when the requested state differs from mCropPopMenuShowing; otherwise the call does
     * nothing. Both directions take 300 ms and decelerate.
     */
    private void showCropPopMenu(boolean isShow) {
        ObjectAnimator redo;
        if (!mCropPopMenuShowing && isShow) {
            mCropPopMenu.setVisibility(View.VISIBLE);
            // The menu is made visible before it slides up from mCropPopMenuHeight to 0, so the
            // motion can be seen.
            redo = ObjectAnimator.ofFloat(mCropPopMenu, "translationY", mCropPopMenuHeight, 0).setDuration(300);
            redo.setInterpolator(new DecelerateInterpolator());
            redo.setRepeatCount(0);
            redo.start();

            // The flag and refreshUI are updated only at the end, so the right button icon
            // switches after the slide finishes.
            redo.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mCropPopMenuShowing = true;
                    refreshUI();
                }
            });
        } else if (!isShow && mCropPopMenuShowing) {
            // When hiding, visibility is set to GONE only after the slide down ends, so the menu
            // stays visible while it moves.
            redo = ObjectAnimator.ofFloat(mCropPopMenu, "translationY", 0, mCropPopMenuHeight).setDuration(300);
            redo.setInterpolator(new DecelerateInterpolator());
            redo.setRepeatCount(0);
            redo.start();

            redo.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mCropPopMenu.setVisibility(View.GONE);
                    mCropPopMenuShowing = false;
                    refreshUI();
                }
            });
        }
    }

    @Override
    public void dialogDismiss() {
        super.dialogDismiss();
        // 解决避免从对话框返回时出现误操作
        mDialogStatusChanged = true;
        // Removing the pending runnable first means the flag clears 500 ms after the last
        // dismissal, not after an earlier one.
        mHandler.removeCallbacks(mDelaySetDialogStatusRunnable);
        mHandler.postDelayed(mDelaySetDialogStatusRunnable, 500);
    }

    @Override
    public void dialogShow() {
        super.dialogShow();
        // 解决避免从对话框返回时出现误操作
        mDialogStatusChanged = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // When the focus change follows a dialog, the selection is left alone. Otherwise every
        // focus gain re-reads the image placement and reapplies the current crop type.
        if (!mDialogStatusChanged) {
            // Passes the drawable's bounds size and the ImageView's frame in parent coordinates,
            // so the overlay can place the image area on screen.
            Rect sourceRect = mContentIv.getDrawable().getBounds();
            Rect destRect = new Rect(mContentIv.getLeft(), mContentIv.getTop(), mContentIv.getRight(), mContentIv.getBottom());
            mCropSelectView.setImgPosition(sourceRect.width(), sourceRect.height(), destRect);
            // With the free label, the type is set to free explicitly. Otherwise the overlay's
            // current type is set again, so the selection is rebuilt for the new image placement.
            mCropSelectView.setCropType(CROP_FREE.equals(mCurrentItemTag) ? CustomCropImageView.K_CROP_FREE : mCropSelectView.getCropType());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The view's edges are read DELAY_GET_IMAGE_VIEW_LOCATION ms after the change instead of
        // at once. Unlike the focus path, this updates only the image position and leaves the crop
        // type alone.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Rect sourceRect = mContentIv.getDrawable().getBounds();
                Rect destRect = new Rect(mContentIv.getLeft(), mContentIv.getTop(), mContentIv.getRight(), mContentIv.getBottom());
                mCropSelectView.setImgPosition(sourceRect.width(), sourceRect.height(), destRect);
            }
        }, DELAY_GET_IMAGE_VIEW_LOCATION);
    }
}
