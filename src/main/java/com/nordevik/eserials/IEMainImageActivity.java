/*
 * Shows one image from a file path passed in the intent and lets the user open editing tools, view
 * a luminance histogram and photo details, save the result as a JPEG, and share it. Images move
 * between this activity and the tool activities through the CommonStatus singleton.
 * onClickMenuItem puts the current bitmap into vHandlerSrcBp. onResume takes a returned bitmap
 * from vHandlerResBp and reads the change flag; with no returned bitmap it loads the file instead.
 * State changes set flags such as mProcessing, mHistogramShow and mEnableSave, then call
 * refreshUI, which rebuilds the visible UI from them. Background workers read EXIF data and write
 * the saved file.
 */
package com.nordevik.eserials;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.nordevik.custom.CustomIEEditImageView;
import com.nordevik.custom.CustomIEHistogramView;
import com.nordevik.custom.CustomIEImgEditMenuView;
import com.nordevik.custom.CustomIEImgEditMenuView.OnClickMenuItemListener;
import com.nordevik.imageedit.CommonStatus;
import com.nordevik.imageedit.ImageEditConfig;
import com.nordevik.imageedit.OperateHistoryUtil;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.SimpleExif;
import com.nordevik.utils.TimeUtils;
import com.nordevik.utils.Utils;
import com.iv.ant.AntAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Serves as the item listener of the menu popup view created in showMenuDialog. onTouch only logs
 * the action type and consumes the event.
 */
public class IEMainImageActivity extends Activity implements OnTouchListener, OnClickMenuItemListener {
    private static final String TAG = IEMainImageActivity.class.getName();

    /**
     * Extra key that every tool launch carries, holding the ImageEditConfig id of the chosen tool.
     */
    public static final String KEY_CODE_IMAGE_EDIT_TYPE_KEY = "image.edit.type.key";
    /**
     * Extra key read in onResume for the source file path. A missing or empty value makes the
     * activity finish.
     */
    public static final String KEY_CODE_LOCAL_FILE_PATH = "local.image.file.path";

    /**
     * mImgLocalPath feeds the EXIF worker and the path row of the info dialog. mSharedImgPath
     * starts as the same path and is replaced by the scanned path after each save; shareAction
     * uses it when nothing needs saving.
     */
    private String mImgLocalPath;
    private String mSharedImgPath;

    /**
     * Durations in milliseconds: the long one slides the edit icon in, the short one slides it
     * out.
     */
    private static final int ANIMATION_DURATION_TIME_LONG = 300;
    private static final int ANIMATION_DURATION_TIME_SHORT = 200;

    /**
     * Process-wide singleton that hands bitmaps and the change flag to and from the tool
     * activities.
     */
    private CommonStatus mCommonStatus;
    /**
     * Holds whichever AlertDialog was built last (exit tip, more menu or photo info), so each
     * dismiss call acts on the most recent one.
     */
    private AlertDialog mDialog;

    private LayoutInflater mInflater;
    private CustomIEEditImageView mImgEditView;

    private PopupWindow mMenuPopDialog;

    private ValueAnimator mShowAnimator;
    private ValueAnimator mHideAnimator;
    private ImageView mImageEditIcon;
    private ImageView mHistogramIconIv;
    /**
     * Target state of the edit icon; showEditIcon and hideEditIcon start an animator only when
     * this state actually changes.
     */
    private boolean mImageEditIconShow;
    /**
     * Height and bottom margin of the icon, summed to get the distance that moves it fully off
     * screen.
     */
    private float mImageEditIconHeight;
    private float mImageEditIconMarginBottom;

    private TextView mCancelTv;
    private TextView mSaveTv;
    private ImageView mMoreIv;
    private ImageView mHistoryIv;

    /**
     * True from preLoad until loadFinish or loadCancel. While true, refreshUI shows the spinner
     * and disables the action bar buttons.
     */
    private boolean mProcessing;

    private View mLoadContainer;
    private ImageView mLoadIv;
    private Animation mLoadAnim;

    private CustomIEHistogramView mHistogramView;
    private RelativeLayout mActionBarContainer;

    /**
     * EXIF strings keyed by tag number, plus key 39321 for the computed file size. Filled on the
     * worker thread and read by photoInfoAction.
     */
    private HashMap<Integer, String> mExifMap;

    /**
     * 256 counts built by convertBitmapToYuvyHistogramData and passed to the histogram view in
     * refreshUI.
     */
    private int[] mHistogramYData = new int[256];

    /**
     * Worker for the current path. It is replaced on each resume and dropped on pause.
     */
    private LoadExifAsyncTask mExifWorker;

    private Context mContext;

    private View mRootView;

    /**
     * Cleared on every resume and set only when CommonStatus.change reports a tool result.
     * Together with OperateHistoryUtil.modify() it enables Save, and it makes shareAction save
     * before sharing.
     */
    private boolean mEnableSave;

    /**
     * Set in onPause and cleared in onResume. Methods that open windows return early while it is
     * true.
     */
    private boolean mActivityPause;

    //record exif prepare status, while is ok, it should be true
    private boolean mExifPrepareFinish;

    /**
     * Bitmap currently shown. Tools receive it, the histogram is built from it, and SaveAsyncTask
     * compresses it.
     */
    private Bitmap mCurrentBitmap;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Running save; a new save cancels it, and so does onPause.
     */
    private SaveAsyncTask mSaveTask;

    /**
     * The user's choice between the histogram panel and its small icon. refreshUI shows the panel
     * only when mHistogramYDataAvailable is also true.
     */
    private boolean mHistogramShow;

    /**
     * Set once a histogram has been computed from an ARGB_8888 bitmap, and never cleared in this
     * class.
     */
    private boolean mHistogramYDataAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        mInflater = getLayoutInflater();
        mExifMap = new HashMap<>();
        // Must run before setContentView in setUpUI; Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCommonStatus = CommonStatus.getInstance();
        // Clearing this here makes the first onResume load the file from the intent. A non-null
        // value in onResume is treated as the result bitmap handed back by a tool activity. The
        // change flag of an earlier editing session is cleared with it.
        mCommonStatus.vHandlerResBp = null;
        mCommonStatus.change = false;
        // Runs before the first onResume, so the history is ready before loadFinish records the
        // original step.
        OperateHistoryUtil.init();
        setUpUI();
    }

    /**
     * Finds the views and wires their click listeners. The histogram icon and panel only flip
     * mHistogramShow and leave it to refreshUI to apply the change.
     */
    private void setUpUI() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mRootView = inflater.inflate(R.layout.activity_ie_main_image, null);
        setContentView(mRootView);
        // With an icon height of 48 px and a margin of 16 px, for example, both animators run
        // between 64 and 0.
        mImageEditIconMarginBottom = getResources().getDimension(R.dimen.image_edit_icon_margin_bottom);
        mImageEditIconHeight = getResources().getDimension(R.dimen.image_edit_icon_width_height);
        mLoadContainer = findViewById(R.id.loadingContainer);
        mLoadIv = (ImageView) findViewById(R.id.loadingIv);
        mActionBarContainer = (RelativeLayout) findViewById(R.id.actionBarContainer);
        mHistogramIconIv = (ImageView) findViewById(R.id.imageHistogramIconIv);
        mHistogramIconIv.setVisibility(View.GONE);
        mHistogramIconIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick Histogram");
                if (!mHistogramShow) {
                    mHistogramShow = true;
                    refreshUI();
                }
            }
        });
        mHistogramView = (CustomIEHistogramView) findViewById(R.id.imageHistogramIv);
        mHistogramView.setVisibility(View.GONE);
        mHistogramView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHistogramShow) {
                    mHistogramShow = false;
                    refreshUI();
                }
            }
        });
        mImageEditIcon = (ImageView) findViewById(R.id.imageEditIconIv);
        mImageEditIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuDialog();
            }
        });

        // The icon starts invisible and only becomes visible in loadFinish or during a show
        // animation.
        mImageEditIcon.setVisibility(View.INVISIBLE);
        // mImageEditIconShow is still false here, so this call returns without touching
        // mHideAnimator, which is only created below.
        hideEditIcon();
        // Moves translationY from fully off screen down to 0; the update listener is added in
        // showEditIcon.
        mShowAnimator = ValueAnimator.ofFloat(mImageEditIconHeight + mImageEditIconMarginBottom, 0);
        mShowAnimator.setTarget(mImageEditIcon);
        mShowAnimator.setInterpolator(new DecelerateInterpolator());
        mShowAnimator.setDuration(ANIMATION_DURATION_TIME_LONG);

        mHideAnimator = ValueAnimator.ofFloat(0, mImageEditIconHeight + mImageEditIconMarginBottom);
        mHideAnimator.setTarget(mImageEditIcon);
        mHideAnimator.setInterpolator(new DecelerateInterpolator());
        // No update listener is attached yet, so this first run changes no view property.
        mHideAnimator.setDuration(ANIMATION_DURATION_TIME_SHORT).start();

        mCancelTv = (TextView) findViewById(R.id.cancelTv);
        mCancelTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAction();
            }
        });
        mSaveTv = (TextView) findViewById(R.id.saveTv);
        mSaveTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save writes a file only when the history reports unsaved work; otherwise the
                // user gets a no-change toast.
                if (!OperateHistoryUtil.saved()) {
                    saveAction(false);
                } else {
                    showToastMsg(R.string.iamge_edit_save_no_change);
                }
            }
        });
        mMoreIv = (ImageView) findViewById(R.id.moreIv);
        mMoreIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreDialog();
            }
        });
        mHistoryIv = (ImageView) findViewById(R.id.historyIv);
        mHistoryIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, IEHistoryActivity.class);
                AppActiveUtils.startActivity(mContext, intent);
            }
        });

        mImgEditView = (CustomIEEditImageView) findViewById(R.id.srcIv);

        // Buttons with the ids show and hide drive the icon animations directly.
        Button b1 = (Button) findViewById(R.id.show);
        b1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditIcon();
            }
        });
        Button b2 = (Button) findViewById(R.id.hide);
        b2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEditIcon();
            }
        });
    }

    /**
     * Cancels any save still running so only one SaveAsyncTask is live. The name is today's string
     * plus ".JPG", and doInBackground adds the "EYED" prefix. finish=true closes the activity
     * after a successful write.
     */
    private void saveAction(boolean finish) {
        if(mSaveTask != null) {
            mSaveTask.cancel(true);
            mSaveTask = null;
        }
        mSaveTask = new SaveAsyncTask(false, finish);
        mSaveTask.execute(TimeUtils.getStringToday() + ".JPG");
    }

    /**
     * Builds a new full-screen popup each call. The reference is replaced even when the activity
     * is paused and the popup is never shown. Dismissing it runs refreshUI, which restores the
     * action bar and the icon.
     */
    private void showMenuDialog() {
        if(mMenuPopDialog!=null && mMenuPopDialog.isShowing()) {
            mMenuPopDialog.dismiss();
        }
        CustomIEImgEditMenuView menuView = new CustomIEImgEditMenuView(mContext);
        menuView.setOnClickMenuItemListener(this);
        mMenuPopDialog = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mMenuPopDialog.setAnimationStyle(R.style.dialogWindowAnim);
        mMenuPopDialog.setFocusable(true);
        mMenuPopDialog.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mContext,  R.color.transparent)));
        mMenuPopDialog.setContentView(menuView);
        mMenuPopDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                refreshUI();
            }
        });
        // Checked after mMenuPopDialog is replaced, so a paused call leaves an unshown popup in
        // the field.
        if(mActivityPause) {
            return;
        }
        mMenuPopDialog.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
        // With the popup now showing, refreshUI hides the action bar and slides the edit icon out.
        refreshUI();
    }

    /**
     * Maps the history step count to a badge drawable. For example, 0 disables the button, 1 to 9
     * each have their own drawable, and 12 (or any value outside 0 to 9) falls to the 9-plus
     * drawable.
     */
    private void setHistoryIvBackground() {
        int steps = OperateHistoryUtil.getSteps();
        // Re-enabled first on every call, so only the zero-step case leaves the button disabled.
        mHistoryIv.setEnabled(true);
        switch (steps) {
            case 0:
                mHistoryIv.setEnabled(false);
                mHistoryIv.setImageResource(R.drawable.ic_action_ie_history_0_state_list);
                break;
            case 1:
                mHistoryIv.setImageResource(R.drawable.ic_action_ie_history_1_state_list);
                break;
            case 2:
                mHistoryIv.setImageResource(R.drawable.ic_action_ie_history_2_state_list);
                break;
            case 3:
                mHistoryIv.setImageResource(R.drawable.ic_action_ie_history_3_state_list);
                break;
            case 4:
                mHistoryIv.setImageResource(R.drawable.ic_action_ie_history_4_state_list);
                break;
            case 5:
                mHistoryIv.setImageResource(R.drawable.ic_action_ie_history_5_state_list);
                break;
            case 6:
                mHistoryIv.setImageResource(R.drawable.ic_action_ie_history_6_state_list);
                break;
            case 7:
                mHistoryIv.setImageResource(R.drawable.ic_action_ie_history_7_state_list);
                break;
            case 8:
                mHistoryIv.setImageResource(R.drawable.ic_action_ie_history_8_state_list);
                break;
            case 9:
                mHistoryIv.setImageResource(R.drawable.ic_action_ie_history_9_state_list);
                break;
            default:
                mHistoryIv.setImageResource(R.drawable.ic_action_ie_history_9pl_state_list);
                break;
        }
    }

    /**
     * Shared by the Cancel text and the back key: leaving with unsaved history asks first,
     * otherwise the activity finishes at once.
     */
    private void exitAction() {
        if(!OperateHistoryUtil.saved()) {
            cancelTip();
        } else {
            finish();
        }
    }

    /**
     * Replaces any open tip. In the tip, the cancel control discards the work and finishes, while
     * confirm only closes the tip and keeps the editor open.
     */
    private void cancelTip() {
        if(mDialog!=null && mDialog.isShowing()){
            mDialog.dismiss();
        }
        if(mActivityPause) {
            return;
        }
        Builder builder = new Builder(mContext);
        final View view = mInflater.inflate(R.layout.image_edit_dailog_cancel_tip, null, false);
        View cancelTv = view.findViewById(R.id.cancelTv);
        cancelTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                finish();
            }
        });
        View confirm = view.findViewById(R.id.confirmTv);
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        builder.setView(view);
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Recomputes every visible state from the flags and the history, so callers only change flags
     * and then call this method.
     */
    private void refreshUI() {
        if(mProcessing) {
            // The spinner appears only while no menu popup is showing, so it never covers the
            // menu. The action bar is disabled either way.
            if(mMenuPopDialog==null|| (mMenuPopDialog!=null && !mMenuPopDialog.isShowing())) {
                mLoadContainer.setVisibility(View.VISIBLE);
                if(mLoadAnim==null) {
                    mLoadAnim = AnimationUtils.loadAnimation(this, R.anim.image_edit_loading);
                }
                mLoadIv.startAnimation(mLoadAnim);
            }
            //Disable top menu bar
            enableRelativeLayoutChildren(mActionBarContainer, false);
        } else {
            //Enable top menu bar
            mLoadIv.clearAnimation();
            mLoadContainer.setVisibility(View.GONE);
            enableRelativeLayoutChildren(mActionBarContainer, true);
        }
        // The panel needs both the user's choice and computed data. If data is missing, the icon
        // stays visible so the user can tap again later.
        if (mHistogramShow) {
            if (mHistogramYDataAvailable) {
                mHistogramView.setVisibility(View.VISIBLE);
                mHistogramView.updateHistogramYuvY(mHistogramYData);
                //hide show histogram bar
                mHistogramIconIv.setVisibility(View.GONE);
            } else {
                //show show histogram bar
                mHistogramIconIv.setVisibility(View.VISIBLE);
                //hide histogram
                mHistogramView.setVisibility(View.GONE);
            }
        } else {
            //show show histogram bar
            mHistogramIconIv.setVisibility(View.VISIBLE);
            //hide histogram
            mHistogramView.setVisibility(View.GONE);
        }
        // While the menu popup is open, the action bar is hidden and the icon slides out; after it
        // closes, both come back.
        if(null != mMenuPopDialog && mMenuPopDialog.isShowing()) {
            mActionBarContainer.setVisibility(View.INVISIBLE);
            hideEditIcon();
        } else {
            mActionBarContainer.setVisibility(View.VISIBLE);
            showEditIcon();
        }
        // Save is enabled only after a tool has returned a change during this resume and the
        // history shows a modification.
        if (OperateHistoryUtil.modify() && mEnableSave) {
            mSaveTv.setEnabled(true);
        } else {
            mSaveTv.setEnabled(false);
        }
        // Runs on every refresh, so the badge tracks the history step count.
        setHistoryIvBackground();
    }

    /**
     * isShown also checks the ancestors, so a view under a hidden parent counts as not shown.
     * Hiding uses INVISIBLE, which keeps the view's layout space.
     */
    private void setViewVisible(View v, boolean visible) {
        if (visible) {
            if (!v.isShown()) {
                v.setVisibility(View.VISIBLE);
            }
        } else {
            if (v.isShown()) {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        exitAction();
    }

    /**
     * Runs on the first start and on return from a tool or the history screen. It resets
     * per-session flags, loads the file or takes the returned bitmap, and restarts the EXIF
     * worker.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mActivityPause = false;
        // Reset so photoInfoAction ignores the map until the new worker has filled it.
        mExifPrepareFinish = false;

        AntAgent.onResume(mContext);
        // Save stays disabled unless the change flag below turns it back on.
        mEnableSave = false;
        AppActiveUtils.onActivityResume(TAG);
        refreshUI();
        // Reapplies the asset font to the static Typeface fields on every resume.
        setDefaultFont();
        // A non-null value is treated as the result bitmap handed back by a tool activity.
        Bitmap bp = mCommonStatus.vHandlerResBp;

        boolean change = mCommonStatus.change;
        // When a tool reported a change, any menu popup is closed, the histogram panel is
        // requested, and saving is allowed.
        if (change) {
            if (null != mMenuPopDialog) {
                mMenuPopDialog.dismiss();
                mHistogramShow = true;
                refreshUI();
            }
            mEnableSave = true;
            refreshUI();
        }
        // No returned bitmap: read the path from the intent and let the view load the file,
        // reporting through loaderListener.
        if (bp == null) {
            Intent intent = getIntent();
            mImgLocalPath = mSharedImgPath = intent.getStringExtra(KEY_CODE_LOCAL_FILE_PATH);
            mImgEditView.setImageLoaderListener(loaderListener);
            mImgEditView.setImageFile(mImgLocalPath);
        } else {
            // Relies on mMenuPopDialog being non-null, which holds when the result came from a
            // tool opened through the menu popup.
            mMenuPopDialog.dismiss();
            mCurrentBitmap = bp;
            mImgEditView.setImageBitmap(bp);
            // The histogram is rebuilt from the returned bitmap before it is shown.
            convertBitmapToYuvyHistogramData(mCurrentBitmap);
            mHistogramShow = true;
            refreshUI();
        }
        // The previous worker is cancelled before a new one is created, so only one writes into
        // mExifMap at a time.
        if(mExifWorker!=null) {
            mExifWorker.cancel(true);
        }
        // finish() does not return from this method, so the worker below still starts and exits at
        // once for the empty path.
        if(mImgLocalPath==null || mImgLocalPath.length()<1) {
            //no image path, close the activity
            ((Activity) mContext).finish();
        }
        mExifWorker = new LoadExifAsyncTask();
        mExifWorker.execute(mImgLocalPath);
    }

    /**
     * Receives the load progress from CustomIEEditImageView. preLoad starts the spinner,
     * loadCancel resets the icon, histogram and processing flags, and loadFinish stores the bitmap
     * or closes the activity.
     */
    private CustomIEEditImageView.ImageLoaderListener loaderListener = new CustomIEEditImageView.ImageLoaderListener() {
        @Override
        public void preLoad() {
            mProcessing = true;
            refreshUI();
        }

        @Override
        public void load(Bitmap bitmap) {
        }

        @Override
        public void loadCancel() {
            mImageEditIconShow = false;
            mHistogramShow = false;
            mProcessing = false;
            refreshUI();
        }

        @Override
        public void loadFinish(Bitmap bitmap) {
            // A null bitmap means the file could not be decoded: toast, then finish.
            // mCurrentBitmap keeps its earlier value.
            if(bitmap==null) {
                showToastMsg( R.string.image_edit_invalied_local_file);
                mHistogramShow = false;
                ((Activity) mContext).finish();
            } else {
                mCurrentBitmap = bitmap;
                // The decoded bitmap becomes the original step in the edit history.
                OperateHistoryUtil.addOriginalStep(mCurrentBitmap);
                mImageEditIcon.setVisibility(View.VISIBLE);
            }
            // Returns at once when mCurrentBitmap is null, so the failure path only clears the
            // spinner.
            convertBitmapToYuvyHistogramData(mCurrentBitmap);
            mProcessing = false;
            refreshUI();
        }
    };

    @Override
    public void onClickMenuItemCancel() {
        //pop dialog cancel event
        mMenuPopDialog.dismiss();
    }

    /**
     * Every case hands mCurrentBitmap to the chosen tool through CommonStatus.vHandlerSrcBp and
     * passes the tool id as an extra. onResume later picks up the result from vHandlerResBp and
     * change. An id with no case starts nothing.
     */
    @Override
    public void onClickMenuItem(int id) {
        Intent intent = new Intent();
        switch (id) {
            case ImageEditConfig.kImageEditToolsCrop:
                intent.setClass(mContext, IEToolsCropImageActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsCrop);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsRotate:
                intent.setClass(mContext, IEToolsRotationActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsRotate);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsTuneImage:
                intent.setClass(mContext, IEToolsTuneImageActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsTuneImage);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsMosaics:
                intent.setClass(mContext, IEToolsMosaicActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsMosaics);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsWaterMark:
                intent.setClass(mContext, IEToolsWaterMarkActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsWaterMark);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsVignette:
                intent.setClass(mContext, IEToolsVignetteActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsVignette);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsBeauty:
                intent.setClass(mContext, IEToolsBeautyActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsBeauty);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsBulgeDistortion:
                intent.setClass(mContext, IEToolsBulgeDistortionActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsBulgeDistortion);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditToolsGlassSphere:
                intent.setClass(mContext, IEToolsGlassSphereActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditToolsGlassSphere);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditFiltersBlackWhite:
                intent.setClass(mContext, IEFilterBlackWhiteActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditFiltersBlackWhite);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditFiltersLensBlur:
                intent.setClass(mContext, IEFilterBlurActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditFiltersLensBlur);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditFiltersVintage:
                intent.setClass(mContext, IEFilterVintageActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditFiltersVintage);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditFiltersSkinBeauty:
                intent.setClass(mContext, IEFilterSkinBeautyActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditFiltersSkinBeauty);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditFiltersFrames:
                intent.setClass(mContext, IEFilterFrameActivity .class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditFiltersFrames);
                AppActiveUtils.startActivity(mContext, intent);
                break;
            case ImageEditConfig.kImageEditFiltersOthers:
                intent.setClass(mContext, IEFilterOthersActivity.class);
                mCommonStatus.vHandlerSrcBp = mCurrentBitmap;
                intent.putExtra(KEY_CODE_IMAGE_EDIT_TYPE_KEY, ImageEditConfig.kImageEditFiltersOthers);
                AppActiveUtils.startActivity(mContext, intent);
                break;
        }
    }

    /**
     * Convert bitmap ARGB_8888 to YUV Y histogram
     *
     * @param bitmap  source bitmap, must be ARGB_8888
     */
    private void convertBitmapToYuvyHistogramData(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (!bitmap.getConfig().equals(Config.ARGB_8888)) {
            //this bmp is no ARGB_8888, can not process
            Log.w(TAG, "bmp is no ARGB_8888 !");
            return;
        }

        int bmpW = bitmap.getWidth();
        int bmpH = bitmap.getHeight();
        // Rows per band; the buffer sizes below depend on it.
        int steps = 10;
        int pixelCount = bmpW * steps;
        int[] argbData = new int[pixelCount];
        int[] yuvyData = new int[pixelCount];
        // Called once before the loop, so every band's call works on the same 256-entry array.
        Utils.initYuvPointsRange(mHistogramYData);

        int offsetX = 0;
        int offsetY = 0;
        int fetchLines = bmpH;
        int fetchW = bmpW;
        int tempPixelAmount;
        while (fetchLines > 0) {
            // Full bands read exactly 10 rows. The else branch reads the remaining 1 to 10 rows
            // and drives fetchLines to 0, which ends the loop.
            if (fetchLines > steps) {
                bitmap.getPixels(argbData, 0, fetchW, offsetX, offsetY, fetchW, steps);
                tempPixelAmount = fetchW * steps;
                Utils.formatArgb2YuvY(argbData, yuvyData, tempPixelAmount);
                Utils.calculateYuvPointsRange(yuvyData, tempPixelAmount, mHistogramYData);
                offsetY += steps;// next step offset Y
                fetchLines -= steps;
            } else {
                bitmap.getPixels(argbData, 0, fetchW, offsetX, offsetY, fetchW, fetchLines);
                tempPixelAmount = fetchW * fetchLines;
                Utils.formatArgb2YuvY(argbData, yuvyData, tempPixelAmount);
                Utils.calculateYuvPointsRange(yuvyData, tempPixelAmount, mHistogramYData);

                offsetY += fetchLines;
                fetchLines -= fetchLines;
            }
        }

        // Set only after all rows are processed, so refreshUI never shows a partial histogram.
        mHistogramYDataAvailable = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Blocks dialogs, the menu popup and icon animations until the next onResume.
        mActivityPause = true;
        AntAgent.onPause(mContext);
        AppActiveUtils.onActivityPause(TAG);
        // Both workers are asked to cancel and their references are dropped; onResume starts a
        // fresh EXIF worker.
        if (mExifWorker != null) {
            mExifWorker.cancel(true);
            mExifWorker = null;
        }
        if(mSaveTask != null) {
            mSaveTask.cancel(true);
            mSaveTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "onTouch ACTION_DOWN");
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.i(TAG, "onTouch ACTION_POINTER_DOWN");
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Log.i(TAG, "onTouch ACTION_POINTER_UP");
                break;
            case MotionEvent.ACTION_MOVE:
                Log.i(TAG, "onTouch ACTION_MOVE");
                break;
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "onTouch ACTION_UP");
                break;
        }

        // Returning true consumes every touch event on any view this listener is attached to.
        return true;
    }

    /**
     * Reads the whole file into memory, parses its EXIF block, and stores the chosen tag values
     * plus the file size in mExifMap. The cancel flag set in onCancelled is checked once per 1 KB
     * chunk read.
     */
    private class LoadExifAsyncTask extends AsyncTask<String, Void, Void> {
        boolean cancel;
        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancel = true;
        }

        @Override
        protected Void doInBackground(String... params) {
            String localPath = params[0];
            if (localPath == null || localPath.length() < 1) {
                return null;
            }
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                InputStream inputStream;
                inputStream = new FileInputStream(new File(localPath));
                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop; a cancel request stops
                // reading without filling the map.
                while ((len = inputStream.read(buffer)) > 0) {
                    if (cancel) {
                        return null;
                    }
                    baos.write(buffer, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // byte array
            byte[] imgData = baos.toByteArray();
            int dataSize = imgData.length;
            if (dataSize < 1) {
                return null;
            }
            SimpleExif exif = new SimpleExif(imgData, dataSize);

            // A failed parse returns without touching the map or the ready flag.
            if (exif.parseExif()) {
                exif.logParsedExif();
            } else {
                //Exif parsed data fail
                return null;
            }

            //33437 F value string
            String strF = exif.getTagValue(33437);
            //34855 ISO value string
            String strISO = exif.getTagValue(34855);
            //33434 ET value string
            String strET = exif.getTagValue(33434);
            //37380 EV value string
            String strEv = exif.getTagValue(37380);
            //61166 AEB value string
            String strAeb = exif.getTagValue(61166);
            //40963 H
            String strH = exif.getTagValue(40963);
            //40962 W
            String strW = exif.getTagValue(40962);
            //36867 time string
            String strTime = exif.getTagValue(36867);
            float photoByteSize = dataSize;
            // Bytes to megabytes, rounded half up to one decimal place. For example, 1,500,000
            // bytes gives 1.43, which becomes 1.4.
            double PS = new BigDecimal((photoByteSize * 1.0f/ 1024 / 1024)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            //format time string
            String time = strTime;
            //use '/' instead of ':' as the date separator
            if (time.contains(" ") && time.length()>1) {
                // The part before the first space gets every ':' replaced by '/', and the part
                // after the space is kept, so Y:M:D h:m:s becomes Y/M/D h:m:s.
                String d = time.substring(0, time.indexOf(" ")).replace(":", "/");
                String h = time.substring(time.indexOf(" ") + 1);
                time = d + " "+h;
            }

            mExifMap.put(33437, strF);
            mExifMap.put(34855, strISO);
            mExifMap.put(33434, strET);
            mExifMap.put(37380, strEv);
            mExifMap.put(61166, strAeb);
            mExifMap.put(40963, strH);
            mExifMap.put(40962, strW);
            mExifMap.put(36867, time);
            // Key 39321 is not read from the file; it holds the size computed above, which
            // photoInfoAction reads back.
            mExifMap.put(39321, String.valueOf(PS));
            // Set after every put, so the info dialog reads the map only once it is filled.
            mExifPrepareFinish = true;
            return null;
        }
    }

    /**
     * Changes only the direct children; views nested deeper keep their enabled state.
     */
    private void enableRelativeLayoutChildren(RelativeLayout rl, boolean enable) {
        if (rl == null) {
            return;
        }
        int count = rl.getChildCount();
        for (int i = 0; i < count; i++) {
            rl.getChildAt(i).setEnabled(enable);
        }
    }

    private void showToastMsg(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    private void showToastLongMsg(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the more menu from the image_edit_more array, where item 0 shares and item 1 shows
     * photo info. It is placed top-right at 47% of the screen width; for example, a 1080 px wide
     * screen gives (int)(1080×0.47) = 507 px.
     */
    private void showMoreDialog() {
        if (mActivityPause) {
            return;
        }
        Builder builder = new Builder(mContext);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        shareAction();
                        break;
                    case 1:
                        photoInfoAction();
                        break;
                    default:
                        break;
                }
            }
        };
        builder.setItems(R.array.image_edit_more, listener);
        mDialog = builder.create();

        Window dlgWindow = mDialog.getWindow();
        dlgWindow.setGravity(Gravity.TOP | Gravity.RIGHT);
        mDialog.show();
        DisplayMetrics displayMetrics = getResources()
                .getDisplayMetrics();
        double x;
        double factor;
        x = displayMetrics.widthPixels;
        factor = 0.47;
        dlgWindow.setLayout((int) (x * factor), LayoutParams.WRAP_CONTENT);
    }

    /**
     * With a pending tool result, the image is saved first and then shared from the scanned uri.
     * Otherwise the file at mSharedImgPath is shared as it is. The title text depends on whether
     * the locale is Chinese.
     */
    private void shareAction() {
        if (mEnableSave) {
            mSaveTask = new SaveAsyncTask(true, false);
            mSaveTask.execute(TimeUtils.getStringToday() + ".JPG");
        } else {
            String str;
            if(Utils.isChinese(getResources().getConfiguration().locale)) {
                str = "分享";
            } else {
                str = "Share";
            }
            FileUtils.share(mContext, str, str, str, mSharedImgPath);
        }
    }

    /**
     * Closes the more menu and shows the path plus any EXIF-derived lines. Each line is hidden
     * when its value is missing or empty. When mExifPrepareFinish is false, those rows keep their
     * layout defaults.
     */
    private void photoInfoAction() {
        if (mActivityPause) {
            return;
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View rootView =  getLayoutInflater().inflate(R.layout.image_edit_photo_info, null, false);
        TextView confirm = (TextView) rootView.findViewById(R.id.photoInfoConfirm);
        TextView timeTv = (TextView) rootView.findViewById(R.id.photoInfoTimeTv);
        TextView dimensionsTv = (TextView) rootView.findViewById(R.id.photoInfoDimensionTv);
        TextView photoSizeTv = (TextView) rootView.findViewById(R.id.photoInfoPhotoSizeTv);
        TextView photoPathTv = (TextView) rootView.findViewById(R.id.photoInfoPathTv);

        View pathContainer = rootView.findViewById(R.id.pathContainer);

        if(mImgLocalPath != null && mImgLocalPath.length() > 0) {
            pathContainer.setVisibility(View.VISIBLE);
            photoPathTv.setText(mImgLocalPath);
        } else {
            pathContainer.setVisibility(View.GONE);
        }
        if (mExifPrepareFinish) {
            String dimensions = mExifMap.get(40962);
            String dimensions2 = mExifMap.get(40963);
            // Both the width tag (40962) and the height tag (40963) must be non-empty for the "W x
            // H" line to appear.
            if(dimensions != null && dimensions.length() > 0 && dimensions2 != null && dimensions2.length() > 0) {
                dimensionsTv.setVisibility(View.VISIBLE);
                dimensionsTv.setText(String.format(getString(R.string.image_edit_image_info_dimensions), dimensions + " x " + dimensions2));
            } else {
                dimensionsTv.setVisibility(View.GONE);
            }

            String photoSize = mExifMap.get(39321);
            if(photoSize != null && photoSize.length() > 0) {
                photoSizeTv.setVisibility(View.VISIBLE);
                photoSizeTv.setText(String.format(getString(R.string.image_edit_image_info_photo_size), photoSize));
            } else {
                photoSizeTv.setVisibility(View.GONE);
            }

            String time = mExifMap.get(36867);
            if(time != null && time .length() > 0) {
                timeTv.setVisibility(View.VISIBLE);
                timeTv.setText(String.format(getString(R.string.image_edit_image_info_time), time));
            } else {
                timeTv.setVisibility(View.GONE);
            }
        }

        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
        builder.setView(rootView);
        mDialog = builder.create();
        mDialog.getWindow().setGravity(Gravity.CENTER);
        mDialog.show();
    }

    /**
     * Does nothing while paused or already shown. Each call that starts the animator adds another
     * update listener, which moves the icon toward translation 0 and makes it visible while y is
     * above 0.
     */
    private void showEditIcon() {
        if(mActivityPause) {
            return;
        }
        if (!mImageEditIconShow) {
            mShowAnimator.start();
            mShowAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float y = (Float) animation.getAnimatedValue();
                    if(y>0) {
                        mImageEditIcon.setVisibility(View.VISIBLE);
                    }
                    mImageEditIcon.setTranslationY(y);
                }
            });
            mImageEditIconShow = true;
        }
    }

    /**
     * Unlike showEditIcon, this has no pause check. It slides the icon down by its height plus
     * margin, and the icon keeps its visibility.
     */
    private void hideEditIcon() {
        if (mImageEditIconShow) {
            mHideAnimator.start();
            mHideAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float y = (Float) animation.getAnimatedValue();
                    mImageEditIcon.setTranslationY(y);
                }
            });
            mImageEditIconShow = false;
        }
    }

    /**
     * Change the default font to Helvetica
     */
    private void setDefaultFont() {
        try {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
            Field field = Typeface.class.getDeclaredField("DEFAULT");
            field.setAccessible(true);
            field.set(null, typeface);

            field = Typeface.class.getDeclaredField("MONOSPACE");
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes mCurrentBitmap as a JPEG, asks the media scanner to index it, and optionally shares
     * the scanned uri. On success, onPostExecute marks the history saved and may finish the
     * activity.
     */
    class SaveAsyncTask extends AsyncTask<String, Void, Void> {
        /**
         * share shares the file once the scan completes, finish closes the activity after a
         * successful save, and failed is set by doInBackground and read in onPostExecute.
         */
        boolean share, finish;
        boolean failed;

        public SaveAsyncTask(boolean share, boolean finish) {
            this.share = share;
            this.finish = finish;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showToastMsg(R.string.image_edit_saving_image);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Files go to an EDIT folder under the storage root; failing to create the folder
            // marks the task failed.
            String root = FileUtils.getStorageRoot().toString() + File.separator + "EDIT";
            String name = params[0];
            File dir = new File(root);
            if(!dir.exists()) {
                if(!dir.mkdirs()) {
                    failed = true;
                    return null;
                }
            }
            // The name is "EYED" plus the given name; for example, a day string X gives EYEDX.JPG.
            // An existing file of that name is deleted and replaced.
            File file = new File(dir, "EYED" +name);
            if(file.exists()) {
                file.delete();
            }
            FileOutputStream outputStream;
            try {
                outputStream = new FileOutputStream(file);
                // Quality 100 is the highest JPEG setting; the boolean result of compress is not
                // checked.
                mCurrentBitmap.compress(CompressFormat.JPEG, 100, outputStream);
                MediaScannerConnection.scanFile(mContext, new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                // After the scan, later plain shares use the saved file's path
                                // instead of the source path.
                                mSharedImgPath = path;
                                if (share) {
                                    String str;
                                    if (Utils.isChinese(getResources().getConfiguration().locale)) {
                                        str = "分享";
                                    } else {
                                        str = "Share";
                                    }
                                    FileUtils.shareImage(mContext, str, str, str,
                                            uri);
                                }
                            }
                        });
                outputStream.flush();
                outputStream.close();
            } catch (FileNotFoundException e) {
                failed = true;
                e.printStackTrace();
            } catch (IOException e) {
                failed = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A failed save shows no message and leaves the saved flag, Save button and activity
            // as they were.
            if (failed) {
                return;
            }
            // Marking the history saved makes Save and exitAction treat the image as unchanged.
            OperateHistoryUtil.setSaved(true);
            showToastMsg(R.string.image_edit_save_image_finish);
            mEnableSave=false;
            refreshUI();
            if(finish) {
                IEMainImageActivity.this.finish();
            }
        }
    }
}
