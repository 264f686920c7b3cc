package com.nordevik.eserials;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomScrollView;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.papaya.camplayer.VideoView;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Receives stream events from both VideoView implementations, camera events, AF tile touches,
 * focus view callbacks, permission results and preference changes.
 */
public class ControlActivity extends Activity
        implements VideoView.OnStreamEventListener,
        VideoView.OnVideoSizeChangedListener,
        CameraController.CameraEventListener,
        RectFrame.OnTouchPositionChangeListener,
        CustomFocusView.FocusViewCallback,
        EasyPermissions.PermissionCallbacks,
        com.nordevik.zstream.streamer.VideoView.OnStreamEventListener,
        com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {


    private boolean mIsMagnified; // Current magnification status
    /**
     * True only while an exitMagnify request is outstanding.
     */
    private boolean mIsRequestingMagnified;
    /**
     * showMFBtn reads this flag to decide whether the MF buttons may appear.
     */
    private boolean mIsLiveviewStreaming = false;


    private CustomScrollView mCustomScrollView;
    private CameraController mCameraController;
    private int mStatusCameraMode;
    private int mStatusRecordMode;

    // While the activity is paused, camera shutdown is skipped.
    private boolean mActivityPause;

    // AF tiles
    private RectFrame mAfRectFrame;
    private CustomFocusView mCustomFocusView;


    private boolean mIsMF;


    private String mCameraModeSigle;
    private String mCameraModeContinue;
    private String mCameraModeVideo;
    private String mCameraModeStillTimelapse;
    private String mCameraModeSelfTimer;



    private boolean useEclispeAPI = true;
    private boolean isMonitorOnly = false;

    /**
     * Static, so the last selected scroll mode is shared across activity instances and outlives
     * this one.
     */
    private static String mScrollMode;


    private void streamSettingIntialize() {
        // Stream1 must be selected as the sent stream before its size is read, so the info request
        // runs only after this succeeds.
        mCameraController.setConfig("send_stream", "Stream1", new CameraController.CameraRequestListener() {

            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    getStreamInformation();
                } else {
                    ShowErrorToast(error, statusCode, -1);
                    Log.i("ControlActivity", "error set send stream");
                }
                return;
            }
        });
    }

    private void getStreamInformation() {

        this.mCameraController.getStreamInformation("Stream1", new CameraController.CameraRequestListener() {
            public void OnRequestFinish(int error, int statusCode, Object data) {

                if (error == 0 && statusCode == 200 && data != null) {
                    Log.i("ControlActivity", "Stream info " + data);
                    CameraConfig.StreamInfo targetStreamInfo = (CameraConfig.StreamInfo) data;
                    // Width and height arrive as strings. A non-numeric value throws
                    // NumberFormatException here.
                    int mw = Integer.valueOf(targetStreamInfo.width);
                    int mh = Integer.valueOf(targetStreamInfo.height);
                    if (useEclispeAPI)

                        mCustomFocusView.setStreamSize(mw, mh);
                    // Oversized streams are only logged. The size has already been passed to the
                    // focus view.
                    if (mw > 1920 || mh > 1280) {
                        Log.i("ControlActivity", "Stream size too large : w " + mw + " h " + mh);
                    }
                } else {
                    ShowErrorToast(error, statusCode, -1);

                    Log.i("ControlActivity", "error get stream info");
                }
                return;
            }
        });
    }

    private void toSingleMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_single_mode);
        Log.d("ControlActivity", "toSingleMode");
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            // exitMagnify is not awaited. It runs alongside the drive_mode request below, and
            // mIsRequestingMagnified stays true only while that call is in flight.
            mCameraController.exitMagnify(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        getFocusMethod();
                        mIsMagnified = false;
                        showMFBtn(false);
                    } else {
                        ShowErrorToast(error, statusCode, -1);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }

        refreshUI();

        mCameraController.setConfig("drive_mode", "single", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                Log.i("ControlActivity", "OnRequestFinish[22222] error:" + error + ">statuxCode:" + statusCode + ">data:" + data);
                if (error == 0 && statusCode == 200 && data != null) {
                    if (mCameraModeSigle.equals(beforeMode) ||
                            mCameraModeContinue.equals(beforeMode) ||
                            mCameraModeStillTimelapse.equals(beforeMode) ||
                            mCameraModeSelfTimer.equals(beforeMode)
                            ) {
                        // When beforeMode is already one of the still drive modes, only drive_mode
                        // changes and toCaptureMode is skipped. Both success paths must pass the
                        // same code (64 here) to finishSwitchCameraMode.
                        finishSwitchCameraMode(64);
                        return;
                    }
                    mCameraController.toCaptureMode(new CameraController.CameraRequestListener() {
                        public void OnRequestFinish(int error, int statusCode, Object data) {
                            if (error == 0 && statusCode == 200 && data != null) {
                                int retVal = ((Integer) data).intValue();
                                // A result of -8 from toCaptureMode is treated as a refused
                                // switch: the scroll view and mScrollMode go back to beforeMode,
                                // so the selector shows what the camera still runs.
                                if (retVal == -8) {
                                    mCustomScrollView.setMode(beforeMode);
                                    mScrollMode = beforeMode;
                                    finishNetworking();
                                    refreshUI();
                                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_switch_mode_live);
                                    return;
                                }
                                finishSwitchCameraMode(64);
                                return;
                            } else {
                                ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_switch_mode);
                                mCustomScrollView.setMode(beforeMode);
                                mScrollMode = beforeMode;
                                finishNetworking();
                                refreshUI();

                                return;
                            }
                        }
                    });
                    return;
                }
                ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_switch_mode);
                mCustomScrollView.setMode(beforeMode);
                mScrollMode = beforeMode;
                finishNetworking();
                refreshUI();

            }
        });
        // The AF area is requested right away, not after the mode switch completes, so it can
        // answer for the old mode.
        getAfArea();
    }

    private void toContinueMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_continue_mode);
        Log.d("ControlActivity", "toContinueMode");
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        getFocusMethod();
                        mIsMagnified = false;
                    } else {
                        ShowErrorToast(error, statusCode, -1);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }
        refreshUI();

        mCameraController.setConfig("drive_mode", "continuous", new CameraController.CameraRequestListener() {
            public void OnRequestFinish(int error, int statusCode, Object data) {
                // Unlike the other mode switches, the networking indicator is dismissed as soon as
                // drive_mode answers, before toCaptureMode runs, so the nested failure branches
                // below do not call finishNetworking again.
                finishNetworking();
                if (error == 0 && statusCode == 200 && data != null) {
                    if (mCameraModeSigle.equals(beforeMode) ||
                            mCameraModeContinue.equals(beforeMode) ||
                            mCameraModeStillTimelapse.equals(beforeMode)||
                            mCameraModeSelfTimer.equals(beforeMode)||
                            mCameraModeSelfTimer.equals(beforeMode)
                    ) {
                        finishSwitchCameraMode(67);
                        return;
                    }
                    mCameraController.toCaptureMode(new CameraController.CameraRequestListener() {
                        public void OnRequestFinish(int error, int statusCode, Object data) {
                            if (error == 0 && statusCode == 200 && data != null) {
                                int retVal = ((Integer) data).intValue();
                                if (retVal == -8) {
                                    mCustomScrollView.setMode(beforeMode);
                                    mScrollMode = beforeMode;
                                    refreshUI();

                                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_switch_mode_live);
                                    return;
                                }
                                finishSwitchCameraMode(67);
                                return;
                            } else {
                                ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_switch_mode);
                                mCustomScrollView.setMode(beforeMode);
                                mScrollMode = beforeMode;
                                refreshUI();

                                return;
                            }
                        }
                    });
                    return;
                }
                ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_switch_mode);
                mCustomScrollView.setMode(beforeMode);
                mScrollMode = beforeMode;
                refreshUI();


            }
        });
        getAfArea();
    }

    private void toStillTimeLapseMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_still_time_lapse_mode);
        Log.d("ControlActivity", "toStillTimeLapseMode");
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        getFocusMethod();
                        mIsMagnified = false;
                        showMFBtn(false);
                    } else {
                        ShowErrorToast(error, statusCode, -1);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }

        refreshUI();
        mCameraController.setConfig("drive_mode", "time_lapse", new CameraController.CameraRequestListener() {
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    if (mCameraModeSigle.equals(beforeMode) ||
                            mCameraModeContinue.equals(beforeMode) ||
                            mCameraModeStillTimelapse.equals(beforeMode)||
                            mCameraModeSelfTimer.equals(beforeMode)) {

                        finishSwitchCameraMode(65);
                        return;
                    }
                    mCameraController.toCaptureMode(new CameraController.CameraRequestListener() {
                        public void OnRequestFinish(int error, int statusCode, Object data) {
                            if (error == 0 && statusCode == 200 && data != null) {
                                int retVal = ((Integer) data).intValue();
                                if (retVal == -8) {
                                    mCustomScrollView.setMode(beforeMode);
                                    mScrollMode = beforeMode;
                                    finishNetworking();
                                    refreshUI();

                                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_switch_mode_live);
                                    return;
                                }
                                finishSwitchCameraMode(65);
                                return;
                            } else {
                                ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_switch_mode);
                                mCustomScrollView.setMode(beforeMode);
                                mScrollMode = beforeMode;
                                finishNetworking();
                                refreshUI();

                                return;
                            }
                        }
                    });
                    return;
                }
                ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_switch_mode);
                mCustomScrollView.setMode(beforeMode);
                mScrollMode = beforeMode;
                finishNetworking();
                refreshUI();


            }
        });
        getAfArea();
    }

    private void toSelfTimerMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_self_timer_mode);
        Log.d("ControlActivity", "toSelfTimerMode");
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        getFocusMethod();
                        mIsMagnified = false;
                        showMFBtn(false);
                    } else {
                        ShowErrorToast(error, statusCode, -1);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }

        refreshUI();
        mCameraController.setConfig("drive_mode", "self_timer", new CameraController.CameraRequestListener() {
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    // Self timer itself is not in this list, so switching from it still goes
                    // through toCaptureMode.
                    if (mCameraModeSigle.equals(beforeMode) ||
                            mCameraModeContinue.equals(beforeMode) ||
                            mCameraModeStillTimelapse.equals(beforeMode)
                    ) {
                        finishSwitchCameraMode(17408);
                        return;
                    }
                    mCameraController.toCaptureMode(new CameraController.CameraRequestListener() {
                        public void OnRequestFinish(int error, int statusCode, Object data) {
                            if (error == 0 && statusCode == 200 && data != null) {
                                int retVal = (int) data;
                                if (retVal == -8) {
                                    mCustomScrollView.setMode(beforeMode);
                                    mScrollMode = beforeMode;
                                    finishNetworking();
                                    refreshUI();

                                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_switch_mode_live);
                                    return;
                                }
                                finishSwitchCameraMode(17408);
                                return;
                            } else {
                                ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_switch_mode);
                                mCustomScrollView.setMode(beforeMode);
                                mScrollMode = beforeMode;
                                finishNetworking();
                                refreshUI();

                                return;
                            }
                        }
                    });
                    return;
                }
                ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_switch_mode);
                mCustomScrollView.setMode(beforeMode);
                mScrollMode = beforeMode;
                finishNetworking();
                refreshUI();


            }
        });
        // Only the self-timer switch also rereads the focus method here.
        getFocusMethod();
        getAfArea();
    }

    private void toVideoTimelapseMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_video_time_lapse_mode);
        Log.d("ControlActivity", "toVideoTimelapseMode");
        // With useEclispeAPI set, magnification is left as it is for this switch.
        if (mIsMagnified && !useEclispeAPI) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraController.CameraRequestListener() {

                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        getFocusMethod();
                        mIsMagnified = false;
                        showMFBtn(false);
                    } else {
                        ShowErrorToast(error, statusCode, -1);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }
        refreshUI();
        mCameraController.setConfig("record_mode", "Timelapse", new CameraController.CameraRequestListener() {
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    // The record mode is stored as soon as record_mode is accepted, before
                    // toRecMode answers.
                    mStatusRecordMode = 2;
                    // Coming from video mode, the camera is already recording-capable, so only
                    // record_mode changes and toRecMode is skipped.
                    if (mCameraModeVideo.equals(beforeMode)) {

                        finishSwitchCameraMode(16);
                        return;
                    }
                    mCameraController.toRecMode(new CameraController.CameraRequestListener() {
                        public void OnRequestFinish(int error, int statusCode, Object data) {
                            if (error == 0 && statusCode == 200 && data != null) {
                                int retVal = (int) data;
                                if (retVal == -8) {
                                    mCustomScrollView.setMode(beforeMode);
                                    mScrollMode = beforeMode;
                                    finishNetworking();
                                    refreshUI();

                                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_switch_mode_live);
                                    return;
                                }
                                finishSwitchCameraMode(16);
                                return;
                            } else {
                                ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_switch_mode);
                                mCustomScrollView.setMode(beforeMode);
                                mScrollMode = beforeMode;
                                finishNetworking();
                                refreshUI();

                                return;
                            }
                        }
                    });
                    return;
                }
                ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_switch_mode);
                mCustomScrollView.setMode(beforeMode);
                mScrollMode = beforeMode;
                finishNetworking();
                refreshUI();


            }
        });
        getAfArea();
    }

    void getAFPositionAreaRect() {

        // In monitor-only mode the AF rectangle is never requested and the focus view keeps its
        // last area.
        if (!isMonitorOnly) mCameraController.getAFRectPos(new CameraController.CameraRequestListener() {
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    String result = (String) data;
                    Log.d("ControlActivity", "getAFPositionAreaRect " + data);
                    // The reply is comma-separated "key:value" pairs, and only the value after ':'
                    // is kept, in reply order. For example, "a:10,b:20,c:100,d:80" gives {10, 20,
                    // 100, 80}.
                    String rects[] = result.split(",");
                    // More than four pairs drops the whole reply. Fewer than four leaves the
                    // remaining positions at 0.
                    if (rects.length > 4) {
                        return;
                    }
                    int positions[] = new int[4];
                    int i = 0;
                    for (String rect : rects) {
                        String place[] = rect.split(":");
                        // A pair without ':' throws ArrayIndexOutOfBoundsException, and a
                        // non-numeric value throws NumberFormatException, inside the callback.
                        positions[i++] = Integer.valueOf(place[1]);
                    }
                    mCustomFocusView.updateAFArea(positions);
                } else {

                    AlertErrorDialog(error, statusCode);
                    Log.d("ControlActivity", "getAFPositionAreaRect error");
                }
            }
        });
    }

    private void getAfArea() {
        // The af_mode and af_area queries run only when useEclispeAPI is off, and af_area is asked
        // for only after af_mode succeeds.
        if (!useEclispeAPI)
            this.mCameraController.getConfig("af_mode", new CameraController.CameraRequestListener() {

                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        CameraConfig afModeConfig = (CameraConfig) data;
                        setAfMode(afModeConfig);
                        refreshUI();
                        mCameraController.getConfig("af_area", new CameraController.CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int error, int statusCode, Object data) {
                                // A failed af_area read is ignored and the tiles keep their
                                // previous value. Only an af_mode failure shows a dialog.
                                if (error == 0 && statusCode == 200 && data != null) {
                                    CameraConfig mAfArea = (CameraConfig) data;
                                    mAfRectFrame.setTilesValue(mAfArea.mIntValue);
                                    return;
                                }
                                return;
                            }
                        });
                        return;
                    }
                    AlertErrorDialog(error, statusCode);
                }
            });

    }

    /**
     * Order matters: the mode is stored and synced before live view restarts, because every switch
     * stopped live view at its start.
     */
    private void finishSwitchCameraMode(int mode) {
        Log.d("ControlActivity", "finishSwitchCameraMode");
        mStatusCameraMode = mode;
        syncCameraModeStatus();
        startLiveView();
        updateCtrlBtnBackground();
        updateInfoBackground();


    }

    private void startModeAction() {
        if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
            startCapture();
        } else if (mStatusCameraMode == 17) {
            stopRecord();
        } else {
            startRecord();
        }
        // The slide settings are hidden after every shutter action, whichever branch ran.
        hideSlideSettingContainer(true);
    }

    private void showMFBtn(boolean isOverride) {
        if (isOverride) {
            // Passing true shows the MF buttons only while live view streams, outside playback,
            // and when manual focus is off. Otherwise their visibility is left unchanged.
            if (mIsLiveviewStreaming && !CameraHelper.isPlaybackMode(this.mStatusCameraMode) && !this.mIsMF) {
                hideMfBtnContainer(false);
                return;
            }
            return;
        }
        // Passing false always hides the MF buttons.
        hideMfBtnContainer(true);
    }

    private void shutdownCamera(boolean forceShutdown) {
        // Nothing is sent while the activity is paused or before a controller exists.
        if (!mActivityPause && this.mCameraController != null) {
            if (forceShutdown) {
                // A forced shutdown closes the session first, then finishes the activity once
                // standby answers, whatever the result.
                this.mCameraController.closeSession(null);
                this.mCameraController.standby(new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, Object data) {
                        finishCameraShutdown();
                    }
                }, true);
                return;
            }
            this.mCameraController.shutdown(new CameraController.CameraRequestListener() {

                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (data != null) {
                        // Only a null result or an integer 0 closes the activity. Any other
                        // integer leaves it open, and error and statusCode are not checked.
                        if (((Integer) data).intValue() == 0) {
                            finishCameraShutdown();
                            return;
                        }
                        return;
                    }
                    finishCameraShutdown();
                }
            });
        }
    }

    private void finishCameraShutdown() {
        finish();
    }

}
