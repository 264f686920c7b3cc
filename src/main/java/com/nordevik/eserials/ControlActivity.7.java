package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.eserials.controller.CameraInfo;
import com.nordevik.httplib.HttpError;
import com.nordevik.upgrade.CameraFirmware;
import com.nordevik.zstream.streamer.GLVideoView;
import com.papaya.camplayer.VideoView;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * This is the camera control screen. It syncs camera config and status over the controller and
 * shows it over the live stream of either video view.
 */
public class ControlActivity extends Activity implements VideoView.OnStreamEventListener,
        com.papaya.camplayer.VideoView.OnVideoSizeChangedListener, CameraController.CameraEventListener, RectFrame.OnTouchPositionChangeListener,
        CustomFocusView.FocusViewCallback, EasyPermissions.PermissionCallbacks, com.nordevik.zstream.streamer.VideoView.OnStreamEventListener,
        com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private boolean useEclispeAPI = true;

    // AlertDialog for showing up error messages
    private AlertDialog mAlertDialog = null;

    private GLVideoView mSspVideoView = null;

    // Camera has storage or not
    private boolean mStatusCameraHasStorage;

    // project_fps and resolution config values.
    private String mStatusProjectFps = null;
    private String mStatusResolution = null;

    //only record.
    private String mStatusRecordTiming = null;
    private String mStatusRecordMovFormat = null;
    private String mStatusRecordRemain = null;
    private boolean mStatusRecordCardFull;

    //only capture for status.
    private String mStatusCapturePhotoSize = null;

    /**
     * Camera mode code, tested through CameraHelper to pick the mode-specific status sync.
     */
    private int mStatusCameraMode;

    private TextView mTxtBattery;


    private CameraController mCameraController;

    //for dock, it is monitor only.
    private boolean isMonitorOnly = false;
    private boolean mIsProductcamera;
    private boolean isRotation;

    private ImageButton mBtnSnapShot;

    //rect.
    private RectFrame mAfRectFrame;

    //LUT view
    private TextView mTvLut;
    private String mCurrentLut;

    //color temp.
    private boolean mIsManualWb;
    private TextView mTvColorTemp;
    private View mWbView;

    private boolean mIsSupportZoom;

    private TextView mTvFps;

    private TextView mTvFNumber;
    private boolean mSupportIris;

    private TextView mTvEv;
    private boolean mSupportEv;

    private TextView mTvIso;
    private View mIsoView;

    //temp.
    private TextView mTvTemp;

    private TextView mTvVfr;


    //Magnify mode
    private boolean mIsMagnified;

    /**
     * While true, error toasts and dialogs are not shown.
     */
    private boolean mActivityPause;

    // live stream size.
    private int resolutionWidth, resolutionHeight;

    /**
     * Each config is fetched by its own request. Callbacks update their own views and mostly call
     * refreshUI(), so the screen fills in as replies arrive in any order.
     */
    private void syncCameraCommonStatus() {

        //check camera whether support caf.
        cafEnable();

        mCameraController.getConfig("battery_voltage", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    String value = ((CameraConfig) data).mCurrentValue;
                    Log.d("ControlActivity", "kConfigKeyBattery data:" + data);
                    // The camera reports voltage in tenths of a volt, so "123" is shown as
                    // "12.3v".
                    value = String.format("%.1f", Float.valueOf(value) / 10.0f);
                    value += "v";
                    mTxtBattery.setText(value);
                } else {
                    Log.e("ControlActivity", "Config battery error " + error + " statuscode " + statusCode + " data " + data);
                    // Only battery and card-presence failures raise an error dialog here. Other
                    // configs fail silently or fall back to disabled.
                    AlertErrorDialog(error, statusCode);
                }
            }
        });

        mCameraController.getInfo(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraInfo info = (CameraInfo) data;
                    // The grid display status is queried only when the firmware version is 25 or
                    // above.
                    if (CameraFirmware.getVersion(info.softwareVersion) >= 25) {
                        getGridDisplayStatus();
                    }
                    // This reads stillPhotoSupport from the shared CameraController.cameraInfo,
                    // not from the info returned to this callback.
                    if (CameraController.cameraInfo.stillPhotoSupport) {
                        mBtnSnapShot.setVisibility(View.VISIBLE);
                    } else {
                        mBtnSnapShot.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Both this "rotation" request and the "sec_rotate" one in getRotate() set the rect
        // frame's rotation. Whichever callback runs later decides the final angle. isRotation is
        // set only here.
        mCameraController.getConfig("rotation", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    String mode = ((CameraConfig) data).mCurrentValue;
                    isRotation = mode.equals("Upside Down");
                    if (mAfRectFrame != null) {
                        mAfRectFrame.setRotate(isRotation ? 180 : 0);
                        mAfRectFrame.setImgRotation(isRotation);
                    }
                }
            }
        });
        getRotate();

        // Focus method and AF area are skipped while magnified. mIsMagnified holds the result of
        // the previous magnify query, because mode status is synced after this method.
        if (!mIsMagnified) {
            getFocusMethod();
            getAfArea();
        }

        mCameraController.getConfig("ev", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
                    // A read-only EV config is treated as unsupported, and the EV text view is
                    // disabled.
                    mSupportEv = !config.mIsReadOnly;
                    mTvEv.setText("EV" + config.mCurrentValue);
                    mTvEv.setEnabled(mSupportEv);
                } else {
                    mSupportEv = false;
                }
                refreshUI();
            }
        });

        mCameraController.getConfig("iris", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
                    // A read-only iris counts as unsupported. On a failed read, "F--" is shown
                    // instead of a value.
                    mSupportIris = !config.mIsReadOnly;
                    Log.d("ControlActivity", "Iris config " + config);
                    mTvFNumber.setText("F" + config.mCurrentValue);
                    mTvFNumber.setEnabled(mSupportIris);
                } else {
                    mSupportIris = false;
                    Log.d("ControlActivity", "iris read error");
                    mTvFNumber.setText("F--");
                }
                refreshUI();
            }
        });

        // Both "iso" and "live_ae_iso" write mTvIso. The later reply sets the text, and only "iso"
        // changes the enabled state.
        mCameraController.getConfig("iso", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
                    mTvIso.setText("ISO" + config.mCurrentValue);
                    mTvIso.setEnabled(!config.mIsReadOnly);
                    mIsoView.setEnabled(!config.mIsReadOnly);
                }
                refreshUI();
            }
        });

        mCameraController.getConfig("live_ae_iso", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
                    mTvIso.setText("ISO" + config.mCurrentValue);
                }
                refreshUI();
            }
        });

        mCameraController.getConfig("wb", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    String mode = ((CameraConfig) data).mCurrentValue;
                    // Manual white balance is on only for the exact value "Manual". A failed read
                    // turns it off.
                    mIsManualWb = mode.equals("Manual");
                } else {
                    mIsManualWb = false;
                }
                refreshUI();
            }
        });

        if (!isMonitorOnly) {
            // Temperature is not read in monitor-only mode. The reply is a plain string, shown
            // with "°C" added.
            mCameraController.getTempereture(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        String temp = (String) data;
                        mTvTemp.setText(temp + "°C");
                    }
                    refreshUI();
                }
            });
        }

        // update manual white balance .
        mCameraController.getConfig("mwb", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
                    mTvColorTemp.setText(config.mCurrentValue);
                    mTvColorTemp.setEnabled(!config.mIsReadOnly);
                    mWbView.setEnabled(!config.mIsReadOnly);
                }
                refreshUI();
            }
        });

        mCameraController.getConfig("resolution", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
                    mStatusResolution = config.mCurrentValue;
                }
                refreshUI();
            }
        });

        mCameraController.getConfig("lut", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
                    mCurrentLut = config.mCurrentValue;
                    mTvLut.setText(mCurrentLut);
                    mTvLut.setEnabled(!config.mIsReadOnly);

                    // The look status is refreshed only after a successful LUT read.
                    updateLookStatus();
                }
                refreshUI();
            }
        });

        mCameraController.getConfig("project_fps", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
                    mStatusProjectFps = config.mCurrentValue;
                    mTvFps.setEnabled(!config.mIsReadOnly);
                }
                refreshUI();
            }
        });

        mCameraController.getConfig("movvfr", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
                    // mTvVfr is null-checked because, unlike the other views used here, it may not
                    // exist.
                    if (mTvVfr != null) {
                        mTvVfr.setEnabled(!config.mIsReadOnly);
                        mTvVfr.setText("VFR " + config.mCurrentValue);
                    }
                }
                refreshUI();
            }
        });


        mCameraController.getLensZoomConfig(new CameraController.CameraRequestListener() {

            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    // Zoom support depends only on whether the lens zoom config is writable. This
                    // callback refreshes visibility rather than the info UI.
                    mIsSupportZoom = !((CameraConfig) data).mIsReadOnly;
                } else {
                    mIsSupportZoom = false;
                }
                updateVisibility();
            }
        });

        //
        // update corresponding views for desqueeze config
        //
        mCameraController.getConfig("desqueeze", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    // Desqueeze is applied only when the GL video view exists, and this callback
                    // does not call refreshUI().
                    if (mSspVideoView != null) {
                        CameraConfig config = (CameraConfig) data;
                        Float ratio = 1.0f;
                        boolean isHorz = true;
                        try {
                            // The value is parsed by position: the first character gives the
                            // direction ("H" means horizontal), and the text from index 2 up to
                            // but not including the last character is the ratio. For example,
                            // "H:1.5x" gives horizontal and 1.5. If parsing fails, the ratio stays
                            // 1.0 and horizontal is kept.
                            ratio = Float.valueOf(config.mCurrentValue.substring(2, config.mCurrentValue.length() - 1));
                            isHorz = "H".equalsIgnoreCase(config.mCurrentValue.substring(0, 1));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mSspVideoView.setSqueeze(isHorz, ratio);
                    }
                }
            }
        });

        // Monitor only mode doesn't need the card status.
        if (!isMonitorOnly) {
            mCameraController.isCardPresent(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        int code = (Integer) data;
                        Log.d("ControlActivity", "isCardPresent:" + code);
                        // A code of 0 means storage is present. Every other code counts as no
                        // storage.
                        if (code == 0) {
                            mStatusCameraHasStorage = true;
                        } else {
                            mStatusCameraHasStorage = false;
                        }
                        refreshUI();
                    } else {
                        Log.e("ControlActivity", "isCardPresent" + " error " + error + " statuscode " + statusCode + " data " + data);
                        AlertErrorDialog(error, statusCode);
                    }
                }
            });
        }
    }

    private void getRotate() {
        // Any value other than "90", "180" or "270" leaves the frame at 0 degrees.
        mCameraController.getConfig("sec_rotate", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    String mode = ((CameraConfig) data).mCurrentValue;
                    int rotate = 0;
                    if (mode.equals("90")) {
                        rotate = 90;
                    } else if (mode.equals("180")) {
                        rotate = 180;
                    } else if (mode.equals("270")) {
                        rotate = 270;
                    }
                    if (mAfRectFrame != null) {
                        mAfRectFrame.setRotate(rotate);
                    }
                }
            }
        });
    }

    private void syncCameraModeStatus() {
        // This branch runs only while useEclispeAPI is false. When it is true, capture mode skips
        // this branch and falls through to the record check and then the getInfo branch.
        if (!useEclispeAPI && CameraHelper.isCaptureMode(mStatusCameraMode)) {
            getStillRemaining();
            mCameraController.queryMagnify(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        Integer mag = (Integer) data;
                        // Any magnify level above 0 counts as magnified. The AF frame is then
                        // dismissed and the MF button shown.
                        mIsMagnified = (mag > 0);
                        if (mIsMagnified) {
                            mAfRectFrame.forceDismissFrame();
                        }
                        if (mIsMagnified) {
                            showMFBtn(true);
                        } else {
                            showMFBtn(false);
                        }
                    } else {
                        Log.e("ControlActivity", "queryMagnify  " + error + " statuscode " + statusCode + " data " + data);
                        AlertErrorDialog(error, statusCode);
                    }
                }
            });

            mCameraController.getConfig("photosize", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        CameraConfig config = (CameraConfig) data;
                        // The key is checked so that only a "photosize" reply updates the capture
                        // status.
                        if (config.mKey.equals("photosize")) {
                            mStatusCapturePhotoSize = config.mCurrentValue;
                        }
                        // This callback, not the magnify query, finishes networking in this
                        // branch, so the capture-mode UI waits for the photo size.
                        finishNetworking();
                        updateUiInfoTextviewVisibility(true);
                        refreshUI();
                        checkAndShowConfigUpdateWindow();
                    } else {
                        AlertErrorDialog(error, statusCode);
                    }
                }
            });
        } else if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            mCameraController.getConfig("movfmt", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        CameraConfig config = (CameraConfig) data;
                        if (config.mKey.equals("movfmt")) {
                            mStatusRecordMovFormat = formatLocalMovieFmt(config.mCurrentValue);
                        }
                    } else {
                        AlertErrorDialog(error, statusCode);
                    }
                }
            });

            if (!isMonitorOnly) {
                mCameraController.getRecordRemaining(new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, Object data) {
                        if (error == 0 && statusCode == 200 && data != null) {
                            String code = (String) data;
                            mStatusRecordRemain = CameraHelper.formatRecordingRemain(code);
                            // A remaining value of "0" marks the card as full and also triggers a
                            // still-remaining query.
                            if ("0".equals(code)) {
                                mStatusRecordCardFull = true;
                                getStillRemaining();
                            } else {
                                mStatusRecordCardFull = false;
                            }
                            // Passing null gives the idle recording time shown before any
                            // recording starts.
                            mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
                            updateUiInfoTextviewVisibility(true);
                            refreshUI();
                        } else {
                            AlertErrorDialog(error, statusCode);
                        }
                    }
                });
            }
            if (!useEclispeAPI) {
                mCameraController.queryMagnify(new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, Object data) {
                        if (error == 0 && statusCode == 200 && data != null) {
                            Integer mag = (Integer) data;
                            mIsMagnified = (mag > 0);
                            if (mIsMagnified) {
                                mAfRectFrame.forceDismissFrame();
                            }
                            updateUiInfoTextviewVisibility(true);
                            finishNetworking();
                            refreshUI();
                            checkAndShowConfigUpdateWindow();

                            if (mIsMagnified) {
                                showMFBtn(true);
                            } else {
                                showMFBtn(false);
                            }
                        } else {
                            AlertErrorDialog(error, statusCode);
                        }
                    }
                });
            }
        } else {
            mCameraController.getInfo(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        updateUiInfoTextviewVisibility(true);
                        finishNetworking();
                        refreshUI();
                        checkAndShowConfigUpdateWindow();
                    } else {
                        Log.e("ControlActivity", "getInfo error ");
                        AlertErrorDialog(error, statusCode);
                    }
                }
            });
        }
    }

    private void syncCameraAllStatusAfterStreamSet() {
        // Live view is stopped before the stream is queried. It is restarted, and all status is
        // resynced, whether or not the query succeeds.
        stopLiveView();
        mCameraController.getStreamInformation("Stream1", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    //only set width & height here.
                    final CameraConfig.StreamInfo info = (CameraConfig.StreamInfo) data;
                    // On failure these keep their previous values, so live view restarts with the
                    // old stream size.
                    resolutionWidth = Integer.valueOf(info.width);
                    resolutionHeight = Integer.valueOf(info.height);
                    updateStreamSizeAndStartLive();
                } else {
                    ShowErrorToast(error, statusCode, -1);
                    Log.i("ControlActivity", "error get stream info 0");
                }
                Log.d("ControlActivity", "syncCameraAllStatusAfterStreamSet start live ");
                startLiveView();
                syncCameraAllStatus();
            }
        });
    }

    private void syncCameraAllStatus() {
        // Nothing is synced for a camera that is not a product camera.
        if (!mIsProductcamera) {
            return;
        }
        syncCameraCommonStatus();

        // Mode status is skipped in monitor-only mode. Common and shutter status are still synced.
        if (!isMonitorOnly) {
            syncCameraModeStatus();
        }

        syncCameraShutterStatus();
    }

    private void ShowErrorToast(int error, int statusCode, int resId) {
        // Toasts are suppressed while the activity is paused.
        if (mActivityPause) {
            return;
        }
        // A positive resId is shown as given. Otherwise a transport error takes precedence over
        // the HTTP status, and 409 maps to the busy message.
        if (resId <= 0) {
            if (error != 0) {
                Toast.makeText(ControlActivity.this, HttpError.getMsgResId(error), Toast.LENGTH_SHORT).show();
                return;
            }
            if (statusCode != 200 && statusCode == 409) {
                //camera is busy.
                resId = R.string.dialog_msg_camera_is_occupied;
            } else {
                resId = R.string.home_alert_msg_request_failed;
            }
        }

        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    private void AlertErrorDialog(int error, int statusCode) {
        if (mActivityPause) {
            return;
        }
        // The previous dialog is dismissed first, so that at most one error or shutdown dialog is
        // on screen through mAlertDialog.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (error != 0) {
            Log.d("ControlActivity", "alert error>>" + HttpError.getMsg(error));
        }
        CustomDialogBuilder builder =
                new CustomDialogBuilder(ControlActivity.this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        // A transport error decides the message first. A 200 status with no error still gets the
        // generic failure message, which covers a reply without data.
        if (error != 0) {
            builder.setMessage(HttpError.getMsgResId(error));
        } else if (statusCode != 200) {
            if (statusCode == 409) {
                //camera is busy.
                builder.setMessage(R.string.dialog_msg_camera_is_occupied);
            } else {
                builder.setMessage(R.string.home_alert_msg_request_failed);
            }
        } else {
            builder.setMessage(R.string.home_alert_msg_request_failed);
        }

        // The dialog is not cancelable, so it closes only through the OK button.
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false).show();
    }

    private void AlertShutDownDialog() {
        if (mActivityPause) {
            return;
        }
        // This shares mAlertDialog with the error dialog, so opening one replaces the other.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        CustomDialogBuilder builder =
                new CustomDialogBuilder(ControlActivity.this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.ctrl_info_shutdown);
        builder.setMessage(R.string.dialog_msg_ensure_shut_down);

        mAlertDialog = builder.setPositiveButton(R.string.ctrl_info_shutdown,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The shutdown button passes false and the standby button passes true.
                        shutdownCamera(false);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.dialog_confirm_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.standby,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shutdownCamera(true);
                        dialog.dismiss();
                    }
                }).show();
    }

}
