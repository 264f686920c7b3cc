package com.nordevik.eserials;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomScrollView;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.papaya.camplayer.VideoView;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Camera control screen that keeps the mode scroller, grid overlay and shutter display in step
 * with camera settings. Throughout, a request counts as successful only when the first code is 0,
 * the second is 200 and the result is non-null.
 */
public class ControlActivity extends Activity implements VideoView.OnStreamEventListener,
        VideoView.OnVideoSizeChangedListener, CameraController.CameraEventListener, RectFrame.OnTouchPositionChangeListener,
        CustomFocusView.FocusViewCallback, EasyPermissions.PermissionCallbacks,
        com.nordevik.zstream.streamer.VideoView.OnStreamEventListener,
        com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so the selected scroll mode is shared by every instance of this activity.
     */
    private static String mScrollMode;

    private RectFrame mAfRectFrame;

    private CameraController mCameraController;
    private CameraConfig mCurrentConfig;

    private CustomScrollView mCustomScrollView;

    private String mCameraModeError;
    private String mCameraModePlayBack;
    private String mCameraModeSelfTimer;
    private String mCameraModeSigle;
    private String mCameraModeVideo;
    private String mCameraModeVideoTimelapse;

    private String mShutterKey;
    private View mShutterView;

    private boolean mShowGridDisplay;

    private TextView mTvShutterTime;
    private TextView mTvTimeLapseHave;

    private boolean mSupportShutterChange;
    private boolean mSupportSelfTimer;
    private boolean mSupportVideoTl;
    private boolean mSupportPhotoModes;
    private int mStatusTimelapseHave;
    private int mStatusRecordMode;
    private int mStatusCameraMode;
    private int mTimeLapseInterval;

    private boolean useEclispeAPI = true;

    /**
     * Drops the video time-lapse item when it is unsupported. Otherwise the camera is asked, and a
     * failed request also drops the item and clears support.
     */
    private void initRecordMode(){
        if (!mSupportVideoTl) {
            // removeItem reports whether anything was removed, so the view is redrawn only when
            // its items changed.
            if (mCustomScrollView.removeItem(mCameraModeVideoTimelapse))
                mCustomScrollView.invalidate();
            return;
        }

        mCameraController.getConfig("record_mode", 700, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int i, int i1, Object o) {
                if (i ==  0 && i1 == 200 && null != o) {
                    mSupportVideoTl = true;
                    CameraConfig config = (CameraConfig)o;
                    // 1 means normal recording and 2 means time-lapse. Any other value leaves
                    // mStatusRecordMode unchanged.
                    if(CameraHelper.isRecordNormal(config.mCurrentValue)){
                        mStatusRecordMode = 1;
                    }else if(CameraHelper.isRecordTimeLapse(config.mCurrentValue)){
                        mStatusRecordMode = 2;
                    }

                    if (useEclispeAPI) {
                        // This is a case-sensitive exact match, unlike the CameraHelper checks
                        // above, so the label can stay hidden even when mStatusRecordMode is 2.
                        if("Timelapse".equals(config.mCurrentValue)) {

                            mTvTimeLapseHave.setText(config.mCurrentValue);
                            mTvTimeLapseHave.setVisibility(View.VISIBLE);

                            mCameraController.getConfig("video_tl_interval", new CameraController.CameraRequestListener() {
                                @Override
                                public void OnRequestFinish(int i, int i1, Object o) {
                                    if (i == 0 && i1 == 200 && null != o) {
                                        // Overwrites mCurrentConfig with the interval setting.
                                        mCurrentConfig = (CameraConfig) o;
                                        mTimeLapseInterval = mCurrentConfig.mIntValue;
                                        Log.d("ControlActivity", "time lapse interval " + mTimeLapseInterval);
                                    }
                                }
                            });
                        }else{
                            mTvTimeLapseHave.setVisibility(View.INVISIBLE);
                        }
                    }

                }else{
                    if (mCustomScrollView.removeItem(mCameraModeVideoTimelapse))
                        mCustomScrollView.invalidate();

                    mSupportVideoTl = false;
                }
            }
        });
    }

    private void initSingleMode(){
        // The camera is queried only when both flags are already set. Otherwise the self-timer
        // item is removed without asking.
        if (mSupportSelfTimer && mSupportPhotoModes) {
            Log.d("ControlActivity", "initSingleMode call  kConfigKeyDriveMode");
            mCameraController.getConfig("drive_mode", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int i, int i1, Object o) {
                    if (i ==  0 && i1 == 200 && null != o) {
                        CameraConfig config = (CameraConfig)o;
                        if(config.mChoices.contains("self_timer")){
                            mSupportSelfTimer = true;
                        }else{
                            if (mCustomScrollView.removeItem(mCameraModeSelfTimer))
                                mCustomScrollView.invalidate();

                            mSupportSelfTimer = false;
                        }
                    }else{
                        // A failed request keeps the current self-timer flag and item.
                        ShowErrorToast(i, i1, R.string.ctrl_fail_to_switch_mode);
                    }
                }
            });
        }else{
            if (mCustomScrollView.removeItem(mCameraModeSelfTimer))
                mCustomScrollView.invalidate();
        }
    }

    private void setScrollViewRecordMode() {
        mCustomScrollView.removeItem(mCameraModeError);
        mCustomScrollView.removeItem(mCameraModePlayBack);
        if (!mSupportVideoTl) {
            //do not support the video time lapse mode
            mCustomScrollView.removeItem(mCameraModeVideoTimelapse);
            mCustomScrollView.setMode(mCameraModeVideo);
            mScrollMode = mCameraModeVideo;
        } else {
            // The scroller mode is set only after the camera reports the current record mode. On
            // failure, neither the mode nor mScrollMode is set here.
            mCameraController.getConfig("record_mode", 700, new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int i, int i1, Object o) {
                    if (i == 0 && i1 == 200 && o != null) {
                        mSupportVideoTl = true;
                        CameraConfig config = (CameraConfig) o;
                        if (CameraHelper.isRecordNormal(config.mCurrentValue)) {
                            mStatusRecordMode = 1;
                            mCustomScrollView.setMode(mCameraModeVideo);
                            mScrollMode = mCameraModeVideo;
                        } else if (CameraHelper.isRecordTimeLapse(config.mCurrentValue)) {
                            mStatusRecordMode = 2;
                            mCustomScrollView.setMode(mCameraModeVideoTimelapse);
                            mScrollMode = mCameraModeVideoTimelapse;

                            if (mStatusCameraMode == 17 && !useEclispeAPI)
                                stopLiveView();
                        }

                        updateCtrlBtnBackground();
                    } else {
                        mCustomScrollView.removeItem(mCameraModeVideoTimelapse);
                        mSupportVideoTl = false;
                    }
                }
            });
        }
    }

    private void setScrollViewSingleMode() {
        mCustomScrollView.removeItem(mCameraModeError);
        mCustomScrollView.removeItem(mCameraModePlayBack);
        if (!mSupportSelfTimer) {
            mCustomScrollView.setMode(mCameraModeSigle);
            mCustomScrollView.removeItem(mCameraModeSelfTimer);
            mScrollMode = mCameraModeSigle;
        } else {
            mCameraController.getConfig("drive_mode", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int i, int i1, Object o) {
                    if (i == 0 && i1 == 200 && o != null) {
                        CameraConfig config = (CameraConfig) o;
                        if (config.mCurrentValue.equalsIgnoreCase("self_timer")) {
                            mStatusCameraMode = 17408;
                            mCustomScrollView.setMode(mCameraModeSelfTimer);
                            mScrollMode = mCameraModeSelfTimer;
                        } else if (config.mCurrentValue.equalsIgnoreCase("single")) {
                            mStatusCameraMode = 64;
                            mCustomScrollView.setMode(mCameraModeSigle);
                            mScrollMode = mCameraModeSigle;
                        }

                        // If self_timer is not offered, single mode is forced even when the
                        // current value was self_timer, so the scroller never points at a removed
                        // item.
                        if (config.mChoices.contains("self_timer")) {
                            mSupportSelfTimer = true;
                        } else {
                            mCustomScrollView.setMode(mCameraModeSigle);
                            mCustomScrollView.removeItem(mCameraModeSelfTimer);
                            mSupportSelfTimer = false;
                        }
                        updateCtrlBtnBackground();
                    } else {
                        // On failure, fall back to single mode but leave mStatusCameraMode
                        // untouched.
                        mScrollMode = mCameraModeSigle;
                        mCustomScrollView.setMode(mCameraModeSigle);
                    }
                }
            });
        }
    }

    private void getTimeLapseHavePhotos(){
        mCameraController.getTimeLapseStat(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int i, int i1, Object o) {
                if (i ==  0 && i1 == 200 && null != o) {
                    // Integer.valueOf throws NumberFormatException if the reply is not a plain
                    // integer.
                    mStatusTimelapseHave = Integer.valueOf((String)o);
                }else{
                    ShowErrorToast(-1, -1, R.string.home_alert_msg_request_failed);
                }
            }
        });
    }

    private void getGridDisplayStatus(){
        mCameraController.getConfig("grid_display", 700, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int i, int i1, Object o) {
                if (i ==  0 && i1 == 200 && null != o) {
                    CameraConfig config = (CameraConfig)o;

                    // A value of 1 is drawn as a 3x3 grid and 0 hides the grid. Any other value is
                    // used directly as the number of lines each way, e.g. 4 gives a 4x4 grid. A
                    // non-numeric value throws NumberFormatException.
                    int x = Integer.valueOf(config.mCurrentValue);
                    if (x == 1)
                        x = 3;

                    if (x == 0) {
                        mShowGridDisplay = false;
                    }else {
                        mShowGridDisplay = true;
                        mAfRectFrame.setGridLines(x, x);
                    }
                }else
                    mShowGridDisplay = false;

                // Runs on both success and failure, so a failed request hides the grid.
                updateVisibility();
            }
        });
    }

    private void syncCameraShutterStatus() {

        mCameraController.getConfig("sht_operation", new CameraController.CameraRequestListener() {
            public void OnRequestFinish(int i, int i1, Object o) {
                // Reset on every reply, so a failed or non-"Angle" answer falls back to
                // shutter_time.
                mShutterKey = "shutter_time";
                if(i == 0 && i1==200 && null != o){
                    CameraConfig config = (CameraConfig)o;
                    if(null != config && config.mCurrentValue.equalsIgnoreCase("Angle")){
                        mShutterKey = "shutter_angle";
                    }
                }


                // Both follow-up requests are sent from inside this callback because the second
                // one needs mShutterKey. The key is read when the request is made.
                mCameraController.getConfig("live_ae_shutter", new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int i, int i1, Object o) {
                        if(i==0 && i1==200 && null != o){
                            CameraConfig config = (CameraConfig) o;
                            mTvShutterTime.setText(config.mCurrentValue);
                        }
                        // Runs whether or not the request succeeded, and also runs once for each
                        // of the two requests.
                        refreshUI();
                    }
                });

                mCameraController.getConfig(mShutterKey, new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int i, int i1, Object o) {
                        if (i == 0 && i1 == 200 && null != o) {
                            CameraConfig config = (CameraConfig) o;
                            // A read-only shutter setting disables both the text and the shutter
                            // control. On failure, their enabled state is left as it was.
                            mSupportShutterChange = !config.mIsReadOnly;
                            mTvShutterTime.setEnabled(mSupportShutterChange);
                            mShutterView.setEnabled(mSupportShutterChange);
                        }
                        refreshUI();
                    }
                });

                Log.d("ControlActivity", "shutter key " + mShutterKey);
            }
        });

    }

}
