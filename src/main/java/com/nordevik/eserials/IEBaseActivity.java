/*
 * Base screen for the image-edit activities. onCreate caches the configuration, display metrics
 * and status-bar height, then runs init, which has the subclass install its layout through
 * setRootView before binding the shared top bar: a title and a compare icon whose press and
 * release go to subclass hooks. Subclasses set mAdjust once the image has been changed; while it
 * is set, the back key opens a save-or-discard dialog whose buttons route to
 * onClickExitDialogCancel and onClickExitDialogConfirm. mPause follows onResume and onPause, so
 * neither the exit dialog nor the loading popup is shown while paused. dialogShow and
 * dialogDismiss are empty hooks that run whenever either overlay appears or goes away.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.iv.ant.AntAgent;

public abstract class IEBaseActivity extends Activity {
  /**
   * Runtime class name of the concrete subclass, passed to AppActiveUtils on back, resume, pause
   * and finish.
   */
  public final String TAG = getClass().getName();
  public Configuration mConfig;
  public DisplayMetrics mDisplayMetrics;
  /**
   * Pixel height of the system status bar, or 0 when the platform dimen is absent; recomputed on
   * configuration change.
   */
  public float mStatusBarHeight;
  public Context mContext;
  public LayoutInflater mLayoutInflater;
  /**
   * Set by subclasses once an edit exists; while true, leaving goes through exitAlertDialog
   * instead of closing at once.
   */
  public boolean mAdjust;
  /**
   * True between onPause and onResume; checked before either overlay is shown.
   */
  public boolean mPause;
  private View mTopBarContainer;
  private AlertDialog mDialog;
  private PopupWindow mPopupWindow;
  private TextView mTitleTv;
  private ImageView mCompareIv;

  @Override
  public void onBackPressed() {
    AppActiveUtils.onBackKeyPress(TAG);
    if (mAdjust) {
      exitAlertDialog();
    } else {
      super.onBackPressed();
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLayoutInflater = getLayoutInflater();
    mConfig = getResources().getConfiguration();
    mDisplayMetrics = getResources().getDisplayMetrics();
    mStatusBarHeight = calcStatusBar();
    mContext = this;
    // Reset before init so every new screen starts unedited.
    mAdjust = false;
    // Called last, so subclasses see the inflater, metrics and context already filled in.
    init();
  }

  protected void init() {
    // Must come first, because the lookups below need a layout with actionBar, groupNameTv and
    // compareIv; without it mTopBarContainer is null and the next line throws.
    setRootView();
    mTopBarContainer = findViewById(R.id.actionBar);
    mTitleTv = mTopBarContainer.findViewById(R.id.groupNameTv);
    mCompareIv = mTopBarContainer.findViewById(R.id.compareIv);
    mCompareIv.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            onTopBarCompareTouchDown();
            break;
          case MotionEvent.ACTION_UP:
            onTopBarCompareTouchUp();
            break;
        }
        // Consuming ACTION_DOWN keeps the rest of the gesture on this view, so the matching
        // ACTION_UP reaches onTopBarCompareTouchUp.
        return true;
      }
    });
  }

  /**
   * @return status bar height, or 0 if the system resource is missing
   */
  private float calcStatusBar() {
    // getIdentifier returns 0 when no framework dimen has this name, which selects the 0 fallback
    // below.
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
  }

  protected abstract void setRootView();

  @Override protected void onResume() {
    super.onResume();
    mPause = false;
    AntAgent.onResume(mContext);
    AppActiveUtils.onActivityResume(TAG);
  }

  @Override protected void onPause() {
    super.onPause();
    mPause = true;
    AntAgent.onPause(mContext);
    AppActiveUtils.onActivityPause(TAG);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    dismissLoadingDialog();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Rotation swaps width and height, so the metrics and status-bar height are read again before
    // subclasses resize their views.
    mDisplayMetrics = getResources().getDisplayMetrics();
    mStatusBarHeight = calcStatusBar();
    mConfig = newConfig;
  }

  @Override public void finish() {
    super.finish();
    AppActiveUtils.finish(TAG);
  }

  public void exitAlertDialog() {
    // Dismisses a dialog already on screen so repeated back presses replace it instead of stacking
    // dialogs.
    if (mDialog != null && mDialog.isShowing()) {
      mDialog.dismiss();
    }
    // The old dialog is still dismissed when paused, but no new one is built or shown.
    if (mPause) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    View v = mLayoutInflater.inflate(R.layout.image_edit_dailog_save_tip, null, false);
    v.findViewById(R.id.cancelTv).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // mDialog is assigned and shown before any button can be clicked, so it is set here.
        mDialog.dismiss();
        onClickExitDialogCancel();
        // Discard path: the subclass hook runs, then the activity closes without saving.
        finish();
      }
    });
    v.findViewById(R.id.confirmTv).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mDialog.dismiss();
        // The activity stays open here; the subclass decides when to finish, e.g. after its save
        // completes.
        onClickExitDialogConfirm();
      }
    });
    builder.setView(v);
    mDialog = builder.create();
    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        // Fires for every dismissal, button clicks included, so dialogShow and dialogDismiss calls
        // stay paired.
        dialogDismiss();
      }
    });
    mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialog) {
        dialogShow();
      }
    });
    mDialog.show();
  }

  public void dialogShow() {
  }

  public void dialogDismiss() {
  }

  public void showLoadingDialog() {

    // Dismisses any earlier popup so only one loading overlay is ever showing.
    dismissLoadingDialog();
    View v = mLayoutInflater.inflate(R.layout.image_edit_common_loading, null, false);
    mPopupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    mPopupWindow.setFocusable(true);
    int color = ContextCompat.getColor(mContext, R.color.transparent);
    mPopupWindow.setBackgroundDrawable(new ColorDrawable(color));
    mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override public void onDismiss() {
        dialogDismiss();
      }
    });

    // When paused the popup is built but not shown, and dialogShow is not called.
    if (mPause) {
      return;
    }
    View parent = getWindow().getDecorView();
    mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    dialogShow();
  }

  public void dismissLoadingDialog() {
    if (mPopupWindow != null && mPopupWindow.isShowing()) {
      mPopupWindow.dismiss();
    }
  }

  public void setTopBarCompareVisible(boolean b) {
    if (b) {
      mCompareIv.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE keeps the icon's layout space, unlike GONE.
      mCompareIv.setVisibility(View.INVISIBLE);
    }
  }

  abstract protected void onTopBarCompareTouchUp();

  abstract protected void onTopBarCompareTouchDown();

  public void setTopBarCompareIvResource(int resource) {
    mCompareIv.setImageResource(resource);
  }

  public void setTopBarTitle(String title) {
    mTitleTv.setText(title);
  }

  public void setTopBarTitle(int TitleRes) {
    mTitleTv.setText(TitleRes);
  }

  public void setTopBarTitleTextColor(int color) {
    mTitleTv.setTextColor(color);
  }

  abstract protected void onClickExitDialogCancel();

  abstract protected void onClickExitDialogConfirm();

  /**
   * Not called by this class; IEBeautyBaseActivity.init calls initData first, then initView.
   */
  abstract protected void initView();

  abstract protected void initData();
}
