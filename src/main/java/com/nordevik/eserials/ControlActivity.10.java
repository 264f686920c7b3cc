package com.nordevik.eserials;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaActionSound;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.eserials.gallery.GalleryActivity;
import com.nordevik.utils.Utils;
import com.nordevik.zstream.streamer.GLVideoView;
import com.papaya.camplayer.VideoView;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;

public class ControlActivity extends Activity implements VideoView.OnStreamEventListener, VideoView.OnVideoSizeChangedListener, CameraController.CameraEventListener,
        RectFrame.OnTouchPositionChangeListener, CustomFocusView.FocusViewCallback, EasyPermissions.PermissionCallbacks, com.nordevik.zstream.streamer.VideoView.OnStreamEventListener,
        com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private CameraController mCameraController;
    private EagleSharedReference mReference;

    private View mProgressContainer;
    private TextView mProgressInfo;
    private int mProgressInfoMsgResId;

    private boolean mIsLiveviewStreaming;
    private View mCtrlGroupContainer;
    private boolean mActivityPause;
    private boolean mStartBurstCapturing;
    private boolean mIsNetworking;
    private boolean isRotation;

    private ViewGroup mRootView;
    private boolean mRecordStarted;

    private RectFrame mAfRectFrame;
    private boolean mIsMF;
    private boolean mIsMagnified;
    private boolean mIsRequestingMagnified;

    private TextView mTvTimeTiming;
    private TextView mTvRecordFileName;
    private TextView mTvFps, mTvResolution, mTvVfr, mTvLut;
    private VideoView mVideoView;
    private String mVideoUrl;
    private GLVideoView mSspVideoView;
    private boolean isUseSsp = false;
    private boolean useEclispeAPI = true;

    private PopupWindow mSettingPopupWindow;


    private int mStatusCameraMode;
    private String mStatusCaptureTiming;
    private int mStatusTimelapseHave;
    private int mStatusRecordMode;
    private String mStatusRecordTiming;


    private boolean mIsContinueToTimelapse;
    private int mTimeLapseInterval;

    private boolean mFullCardRecording;
    private String proxy_file_path_;
    private String proxy_file_name_;
    private View mOrientationChange;

    private boolean mModeChanged;

    @Override
    public void asyncModeChanged(int mode) {
        Log.d("ControlActivity", "asyncModeChanged:" + mode + " " + CameraHelper.toCameraModeName(mode));
        // Every mode change stops live view and closes the settings popup before anything else.
        stopLiveView();
        if (mSettingPopupWindow != null) {
            mSettingPopupWindow.dismiss();
        }
        // With timelapse continuation on, a change to mode 0 only dismisses the frame and does not
        // reconnect.
        if (mIsContinueToTimelapse && mode == 0) {
            mAfRectFrame.forceDismissFrame();
        } else {
            ensureCameraConnected();
        }
    }

    private void startCapture() {
        prepareNetworking(R.string.ctrl_capture);
        // In modes 17408 and 65 live view keeps running through a single capture. Every other mode
        // stops it here, and the capture callback restarts it.
        if (mStatusCameraMode != 17408 && mStatusCameraMode != 65)
            stopLiveView();
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            // The capture request below is sent without waiting for this reply.
            // mIsRequestingMagnified stays true until the reply arrives, whatever its outcome.
            mCameraController.exitMagnify(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        mIsMagnified = false;
                        getFocusMethod();
                        showMFBtn(false);
                    } else {
                        ShowErrorToast(error, statusCode, -1);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }
        refreshUI();
        // camera mode to apply once the capture succeeds
        final int fNewMode = mStatusCameraMode == 65 ? 66 : mStatusCameraMode == 66 ? 65 : mStatusCameraMode == 17408 ? 17664 : mStatusCameraMode == 17664 ? 17408 : 64;
        mStatusTimelapseHave = 0;
        // 35 * 1000 gives 35000, a longer timeout than the 10000 used for starting and stopping a
        // recording.
        mCameraController.capture(35 * 1000, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                Log.i("ControlActivity", "OnRequestFinish [capture] error:" + error + ">>statusCode:" + statusCode + ">>>data:" + data);
                if (error == 0 && statusCode == 200 && data != null) {
                    Integer integerData = (Integer) data;
                    // Success needs error 0, status 200 and non-null data. Data -3 and -8 each get
                    // their own message, and any other value counts as a completed capture.
                    if (integerData == -3) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_file_number_max);
                    } else if (integerData == -8) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_start_live);
                    } else {
                        mStatusCameraMode = fNewMode;
                        updateCtrlBtnBackground();
                    }
                } else {
                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_capture);
                }
                // This runs on success and on failure, so the progress indicator is always cleared
                // and live view always restarted.
                finishNetworking();
                startLiveView();
                mStatusCaptureTiming = null;
                refreshUI();
            }
        });
    }

    private void startBurstCapture() {
        // Set before updateCtrlBtnBackground so the button is drawn in the burst state.
        mStartBurstCapturing = true;
        prepareNetworking(R.string.ctrl_burst_capture_start);
        updateCtrlBtnBackground();
        stopLiveView();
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
        // This callback never calls finishNetworking or startLiveView. The progress indicator and
        // the stopped live view stay in place until stopBurstCapture gets its reply.
        mCameraController.capture(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                Log.d("ControlActivity", "Burst Start ErrorCode>>" + error + "    StatusCode>>" + statusCode);
                if (error == 0 && statusCode == 200 && data != null) {
                    Integer integerData = (Integer) data;
                    if (integerData == -3) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_file_number_max);
                    } else if (integerData == -8) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_start_live);
                    }
                } else {
                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_capture);
                }
            }
        });
    }

    private void stopBurstCapture() {
        mStartBurstCapturing = false;
        prepareNetworking(R.string.ctrl_burst_capture_save);
        updateCtrlBtnBackground();
        refreshUI();

        mCameraController.stopBurstCapture(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                Log.d("ControlActivity", "Burst Stop ErrorCode>>" + error + "  StatusCode>>" + statusCode);
                // The capture timing, progress indicator and live view are reset whether or not
                // the stop succeeded.
                if (error != 0 || statusCode != 200 || data == null) {
                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_capture);
                }
                mStatusCaptureTiming = null;
                finishNetworking();
                startLiveView();
                refreshUI();
            }
        });

    }

    private void startRecord() {
        prepareNetworking(R.string.ctrl_start_record);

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

        mCameraController.startRecord(10 * 1000, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    Integer integerData = (Integer) data;
                    if (integerData == -3) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_file_number_max);
                    } else if (integerData == -7) {
                        // -7 shows a dialog rather than a toast.
                        AlertErrorDialog(R.string.ctrl_stop_record_by_tempareture);
                    } else if (integerData == -4) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_card_full);
                    } else if (integerData == -8) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_start_live);
                    } else {
                        // 17 is the recording mode that asyncRecordStarted also sets. When this
                        // reply comes first, that callback skips the start sound.
                        mStatusCameraMode = 17;
                        updateCtrlBtnBackground();
                        if (mStatusRecordMode == 2 && !useEclispeAPI) {
                            stopLiveView();
                        }
                    }
                } else {
                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_start_recording);
                }
                finishNetworking();
                refreshUI();
            }
        });
    }

    private void stopRecord() {
        prepareNetworking(R.string.ctrl_stop_record);
        refreshUI();

        mCameraController.stopRecord(10 * 1000, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    // 16 is the same mode asyncRecordStoped sets. The timing text is rebuilt from
                    // null.
                    mStatusCameraMode = 16;
                    mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
                    updateCtrlBtnBackground();
                } else {
                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_stop_recording);
                    finishNetworking();
                }
                // Cleared on every reply, whatever the outcome.
                mFullCardRecording = false;
                if (!isUseSsp)
                    startLiveView();
                finishNetworking();
                refreshUI();
            }
        });
    }

    private void hideSystemNavigation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // From API 14 the bars are only dimmed. On API 11 to 13 the navigation bar is hidden
            // instead.
            mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            //没有实体菜单键时,重置控制组的padding
            if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
                Log.d("ControlActivity", "hasPermanentMenuKey");
            } else {
                // The container may still be null when this runs.
                if (mCtrlGroupContainer != null) {
                    mCtrlGroupContainer.setPadding(0, 0, 0, 0);
                }
                Log.d("ControlActivity", "not hasPermanentMenuKey");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }


    private void startSettingActivity() {
        final Intent intent = new Intent(this, CameraSettingActivity.class);
        startActivity(intent);
    }

    private void startGalleryActivity() {
        Intent intent = new Intent(this, GalleryActivity.class);
        // Capture modes open the gallery with 100, all other modes with 200.
        intent.putExtra("intent.key.camera.mode", CameraHelper.isCaptureMode(mStatusCameraMode) ? 100 : 200);
        AppActiveUtils.startActivity(this, intent);
    }


    private void refreshNetworkProgressIndicator() {
        // Only positive ids are shown. Zero or a negative id clears the text.
        if (mProgressInfoMsgResId > 0)
            mProgressInfo.setText(mProgressInfoMsgResId);
        else
            mProgressInfo.setText(null);

        // INVISIBLE rather than GONE keeps the layout from shifting when the indicator toggles.
        if (mIsNetworking)
            mProgressContainer.setVisibility(View.VISIBLE);
        else
            mProgressContainer.setVisibility(View.INVISIBLE);
    }

    private void startProxyRecording(boolean start) {
        if (start) {
            // Below 1024, as reported by Utils, no proxy recording starts and proxy_file_path_ is
            // left unchanged.
            if (Utils.getAvailableExternalMemorySize() < 1024) {
                Toast.makeText(this, R.string.not_engough_storage_space_in_phone, Toast.LENGTH_SHORT).show();
                return;
            }

            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Zcamera");
            // The folder is created only when missing. If that fails, recording is aborted and
            // proxy_file_path_ is left unchanged.
            if (!dir.exists())
                if (!dir.mkdirs()) {
                    Log.e("main", "cannot create folder");
                    return;
                }

            String filename = dir.getAbsolutePath() + File.separator + proxy_file_name_ + ".mp4";
            Log.d("ControlActivity", "start recording proxy in : " + filename);
            if (mStatusRecordMode == 2) {
                // 30 is used when the fps label does not parse as an integer.
                int frameRate = 30;

                try {
                    frameRate = Integer.valueOf(mTvFps.getText().toString());
                } catch (Exception e) {
                }
                // With 30 fps and a 1000 interval, offset is 1.0 and count is round(30 / 1.0) - 1
                // = 29. An interval of 0 makes offset infinite and count -1.
                float offset = 1000.0f / mTimeLapseInterval;
                int count = Math.round(frameRate / offset);
                count--;
                Log.d("ControlActivity", "frame drop count " + count);
                // In record mode 2 no proxy recording starts, and the null path makes a later stop
                // do nothing.
                proxy_file_path_ = null;
                return;
            }
            // The drop count is reset before recording starts, so a value from an earlier session
            // does not carry over.
            mSspVideoView.setFrameDropCount(0);
            mSspVideoView.startRecording(filename, true);
            proxy_file_path_ = filename;
        } else {
            // Both null and "" mean there is no proxy recording to stop.
            if (proxy_file_path_ != null && proxy_file_path_.length() > 0) {
                Log.d("ControlActivity", "stop recoriding proxy " + proxy_file_path_);
                mSspVideoView.startRecording(null, false);
                mSspVideoView.setFrameDropCount(0);

                File f = new File(proxy_file_path_);
                if (f.exists()) {
                    // The file is scanned so it shows up in the media store for other apps.
                    MediaScannerConnection.scanFile(
                            this,
                            new String[]{proxy_file_path_.toString()},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                } else
                    Log.e("ControlActivity", " no new file ??");
            }
            // Resetting to "" makes a repeated stop a no-op.
            proxy_file_path_ = "";
        }
    }

    @Override
    public void asyncRecordStarted() {
        Log.d("ControlActivity", "asyncRecordStarted()");

        if (mStatusRecordMode == 2 && !useEclispeAPI) {
            stopLiveView();
        }
        //start recoring
        if (mStatusCameraMode != 17) {
            // The sound plays only when moving into mode 17 from another mode, so a startRecord
            // reply that has already set 17 silences it.
            if (mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_SHUTTER_SOUND) == R.string.setting_switch_on) {
                MediaActionSound sound = new MediaActionSound();
                sound.play(MediaActionSound.START_VIDEO_RECORDING);
                Log.d("ControlActivity", "play recording");
            }
        }
        mStatusCameraMode = 17;
        updateCtrlBtnBackground();

        refreshUI();

        mTvTimeTiming.setVisibility(View.VISIBLE);
        mTvRecordFileName.setVisibility(View.INVISIBLE);
        // Stream settings stay disabled while recording, and asyncRecordStoped enables them again.
        mTvFps.setEnabled(false);
        mTvResolution.setEnabled(false);
        mTvVfr.setEnabled(false);
        mTvLut.setEnabled(false);
        mTvRecordFileName.setVisibility(View.VISIBLE);
        if (mSspVideoView != null) {
            mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_RECORD_PROXY_IN_PHONE);
        }
        mRecordStarted = true;
        // Orientation changes are blocked until asyncRecordStoped.
        mOrientationChange.setEnabled(false);
    }

    @Override
    public void asyncRecordStoped(int param) {
        Log.d("ControlActivity", "asyncRecordStoped");
        if (mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_SHUTTER_SOUND) == R.string.setting_switch_on) {
            MediaActionSound sound = new MediaActionSound();
            sound.play(MediaActionSound.START_VIDEO_RECORDING);
            Log.d("ControlActivity", "play stopped.");
        }
        mStatusCameraMode = 16;
        mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
        updateCtrlBtnBackground();
        mFullCardRecording = false;
        refreshUI();
        if (!useEclispeAPI) {
            startLiveView();
        }
        // -7 from the camera ends recording with the same dialog that startRecord shows for -7.
        if (param == -7) {
            AlertErrorDialog(R.string.ctrl_stop_record_by_tempareture);
        }
        mTvRecordFileName.setVisibility(View.INVISIBLE);
        mTvFps.setEnabled(true);
        mTvResolution.setEnabled(true);
        mTvVfr.setEnabled(true);
        mTvLut.setEnabled(true);
        // The proxy file is finalized only when the SSP view exists and the phone-proxy preference
        // is on.
        if (mSspVideoView != null) {
            boolean withProxy = mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_RECORD_PROXY_IN_PHONE);
            if (withProxy) {
                startProxyRecording(false);
            }
        }
        mRecordStarted = false;
        mStatusCameraMode = 16;
        mOrientationChange.setEnabled(true);
    }


    private void stopLiveView() {
        mIsLiveviewStreaming = false;
        if (mVideoView != null & !isUseSsp) {
            mVideoView.stopLiveView();
        } else {
            Log.d("ControlActivity", "Stop SSP live view");
            mSspVideoView.stopLiveView();
            mSspVideoView.onPause();
        }
        // Every stop dismisses the AF frame and turns off face detection.
        mAfRectFrame.forceDismissFrame();
        disableFaceDetect();
    }


    private void startLiveView() {
        // While the activity is paused, requests that finish late cannot restart the stream.
        if (mActivityPause)
            return;

        if (isUseSsp) {
            Log.d("ControlActivity", "start ssp live view ...");
            mIsLiveviewStreaming = true;
            if (useEclispeAPI && !mIsMF && !CameraController.cameraInfo.isAvatar()) {
                getAFPositionAreaRect();
            }

            // Audio is never enabled in record mode 2, even when the preference is on.
            boolean withAudio = mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_WITH_AUDIO) && mStatusRecordMode != 2;
            mSspVideoView.enableAudio(withAudio);
            boolean newStream = mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_LOW_LATENCY_MODE);
            mSspVideoView.setStreamType(newStream ? 2 : 1);
            // The last setStreamType call wins. Type 2 is used only when low-latency mode is on
            // and the camera is a product camera, otherwise type 1.
            if (!CameraController.cameraInfo.isProductCamera()) {
                mSspVideoView.setStreamType(1);
            }
            mSspVideoView.setUrl(mVideoUrl);
            Log.d("ControlActivity", "start live view with audio " + withAudio);
            mSspVideoView.onResume();
            mSspVideoView.startLiveView(withAudio);
            updateLookStatus();
            updateScopeStatus();
            updateNativeAssistToolStatus();
            updateBeautyStatus();
        } else {
            // When a stream is already running, only face detection is refreshed and no second
            // start is issued.
            if (mIsLiveviewStreaming) {
                checkNeedFaceDetect();
                return;
            }
            if (mVideoView != null) {
                // The streaming flag is set only when a view exists to start.
                mIsLiveviewStreaming = true;
                mVideoView.startLiveView(mVideoUrl);
            }
            checkNeedFaceDetect();
        }
    }


    @Override
    public void asyncConfigChanged(int configId, int param2) {
        // The AF frame is dismissed on every config change, including ids that are otherwise
        // ignored.
        mAfRectFrame.forceDismissFrame();
        if (configId == 0 || configId == 1) {
            syncCameraModeStatus();
        } else if (configId == 23) {//af area changed
            mCameraController.getConfig("af_area", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        CameraConfig cameraConfig = (CameraConfig) data;
                        // After a mode change the tile value is stored even without live view.
                        // Otherwise tiles are applied only while streaming.
                        if (mModeChanged) {
                            mAfRectFrame.setTilesValue(cameraConfig.mIntValue);
                        } else {
                            if (mIsLiveviewStreaming) {
                                mAfRectFrame.setTiles(cameraConfig.mIntValue);
                            }
                        }
                        // Cleared after any successful reply, so only the first af_area reply
                        // after a mode change uses setTilesValue.
                        mModeChanged = false;
                    }
                }
            });
        } else if (configId == 32) {//af mode changed
            mCameraController.getConfig("af_mode", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        CameraConfig cameraConfig = (CameraConfig) data;
                        if (cameraConfig.mKey.equals("af_mode")) {
                            setAfMode(cameraConfig);
                            refreshUI();
                        }
                    } else {
                        AlertErrorDialog(error, statusCode);
                    }
                }
            });
        } else if (configId == 22) {//focus changed
            getFocusMethod();
        } else if (configId == 19) {
            mCameraController.getConfig("rotation", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        CameraConfig cameraConfig = (CameraConfig) data;
                        // Only the exact value "Upside Down" gives 180 degrees. Any other value
                        // resets the frame to 0.
                        isRotation = cameraConfig.mCurrentValue.equals("Upside Down");
                        if (mAfRectFrame != null) {
                            mAfRectFrame.setRotate(isRotation ? 180 : 0);
                            mAfRectFrame.setImgRotation(isRotation);
                        }
                    }
                }
            });
        } else if (configId == 63) {
            // param2 counts quarter turns, so 2 logs 180°.
            Log.i("ControlActivity", "asyncConfigChanged camera_rot:" + 90 * param2 + "°");
        }
    }

    private void getFocusMethod() {
        mCameraController.getConfig("focus", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig cameraConfig = (CameraConfig) data;
                    // Replies for any other key are ignored.
                    if (cameraConfig.mKey.equals("focus")) {
                        updateFocusMethod(cameraConfig);
                        refreshUI();
                    }
                } else {
                    AlertErrorDialog(error, statusCode);
                }
            }
        });
    }

}
