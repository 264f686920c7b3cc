package com.nordevik.eserials;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomLiveListDialog;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.utils.DeviceManager;
import com.nordevik.zstream.streamer.GLVideoView;
import com.nordevik.zstream.streamer.HistView;
import com.papaya.camplayer.VideoView;

import pub.devrel.easypermissions.EasyPermissions;

public class ControlActivity extends Activity implements VideoView.OnStreamEventListener,
        VideoView.OnVideoSizeChangedListener,
        CameraController.CameraEventListener,
        RectFrame.OnTouchPositionChangeListener,
        CustomFocusView.FocusViewCallback,
        EasyPermissions.PermissionCallbacks,
        com.nordevik.zstream.streamer.VideoView.OnStreamEventListener,
        com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private DeviceManager mDeviceManager;
    private CameraController mCameraController;
    private EagleSharedReference mReference;
    private MainStatus mMainStatus;

    private boolean mGotSession;

    private WifiManager mWifiManager;
    private WifiManager.WifiLock mWifiLock;
    private PowerManager.WakeLock mWakeLock;

    private GLVideoView mSspVideoView;
    private boolean isUseSsp = false;
    private boolean mSupportPhotoModes;
    private boolean mSupportVideoTl;
    private boolean mSupportSelfTimer;

    private boolean useEclispeAPI = true;
    private boolean hasStillMode = false;

    private boolean isMonitorOnly;
    private boolean mIsProductcamera;

    private Configuration mConfiguration;

    private String mCameraModeContinue;
    private String mCameraModeError;
    private String mCameraModePlayBack;
    private String mCameraModeSelfTimer;
    private String mCameraModeSigle;
    private String mCameraModeStillTimelapse;
    private String mCameraModeVideo;
    private String mCameraModeVideoTimelapse;

    private View mCenterViewContainer;
    private View mCtrlGroupContainer;
    private GestureDetector mDetector;
    private String mDevName;
    private HistView mHistView;
    private LayoutInflater mInflater;
    private String mStatusRecordMovFormat;
    private String mStatusRecordTiming;
    private WindowManager mWindowManager;

    boolean rtmpStarted;
    CustomLiveListDialog.VideoEncoderFunc mEncoderFunc;
    CustomLiveListDialog.RtmpLiveFunc mLiveFunc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mReference = EagleSharedReference.getSharedReference(this);
        int orientation = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_ORIENTATION);
        // The saved orientation is applied before any layout is built, so the first layout is
        // inflated in that orientation.
        setRequestedOrientation(orientation);

        // Stays false until a session is obtained; hideAllCtrlUIDuetoSession() hides the controls
        // while it is false.
        mGotSession = false;
        mDeviceManager = DeviceManager.getInstance(this);
        mConfiguration = this.getResources().getConfiguration();
        mCameraController = CameraController.getSharedCameraController();
        mMainStatus = MainStatus.getSharedMainStatus();

        // Window features have to be requested before any content is added, so this stays ahead of
        // setupUI() and super.onCreate().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDevName = mDeviceManager.getValue("ro.product.model");

        mCameraModeSigle = getString(R.string.ctrl_action_type_single);
        mCameraModeContinue = getString(R.string.ctrl_action_type_continue);
        mCameraModeSelfTimer = getString(R.string.ctrl_action_type_self_timer);
        mCameraModeStillTimelapse = getString(R.string.ctrl_action_type_still_time_lapse);
        mCameraModeVideoTimelapse = getString(R.string.ctrl_action_type_video_time_lapse);
        mCameraModeVideo =  getString(R.string.ctrl_action_type_video);
        mCameraModePlayBack = getString(R.string.ctrl_action_type_play_back);
        mCameraModeError =  getString(R.string.ctrl_action_type_unknown);

        mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
        mSupportVideoTl = true;
        mSupportSelfTimer = true;
        if (CameraController.cameraInfo != null) {
            Log.d("ControlActivity","camera mode "+CameraController.cameraInfo.model+" "+CameraController.cameraInfo.productCatalog);
            // Cameras without the Eagle API lose self-timer and photo modes and use the SSP view;
            // video time-lapse support stays on.
            if (!CameraController.isEagleAPI()) {
                Log.d("ControlActivity","E2 mode UI style ..");
                mSupportSelfTimer = false;
                mSupportPhotoModes = false;
                isUseSsp = true;
                useEclispeAPI = true;
                hasStillMode = false;
            }
            if(!CameraController.cameraInfo.isProductCamera())
                mIsProductcamera = false;

            Log.i("ControlActivity","mIsProductcamera "+mIsProductcamera);
        }

        // setupUI is skipped on the Nexus 6P
        if(mDevName == null || !mDevName.contains("Nexus 6P"))
            setupUI();

        super.onCreate(savedInstanceState);

        mInflater = getLayoutInflater();
        mWindowManager = getWindowManager();
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL_HIGH_PERF exists from API 12, one level above HONEYCOMB, so older
        // releases fall back to WIFI_MODE_FULL.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ControlActivity");
        }else {
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ControlActivity");
        }

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here; acquiring and releasing it happen elsewhere.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Zcam:ScreenOnWakeLock");

        mStatusRecordMovFormat = getString(R.string.home_info_resolution);
        mDetector = new GestureDetector(this, new ControlGestureListener());
        mDetector.setOnDoubleTapListener(new ControlGestureTapListener());

        if(useEclispeAPI) {

            if(!CameraController.cameraInfo.isAvatar())
                streamSettingIntialize();

            // This registration is undone in onDestroy() under the same useEclispeAPI test, so
            // both checks must keep the same condition.
            EagleSharedReference.getSharedReference(this).getPrefs().registerOnSharedPreferenceChangeListener(this);
        }

        if (!HomeActivity.checkPermissions(this)) {
            HomeActivity.requestPermission(this, 195);
        }

        // The monitor-only flag is read once per creation; later preference changes do not update
        // this field.
        isMonitorOnly = mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_CONTROLLER_MONIOTR_NO_CONTROL);
        mCameraController.updateDateTimeWithCurrentTime();
    }

    @Override
    protected void onStop() {

        // releaseMemory() runs here and again in onDestroy(), so it must cope with being called
        // twice.
        if (mHistView != null)
            mHistView.releaseMemory();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("ControlActivity", "onDestroy");

        // Live view is stopped before super.onDestroy() while the view is still attached.
        if(mSspVideoView != null)
            mSspVideoView.stopLiveView();

        if(useEclispeAPI)
            EagleSharedReference.getSharedReference(this).getPrefs().unregisterOnSharedPreferenceChangeListener(this);

        if (mHistView != null)
            mHistView.releaseMemory();

        super.onDestroy();
    }

    private void updateSystemWindowStatus() {

        // Landscape hides the status bar; any other orientation shows it.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        hideSystemNavigation();
    }

    private void hideAllCtrlUIDuetoSession() {
        // Once a session is obtained, this does nothing and the controls keep their current
        // visibility.
        if (!mGotSession) {
            mCtrlGroupContainer.setVisibility(View.INVISIBLE);
            mCenterViewContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void showLiveDlg(){

        // The dialog gets the value of rtmpStarted at the moment it opens.
        CustomLiveListDialog.getDialog(this,rtmpStarted,mLiveFunc,mEncoderFunc);
    }


}
