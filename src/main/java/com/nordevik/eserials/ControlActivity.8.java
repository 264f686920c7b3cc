package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomScrollView;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.papaya.camplayer.VideoView;

import java.net.HttpURLConnection;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The camera control screen. It listens to stream and size events from both VideoView
 * implementations, to camera events, to AF frame touches, to focus view callbacks, to permission
 * results and to preference changes.
 */
public class ControlActivity extends Activity implements VideoView.OnStreamEventListener, VideoView.OnVideoSizeChangedListener, CameraController.CameraEventListener,
        RectFrame.OnTouchPositionChangeListener,
        CustomFocusView.FocusViewCallback, EasyPermissions.PermissionCallbacks,
        com.nordevik.zstream.streamer.VideoView.OnStreamEventListener,
        com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private CameraController mCameraController;
    private TextView mTvResolution, mTvFps, mTvTimeRemain, mTvTimeTiming, mTvTimeLapseHave, mTvPlaybackInfo;
    private ImageButton mBtnGallery, mBtnPopMenu, mBtnSetting;
    private ImageButton mBtnStartStop, mBtnSnapShot;
    private ImageView mBtnShutdown;
    private PopupWindow mSettingPopupWindow;
    private CustomScrollView mCustomScrollView;
    /**
     * Static, so it is shared by every instance. Failed mode switches restore it to the mode that
     * was active before.
     */
    private static String mScrollMode;
    private View mIrisView, mEvView, mWbView, mMfView, mFocus2View;
    private TextView mTvFNumber, mTvEv, mTvColorTemp;
    private View mMfBtnFar2, mMfBtnFar1, mMfBtnNear1, mMfBtnNear2;
    private View mFocus2A, mFocus2B;
    private View mPanTileBtnContainer;
    private View mPanTileBtnUp, mPanTileBtnDown, mPanTileBtnLeft, mPanTileBtnRight;
    private LayoutInflater mInflater;
    private WindowManager mWindowManager;
    private View mGuideContainer;
    private ImageView mGuideIv;
    private View mInfoGroupBackground;
    private View mZoomBtnContainer;

    private EagleSharedReference mReference;
    private boolean mActivityPause;
    private AlertDialog mAlertDialog;
    private int mStatusRecordMode;
    // activity status
    private int mStatusCameraMode;
    private boolean mStatusCameraHasStorage;
    private String mStatusResolution;
    private String mStatusProjectFps;
    private String mStatusRecordMovFormat;
    private String mStatusRecordRemain;
    private String mStatusRecordTiming;
    private String mStatusCapturePhotoSize;
    private String mStatusCaptureRemain;
    private String mStatusCaptureTiming;
    private int mStatusTimelapseHave;
    private boolean mStatusRecordCardFull;
    private boolean mStatusCaptureCardFull;

    private boolean mIsSupportZoom;
    private boolean mIsNetworking;
    private boolean mRtmping;
    private int mProgressInfoMsgResId;
    private boolean mIsMagnified;
    private boolean mIsRequestingMagnified;
    private CameraConfig mAfMode;
    private boolean mIsMF;
    private boolean mCafEnable;
    private boolean mIsProductcamera;
    private int[] mFocus2AreaGuide;
    private boolean mIsManualWb;
    private boolean mMainActionStart;
    private boolean mSupportEv;
    private boolean mSupportIris;
    private boolean mStartBurstCapturing;
    private boolean mSupportVideoTl;
    private boolean mFullCardRecording;
    private boolean isMonitorOnly;

    private Configuration mConfiguration;
    private ImageView mImgCard;
    private boolean mIsLiveviewStreaming;
    private boolean mShowGridDisplay;

    private RectFrame mAfRectFrame;
    private Handler mHandler;
    private Runnable mShowGridRunnable;

    /**
     * Skipped while the activity is paused. Any previous dialog is dismissed first, so
     * mAlertDialog tracks at most one dialog. This one cannot be cancelled.
     */
    private void AlertErrorDialog(int msgResID) {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        builder.setMessage(msgResID);
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false).show();

    }

    /**
     * Unlike AlertErrorDialog, this dialog can be cancelled.
     */
    private void AlertStopRecordDialog() {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        builder.setMessage(R.string.dialog_msg_stop_record_error);
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true).show();
    }

    /**
     * prepareNetworking and finishNetworking come as a pair. While mIsNetworking is true,
     * refreshUI locks the controls; a message id of 0 means no progress text.
     */
    private void prepareNetworking(int msgResID) {
        mIsNetworking = true;
        mProgressInfoMsgResId = msgResID;
    }

    private void finishNetworking() {
        mIsNetworking = false;
        mProgressInfoMsgResId = 0;
    }

    private void setAfMode(CameraConfig af) {
        // Focused tiles are cleared only when the AF value changes. A null mAfMode on the first
        // call counts as a change.
        if (mAfMode == null || !mAfMode.mCurrentValue.equals(af.mCurrentValue)) {
            mAfRectFrame.setNormalFocusedTiles(0);
        }
        mAfMode = af;
        checkNeedFaceDetect();
    }

    /**
     * Requires mAfMode to be set already. The current value is changed in place on the existing
     * CameraConfig.
     */
    private void setAfMode(String val) {
        if (!mAfMode.mCurrentValue.equals(val)) {
            mAfRectFrame.setNormalFocusedTiles(0);
        }
        mAfMode.mCurrentValue = val;
        checkNeedFaceDetect();
    }

    /**
     * Refresh the status of control bar of the screen.
     */
    private void refreshUI() {
        refreshNetworkProgressIndicator();

        // The controls unlock only when no request is in flight and no RTMP session is running.
        // Otherwise everything is locked, except start/stop while a burst capture or main action
        // is running, so that action can still be stopped.
        if (!mIsNetworking && !mRtmping) {
            mCustomScrollView.setEnable(true);
            mBtnShutdown.setEnabled(true);
            mBtnGallery.setEnabled(true);
            mBtnSetting.setEnabled(true);
            mBtnPopMenu.setEnabled(true);
            // Start/stop and snapshot first follow storage presence. The mode rules below only
            // ever disable them further.
            mBtnStartStop.setEnabled(mStatusCameraHasStorage);
            mBtnSnapShot.setEnabled(mStatusCameraHasStorage);
            enablePanTileButtonGroup(true);
            enablePopMenu(true);

            if (CameraHelper.isRecordMode(mStatusCameraMode)) {
                if(this.mStatusRecordMovFormat != null && this.mStatusRecordMovFormat.contains("WVGA"))
                {
                    mBtnSnapShot.setEnabled(false);
                }

                // Mode 17 locks navigation, settings and snapshot but leaves start/stop under the
                // rules above.
                if(mStatusCameraMode == 17)
                {
                    mBtnShutdown.setEnabled(false);
                    mBtnGallery.setEnabled(false);
                    mBtnSetting.setEnabled(false);
                    mBtnSnapShot.setEnabled(false);
                    mCustomScrollView.setEnable(false);
                }

                // Resolution plus project fps is preferred. When the resolution is null or empty,
                // the movie format is shown instead and the fps text is left as it was.
                if (mStatusResolution != null && mStatusResolution.length() > 0) {
                    mTvResolution.setText(mStatusResolution);
                    mTvFps.setText(mStatusProjectFps);
                } else {
                    mTvResolution.setText(mStatusRecordMovFormat);
                }
                mTvTimeRemain.setText(mStatusRecordRemain);
                // Requires mStatusRecordTiming to be non-null. In mode 16 the timer is hidden
                // while it still shows the text formatRecordingTiming(null) produces.
                if (mStatusRecordTiming.equals(CameraHelper.formatRecordingTiming(null)) && mStatusCameraMode == 16) {
                    mTvTimeTiming.setVisibility(View.INVISIBLE);
                } else {
                    mTvTimeTiming.setVisibility(View.VISIBLE);
                    mTvTimeTiming.setText(mStatusRecordTiming);
                }

                // A full card blocks starting only when mFullCardRecording is false.
                if (mStatusRecordCardFull && !mFullCardRecording) {
                    mBtnStartStop.setEnabled(false);
                }
                if (mStatusCaptureCardFull) {
                    mBtnSnapShot.setEnabled(false);
                }
            } else if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
                mTvResolution.setText(mStatusCapturePhotoSize);
                mTvTimeRemain.setText(mStatusCaptureRemain);
                mTvTimeTiming.setText(mStatusCaptureTiming);
                mTvTimeLapseHave.setText(String.valueOf(mStatusTimelapseHave));

                // Modes 66 and 17664 lock navigation and settings. When the capture timing is
                // null, the timer falls back to the normal elapsed text.
                if (mStatusCameraMode == 66) {
                    mCustomScrollView.setEnable(false);
                    if (mStatusCaptureTiming == null)
                        mTvTimeTiming.setText(getString(R.string.home_info_time_elapsed_normal));

                    mBtnShutdown.setEnabled(false);
                    mBtnGallery.setEnabled(false);
                    mBtnSetting.setEnabled(false);
                }

                if (mStatusCameraMode == 17664) {
                    mCustomScrollView.setEnable(false);
                    if (mStatusCaptureTiming == null)
                        mTvTimeTiming.setText(getString(R.string.home_info_time_elapsed_normal));

                    mBtnShutdown.setEnabled(false);
                    mBtnGallery.setEnabled(false);
                    mBtnSetting.setEnabled(false);
                }

                if (mStatusCaptureCardFull) {
                    mBtnSnapShot.setEnabled(false);
                    mBtnStartStop.setEnabled(false);
                }
            } else {
                // In a mode that is neither record nor capture, the main actions and menus are
                // disabled, and an open settings popup is dismissed.
                mBtnStartStop.setEnabled(false);
                mBtnSnapShot.setEnabled(false);
                mBtnSetting.setEnabled(false);
                mBtnPopMenu.setEnabled(false);

                if (mSettingPopupWindow != null) {
                    mSettingPopupWindow.dismiss();
                }

            }
            mIrisView.setEnabled(mSupportIris);
            mTvFNumber.setEnabled(mSupportIris);
            mEvView.setEnabled(mSupportEv);
            mTvEv.setEnabled(mSupportEv);
            mWbView.setEnabled(mIsManualWb);
            mTvColorTemp.setEnabled(mIsManualWb);
            mMfView.setEnabled(!mIsMF);

            if (CameraHelper.isRecordMode(mStatusCameraMode)) {
                if (mCafEnable) {
                    mMfView.setEnabled(false);
                    hideMfBtnContainer(true);
                }
                mFocus2View.setEnabled(true);
            } else if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
                mFocus2View.setEnabled(false);
                hideFocus2Container(true);
                // The guide was added straight to the WindowManager, so it must be removed
                // explicitly. Setting it to null stops a second removeView on the same view.
                if (mGuideContainer != null) {
                    mWindowManager.removeView(mGuideContainer);
                    mGuideContainer = null;
                }
            } else if (CameraHelper.isPlaybackMode(mStatusCameraMode)) {
                mFocus2View.setEnabled(false);
                hideFocus2Container(true);
                if (mGuideContainer != null) {
                    mWindowManager.removeView(mGuideContainer);
                    mGuideContainer = null;
                }
            } else {
                mFocus2View.setEnabled(false);
                hideFocus2Container(true);
                if (mGuideContainer != null) {
                    mWindowManager.removeView(mGuideContainer);
                    mGuideContainer = null;
                }
            }

            // Two-area focus is turned off whenever the view is magnified, live view is not
            // streaming, or manual focus is on, whatever the mode.
            if (mIsMagnified || !mIsLiveviewStreaming || mIsMF) {
                mFocus2View.setEnabled(false);
                hideFocus2Container(true);
            }
        } else {
            if (mStartBurstCapturing || mMainActionStart) {
                mBtnStartStop.setEnabled(true);
            } else {
                mBtnStartStop.setEnabled(false);
            }
            mBtnShutdown.setEnabled(false);
            mBtnGallery.setEnabled(false);
            mBtnSetting.setEnabled(false);
            mBtnPopMenu.setEnabled(false);
            mBtnSnapShot.setEnabled(false);
            enablePanTileButtonGroup(false);
            enablePopMenu(false);
            mCustomScrollView.setEnable(false);
        }

        // This runs after all the enable rules above and sets the start/stop button again from
        // storage alone. Moving it changes the final enabled state.
        updateVisibility();
        // The monitor-only and non-product-camera adjustments run last, so they override
        // everything set earlier in this method.
        if(isMonitorOnly){
            monitorOnlyUI();
        }

        if(!mIsProductcamera){
            nonProductCameraUI();
        }
    }

    private void enablePopMenu(boolean enable) {
        mIrisView.setEnabled(enable);
        mEvView.setEnabled(enable);
        mWbView.setEnabled(enable);
        mMfView.setEnabled(enable);
        mFocus2View.setEnabled(enable);

        mMfBtnFar2.setEnabled(enable);
        mMfBtnFar1.setEnabled(enable);
        mMfBtnNear1.setEnabled(enable);
        mMfBtnNear2.setEnabled(enable);

        mFocus2A.setEnabled(enable);
        mFocus2B.setEnabled(enable);
    }

    public void checkDrawOverlayPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
        }
    }

    /**
     * The guide is shown until the preference flag is set. Once it is set, this goes straight to
     * checkCAF. mFocus2AreaGuide must have at least one page.
     */
    private void displayOperationGuide() {
        if (mReference
                .getAppSharePreferenceBool(EagleSharedReference.REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED)) {
            checkCAF();
            return;
        }

        mGuideContainer = mInflater.inflate(
                R.layout.guide_focus_two_area, null, false);
        mGuideIv = (ImageView) mGuideContainer.findViewById(R.id.guideIv);
        mGuideIv.setImageResource(mFocus2AreaGuide[0]);

        mGuideContainer.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        mGuideContainer.setFocusable(true);
        // The view tag holds the current page index, starting at 0.
        mGuideContainer.setTag(0);

        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        wlp.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        // A translucent format lets the live view show through the areas the guide does not cover.
        wlp.format = PixelFormat.TRANSLUCENT;
        wlp.gravity = Gravity.LEFT | Gravity.TOP;
        mWindowManager.addView(mGuideContainer, wlp);

        mGuideContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                index++;

                // Each tap moves to the next page. A tap on the last page removes the overlay, and
                // checkCAF runs only under the same conditions that keep two-area focus enabled in
                // refreshUI.
                if (index < mFocus2AreaGuide.length) {
                    mGuideIv.setImageResource(mFocus2AreaGuide[index]);
                    mGuideContainer.setTag(index);
                } else {
                    if (mGuideContainer != null) {
                        mWindowManager.removeView(mGuideContainer);
                        mGuideContainer = null;
                    }

                    if (!mIsMagnified && mIsLiveviewStreaming && !mIsMF)
                        checkCAF();
                }

            }
        });

    }

    /**
     * The pan/tilt buttons are touched only when their container exists.
     */
    private void enablePanTileButtonGroup(boolean enable) {
        if (mPanTileBtnContainer != null) {
            mPanTileBtnUp.setEnabled(enable);
            mPanTileBtnDown.setEnabled(enable);
            mPanTileBtnLeft.setEnabled(enable);
            mPanTileBtnRight.setEnabled(enable);
        }
    }

    /**
     * Only capture and record modes set a background. In any other mode the previous background
     * stays.
     */
    private void updateInfoBackground() {
        if (mInfoGroupBackground == null) {
            return;
        }
        if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
            mInfoGroupBackground
                    .setBackgroundResource(R.drawable.ctrl_info_background_with_radius);
        } else if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            mInfoGroupBackground.setBackgroundResource(android.R.color.transparent);
        }
    }

    private void updateVisibility() {
        // without storage, show the card indicator and disable the start/stop button
        if (mStatusCameraHasStorage) {
            mImgCard.setVisibility(View.INVISIBLE);
            mBtnStartStop.setEnabled(true);
        } else {
            mImgCard.setVisibility(View.VISIBLE);
            mBtnStartStop.setEnabled(false);
        }

        if (mIsMF) {
            hideMfBtnContainer(true);
        }

        // The grid appears after a 100 ms delay. Pending posts are removed first, so repeated
        // refreshes leave only one queued. Otherwise the pending post is cancelled and the grid is
        // hidden at once.
        if (mIsLiveviewStreaming && !CameraHelper.isPlaybackMode(mStatusCameraMode) && mShowGridDisplay) {
            mHandler.removeCallbacks(mShowGridRunnable);
            mHandler.postDelayed(mShowGridRunnable, 100);
        } else {
            mHandler.removeCallbacks(mShowGridRunnable);
            mAfRectFrame.showGrid(false);
        }

        // With zoom supported, the zoom buttons show only in landscape. Any other orientation
        // value leaves their visibility as it was.
        if (mIsSupportZoom) {
            if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mZoomBtnContainer.setVisibility(View.VISIBLE);
            } else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mZoomBtnContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            mZoomBtnContainer.setVisibility(View.INVISIBLE);
        }

        if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            if (CameraController.cameraInfo.stillPhotoSupport)
                mBtnSnapShot.setVisibility(View.VISIBLE);
            else
                mBtnSnapShot.setVisibility(View.INVISIBLE);

            mTvPlaybackInfo.setVisibility(View.INVISIBLE);
        } else if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
            mBtnSnapShot.setVisibility(View.INVISIBLE);
            mTvPlaybackInfo.setVisibility(View.INVISIBLE);
            hideFocus2Container(true);
            // The time-lapse shot count is shown only in mode 66.
            if (mStatusCameraMode == 66) {
                mTvTimeLapseHave.setVisibility(View.VISIBLE);
            } else {
                mTvTimeLapseHave.setVisibility(View.GONE);
            }
        } else if (CameraHelper.isPlaybackMode(mStatusCameraMode)) {
            hideFocus2Container(true);

            if (CameraController.cameraInfo.stillPhotoSupport)
                mBtnSnapShot.setVisibility(View.VISIBLE);
            else
                mBtnSnapShot.setVisibility(View.INVISIBLE);

            // Playback info is hidden while a request is in flight.
            if (mIsNetworking) {
                mTvPlaybackInfo.setVisibility(View.INVISIBLE);
            } else {
                mTvPlaybackInfo.setVisibility(View.VISIBLE);
            }

            updateUiInfoTextviewVisibility(false);
            hideMfBtnContainer(true);
            hidePopMenuContainer(true);
        } else {
            mBtnSnapShot.setVisibility(View.INVISIBLE);
            mTvPlaybackInfo.setVisibility(View.INVISIBLE);
            hideMfBtnContainer(true);
            hideFocus2Container(true);
            hidePopMenuContainer(true);
        }
    }

    /**
     * Live view is stopped before the busy state is set and any request is sent.
     */
    private void toRecMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_rec_mode);
        Log.d("ControlActivity", "toRecMode");

        // The magnify exit is sent without waiting for its reply, so the mode-switch requests
        // below run alongside it. mIsRequestingMagnified stays true until that reply arrives.
        if(mIsMagnified)
        {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int cmdTag, int httpStatusCode, Object result) {
                    if(cmdTag == 0 && httpStatusCode == HttpURLConnection.HTTP_OK && result != null)
                    {
                        getFocusMethod();
                        mIsMagnified = false;
                        showMFBtn(false);
                    }else {
                        ShowErrorToast(cmdTag, httpStatusCode, -1);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }
        refreshUI();

        // When record_mode is not 1 and video time-lapse is supported, record_mode is first set to
        // "Normal", and the switch to record mode is requested only from that reply. The two
        // requests are nested so the switch never runs before the config change succeeds.
        if(mStatusRecordMode != 1 && mSupportVideoTl)
            mCameraController.setConfig("record_mode", "Normal", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int cmdTag, int httpStatusCode, Object result) {
                    // This clears the busy flag as soon as the config reply arrives, before the
                    // nested mode-switch reply. The inner failure branch calls finishNetworking
                    // again.
                    finishNetworking();
                    if (cmdTag == 0 && httpStatusCode == HttpURLConnection.HTTP_OK && result != null) {
                        mStatusRecordMode = 1;

                        // record mode is back to normal, now switch to record mode
                            mCameraController.toRecMode(new CameraController.CameraRequestListener() {
                                @Override
                                public void OnRequestFinish(int cmdTag, int httpStatusCode, Object result) {
                                    if (cmdTag == 0 && httpStatusCode == HttpURLConnection.HTTP_OK && result != null) {
                                        int ret = (Integer) result;
                                        // A result of -8 is handled apart from transport failures.
                                        // The scroll view and the static mScrollMode go back to
                                        // beforeMode, and the "live" variant of the failure
                                        // message is shown.
                                        if (ret == -8) {
                                            mCustomScrollView.setMode(beforeMode);
                                            ControlActivity.mScrollMode = beforeMode;
                                            refreshUI();
                                            ShowErrorToast(cmdTag, httpStatusCode, R.string.ctrl_fail_to_action_switch_mode_live);
                                        } else {
                                            finishSwitchCameraMode(16);
                                        }
                                    } else {
                                        ShowErrorToast(cmdTag, httpStatusCode, R.string.ctrl_fail_to_switch_mode);
                                        mCustomScrollView.setMode(beforeMode);
                                        ControlActivity.mScrollMode = beforeMode;
                                        finishNetworking();
                                        refreshUI();
                                    }
                                }
                            });
                    } else {
                        ShowErrorToast(cmdTag, httpStatusCode, R.string.ctrl_fail_to_switch_mode);
                        mCustomScrollView.setMode(beforeMode);
                        ControlActivity.mScrollMode = beforeMode;
                        refreshUI();
                    }
                }
            });
        else
            mCameraController.toRecMode(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int cmdTag, int httpStatusCode, Object result) {
                    finishNetworking();
                    if (cmdTag == 0 && httpStatusCode == HttpURLConnection.HTTP_OK && result != null) {
                        int ret = (Integer) result;
                        if (ret == -8) {
                            mCustomScrollView.setMode(beforeMode);
                            ControlActivity.mScrollMode = beforeMode;
                            refreshUI();
                            ShowErrorToast(cmdTag, httpStatusCode, R.string.ctrl_fail_to_action_switch_mode_live);
                        } else {
                            mStatusRecordMode = 1;
                            finishSwitchCameraMode(16);
                        }
                    } else {
                        ShowErrorToast(cmdTag, httpStatusCode, R.string.ctrl_fail_to_switch_mode);
                        mCustomScrollView.setMode(beforeMode);
                        ControlActivity.mScrollMode = beforeMode;
                        refreshUI();
                    }
                }
            });

    }


}
