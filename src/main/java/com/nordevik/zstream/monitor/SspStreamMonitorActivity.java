package com.nordevik.zstream.monitor;

import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.transition.Slide;
import androidx.transition.Transition;

import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomLiveListDialog;
import com.nordevik.custom.CustomSettingLayoutView;
import com.nordevik.custom.VerticalSeekBar;
import com.nordevik.eserials.AppActiveUtils;
import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.HomeActivity;
import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.utils.AudioController;
import com.nordevik.utils.Utils;
import com.nordevik.zstream.monitor.ui.NetWorkDialog;
import com.nordevik.zstream.streamer.GLVideoViewMulti;
import com.otaliastudios.cameraview.preview.HistView;
import com.solsara.CameraSettingsUICtrl;
import com.solsara.MonitorSettingsUICtrl;
import com.iv.ant.AntAgent;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

/**
 * Receives focus-view, permission and camera Wi-Fi callbacks, and acts as the single owner of the
 * video view, the camera controller link and both repeating UI timers.
 */
public class SspStreamMonitorActivity extends AppCompatActivity implements CustomFocusView.FocusViewCallback,
        EasyPermissions.PermissionCallbacks, SspWifiNetworkUtils.ZCamWifiCallback {

    private static final String TAG = SspStreamMonitorActivity.class.getName();
    /**
     * Request code passed to HomeActivity.requestPermission from onCreate.
     */
    public static final int PERMISSION_SSP_STREAM = 197;

    private EagleSharedReference mReference;
    private CameraController mCameraController;
    private String mCurrentIp, mCurrentIp2;
    private boolean mIsConnected;

    private Configuration mConfiguration;
    private boolean mIsStartLive = false;
    private boolean mNeedShowNsd = false;
    private String mConnectedServiceName;
    private boolean mIsZCam;
    /**
     * One byte-count baseline per RTMP slot, indexed 0 to 2 like the bits of getRtmpStatus;
     * mUpdateRtmpUiRunnable subtracts it each second to get a rate.
     */
    private long[] last_bytes = new long[3];

    private boolean isRotation;
    private SspWifiNetworkUtils mNetworkUtils;

    /**
     * True while a side camera stream is open; onFling ignores swipes while it is set so the
     * panels stay put over the split view.
     */
    private boolean mIsUseSide = false;
    /**
     * Created on the main thread as a field initializer, so every Runnable posted here (Wi-Fi
     * check, record clock, RTMP rate, delayed restarts) runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Separate main-thread handler used only to move audio level drawing off the thread that
     * delivers audio samples.
     */
    private Handler mAudioHandler = new Handler();

    private NetWorkDialog mDlg;
    private GLVideoViewMulti mSspVideoView;
    private AudioController mAudioController;
    private CustomSettingLayoutView mCtrlSettingView;
    private View mAudioInfoContainer;
    private VerticalSeekBar mSeekBarAudio;
    private ImageView mImgAudio ;
    private TextView mRecordTime;
    private HistView mHistView;
    private View mRecordBtn, mScanBtn;

    private MonitorSettingsUICtrl mSettingUICtrl;
    CameraSettingsUICtrl mCameraUICtrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The controller is a shared singleton, so the IP set here also applies to any other
        // screen that uses it.
        mCameraController = CameraController.getSharedCameraController();
        mReference = EagleSharedReference.getSharedReference(this);
        mNetworkUtils = SspWifiNetworkUtils.getInstance(this);
        mNetworkUtils.setzCamWifiCallback(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ssp_stream);
        mConfiguration = getResources().getConfiguration();
        // Swipes are detected here and routed by ControlGestureListener into panel show/hide
        // calls.
        mDetector = new GestureDetector(this, new ControlGestureListener());
        if (!HomeActivity.checkPermissions(this))
            HomeActivity.requestPermission(this, PERMISSION_SSP_STREAM);

        // The init order matters: initAudioBar uses mSspVideoView, which initMonitorBar looks up,
        // and the posted Wi-Fi check's callbacks use mCameraUICtrl, mCtrlSettingView and
        // mSspVideoView, so all four must exist before it runs.
        initTopCameraInfoBar();
        initMonitorBar();
        initAudioBar();
        initRightCameraSettingBar();
        // Posted rather than called directly, so the Wi-Fi check and any dialog it opens run on a
        // later pass of the main loop, after onCreate has finished building the views.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkWifiStatus();
            }
        });
        // Starts the live view on whatever URL the video view already holds; connectZCam starts it
        // again once the real camera URL is known.
        startLiveView();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        // init here pairs with deinit in onPause, so Wi-Fi monitoring is active only while the
        // activity is in the foreground.
        mNetworkUtils.init();
        startLiveView();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG,"onPause");
        AntAgent.onPause(this);
        AppActiveUtils.onActivityPause(TAG);
        stopLiveView();
        // Each set bit in the status is a running stream, so each is stopped with enable false and
        // its speed label is reset. For example, stat 5 (binary 101) stops slots 0 and 2.
        if(rtmpStarted){
            // The rate ticker is removed before the streams are stopped, so it does not read bytes
            // from streams being torn down.
            mHandler.removeCallbacks(mUpdateRtmpUiRunnable);
            CustomLiveListDialog.clear();
            int stat = mSspVideoView.getRtmpStatus();
            for(int i =0 ; i< 3; i++){
                if( (1<<i & stat) >0){
                    mSspVideoView.startRtmp(i,"","",false, 0);
                    mCameraUICtrl.updateSpeedText(i, "0.0Mbps");
                    mCameraUICtrl.setSpeedVisibility(i, false);
                }
            }
            rtmpStarted = false;
        }
        mNetworkUtils.deinit();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy");
        // The record clock is cancelled first, so it cannot post again after the views are
        // released.
        mHandler.removeCallbacks(mUpdateRecordUiRunnable);
        // A non-empty proxy_file_path_ marks a recording in progress, which is closed by passing
        // null and false before the live view is stopped.
        if(mSspVideoView != null && proxy_file_path_ != null && proxy_file_path_.length() > 0) {
            mSspVideoView.startRecording(null,false);
            proxy_file_path_ = "";
        }
        if(mSspVideoView != null)
            mSspVideoView.stopLiveView();
        if(mHistView != null)
            mHistView.releaseMemory();
        if(mNetworkUtils != null)
            mNetworkUtils.deinit();
        super.onDestroy();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    /**
     * Resets both flags, then decides between connecting and asking the user. An SSID containing
     * ZCAM- or IPMANS- counts as the camera's own access point; any other connected network falls
     * back to the stored IP. No Wi-Fi opens the dialog on page 0.
     */
    private void checkWifiStatus(){
        mIsConnected = false;
        mIsZCam = false;
        if(mNetworkUtils.isConnected()){
            mIsConnected = true;
            String ssid = mNetworkUtils.getCurrentWifiSSID();
            if(ssid.contains("ZCAM-") || ssid.contains("IPMANS-"))
                mIsZCam = true;
            connectZCam();
        }else{
            showNetworkDialog(0);
        }
    }

    /**
     * On the camera's own access point the fixed default address is used. Otherwise the last IP
     * and service name saved by setIp are read back, which may be empty on a first run.
     */
    private void connectZCam(){
        if(mIsZCam)
            mCurrentIp = CameraController.EAGLE_SERVER_DEFAULT_ADDR;
        else{
            mCurrentIp = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP);
            mConnectedServiceName = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_EAGLE_SERVICE_NAME);
        }
        Log.d(TAG,"connect network set ip "+mCurrentIp);

        mCameraController.setIp(mCurrentIp);
        mCameraController.getInfo(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int http_status, Object json) {
                // A request counts as successful only when there is no transport error, the HTTP
                // status is 200 and a body was parsed; anything else shows a toast with the
                // address and error code and opens the network dialog on page 1.
                if (error == 0 && http_status == 200 && json != null) {
                    if (CameraController.cameraInfo != null) {
                        Log.d(TAG, "camera mode " + CameraController.cameraInfo.model + " " + CameraController.cameraInfo.productCatalog);
                        if(!CameraController.isEagleAPI()){
                            Log.d(TAG, "E2 mode UI style ..");
                        }
                        if(!CameraController.cameraInfo.isProductCamera()){
                            Log.d(TAG, "E2 mode UI style false");
                        }
                    }
                    mCameraUICtrl.updateSettingBar();
                    mCtrlSettingView.updateUI();
                    Log.d(TAG, "OnRequestFinish ssp://" + mCurrentIp);
                    // The stream URL is set only after the camera answered, so the live view is
                    // never pointed at an address that failed getInfo.
                    mSspVideoView.setUrl("ssp://" + mCurrentIp);
                    startLiveView();
                } else {
                    Log.e(TAG, "getInfo error " + error);
                    showToast("can not connect " + mCurrentIp + "\nerror code:" + error);
                    showNetworkDialog(1);
                }
            }
        });
    }

    /**
     * Selects Stream1 as the camera's send stream, and only after that call succeeds reads its
     * information, so the reported size reflects the new setting.
     */
    private void streamSettingIntialize() {
        mCameraController.setConfig("send_stream", "Stream1", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int http_status, Object json) {
                if (error == 0 && http_status == 200 && json != null) {
                    getStreamInformation();
                }else{
                    Log.i(TAG,"error set send stream");
                }
            }
        });
    }

    private void getStreamInformation(){
        mCameraController.getStreamInformation("Stream1", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int http_status, Object json) {
                if (error == 0 && http_status == 200 && json != null) {
                    Log.i(TAG,"Stream info "+json);
                    CameraConfig.StreamInfo streamInfo = (CameraConfig.StreamInfo)json;
                    int width = Integer.valueOf(streamInfo.width);
                    int height = Integer.valueOf(streamInfo.height);
                    // Sizes above 1920 wide or 1280 high are only logged; nothing else in this
                    // method depends on the size.
                    if(width > 1920 || height > 1280){
                        Log.i(TAG,"Stream size too large : w "+width + " h "+height);
                    }else{
                        Log.d(TAG,"stream w:"+width+" h:"+height);
                    }

                }else{
                    Log.i(TAG,"error get stream info");
                }
            }
        });
    }

    private void initMonitorBar() {
        mSettingUICtrl = new MonitorSettingsUICtrl(this);
        mSettingUICtrl.setAssistToolListener(texureViewListener);
        mSettingUICtrl.hideCameraSetting();

        findViewById(R.id.toggle_ssp).setVisibility(View.GONE);

        mSspVideoView = (GLVideoViewMulti) findViewById(R.id.ctrlSsPVideoView);
        mRecordBtn = findViewById(R.id.monitor_bar_record);
        mRecordBtn.setOnClickListener(mRecordClick);
        mRecordTime = (TextView) findViewById(R.id.uvc_device_name);
        mScanBtn = findViewById(R.id.monitor_bar_more_action);
        mScanBtn.setOnClickListener(mScanClick);
        mScanBtn.setVisibility(View.VISIBLE);

        mHistView = (HistView)findViewById(R.id.HistView);
        mSspVideoView.setHistView(mHistView);
        mHistView.setZOrderOnTop(true);
    }

    private void initTopCameraInfoBar() {
        mCameraUICtrl = new CameraSettingsUICtrl(this);
        mCameraUICtrl.setCallbackFunc(mEncoderFunc, mLiveFunc);
    }

    private void initAudioBar() {
        mAudioInfoContainer = findViewById(R.id.ctrlInfoAudio);
        mSeekBarAudio = (VerticalSeekBar) findViewById(R.id.ctrlAudioSeek);
        mImgAudio = (ImageView) findViewById(R.id.ctrlAudioImage);
        mSeekBarAudio.setVisibility(View.VISIBLE);
        // The volume slider spans 0 to 96 and starts at 48, the midpoint; the value is read again
        // on every audio buffer in volumeControl.
        mSeekBarAudio.setMax(96);
        mAudioController = new AudioController();
        mSeekBarAudio.setProgress(48);
        mSspVideoView.setVolumeControlFunc(new GLVideoViewMulti.VolumeControlFunc(){
            @Override
            public void volumeControl(final ByteBuffer samples,  final int num_samples){
                mAudioController.updateVolumeShort(samples, num_samples, mSeekBarAudio.getProgress(), mAudioInfoContainer.getVisibility()==View.VISIBLE);
                // Rewinding sets the buffer position back to zero after the controller has read
                // it, so whatever consumes the buffer next starts from the first sample.
                samples.rewind();
                // The image update is posted to the main-thread handler because the ImageView may
                // only be touched on the UI thread.
                mAudioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAudioController.updateImagePos(getBaseContext(), mImgAudio);
                    }
                });
            }
        });
    }

    private void initRightCameraSettingBar() {
        mCtrlSettingView = findViewById(R.id.control_setting_view);
        // The settings panel is shown without its settings module; the callbacks below tie its
        // changes to the live view.
        mCtrlSettingView.disableSettingsModule();
        mCtrlSettingView.setOnCloseCb(new CustomSettingLayoutView.CameraSettingViewCallback() {
            @Override
            public void onViewClose() {
                hideSlideSettingContainer(true);
            }

            @Override
            public void preCheckForChangedKey(String key) {
                checkKeyForRestartStreaming(key);
            }

            @Override
            public void postCheckForChangedKey(String key) {
                updateByKeyForRestartStreaming(key);
            }

            @Override
            public void preImport() {
                Log.d(TAG, "stopLiveView");
                stopLiveView();
            }

            @Override
            public void postImport() {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "restart live view , restart");
                        startLiveView();
                    }
                }, 1000);
            }
        });

        mCtrlSettingView.updateUI();
    }

    /**
     * A compose_mode change closes the activity outright, and that test comes first. The other
     * listed keys change the encoded stream, so the live view is stopped now and resynchronised
     * 1500 ms later; any other key leaves the stream running and returns false.
     */
    private boolean checkKeyForRestartStreaming(String key) {
        if (key.equalsIgnoreCase("compose_mode")) {
            finish();
        }else if (key.equals("movvfr") || key.equals("vfr_ctrl") || key.equals("resolution") || key.equals("project_fps") ||
                key.equals("video_encoder") || key.equals("lut") || key.equals("compose_mode") || key.equals("desqueeze") ||
                key.equals("crop_sensor") || key.equals("low_jello") || key.equals("eND")) {
            Log.d(TAG, "restart live view , first stop");
            stopLiveView();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "restart live view , restart");
                    syncCameraAllStatusAfterStreamSet();
                }
            }, 1500);
            return true;
        }
        return false;
    }

    private boolean updateByKeyForRestartStreaming(String key) {
        // Only desqueeze needs a readback: the camera's current value is parsed into a direction
        // and a factor for the video view.
        if (key.equals("desqueeze")) {
            mCameraController.getConfig("desqueeze", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int httpCode, Object json) {
                    if (errorCode == 0 && httpCode == 200 && json != null && mSspVideoView != null) {
                        CameraConfig config = (CameraConfig)json;
                        boolean horizontal = true;
                        Float ds = 1.0f;
                        try {
                            // The factor is the text from index 2 up to, but not including, the
                            // last character, and the first character selects horizontal when it
                            // is H. For example, "H:2.0X" gives horizontal true and factor 2.0.
                            ds = Float.valueOf(config.mCurrentValue.substring(2, config.mCurrentValue.length() - 1));
                            String h = config.mCurrentValue.substring(0,1);
                            if ("H".equalsIgnoreCase(h))
                                horizontal = true;
                            else
                                horizontal = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mSspVideoView.setSqueeze(horizontal, ds);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Stops the view, reads Stream1 information, and restarts the live view whether or not the
     * read succeeded. On failure the toast joins the summed codes with "-1"; for example, error 0
     * with HTTP 500 shows "500-1".
     */
    private void syncCameraAllStatusAfterStreamSet() {
        stopLiveView();
        mCameraController.getStreamInformation("Stream1", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int http_status, Object json) {
                if (error == 0 && http_status == 200 && json != null) {
                    CameraConfig.StreamInfo streamInfo = (CameraConfig.StreamInfo) json;
                } else {
                    showToast(""+(error+http_status)+"-1");
                    Log.i(TAG,"error get stream info 0");
                }
                Log.d(TAG, "syncCameraAllStatusAfterStreamSet start live ");
                startLiveView();
            }
        });
    }

    private GestureDetector mDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector returns true for events it consumed, such as down events, since onDown
        // returns true. Only unhandled events, for instance scroll moves where onScroll returns
        // false, reach hideSettingDetailBar.
        if (mDetector.onTouchEvent(event))
            return true;
        mSettingUICtrl.hideSettingDetailBar();
        return super.onTouchEvent(event);
    }

    final class ControlGestureListener implements GestureDetector.OnGestureListener {
        private int MIN_SWIPE_DISTANCE_X = 100;
        private int MIN_SWIPE_DISTANCE_Y = 100;
        private int MAX_SWIPE_DISTANCE_X = 1000;
        private int MAX_SWIPE_DISTANCE_Y = 1000;

        @Override
        public boolean onDown(MotionEvent arg0) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent arg0) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent arg0) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float distanceY) {
            // distanceY is the movement since the previous scroll event. Only jumps over 100
            // pixels count, and a positive value, meaning the finger moved up, passes true to
            // handleSlide.
            if (Math.abs(distanceY) > 100) {
                mSettingUICtrl.handleSlide(distanceY > 0);
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent arg0) {

        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            // Either event can be null, so the fling is swallowed rather than measured.
            if (start == null || end == null) {
                Log.d(TAG, " e1 " + start + " e2 " + end);
                return true;
            }

            // While a side camera or any RTMP stream is active, swipes do nothing, so the panel
            // layout stays fixed.
            if(mIsUseSide || rtmpStarted)
                return true;
            // x and y are start minus end, so a positive x means a swipe to the left and a
            // positive y a swipe up. The larger of the two picks the axis. For example, (800,300)
            // to (200,320) gives x 600 and y -20, a left swipe.
            final float x = start.getX() - end.getX();
            final float y = start.getY() - end.getY();
            final float absX = Math.abs(x);
            final float absY = Math.abs(y);
            // In landscape, horizontal swipes show (left) or hide (right) the settings panel, and
            // vertical swipes hide (up) or show (down) the control bars. Portrait swaps the axes.
            if (mConfiguration.orientation == ORIENTATION_LANDSCAPE) {
                if (absX > absY) {
                    if (x > 0) {
                        Log.d(TAG, "To the left");
                        hideSlideSettingContainer(false);
                    } else {
                        Log.d(TAG, "To the right");
                        hideSlideSettingContainer(true);
                    }
                } else {
                    if (y > 0) {
                        Log.d(TAG, "up");
                        hideControlBar(true);
                    } else {
                        Log.d(TAG, "down");
                        hideControlBar(false);
                    }
                }
            } else if(mConfiguration.orientation == ORIENTATION_PORTRAIT){
                if (absX > absY) {
                    if (x > 0) {
                        Log.d(TAG, "deltaX > 0");
                        hideControlBar(false);
                    } else {
                        hideControlBar(true);
                        Log.d(TAG, "deltaX < 0");
                    }
                } else {
                    if (y > 0) {
                        Log.d(TAG, "deltaX > 0");
                        hideSlideSettingContainer(false);
                    } else {
                        Log.d(TAG, "deltaX < 0");
                        hideSlideSettingContainer(true);
                    }
                }
            }
            return true;
        }
    }

    private void startLiveView() {
        Log.d(TAG, "start Live View");
        // The assignment records whether the start succeeded, and the GL view is resumed only in
        // that case; onSideCameraClick refuses to open a side stream while this flag is false.
        if (mIsStartLive = mSspVideoView.startLiveView(true))
            mSspVideoView.onResume();
    }

    private void stopLiveView() {
        Log.d(TAG, "Stop SSP live view");
        // Stopping then pausing is the reverse of startLiveView's start then resume, and the flag
        // is cleared so side streams cannot be added until the next start.
        mSspVideoView.stopLiveView();
        mSspVideoView.onPause();
        mIsStartLive = false;
    }

    /**
     * Returns false only for a string Utils.isIp rejects. Otherwise it saves the IP and name under
     * three preference keys, so connectZCam reads them on the next launch, and returns true before
     * the camera has answered. The asynchronous getInfo result then sets mIsConnected and the
     * dialog's status.
     */
    private boolean setIp(String ip, String name) {
        Log.d(TAG, "set IP:" + ip + " name:" + name);
        if(!Utils.isIp(ip))
            return false;
        mCameraController.setIp(ip);
        mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP, ip);
        mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_EAGLE_SERVICE_NAME, name);
        mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_EAGLE_SERVICE_IP, ip);
        mCurrentIp = ip;
        mConnectedServiceName = name;
        mCameraController.getInfo(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int http_status, Object json) {
                if (error == 0 && http_status == 200 && json != null) {
                    mIsConnected = true;
                    mCameraUICtrl.updateSettingBar();
                } else {
                    mIsConnected = false;
                }
                if (mDlg != null)
                    mDlg.setConnectStatus(mIsConnected);
            }
        });
        return true;
    }

    @Override
    public void ZCamWifiConnect(boolean connect) {
        if (connect) {
            mCurrentIp = CameraController.EAGLE_SERVER_DEFAULT_ADDR;
            mCameraController.setIp(mCurrentIp);
            mDlg.updateWifiItem(mNetworkUtils.getCurrentWifiSSID());
            mSspVideoView.setUrl("ssp://" + mCurrentIp);
            mIsStartLive = mSspVideoView.startLiveView(true);
            if (mDlg.isShowing()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDlg.doDiscovery();
                    }
                });

            }
        }
    }

    private void showToast(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hiding always sets the panel to GONE, while showing acts only when it is currently GONE, so
     * repeated show swipes do not redo the work. The Slide edge is the bottom in portrait and the
     * right in landscape.
     */
    private void hideSlideSettingContainer(boolean hide) {
        final Transition transition;
        if (hide) {
            transition = (mConfiguration.orientation == ORIENTATION_PORTRAIT) ? new Slide(Gravity.BOTTOM) : new Slide(Gravity.RIGHT);
            transition.setDuration(200);
            mCtrlSettingView.setVisibility(View.GONE);
        } else {
            if (mCtrlSettingView.getVisibility() == View.GONE) {
                transition = (mConfiguration.orientation == ORIENTATION_PORTRAIT) ? new Slide(Gravity.BOTTOM) : new Slide(Gravity.RIGHT);
                transition.setDuration(200);
                mCtrlSettingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The audio panel moves opposite to the bars: hiding the control bars makes it visible, and
     * showing them hides it.
     */
    private void hideControlBar(boolean hide) {
        mSettingUICtrl.handleSlide(hide);
        mCameraUICtrl.handleSlide(hide);
        if (hide)
            mAudioInfoContainer.setVisibility(View.VISIBLE);
        else
            mAudioInfoContainer.setVisibility(View.GONE);
    }

    /**
     * Each call builds a new dialog and replaces mDlg, and nothing is shown once the activity is
     * finishing. defpage picks the opening page: 0 from the Wi-Fi check and the scan button, 1
     * after a failed getInfo.
     */
    private void showNetworkDialog(int defpage) {

        if(!isFinishing()){
            mDlg = new NetWorkDialog(this);
            mDlg.setzCamWifiListUpdateListener(new NetWorkDialog.ItemClickListener() {
                @Override
                public void onMainCameraClick(String ip) {
                    // The stream is switched right away, without waiting for setIp's getInfo to
                    // confirm that the camera answers.
                    setIp(ip,"");
                    Log.d(TAG, "change ip:" + ip);
                    mSspVideoView.changeStream("ssp://" + ip);
                }

                @Override
                public void onSideCameraClick(String ip) {
                    if( !mIsStartLive)
                        return;

                    // An empty IP means the side camera was deselected: its URL and video are
                    // removed and swipes are enabled again.
                    if (ip.isEmpty()) {
                        mSspVideoView.deleteSideUrl();
                        mSspVideoView.closeSideVideo();
                        mIsUseSide = false;
                    } else {
                        mSspVideoView.addSideUrl("ssp://" + ip);
                        mSspVideoView.openSideVideo();
                        hideSlideSettingContainer(true);
                        mIsUseSide = true;
                    }
                }

                @Override
                public void onWifiClick(ScanResult scanResult) {
                    Log.d(TAG, "SSD is " + scanResult);
                    // The live view is stopped before the Wi-Fi switch; ZCamWifiConnect restarts
                    // it once the camera network is up.
                    mSspVideoView.stopLiveView();
                    mNetworkUtils.connectToWifi(scanResult);
                }
            });

            mDlg.show();
            mDlg.setPage(defpage);
        }
    }

    View.OnClickListener mRecordClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String file_path;
            // The button's activated state toggles the action: inactive starts a recording and
            // active stops it.
            if (!view.isActivated()) {
                file_path = Utils.getTimeBasedVideoFileName(SspStreamMonitorActivity.this);
                Log.i(TAG, "record file name " + file_path);
                // Guarantees an MP4 extension whatever form the generated name takes.
                if (!file_path.endsWith(".mp4")) {
                    file_path += ".mp4";
                }
                // The path is stored before recording starts; it doubles as the "recording in
                // progress" marker checked when stopping and in onDestroy.
                proxy_file_path_ = file_path;
                File file = new File(file_path);
                mSspVideoView.startRecording(file_path,true);
                mRecordBtn.setActivated(true);
                mRecordTime.setVisibility(View.VISIBLE);
                mRecordTime.setText("00:00:00");
                // Clearing time_last makes the first clock tick take its own time as zero.
                time_last = 0;
                record_times_sec=0;
                mHandler.postDelayed(mUpdateRecordUiRunnable,1000);
            } else {
                if(proxy_file_path_!=null && proxy_file_path_.length()>0) {
                    Log.i(TAG, "stop file record");
                    mSspVideoView.startRecording(null,false);
                    mRecordBtn.setActivated(false);
                    File file = new File(proxy_file_path_);
                    if (file.exists() == true) {
                        showToast(getString(R.string.action_create) + " " + proxy_file_path_);
                        // The media scan lets other apps and the gallery see the new file.
                        MediaScannerConnection.scanFile(SspStreamMonitorActivity.this, new String[]{proxy_file_path_}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                    } else {
                        Log.e(TAG, " no new file ??");
                    }
                    mRecordTime.setVisibility(View.INVISIBLE);
                    mRecordTime.setText("00:00:00");
                }
                // The clock is cancelled and the path cleared even when no path was set, so the
                // button always returns to a clean idle state.
                mHandler.removeCallbacks(mUpdateRecordUiRunnable);

                proxy_file_path_ = "";
            }
        }
    };

    public int record_times_sec;
    public long time_last;
    /**
     * Shows the elapsed time as hh:mm:ss and re-posts itself every second until removed.
     */
    private Runnable mUpdateRecordUiRunnable = new Runnable() {
        @Override
        public void run() {
            record_times_sec += 1;
            long now = System.currentTimeMillis();
            // On the first tick time_last becomes now, so that tick shows 00:00:00; later ticks
            // measure from it.
            if(time_last==0)
                time_last = now;
            if(time_last!=0)
                now = (long)((now-time_last+0.5)/1000);

            // For example, 3725 seconds gives sec 5 and min 62, which the next step turns into
            // hour 1 and min 2, shown as "01:02:05".
            int sec = (int)(now%60);
            int min = (int)(now/60);
            int hour=0;
            if(min>=60){
                hour = min/60;
                min = min%60;
            }

            mRecordTime.setText(String.format("%02d:%02d:%02d",hour,min,sec));
            mHandler.postDelayed(mUpdateRecordUiRunnable,1000);
        }
    };

    View.OnClickListener mScanClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showNetworkDialog(0);
        }
    };

    @Override
    public void setRequestFocusPosSet(int x, int y) {

    }

    CustomLiveListDialog.VideoEncoderFunc mEncoderFunc = new CustomLiveListDialog.VideoEncoderFunc(){
        @Override
        public int setVideoEncoderBitRate(int bitcode){
            mSspVideoView.setVideoEncoderBitRate(bitcode);
            return 0;
        }
    };

    CustomLiveListDialog.RtmpLiveFunc mLiveFunc = new CustomLiveListDialog.RtmpLiveFunc(){
        // index must be 0 to 2 to fit last_bytes. The slot's byte baseline is reset, the stream is
        // started or stopped, and its speed label is reset and shown or hidden to match enable.
        @Override
        public int startRtmp(int index, String url, String jwt, boolean enable, int set){
            last_bytes[index] = 0;
            mSspVideoView.startRtmp(index, url, jwt, enable, set);

            if(enable){
                mCameraUICtrl.updateSpeedText(index, "0.0 Mbps");
                mCameraUICtrl.setSpeedVisibility(index, true);
            }else{
                mCameraUICtrl.updateSpeedText(index, "0.0 Mbps");
                mCameraUICtrl.setSpeedVisibility(index, false);
            }
            int stat = mSspVideoView.getRtmpStatus();
            // The ticker stops only when disabling leaves no stream bit set. Otherwise it is
            // started once, guarded by rtmpStarted, and the settings panel is hidden so swipes
            // stay locked.
            if( stat <=0 && !enable){
                Log.i(TAG, "startRtmp removeCallbacks stat " + stat);
                rtmpStarted = false;
                mHandler.removeCallbacks(mUpdateRtmpUiRunnable);
            }else{
                Log.i(TAG, "startRtmp stat " + stat);
                if(!rtmpStarted) {
                    rtmpStarted = true;
                    hideSlideSettingContainer(true);
                    mHandler.postDelayed(mUpdateRtmpUiRunnable, 1000);
                }
            }
            return 0;
        }
    };

    boolean rtmpStarted;

    String proxy_file_path_ = "";
    private Runnable mUpdateRtmpUiRunnable = new Runnable() {
        @Override
        public void run() {
            // bit i of the status is set while RTMP stream i is running
            int stat = mSspVideoView.getRtmpStatus();
            for(int i =0 ; i< 3; i++){
                if( (1<<i & stat) >0){
                    long now = mSspVideoView.getRtmpSendBytes(i);
                    // The byte difference over the roughly one-second interval is converted to
                    // megabits per second: bytes divided by 1,000,000 and multiplied by 8. For
                    // example, 250,000 bytes gives "2.0 Mbps".
                    long cur_kbit = (now - last_bytes[i]);
                    last_bytes[i] = now;
                    String ip = String.format("%.1f", (double) (cur_kbit*1.0f/1000/1000 * 8));
                    mCameraUICtrl.updateSpeedText(i, ip + " Mbps");
                }
            }
            mHandler.postDelayed(mUpdateRtmpUiRunnable,1000);
        }
    };

    MonitorSettingsUICtrl.TexureViewListener texureViewListener = new MonitorSettingsUICtrl.TexureViewListener() {

        @Override
        public void setAssistToolStatus(int type, int status[]) {
            // Type 0 sends a zeroed four-int array instead of the caller's status.
            if (type == 0) {
                mSspVideoView.setAssistStatus(type, new int[4]);
            } else {
                mSspVideoView.setAssistStatus(type, status);
            }
        }

        @Override
        public void setMirrorState(int status) {
            mSspVideoView.setMirrorStatus(status);
        }

        @Override
        public void setScale(boolean isHorizontal, float ratio) {
            // The view is shrunk along one axis by the reciprocal of ratio. For example, a
            // horizontal ratio of 2 gives scaleX 0.5 and scaleY 1.
            if (isHorizontal) {
                mSspVideoView.setScaleX(1 / ratio);
                mSspVideoView.setScaleY(1);
            } else {
                mSspVideoView.setScaleX(1);
                mSspVideoView.setScaleY(1 / ratio);
            }
        }

        @Override
        public void setLut(boolean enable, String path, float r) {
            if (mSspVideoView != null) {
                mSspVideoView.setLut(enable, path, r);
            }
        }

        @Override
        public void setSspStatus(boolean enable){
            Log.d(TAG,"ssp is disenabled");
        }

        @Override
        public void setHistStatus(boolean enable, int mode){
            // Enabling starts histogram painting in the given mode, and disabling stops it; the
            // video view feeds this HistView through setHistView in initMonitorBar.
            if(enable){
                mHistView.doStatisticsPaint(mode, true);
            }else{
                mHistView.stopStatisticsPaint();
            }

        }
    };
}
