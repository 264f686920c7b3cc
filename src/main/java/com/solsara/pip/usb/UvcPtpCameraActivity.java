/*
 * Drives a landscape screen that previews a USB video camera through UVCCameraHelper while a
 * PtpService session, when a PTP camera is present, supplies aperture, shutter, exposure and
 * battery readings that can be changed from popup lists. The lifecycle pairs the two sides:
 * onStart and onStop register USB monitoring and attach the PTP listener, and onResume and onPause
 * start and stop preview. An isPreview flag keeps onResume, onSurfaceCreated, onSurfaceDestroy and
 * onPause from starting or stopping preview twice. One helper pusher serves both phone-side MP4
 * recording and SSP pushing advertised over NSD, so each click handler refuses to start while the
 * other is running. Overlay tools such as LUTs, scopes, assist filters, frame lines, grid and
 * mirroring share one PopupWindow, and each writes its choice to a field that is restored when the
 * popup reopens.
 */
package com.solsara.pip.usb;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomLiveDialog;
import com.nordevik.eserials.HomeActivity;
import com.nordevik.eserials.R;
import com.nordevik.utils.Utils;
import com.nordevik.zstream.ssp.NsdHelper;
import com.solsara.pip.usb.mtp.IngestActivity;
import com.solsara.pip.usb.ptp.IPtpCamera;
import com.solsara.pip.usb.ptp.PtpService;
import com.solsara.pip.usb.ptp.model.DevicePropDesc;
import com.solsara.pip.usb.ui.CameraConfigAdapter;
import com.solsara.pip.usb.ui.SimpleGestureListener;
import com.solsara.uvc.UVCCameraHelper;
import com.otaliastudios.cameraview.preview.HistView;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.encoder.RecordParams;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Receives three kinds of callbacks: permission results, PTP camera events, and surface events
 * from the UVC texture view.
 */
public class UvcPtpCameraActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, IPtpCamera.PtpCameraListener, CameraViewInterface.Callback {
    private final String TAG = UvcPtpCameraActivity.class.getSimpleName();
    public static final int PERMISSION_UVC_PTP = 199;
    private static final int DIALOG_PROGRESS = 1;
    private static final int DIALOG_NO_CAMERA = 2;
    private final Handler handler = new Handler();
    private View root;
    private GestureDetector mDetector;
    private AlertDialog mDialog;
    private static final int LOCAL_RECORD = 0;
    private static final int PTP_RECORD = 1;
    private static final int BOTH_RECORD = 2;
    private CameraViewInterface mUvcCameraView;
    /**
     * Face-beauty strengths kept in the range 0..1. popFaceBeautyWindow shows them as SeekBar
     * progress 0..100, and the beauty toggle reapplies them, so values chosen earlier persist
     * while the activity lives.
     */
    float vFace = 0.5f;
    float vEye = 0.5f;
    float vSkin = 0.5f;
    float vSmooth = 0.5f;
    private PtpService ptp;
    private IPtpCamera iPtpcamera;
    private TextView mCameraName;
    private TextView mFNumber;
    private TextView mBatteryLevel;
    private TextView mShutter;
    private TextView mEi, mEiCompensate;
    /**
     * True between onStart and onStop. onNewIntent uses it to decide whether PtpService must be
     * initialised now or can wait for onStart, which reads the same intent through getIntent.
     */
    private boolean isInStart;
    private boolean isInResume;
    /**
     * Set by the gallery button when it shuts PTP down. onPtpCameraStopped checks it so that
     * IngestActivity opens only after the session has closed, and then clears it.
     */
    private boolean startGallery = false;
    private ImageView mRecordButton;
    private ImageView mLocalRecordBtn;
    private TextView mUvcDeviceName;
    private boolean sspRecord = true;
    boolean localRecordStatus = false;

    // marshal to handler to update
    Runnable mUpdateUiRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted once from onResume with a 1500 ms delay and removed in onPause; it does not
            // repost itself. It asks the current PTP camera to refresh every code in properties,
            // and does nothing while no camera is started.
            if (iPtpcamera != null) {
                iPtpcamera.refreshPropertys(properties);
            }
        }
    };

    /**
     * Shared by the four PTP labels. The clicked view picks the property code, the camera's
     * descriptor for that code supplies the choices, and showConfigOptionWindow lists them. Clicks
     * are ignored when there is no camera, when the view is none of the four (propDesc stays
     * null), or when the descriptor has no text values to show.
     */
    View.OnClickListener configClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int ptpPropCode = 0;
            DevicePropDesc propDesc = null;
            if (iPtpcamera == null) {
                return;
            }
            if (view == mFNumber) {
                ptpPropCode = IPtpCamera.Property.ApertureValue;
                propDesc = iPtpcamera.getPropertyDesc(ptpPropCode);
            } else if (view == mShutter) {
                ptpPropCode = IPtpCamera.Property.ShutterSpeed;
                propDesc = iPtpcamera.getPropertyDesc(ptpPropCode);
            } else if (view == mEi) {
                ptpPropCode = IPtpCamera.Property.CurrentExposureIndicator; // exposure index
                propDesc = iPtpcamera.getPropertyDesc(ptpPropCode);
            } else if (view == mEiCompensate) {
                ptpPropCode = IPtpCamera.Property.ExposureCompensation;
                propDesc = iPtpcamera.getPropertyDesc(ptpPropCode);
            }

            if (propDesc == null || propDesc.txtValues == null || propDesc.txtValues.length == 0) {
                Log.i(TAG, "not get prop for click.");
                return;
            }
            propDesc.dump();
            showConfigOptionWindow(propDesc);
        }
    };

    /**
     * Returns the camera handed over by onPtpCameraStarted, or null before that and after
     * onPtpCameraStopped.
     */
    public IPtpCamera getPtpcamera() {
        return iPtpcamera;
    }

    private RelativeLayout mSettingCtrlBar;
    private RelativeLayout mPtpCtrlBar;
    private View beautyBtn;
    private View assistBtn;
    private View stasticsBtn;
    private View sspPushingBtn;
    private View frameboxBtn;
    private View mFalseClorBtn;
    private View mPeakBtn;
    private View mZebraBtn;
    private View mHistgramBtn;
    private View mMonoBtn;
    private View mWaveFormBtn;
    private View mParadeBtn;
    private View lutBtn;
    private View galleryBtn;
    private View mImgCast;
    private View mBtnLive;
    private HistView mHistView;
    private CustomFocusView mCustomFocusView;

    /**
     * Looks up every view, wires the click handlers and builds the gesture detector. onCreate
     * calls it right after setContentView, and dispatchTouchEvent relies on the mDetector assigned
     * at its end.
     */
    private void initUI() {
        root = findViewById(R.id.root);
        mTextureView = (UVCCameraTextureView) findViewById(R.id.camera_view);
        mSettingCtrlBar = findViewById(R.id.uvc_setting_control_bar);
        mPtpCtrlBar = findViewById(R.id.ptp_setting_control_bar);


        beautyBtn = findViewById(R.id.toggle_uvc_facebeauty);
        assistBtn = findViewById(R.id.toggle_uvc_assist);
        stasticsBtn = findViewById(R.id.toggle_uvc_statics);
        sspPushingBtn = findViewById(R.id.uvc_ssp_video);
        mHistView = findViewById(R.id.HistView);
        // The texture view and popStatisticsWindow work on the same HistView, so scope choices
        // made in the popup act on the histogram view the preview holds.
        mTextureView.setHistView(mHistView);
        frameboxBtn = findViewById(R.id.toggle_frame_box);
        lutBtn = findViewById(R.id.toggle_uvc_lut);
        galleryBtn = findViewById(R.id.ptp_gallery);

        mHistView.setZOrderOnTop(true);

        sspPushingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ssPstarted is the toggle state. Starting is refused when the helper is already
                // pushing, because local recording uses the same pusher. Otherwise the NSD service
                // is registered with 9999, the button is lit, and the pusher starts with isSsp set
                // and, unlike startProxyRecording, no record path. Stopping reverses these steps
                // and clears ssPstarted.
                if (!ssPstarted) {
                    // 检测UVC是否已经启动推流，要避免重复推流导致的冲突
                    if (mUvcHelper.isPushing()) {
                        Toast.makeText(UvcPtpCameraActivity.this, R.string.err_in_record, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    nsd.registerService(9999);
                    ssPstarted = true;
                    sspPushingBtn.setActivated(true);
                    RecordParams paramsP = new RecordParams();
                    paramsP.setVoiceClose(false);
                    paramsP.setRecordDuration(0);//设置为0，不分割保存
                    paramsP.setSupportOverlay(false);
                    paramsP.setAutoSave(false);//是否自动保存推流时画面
                    paramsP.isSsp = true;

                    mUvcHelper.startPusher(paramsP, onLocalEncodeResultListener);
                } else {
                    nsd.unregisterService();
                    sspPushingBtn.setActivated(false);
                    mUvcHelper.stopPusher();
                    ssPstarted = false;
                    nsd.unregisterService();
                }
            }
        });

        stasticsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popStatisticsWindow();
            }
        });

        beautyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the effect on applies the stored strengths and opens the slider popup.
                // Turning it off keeps the strengths, so the next activation reuses them.
                if (beautyBtn.isActivated() == false) {
                    beautyBtn.setActivated(true);
                    mTextureView.setBeautyFace(true, vFace, vEye, vSkin, vSmooth);
                    popFaceBeautyWindow();
                } else {
                    beautyBtn.setActivated(false);
                    mTextureView.setBeautyFace(false, vFace, vEye, vSkin, vSmooth);
                }

            }
        });

        lutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An active LUT is turned off directly with an empty path. An inactive one only
                // opens the chooser; the button is activated later, when a file is picked in
                // popLutChoiceWindow.
                if (lutBtn.isActivated()) {
                    lutBtn.setActivated(false);
                    mTextureView.setLut(false, "", 1);
                } else {
                    popLutChoiceWindow();
                }
            }
        });

        frameboxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFrameBoxWindow();
            }
        });

        assistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popAssistWindow();
            }
        });


        galleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only shuts PTP down here. The flag set next lets onPtpCameraStopped switch to
                // IngestActivity once the camera reports the stop.
                ptp.shutdown();
                startGallery = true;
            }
        });

        mCameraName = findViewById(R.id.uvc_mtp_device_name);

        mFNumber = findViewById(R.id.uvc_fnumber);
        mEi = findViewById(R.id.uvc_ei);
        mEiCompensate = findViewById(R.id.uvc_exposure_bias_compensate);
        mEiCompensate.setMinWidth(10);
        mBatteryLevel = findViewById(R.id.uvc_battery_level);
        mShutter = findViewById(R.id.uvc_shutter);

        mFNumber.setOnClickListener(configClick);
        mEi.setOnClickListener(configClick);
        mEiCompensate.setOnClickListener(configClick);
        mShutter.setOnClickListener(configClick);

        mRecordButton = findViewById(R.id.uvc_ptp_record);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local recording is refused while SSP pushing is on, because both go through the
                // same helper pusher.
                if (ssPstarted) {
                    Toast.makeText(UvcPtpCameraActivity.this, R.string.err_in_record, Toast.LENGTH_LONG).show();
                    return;
                }
                // The icon is set to the state the button will have after this click. If the
                // helper is pushing now, the click stops it, so the start icon is shown, and the
                // other way round.
                if (mUvcHelper != null && mUvcHelper.isCameraOpened()) {
                    if (ssPstarted == false) {
                        if (mUvcHelper.isPushing()) {
                            mRecordButton.setImageResource(R.drawable.ctrl_record_start_state_list);
                        } else {
                            mRecordButton.setImageResource(R.drawable.ctrl_record_stop_state_list);
                        }
                        //如果正在推流，则结束推流保存，如果没有推流，则开始推流录制
                        boolean isRecording = mUvcHelper.isPushing();
                        startProxyRecording(!isRecording);
                    }
                }

                // With the both-record switch on, the PTP camera is also told to start or stop
                // streaming. Here isRecording is the field set by onPtpStreamingOpen and
                // onPtpStreamingClose, not the local declared in the block above, which is out of
                // scope at this point. The PTP side therefore toggles from its own last reported
                // state.
                if (mBothRecord == true) {
                    if (iPtpcamera != null && iPtpcamera.isSessionOpen()) {
                        boolean isPtpRecord = isRecording;
                        if (isPtpRecord == false) {
                            iPtpcamera.startStreaming();
                        } else {
                            iPtpcamera.stopStreaming();
                        }
                    }
                }
            }
        });

        mLocalRecordBtn = findViewById(R.id.uvc_local_record);
        // Hidden from the start. When shown, its activated look follows the helper's pushing state
        // after each toggle, and mUvcCameraCb clears it when recording stops.
        mLocalRecordBtn.setVisibility(View.GONE);
        mLocalRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUvcHelper != null && mUvcHelper.isCameraOpened()) {
                    //如果正在推流，则结束推流保存，如果没有推流，则开始推流录制
                    boolean isRecording = mUvcHelper.isPushing();
                    startProxyRecording(!isRecording);
                    mLocalRecordBtn.setActivated(mUvcHelper.isPushing());
                }
            }
        });

        mUvcDeviceName = findViewById(R.id.uvc_device_name);
        mUvcDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果有多个Uvc设备,可以弹出device供选择测试
                showUvcSelectDialog();
            }
        });

        mCustomFocusView = findViewById(R.id.customFocusView);
        mCustomFocusView.setFocusMode(true);

        // These controls start hidden, but the listeners wired above stay attached to them.
        beautyBtn.setVisibility(View.GONE);
        sspPushingBtn.setVisibility(View.GONE);
        galleryBtn.setVisibility(View.GONE);

        SimpleGestureListener simpleGestureListener = new SimpleGestureListener();
        simpleGestureListener.setListener(new SimpleGestureListener.Listener() {
            @Override
            public void onScrollVertical(float distanceY, int posY) {
                // The screen is split at half the default display's height; for 1080 pixels the
                // split is 540. A posY below the split, such as 800, hides or shows the lower
                // setting bar according to the sign of distanceY. A posY above the split shows or
                // hides the PTP bar, with the sign pairing reversed. A posY exactly on the split
                // changes neither bar. The PTP bar uses INVISIBLE, which keeps its space in the
                // layout, while the setting bar uses GONE.
                Log.i(TAG, "vertical = " + distanceY);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int heightPixels = displayMetrics.heightPixels / 2;
                if (posY > heightPixels) {
                    if (distanceY > 0) {
                        mSettingCtrlBar.setVisibility(View.GONE);
                    } else {
                        mSettingCtrlBar.setVisibility(View.VISIBLE);
                    }
                }
                if (posY < heightPixels) {
                    if (distanceY > 0) {
                        mPtpCtrlBar.setVisibility(View.VISIBLE);
                    } else {
                        mPtpCtrlBar.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onScrollHorizontal(float distanceX) {
                Log.i(TAG, "horizontal = " + distanceX);
            }
        });

        /* 直播图标 */
        mBtnLive = findViewById(R.id.uvc_ctrlLive);
        mBtnLive.setVisibility(View.GONE);
        mImgCast = findViewById(R.id.uvc_ctrlInfocCast);
        if (null != mBtnLive) {
            mBtnLive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomLiveDialog customLiveDialog = CustomLiveDialog.getDialog(UvcPtpCameraActivity.this, false, mLiveFunc);
                    customLiveDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (false) {
                                        mImgCast.setVisibility(View.INVISIBLE);
                                    } else {
                                        mImgCast.setVisibility(View.VISIBLE);
                                        mHandler.postDelayed(this, 1000); //延迟1秒闪烁播放动画
                                    }
                                }
                            }, 1000);   //延迟1秒闪烁播放动画
                        }
                    });
                }
            });
        }
        mDetector = new GestureDetector(this, simpleGestureListener);
    }

    CustomLiveDialog.RtmpLiveFunc mLiveFunc = new CustomLiveDialog.RtmpLiveFunc() {
        @Override
        public int startRtmp(String url, String name, boolean start) {
            return 0;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the gesture detector before the view tree sees it, so swipes over
        // buttons or the preview still toggle the control bars. The detector's result is ignored,
        // and normal dispatch always follows.
        mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Moves a control within its RelativeLayout. With vertical true it is placed to the right of
     * the anchor, building a row; otherwise it is placed below the anchor, building a column. The
     * opposite rule is removed so that only one applies, and the params are set again so the new
     * rules take effect.
     */
    private void changeLayoutParams(View view, int anchor, boolean vertical) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (vertical) {
            params.addRule(RelativeLayout.RIGHT_OF, anchor);
            params.removeRule(RelativeLayout.BELOW);
        } else {
            params.removeRule(RelativeLayout.RIGHT_OF);
            params.addRule(RelativeLayout.BELOW, anchor);
        }
        view.setLayoutParams(params);
    }

    /**
     * With vertical true, the setting bar becomes a full-width bar aligned to the bottom;
     * otherwise it becomes a full-height strip aligned to the top. The bar's params are cast to
     * CoordinatorLayout params, so its parent must be a CoordinatorLayout. The calls below chain
     * each control to the one before it: ssp video, statistics, assist, frame box, LUT, beauty,
     * gallery, local record, device name. The row or column keeps this order.
     */
    private void updateCtrlBarPos(boolean vertical) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mSettingCtrlBar.getLayoutParams();
        if (vertical) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mSettingCtrlBar.setGravity(Gravity.START | Gravity.BOTTOM);
            mUvcDeviceName.setRotation(0);
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            mSettingCtrlBar.setGravity(Gravity.START | Gravity.TOP);
        }

        changeLayoutParams(stasticsBtn, R.id.uvc_ssp_video, vertical);
        changeLayoutParams(assistBtn, R.id.toggle_uvc_statics, vertical);
        changeLayoutParams(frameboxBtn, R.id.toggle_uvc_assist, vertical);
        changeLayoutParams(lutBtn, R.id.toggle_frame_box, vertical);
        changeLayoutParams(beautyBtn, R.id.toggle_uvc_lut, vertical);
        changeLayoutParams(galleryBtn, R.id.toggle_uvc_facebeauty, vertical);
        changeLayoutParams(mLocalRecordBtn, R.id.ptp_gallery, vertical);
        changeLayoutParams(mUvcDeviceName, R.id.uvc_local_record, vertical);
    }

    /**
     * Keeps the screen on and removes the title bar before setContentView, which
     * requestWindowFeature requires. It then builds the UI and connects the camera view to
     * UVCCameraHelper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_uvc_ptp);
        // initUI assigns mTextureView, which the next lines hand to the camera helper.
        initUI();
        ptp = PtpService.Singleton.getInstance(this);
        mUvcCameraView = mTextureView;
        // The activity receives surface callbacks so that preview starts only once a surface
        // exists; see onSurfaceCreated.
        mUvcCameraView.setCallback(this);
        mUvcHelper = UVCCameraHelper.getInstance();
        mUvcHelper.setDefaultFrameFormat(1);
        // USB attach, detach and connect events arrive at uvcConnListener. Monitoring itself is
        // switched on in onStart through registerUSB.
        mUvcHelper.initUSBMonitor(this, mUvcCameraView, uvcConnListener);
        mUvcHelper.addUvcCameraCallback(mUvcCameraCb);
        mUvcHelper.setOnPreviewFrameListener(new AbstractUVCCameraHandler.OnPreViewResultListener() {
            @Override
            public void onPreviewResult(byte[] nv21Yuv) {
            }
        });

        // These are the codes refreshed through refreshPropertys. Battery is display only and
        // has no click handler in configClick.
        properties = new HashSet<Integer>();
        properties.add(IPtpCamera.Property.BatteryLevel);
        properties.add(IPtpCamera.Property.ExposureCompensation);
        properties.add(IPtpCamera.Property.CurrentExposureIndicator); // exposure index
        properties.add(IPtpCamera.Property.ShutterSpeed);
        properties.add(IPtpCamera.Property.ApertureValue);

        // Permission callbacks come back to this activity through onPermissionsGranted and
        // onPermissionsDenied, with PERMISSION_UVC_PTP as the request code.
        if (!HomeActivity.checkPermissions(UvcPtpCameraActivity.this)) {
            HomeActivity.requestPermission(UvcPtpCameraActivity.this, PERMISSION_UVC_PTP);
        }

        // NSD is set up here, but a service is only registered when SSP pushing starts.
        nsd = new NsdHelper(this);
        nsd.initializeNsd();
        ssPstarted = false;

        // The USB device index that onAttachDev requests permission for, read from the launching
        // intent's Device extra; it is 0 when the extra is absent.
        mDeviceIdxIn = getIntent().getIntExtra("Device", 0);

    }

    /**
     * setIntent makes the new intent the one getIntent returns. If the activity is stopped now,
     * the next onStart still initialises PtpService with it; if it is already started, PtpService
     * is initialised right away.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent " + intent.getAction());
        setIntent(intent);
        if (isInStart) {
            ptp.initialize(this, intent);
        }
    }

    /**
     * Attaches this activity as the PTP listener before initialising, so callbacks from initialize
     * can reach it, and starts USB monitoring. onStop undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        isInStart = true;
        ptp.setCameraListener(this);
        ptp.initialize(this, getIntent());
        if (mUvcHelper != null) {
            mUvcHelper.registerUSB();
        }
    }

    /**
     * Forces landscape. While the current configuration is still portrait, the setFlags call with
     * FLAG_FULLSCREEN as the mask clears full screen. Preview starts here only if it is not
     * running, the camera is open and the texture view already has a surface; otherwise
     * onSurfaceCreated starts it later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        isInResume = true;
        if (!isPreview && mUvcHelper.isCameraOpened() && mTextureView.isAvailable()) {
            mUvcHelper.startPreview(mUvcCameraView);
            isPreview = true;
        }

        // The no-device toast is shown on every resume while the helper sees no USB device.
        if (mUvcHelper.getUsbDeviceCount() == 0) {
            showShortMsg(getString(com.solsara.libusbcamera.R.string.no_device));
        }
        mHandler.postDelayed(mUpdateUiRunnable, 1500);
    }

    /**
     * Stops everything that uses the pusher (SSP pushing and local recording alike) and stops the
     * preview. isPreview is cleared so onResume or onSurfaceCreated can start preview again. The
     * delayed property refresh is cancelled so it cannot run while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isInResume = false;
        mHandler.removeCallbacks(mUpdateUiRunnable);
        if (ssPstarted) {
            nsd.unregisterService();
            ssPstarted = false;
        }

        if (mUvcHelper.isPushing()) {
            mUvcHelper.stopPusher();
        }
        mUvcHelper.stopPreview();
        isPreview = false;
    }

    /**
     * Detaches the PTP listener so camera callbacks no longer reach this activity while it is
     * stopped. The PTP session itself is shut down only when the activity is finishing, so a plain
     * stop keeps it for the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        isInStart = false;
        ptp.setCameraListener(null);
        if (isFinishing()) {
            ptp.shutdown();
        }
        if (mUvcHelper != null) {
            mUvcHelper.unregisterUSB();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    /**
     * Shows each PTP label only while the camera reports support for its property, and hides all
     * five when there is no camera. INVISIBLE is used rather than GONE, so the labels keep their
     * space and the bar does not reflow as support changes.
     */
    private void updateControlVisibility() {
        if (iPtpcamera == null) {
            mBatteryLevel.setVisibility(View.INVISIBLE);
            mFNumber.setVisibility(View.INVISIBLE);
            mShutter.setVisibility(View.INVISIBLE);
            mEi.setVisibility(View.INVISIBLE);
            mEiCompensate.setVisibility(View.INVISIBLE);
            return;
        }

        if (!iPtpcamera.ifVirtualPropertySupport(IPtpCamera.Property.BatteryLevel)) {
            mBatteryLevel.setVisibility(View.INVISIBLE);
        } else {
            mBatteryLevel.setVisibility(View.VISIBLE);
        }

        if (!iPtpcamera.ifVirtualPropertySupport(IPtpCamera.Property.ApertureValue)) {
            mFNumber.setVisibility(View.INVISIBLE);
        } else {
            mFNumber.setVisibility(View.VISIBLE);
        }

        if (!iPtpcamera.ifVirtualPropertySupport(IPtpCamera.Property.ShutterSpeed)) {
            mShutter.setVisibility(View.INVISIBLE);
        } else {
            mShutter.setVisibility(View.VISIBLE);
        }

        if (!iPtpcamera.ifVirtualPropertySupport(IPtpCamera.Property.CurrentExposureIndicator)) {
            mEi.setVisibility(View.INVISIBLE);
        } else {
            mEi.setVisibility(View.VISIBLE);
        }

        if (!iPtpcamera.ifVirtualPropertySupport(IPtpCamera.Property.ExposureCompensation)) {
            mEiCompensate.setVisibility(View.INVISIBLE);
        } else {
            mEiCompensate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the camera so configClick, the refresh runnable and the record button can use it. The
     * labels fill in later through onPropertyChanged.
     */
    @Override
    public void onPtpCameraStarted(IPtpCamera camera) {
        iPtpcamera = camera;
        Log.i(TAG, "camera started");
        mCameraName.setText(camera.getDeviceName());
    }

    /**
     * Clears the camera so later clicks are ignored, and re-adds keep-screen-on. It opens
     * IngestActivity only when the gallery button caused this stop.
     */
    @Override
    public void onPtpCameraStopped(IPtpCamera camera) {
        Log.i(TAG, "camera stopped");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        iPtpcamera = null;
        if (startGallery) {
            Intent intent = new Intent(UvcPtpCameraActivity.this, IngestActivity.class);
            startActivity(intent);
            startGallery = false;
        }

    }

    @Override
    public void onPtpError(String errMsg) {
        Toast.makeText(UvcPtpCameraActivity.this, errMsg, Toast.LENGTH_LONG).show();
    }


    /**
     * Visibility is recomputed on every change. Then only the label matching the code is updated,
     * with the camera's text for the value. Codes outside the five tracked ones only affect
     * visibility.
     */
    @Override
    public void onPropertyChanged(int propCode, int propVal) {
        Log.i(TAG, "onPropertyChanged property " + propCode + " value " + propVal);
        updateControlVisibility();

        switch (propCode) {
            case IPtpCamera.Property.BatteryLevel:
                mBatteryLevel.setText(iPtpcamera.propertyToString(propCode, propVal));
                break;
            case IPtpCamera.Property.ShutterSpeed:
                mShutter.setText(iPtpcamera.propertyToString(propCode, propVal));
                break;
            case IPtpCamera.Property.ApertureValue:
                mFNumber.setText(iPtpcamera.propertyToString(propCode, propVal));
                break;
            case IPtpCamera.Property.CurrentExposureIndicator: // exposure index
                mEi.setText(iPtpcamera.propertyToString(propCode, propVal));
                break;
            case IPtpCamera.Property.ExposureCompensation:
                mEiCompensate.setText(iPtpcamera.propertyToString(propCode, propVal));
                break;
        }
    }

    @Override
    public void onPropertyStateChanged(int propCode, boolean isSupport) {
        Log.i(TAG, "onPropertyStateChanged property " + propCode + " value " + isSupport);
    }

    @Override
    public void onPropertyDescChanged(int propCode, int[] values) {
        Log.i(TAG, "onPropertyStateChanged property " + propCode + " value " + values);
    }

    /**
     * The last PTP streaming state the camera reported, read by the record button. Both streaming
     * callbacks post their update through mHandler, so the field is written on the thread that
     * created the activity.
     */
    boolean isRecording = false;

    @Override
    public void onPtpStreamingOpen(boolean isOpen) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isOpen) {
                    isRecording = true;
                } else {
                    isRecording = false;
                }
            }
        });
        Log.i(TAG, "onPtpStreamingOpen" + isOpen);
    }

    @Override
    public void onPtpStreamingClose(boolean isClose) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isClose) {
                    isRecording = false;
                } else {
                    isRecording = true;
                }
            }
        });
        Log.i(TAG, "onPtpStreamingClose" + isClose);
    }

    NsdHelper nsd;
    /**
     * The one popup that all option windows share. getOptionPopupWindow dismisses any popup still
     * showing before making a new one, so at most one is open.
     */
    PopupWindow mSettingPopupWindow;
    Set<Integer> properties;
    /**
     * True while SSP pushing runs. The record button checks it to refuse local recording, and
     * onPause clears it.
     */
    boolean ssPstarted;

    private void showShortMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts preview when the surface arrives after the camera has opened. When isPreview is
     * already true, onResume has started preview and nothing is done.
     */
    @Override
    public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
        if (!isPreview && mUvcHelper.isCameraOpened()) {
            Log.i(TAG, "onSurfaceCreated startpreview");
            mUvcHelper.startPreview(mUvcCameraView);
            isPreview = true;
        }
    }

    @Override
    public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {
    }

    /**
     * Stops preview while the surface is gone, and clears isPreview so that onSurfaceCreated or
     * onResume can restart it later.
     */
    @Override
    public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
        if (isPreview && mUvcHelper.isCameraOpened()) {
            mUvcHelper.stopPreview();
            isPreview = false;
        }
    }

    // USB Camera + PTP 双模
    AbstractUVCCameraHandler.OnEncodeResultListener onLocalEncodeResultListener = new AbstractUVCCameraHandler.OnEncodeResultListener() {
        // This listener is handed to startPusher by both SSP pushing and local recording. Encoded
        // frames delivered here are ignored, and the finished file path is only logged.
        @Override
        public void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type) {
        }

        @Override
        public void onRecordResult(String videoPath) {
            Log.i(TAG, "Local onRecordResult " + videoPath);
        }
    };

    /**
     * Replaces the shared popup with a new focusable one sized from the preview's measured size.
     * In landscape it takes a third of the width and half the height; in portrait, half the width
     * and a third of the height. For a 1920x1080 landscape preview that is 640x540. Callers may
     * override the width or height afterwards.
     */
    private PopupWindow getOptionPopupWindow() {
        if (mSettingPopupWindow != null) {
            mSettingPopupWindow.dismiss();
            mSettingPopupWindow = null;
        }
        mSettingPopupWindow = new PopupWindow(this);
        final int width = mTextureView.getMeasuredWidth();
        final int height = mTextureView.getMeasuredHeight();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSettingPopupWindow.setWidth((width / 3));
            mSettingPopupWindow.setHeight((height / 2));
        } else {
            mSettingPopupWindow.setWidth((width / 2));
            mSettingPopupWindow.setHeight((height / 3));
        }
        mSettingPopupWindow.setFocusable(true);
        mSettingPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        return mSettingPopupWindow;
    }

    private Handler mHandler = new Handler();

    /**
     * Lists the descriptor's choices with the current value selected and scrolled into view. A
     * pick sends description[position], the raw value at the same index as the shown text, to the
     * camera, but only when that index lies inside the array. The popup closes either way, and all
     * tracked properties are refreshed. The window sits at the left edge, offset by a third of the
     * preview width.
     */
    private void showConfigOptionWindow(final DevicePropDesc devicePropDesc) {
        mSettingPopupWindow = getOptionPopupWindow();
        final CameraConfigAdapter adapter = new CameraConfigAdapter(this, iPtpcamera, devicePropDesc);

        //加载视图
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.config_popup_option_list, null);
        mSettingPopupWindow.setContentView(layout);
        ListView listView = layout.findViewById(R.id.popup_config_list);
        listView.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        final int index = devicePropDesc.getCurrentValueIdx();

        listView.setAdapter(adapter);
        adapter.setSelection(index);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (iPtpcamera != null && devicePropDesc != null && devicePropDesc.description != null && position < devicePropDesc.description.length) {
                    Log.i(TAG, String.format("set property %04x ,%d ", devicePropDesc.code, devicePropDesc.description[position]));
                    iPtpcamera.setPtpProperty(devicePropDesc.code, devicePropDesc.description[position]);
                }
                mSettingPopupWindow.dismiss();
                if (iPtpcamera != null) {
                    iPtpcamera.refreshPropertys(properties);
                }
            }
        });

        mSettingPopupWindow.showAtLocation(root, Gravity.START, mTextureView.getMeasuredWidth() / 3, 0);

        listView.smoothScrollToPosition(index);
        listView.setSelection(index);
    }

    // textureview으로 camera view 를 표시한다.
    public UVCCameraTextureView mTextureView;

    //usb资源管理类
    private UVCCameraHelper mUvcHelper;

    private boolean isRequest;
    private boolean isPreview;
    private UsbDevice mConncetedUvcDevice = null;

    /**
     * Lists every device from getUsbDeviceList, each labelled with the camera string, its list
     * index and its device name. The picked index goes straight to requestPermission. Preview is
     * stopped first. An older dialog that is still open is dismissed before the new one replaces
     * mAlertDialog.
     */
    private void showUvcSelectDialog() {
        List<UsbDevice> list = mUvcHelper.getUsbDeviceList();
        CustomDialogBuilder normalDialog =
                new CustomDialogBuilder(UvcPtpCameraActivity.this,
                        R.style.AlertDialogCustom);
        normalDialog.setTitle("USB Camera");
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        CharSequence[] items = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++) {
            UsbDevice device = list.get(i);
            items[i] = String.format(" %s %d %s", getString(com.solsara.libusbcamera.R.string.camera), i, device.getDeviceName());
        }

        //设置dialog界面显示内容
        normalDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int idx) {
                mUvcHelper.stopPreview();
                mUvcHelper.requestPermission(idx);
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog = normalDialog.show();
    }

    /**
     * Only the stop-recording event is acted on. It clears the local record button's active look,
     * also when recording ends without that button being pressed.
     */
    AbstractUVCCameraHandler.CameraCallback mUvcCameraCb = new AbstractUVCCameraHandler.CameraCallback() {
        @Override
        public void onOpen() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onStartPreview() {
        }

        @Override
        public void onStopPreview() {
        }

        @Override
        public void onStartRecording() {
        }

        @Override
        public void onStopRecording() {
            mLocalRecordBtn.setActivated(false);
        }

        @Override
        public void onError(Exception e) {
        }
    };

    private int mDeviceIdxIn = 0;

    public int mSelectedUvcIdx = 0;

    private UVCCameraHelper.OnMyDevConnectListener uvcConnListener = new UVCCameraHelper.OnMyDevConnectListener() {
        // isRequest lets only the first attach ask for permission, for the device index taken from
        // the launching intent. Later attaches are ignored until a detach clears the flag.
        @Override
        public void onAttachDev(UsbDevice device) {
            // 许尝试索取权限
            if (!isRequest ) {
                isRequest = true;
                if (mUvcHelper != null) {
                    //申请权限
                    mUvcHelper.requestPermission(mDeviceIdxIn);
                }
            }
        }

        // The camera is closed and the toast shown only after onAttachDev has set isRequest. The
        // flag is reset so that the next attach asks for permission again.
        @Override
        public void onDettachDev(UsbDevice device) {
            if (isRequest) {
                isRequest = false;
                mUvcHelper.closeCamera();
                showShortMsg(device.getDeviceName()+" is out");
            }
        }

        // On failure only isPreview is reset, so a later surface event or resume can try preview
        // again. On success the device is stored, and its name minus the first eight characters is
        // shown through mHandler.
        @Override
        public void onConnectDev(UsbDevice device, boolean isConnected) {
            if (!isConnected) {
                showShortMsg("fail to connect,please check resolution params");
                isPreview = false;
            } else {
                showShortMsg("connecting");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Looper.prepare();
                        Looper.loop();
                    }
                }).start();
                mConncetedUvcDevice = device;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String devname = device.getDeviceName();
                        if (device.getDeviceName().length() > 0) {
                            devname = device.getDeviceName().substring(8);
                        }
                        mUvcDeviceName.setText(String.format("%s", devname));
                    }
                });
            }
        }

        // Closes the camera on every disconnect without touching isRequest, which only
        // onDettachDev resets.
        @Override
        public void onDisConnectDev(UsbDevice device) {
            mUvcHelper.closeCamera();
            showShortMsg("disconnecting");
        }
    };

    private Dialog mAlertDialog = null;

    /**
     * A grant of some permissions is not enough: when HomeActivity still finds any permission
     * missing, the same request code is asked again.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        HomeActivity.getCurrentPerms();
        if (!HomeActivity.checkPermissions(UvcPtpCameraActivity.this)) {
            Log.i(TAG, " Not all permissions is accepted");
            HomeActivity.requestPermission(UvcPtpCameraActivity.this, requestCode);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.e(TAG, " permission denied " + requestCode);
        Toast.makeText(this, R.string.permssion_denied, Toast.LENGTH_LONG).show();
    }

    boolean mGridOn = false;
    /**
     * Holds a string resource id naming the frame-line ratio, with setting_switch_off meaning
     * none. It is passed as is to the focus view.
     */
    int mFrameLineOn = R.string.setting_switch_off;
    boolean mCenterMarkOn = false;
    /**
     * When true, the record button also starts or stops PTP streaming. The frame box popup lets
     * the user change it only while a PTP camera exists.
     */
    boolean mBothRecord = false;

    /**
     * The last chosen LUT list position. popLutChoiceWindow reselects it only when it still
     * indexes the freshly scanned list.
     */
    private int mLutPos = 0;

    /**
     * Pushes the grid, frame-line and centre-mark state to the focus view at a fixed 1920x1080
     * stream size. When all three are off, the overlay is hidden and the frame box button
     * deactivated. The button is not activated here when any of them is on.
     */
    private void updateAssitFrames() {
        mCustomFocusView.setStreamSize(1920, 1080);
        if (mGridOn == false && mCenterMarkOn == false && mFrameLineOn == R.string.setting_switch_off) {
            mCustomFocusView.setVisibility(View.GONE);
            frameboxBtn.setActivated(false);
        } else {
            mCustomFocusView.setVisibility(View.VISIBLE);
        }
        mCustomFocusView.setGridVisibility(mGridOn);
        mCustomFocusView.setFrameLineAttr(mFrameLineOn, -1);
        mCustomFocusView.setCenterMaskAttr(mCenterMarkOn, -1);
    }


    @Override
    public void onNoPtpCameraFound() {
    }

    /**
     * Radio button ids last checked in the frame box popup. -1 means none has been checked yet;
     * the popup then checks frame lines off and no mirroring.
     */
    private int mirrorChecked = -1;
    private int frameChecked = -1;

    /**
     * Shows one slider per beauty strength, mapping each stored 0..1 value to progress by
     * multiplying by 100 and rounding, so 0.5 shows as 50. Each move writes progress/100 back (73
     * becomes 0.73) and reapplies beauty with all four values. The popup is anchored to the beauty
     * button.
     */
    private void popFaceBeautyWindow() {
        mSettingPopupWindow = getOptionPopupWindow();
        View popView = View.inflate(this, R.layout.face_beauty_settings, null);
        mSettingPopupWindow.setContentView(popView);

        SeekBar mSbFace, mSbEye, mSbSkin, mSbSmooth;
        mSbFace = popView.findViewById(R.id.seekBarFace);
        mSbEye = popView.findViewById(R.id.seekBarEye);
        mSbSkin = popView.findViewById(R.id.seekBarSkin);
        mSbSmooth = popView.findViewById(R.id.seekBarSmooth);

        mSbFace.setProgress(Math.round(vFace * 100));
        mSbEye.setProgress(Math.round(vEye * 100));
        mSbSkin.setProgress(Math.round(vSkin * 100));
        mSbSmooth.setProgress(Math.round(vSmooth * 100));

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == mSbFace) {
                    vFace = progress / 100.0f;
                } else if (seekBar == mSbEye) {
                    vEye = progress / 100.0f;
                } else if (seekBar == mSbSkin) {
                    vSkin = progress / 100.0f;
                } else if (seekBar == mSbSmooth) {
                    vSmooth = progress / 100.0f;
                }
                mTextureView.setBeautyFace(true, vEye, vFace, vSkin, vSmooth);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        mSbFace.setOnSeekBarChangeListener(listener);
        mSbEye.setOnSeekBarChangeListener(listener);
        mSbSkin.setOnSeekBarChangeListener(listener);
        mSbSmooth.setOnSeekBarChangeListener(listener);

        mSettingPopupWindow.showAtLocation(beautyBtn, Gravity.BOTTOM, 0, beautyBtn.getHeight());
    }

    /**
     * Sizes the shared popup to three fifths of the preview in each direction, for example
     * 1152x648 for 1920x1080. The grid and centre-mark switches are restored from their fields,
     * and each change updates the overlay at once.
     */
    private void popFrameBoxWindow() {

        mSettingPopupWindow = getOptionPopupWindow();
        mSettingPopupWindow.setWidth(((mTextureView.getMeasuredWidth() * 3) / 5));
        mSettingPopupWindow.setHeight(((mTextureView.getMeasuredHeight() * 3 / 5)));
        View popView = View.inflate(this, R.layout.frame_box_setting, null);
        mSettingPopupWindow.setContentView(popView);

        // 网格信息
        Switch list = popView.findViewById(R.id.uvc_grid_switch);
        list.setChecked(mGridOn);
        list.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "set grid on checked " + isChecked);
                mGridOn = isChecked;
                updateAssitFrames();
            }

        } );

        Switch centerMarkList = popView.findViewById(R.id.uvc_center_mark_switch);
        centerMarkList.setChecked(mCenterMarkOn);
        centerMarkList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCenterMarkOn = isChecked;
                updateAssitFrames();
            }

        } );

        mSettingPopupWindow.showAtLocation(frameboxBtn, Gravity.BOTTOM, 0, frameboxBtn.getHeight());

        Switch recBoth = popView.findViewById(R.id.uvc_record_both);
        // Without a PTP camera the both-record switch is shown off and gets no listener, so
        // toggling it leaves mBothRecord as it was.
        if (iPtpcamera == null) {
            recBoth.setChecked(false);
        } else {
            recBoth.setChecked(mBothRecord);
            recBoth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mBothRecord = isChecked;
                }
            });
        }

        // The stored ids these checks restore come from onRadioButtonClicked and
        // onMirrorRadioButtonClicked.
        RadioGroup frameLineSetGroup = popView.findViewById(R.id.raido_group_uvc_frame_line);
        frameLineSetGroup.check(frameChecked == -1 ? R.id.raido_frame_lines_off : frameChecked);
        RadioGroup mirrorSetGroup = popView.findViewById(R.id.raido_group_uvc_mirror);
        mirrorSetGroup.check(mirrorChecked == -1 ? R.id.uvc_mirror_none : mirrorChecked);
    }
    /**
     * Scans the LUT directory for plain files ending in .cube and lists their names without that
     * five-character suffix, so film.cube appears as film. When none are found, a dialog names the
     * folder to fill instead of opening an empty list.
     */
    private void popLutChoiceWindow() {
        File fileDir = new File(Utils.getLutFileDir(this));
        ArrayList<String> lstLutNames = new ArrayList<String>();
        if (fileDir.exists()) {
            File files[] = fileDir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isDirectory()) {
                        String fileName = files[i].getName();
                        Log.e(TAG, "Iterate file name" + fileName);
                        if (fileName.endsWith(".cube")) {
                            lstLutNames.add(fileName.substring(0, fileName.length() - 5));
                            Log.i(TAG, "find " + fileName );
                        }
                    }
                }
            }
        }
        if (lstLutNames.size() == 0) {
            Log.i(TAG, "no lut found");

            String lutRootPath = "";
            // The folder named in that message depends on the API level: above 29 it lies under
            // the app's external files directory, otherwise it is a fixed path.
            if (Build.VERSION.SDK_INT > 29) {
                lutRootPath = getExternalFilesDir(null).getAbsolutePath() + "//lut";
                Log.i("Util", "lut path " + lutRootPath);
            } else {
                lutRootPath = "/ZCamera/lut";
            }
            String showMsg = getResources().getString(R.string.no_luts_in_phone_path_added) + lutRootPath;
            new MaterialAlertDialogBuilder(this).setMessage(showMsg).show();
            return;
        }


        mSettingPopupWindow = getOptionPopupWindow();
        mSettingPopupWindow.setWidth((mTextureView.getMeasuredWidth() / 3));
        View popView = View.inflate(this, R.layout.pop_simple_list, null);
        ListView list = popView.findViewById(R.id.pop_list);
        final ArrayAdapter<String> itemsAdapter =
                new ArrayAdapter<String>(this, R.layout.pop_list_simple_item, R.id.text1, lstLutNames);

        list.setAdapter(itemsAdapter);
        list.setFocusable(false);
        list.setClickable(false);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (mLutPos >= 0 && mLutPos < lstLutNames.size()) {
            list.setSelection(mLutPos);
        }

        mSettingPopupWindow.setContentView(popView);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The full path is rebuilt from the directory, the shown name and the .cube suffix
                // stripped during the scan. The position is remembered for the next opening.
                String lutPath = Utils.getLutFileDir(UvcPtpCameraActivity.this) + "//" + itemsAdapter.getItem(position);
                mTextureView.setLut(true, lutPath + ".cube",1);
                lutBtn.setActivated(true);
                mSettingPopupWindow.dismiss();
                mLutPos = position;
            }
        });
        mSettingPopupWindow.showAsDropDown(lutBtn, Gravity.BOTTOM, 0, lutBtn.getHeight());
    }

    /**
     * Offers off plus four tools. The list position itself is passed to setFilter, so the item
     * order here fixes the filter codes: 0 off, 1 false colour, 2 zebra, 3 peak, 4 single colour.
     * The last choice is checked when the list reopens, and any choice but off lights the assist
     * button.
     */
    private void popAssistWindow() {
        mSettingPopupWindow = getOptionPopupWindow();
        mSettingPopupWindow.setWidth(mTextureView.getMeasuredWidth() / 5);
        View popView = View.inflate(this, R.layout.pop_simple_list, null);
        ListView list = popView.findViewById(R.id.pop_list);

        ArrayList<String> items = new ArrayList<>();
        items.add(this.getString(R.string.setting_switch_off));
        items.add(this.getString(R.string.tools_false_color));
        items.add(this.getString(R.string.tools_zebra));
        items.add(this.getString(R.string.tools_peak));
        items.add(this.getString(R.string.tools_single_color));

        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.pop_list_simple_item, R.id.text1, items);

        list.setAdapter(adapter);
        list.setFocusable(false);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemChecked(assistBtnType, true);
        list.setSelection(assistBtnType);

        mSettingPopupWindow.setContentView(popView);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                assistBtnType = position;
                if (assistBtnType == 0) {
                    assistBtn.setActivated(false);
                } else {
                    assistBtn.setActivated(true);
                }
                mTextureView.setFilter(assistBtnType);
                mSettingPopupWindow.dismiss();
            }
        });

        mSettingPopupWindow.showAsDropDown(assistBtn, Gravity.BOTTOM, 0, assistBtn.getHeight());
    }

    /**
     * Offers off and three scopes, and keeps the choice in statsticsType so the list reopens on
     * it. Any choice but off lights the statistics button, while off stops the scope painting
     * altogether.
     */
    private void popStatisticsWindow() {
        mSettingPopupWindow = getOptionPopupWindow();
        mSettingPopupWindow.setWidth(mTextureView.getMeasuredWidth() / 5);
        View popView = View.inflate(this, R.layout.pop_simple_list, null);
        ListView list = popView.findViewById(R.id.pop_list);

        ArrayList<String> items = new ArrayList<>();

        items.add(this.getString(R.string.setting_switch_off));
        items.add(this.getString(R.string.scope_histogram));
        items.add(this.getString(R.string.scope_component));
        items.add(this.getString(R.string.scope_waveform));

        final ArrayAdapter<String> itemsAdapter =
                new ArrayAdapter<String>(this, R.layout.pop_list_simple_item, R.id.text1, items);

        list.setAdapter(itemsAdapter);
        list.setFocusable(false);
        list.setClickable(false);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setSelection(statsticsType);
        list.setItemChecked(statsticsType, true);
        mSettingPopupWindow.setContentView(popView);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                statsticsType = position;
                if (statsticsType == 0) {
                    stasticsBtn.setActivated(false);
                } else {
                    stasticsBtn.setActivated(true);
                }

                // list position to HistView paint type: histogram 0, component 1, waveform 2
                switch (statsticsType) {
                    case 3:
                        mHistView.doStatisticsPaint(2, true);
                        break;
                    case 0:
                        mHistView.stopStatisticsPaint();
                        break;
                    case 2:
                        mHistView.doStatisticsPaint(1, true);
                        break;
                    case 1:
                        mHistView.doStatisticsPaint(0, true);
                        break;
                }
                mSettingPopupWindow.dismiss();
            }
        });
        mSettingPopupWindow.showAsDropDown(stasticsBtn, Gravity.BOTTOM, 0, stasticsBtn.getHeight());
    }

    /**
     * List positions last chosen in the assist and statistics popups. Both start at 0, which is
     * the off entry in each list.
     */
    int assistBtnType = 0;
    int statsticsType = 0;
    boolean inTranstion = false;

    /**
     * Only the newly checked button acts. Its id picks the texture view's mirror code (none 0,
     * horizontal 1, vertical 2, both 3) and is kept in mirrorChecked so popFrameBoxWindow can
     * check it again.
     */
    public void onMirrorRadioButtonClicked(View v) {
        boolean checked = ((RadioButton) v).isChecked();
        if (checked) {
            int mirrorId = v.getId();
            switch (mirrorId) {
                case R.id.uvc_mirror_both:
                    mTextureView.setMirror(3);
                    break;
                case R.id.uvc_mirror_none:
                    mTextureView.setMirror(0);
                    break;
                case R.id.uvc_mirror_h:
                    mTextureView.setMirror(1);
                    break;
                case R.id.uvc_mirror_v:
                    mTextureView.setMirror(2);
                    break;
            }
            mirrorChecked = mirrorId;
        }
    }

    /**
     * Maps the checked frame-line radio id to the string resource id that names its ratio, and
     * records the id for the popup. updateAssitFrames also runs for an unchecking event, which
     * only reapplies the current state.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        if (checked) {
            switch (view.getId()) {
                case R.id.raido_frame_lines_off:
                    mFrameLineOn = R.string.setting_switch_off;
                    break;
                case R.id.raido_frame_lines_235:
                    mFrameLineOn = R.string.scale_2351;
                    break;
                case R.id.raido_frame_lines_19:
                    mFrameLineOn = R.string.scale_191;
                    break;
                case R.id.raido_frame_lines_24:
                    mFrameLineOn = R.string.scale_241;
                    break;
                case R.id.raido_frame_lines_43:
                    mFrameLineOn = R.string.scale_43;
                    break;
            }
            frameChecked = view.getId();
        }
        Log.i(TAG, "mframeLineOn changed ");
        updateAssitFrames();

    }

    /**
     * Builds a path without extension in a Zcamera folder under the public DCIM directory, named
     * from the current time in the default locale. If the folder is missing and cannot be created,
     * it warns and returns an empty string, which startProxyRecording treats as a reason not to
     * start.
     */
    private String getTimeBasedVideoFileName() {
        File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Zcamera");
        if (!myDir.exists()) {
            boolean ret = myDir.mkdirs();
            if (!ret) {
                Toast.makeText(this, R.string.not_engough_storage_space_in_phone, Toast.LENGTH_SHORT).show();
                Log.e("main", "cannot create folder");
                return "";
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hhmmss", Locale.getDefault());
        Date todaysDate = new Date();
        long l = todaysDate.getTime();
        String stringDate = dateFormat.format(l);

        return myDir.getAbsolutePath() + File.separator + stringDate;
    }

    /**
     * The path, with .mp4 added, of the recording in progress; it is empty when none is running.
     * The stop branch uses it to find and media-scan the file.
     */
    String proxy_file_path_ = "";
    int recordType = 0;

    /**
     * Starting needs enough free space as Utils reports it (at least 1024) and a usable file name.
     * The shared pusher then starts as a local recording, with isSsp false and no splitting. The
     * pusher gets the name without an extension, while the stored path adds .mp4 so the stop
     * branch can look for the resulting file.
     */
    private void startProxyRecording(boolean start) {
        Log.i(TAG, "startProxyRecording " + start);
        if (start) {

            if (Utils.getAvailableExternalMemorySize() < 1024) {
                Toast.makeText(this, R.string.not_engough_storage_space_in_phone, Toast.LENGTH_SHORT).show();
                return;
            }
            String videoPath = getTimeBasedVideoFileName();
            if (videoPath.length() == 0) {
                return;
            }
            //开始推流
            RecordParams paramsP = new RecordParams();
            paramsP.setVoiceClose(false);
            paramsP.setRecordDuration(0);//设置为0，不分割保存
            paramsP.setRecordPath(videoPath);
            paramsP.setSupportOverlay(false);
            paramsP.setAutoSave(false);//是否自动保存推流时画面

            paramsP.isSsp = false;
            mUvcHelper.startPusher(paramsP, onLocalEncodeResultListener);

            proxy_file_path_ = videoPath + ".mp4";

            showShortMsg(getString(R.string.record_phone_proxy_title));
        } else {
            // 停止录制
            mUvcHelper.stopPusher();
            // After the pusher stops, the user is told and the media scanner is asked to index the
            // file, so it shows up in galleries, but only when the expected file exists. The
            // stored path is cleared either way.
            if (proxy_file_path_ != null && proxy_file_path_.length() > 0) {
                Log.d(TAG, "stop recoriding proxy " + proxy_file_path_);
                File newFile = new File(proxy_file_path_);
                if (newFile.exists()) {
                    showShortMsg(getString(R.string.action_create) + " " + proxy_file_path_);
                    MediaScannerConnection.scanFile(this, new String[]{proxy_file_path_}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                } else {
                    Log.e(TAG, " no new file ??");
                }
            }
            proxy_file_path_ = "";
        }
    }
}
