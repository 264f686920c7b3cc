/*
 * Shows a Camera2 video preview and drives three kinds of output from it: an SSP stream announced
 * through network service discovery on port 9999, a local MP4 recording, and up to three RTMP
 * pushes. Button clicks, the settings controller's listener and the live-stream dialog's callbacks
 * all end in CameraView calls such as takeVideoImvt, stopSsp, stopRtmp and stopRecordFile. The
 * activated state of each button tracks whether its output is running. A resolution change closes
 * and reopens the camera with a selector that keeps only the chosen size. A Handler polls
 * per-stream byte counters each second to show bitrates, and onPause stops recording, SSP and that
 * polling.
 */
package com.nordevik.zstream.ssp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nordevik.custom.CustomLiveListDialog;
import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.HomeActivity;
import com.nordevik.eserials.R;
import com.nordevik.utils.Utils;
import com.solsara.MonitorSettingsUICtrl;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.filter.Filters;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureFinder;
import com.otaliastudios.cameraview.gesture.ScrollGestureFinder;
import com.otaliastudios.cameraview.markers.DefaultAutoFocusMarker;
import com.otaliastudios.cameraview.preview.HistView;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.video.RtmpPusherManager2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Handles its own button clicks through onClick. Permission results are acted on in
 * onRequestPermissionsResult, while the EasyPermissions callbacks are left empty.
 */
public class LocalSspCamera2Activity extends AppCompatActivity
        implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks {
    private static final String TAG = "SspCameraActivity";
    private final String Z_CAM_SERVICE_TYPE ="_eagle._tcp";
    /**
     * Request code passed to HomeActivity.requestPermission and matched again in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSION_LOCAL_SSP_STREAM = 193;
    private TextView resolutionTxt;
    private View mRtmpLiveBtn;
    private View mRecordBtn;
    private View beautyBtn;
    private CameraView camera;
    private View sspPushing;
    /**
     * One bitrate label per RTMP slot, indexed directly by liveID, so live IDs must stay within
     * 0..2.
     */
    private TextView[] mRtmpSpeed;
    private View cameraSwitch;
    boolean landscape, started;
    Toast toast;
    /**
     * Beauty strengths in the range 0..1; the slider popup maps them to progress 0..100 and back.
     */
    float vFace=0.5f, vEye=0.5f, vSkin=0.5f, vSmooth=0.5f;
    private HistView mHistView;
    NsdHelper nsd;
    /**
     * True while the bitrate poller is scheduled; startRtmp checks it so the runnable is never
     * posted twice.
     */
    boolean rtmpStarted = false;
    /**
     * Size.toString yields the "WxH" text that the resolution list shows and that the picker
     * splits on "x".
     */
    Size UHD = new Size(3840, 2160);
    Size FHD = new Size(1920, 1080);
    Size HD = new Size(1280, 720);
    private MonitorSettingsUICtrl mSettingUICtrl ;
    /**
     * One popup shared by the resolution list and the beauty sliders; opening either one dismisses
     * whichever was showing.
     */
    PopupWindow mSettingPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ssp_camera);
        CameraLogger.setLogLevel(CameraLogger.LEVEL_INFO);
        landscape = true;

        EagleSharedReference ref = EagleSharedReference.getSharedReference(this);
        // The orientation saved in the app preferences is applied before the camera view is set
        // up.
        int orient = ref.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_ORIENTATION);
        Log.d(TAG, "request orientation "+orient);
        setRequestedOrientation(orient);
        Log.d(TAG, "orienation "+getResources().getConfiguration().orientation);

        camera = findViewById(R.id.camera);
        camera.setUseDeviceOrientation(true);
        // Binding to the lifecycle makes the CameraView open and close itself with the activity's
        // resume and pause.
        camera.setLifecycleOwner(this);
        camera.addCameraListener(new Listener());
        camera.setMode(Mode.VIDEO);
        camera.setEngine(Engine.CAMERA2);
        camera.setAudio(Audio.STEREO);
        camera.setAutoFocusMarker(new DefaultAutoFocusMarker());
        camera.setOnGestureListener(onGestureListener);
        // Starts at 1920x1080; this also reopens the camera with the matching size selector.
        updatePreviewSize(FHD);
        sspPushing = findViewById(R.id.toggle_ssp);
        cameraSwitch = findViewById(R.id.top_camera_flip);
        mRtmpLiveBtn = findViewById(R.id.top_ssp_rtmp_live);
        sspPushing.setOnClickListener(this);
        // Not activated means SSP is off; onClick and onPause read this flag as the SSP state.
        sspPushing.setActivated(false);
        cameraSwitch.setOnClickListener(this);
        mRtmpLiveBtn.setOnClickListener(this);
        mRecordBtn = findViewById(R.id.monitor_bar_record);
        mRecordBtn.setOnClickListener(mRecordClick);
        // Recording button stays hidden, so mRecordClick is only reachable if the layout or other
        // code shows it.
        mRecordBtn.setVisibility(View.GONE);
        beautyBtn =  findViewById(R.id.toggleFaceBeauty);
        beautyBtn.setOnClickListener(this);

        nsd = new NsdHelper(this);
        nsd.initializeNsd();
        resolutionTxt = findViewById(R.id.top_ssp_resolution);
        resolutionTxt.setOnClickListener(this);
        // Only FHD and HD are offered in the resolution picker; UHD is defined but not listed.
        resolutions.add(FHD.toString());
        resolutions.add(HD.toString());

        mRtmpSpeed = new TextView[3];
        mRtmpSpeed[0] = findViewById(R.id.top_ssp_rtmp_mbps);
        mRtmpSpeed[1] = findViewById(R.id.top_ssp_rtmp_mbps1);
        mRtmpSpeed[2] = findViewById(R.id.top_ssp_rtmp_mbps2);

        // All three bitrate labels start hidden and are shown only when startRtmp starts their
        // slot.
        for(int i=0;i<3;i++){
            mRtmpSpeed[i].setText("0.0 Mbps");
            mRtmpSpeed[i].setVisibility(View.INVISIBLE);
        }
        camera.getPreviewFrameRate();
        fpsArray.add(String.valueOf(30));
        fpsArray.add(String.valueOf(60));
        // Preview runs at 30 fps; onCameraOpened sets this again each time the camera reopens.
        camera.setPreviewFrameRate(Float.valueOf(30));
        started = false;

        mSettingUICtrl = new MonitorSettingsUICtrl(this);
        mSettingUICtrl.setAssistToolListener(texureViewListener);
        mSettingUICtrl.hideCameraSetting();
        mHistView = (HistView)findViewById(R.id.HistView);
        camera.setHistView(mHistView);
        // Puts the histogram surface above the camera preview so its drawing stays visible.
        mHistView.setZOrderOnTop(true);

        // If permissions are missing they are requested here; the camera is then opened in
        // onRequestPermissionsResult once every result is granted.
        if (!HomeActivity.checkPermissions(this)) {
            HomeActivity.requestPermission(this, PERMISSION_LOCAL_SSP_STREAM);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Only the bitrate poller and the dialog are cleared here; the RTMP pushes are not stopped
        // in this method.
        if(rtmpStarted) {
            mHandler.removeCallbacks(mUpdateRtmpUiRunnable);
            CustomLiveListDialog.clear();
        }
        // An active recording is stopped so the file is finished before the activity leaves the
        // foreground.
        if(mRecordBtn.isActivated()){
            camera.stopRecordFile();
            mRecordBtn.setActivated(false);
        }

        // SSP is stopped by withdrawing the service advertisement and resetting the button;
        // stopSsp is not called on this path.
        if(sspPushing.isActivated()){
            nsd.unregisterService();
            sspPushing.setActivated(false);
        }
    }
    private final Filters[] mAllFilters = Filters.values();
    private int mCurrentFilter = 0;
    private int[] activte_filter_array = new int[]{ 0,Filters.AUTO_FIX.ordinal(),
            Filters.LOMOISH.ordinal(), Filters.DOCUMENTARY.ordinal(), Filters.POSTERIZE.ordinal(), Filters.BLACK_AND_WHITE.ordinal(), Filters.DOCUMENTARY.ordinal() };
    private final int[] filterActive = new int[] {0};
    public void onClick(View v) {
        if (v == sspPushing) {
            // Starting SSP advertises the service on port 9999, then starts video with no file and
            // the SSP flag set to true.
            if(!sspPushing.isActivated()) {
                nsd.registerService(9999);
                camera.takeVideoImvt(null, true, null);
                started = true;
                sspPushing.setActivated(true);
            }else{
                sspPushing.setActivated(false);
                started = false;
                nsd.unregisterService();
                camera.stopSsp();
            }
        } else if (v == cameraSwitch) {
            // Facing is locked while video is being taken. BACK and FRONT swap; any other facing
            // is left unchanged.
            if (camera.isTakingVideo()) return;
            if (camera.getFacing() == Facing.BACK) {
                camera.setFacing(Facing.FRONT);
            } else if (camera.getFacing() == Facing.FRONT) {
                camera.setFacing(Facing.BACK);
            }
        }else if(v == resolutionTxt){
            // Resolution is also locked while video is being taken, because choosing one closes
            // and reopens the camera.
            if (camera.isTakingVideo()) return;
            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                    String res = resolutions.get(position);
                    // "1280x720" splits into "1280" and "720", giving Size(1280, 720). A string
                    // without "x" would fail to index reses[1].
                    String[] reses = res.split("x");
                    Size size = new Size(Integer.valueOf(reses[0]), Integer.valueOf(reses[1]));
                    updatePreviewSize(size);
                    mSettingPopupWindow.dismiss();
                }
            };
            showChoiceWindow(resolutions, listener, resolutionTxt);
        }else if(v==beautyBtn){
            // Turning beauty on applies the stored strengths and opens the sliders; turning it off
            // keeps the values for next time.
            if(!beautyBtn.isActivated()){
                beautyBtn.setActivated(true);
                camera.setBeautyFace(true, vFace, vEye, vSkin, vSmooth);
                popFaceBeautyWindow();
            }else{
                beautyBtn.setActivated(false);
                camera.setBeautyFace(false, vFace, vEye, vSkin, vSmooth);
            }
        }else if(v==mRtmpLiveBtn){
            showRtmpDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If camera and microphone permissions were granted, open the camera
        if (requestCode == PERMISSION_LOCAL_SSP_STREAM
                && permissions.length > 0
                && grantResults.length > 0) {

            // Every entry must be PERMISSION_GRANTED; a single denial shows the error dialog,
            // whose button closes the activity.
            boolean granted = true;
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }

            if (granted) {
                // The open call is skipped when the lifecycle binding has already opened the
                // camera.
                if (!camera.isOpened()) {
                    camera.open();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("错误：");
                builder.setMessage("请提供摄像头或麦克风的使用权限");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                AlertDialog alerDialog = builder.create();
                alerDialog.show();
            }
        }
    }

    private void updatePreviewSize(final Size targetSize){
        if(camera != null){
            Log.d(TAG, "updatePreviewSize "+ targetSize);
            // Closing and reopening makes the camera apply the selector below when it picks its
            // preview size again.
            camera.close();
            camera.open();
            camera.setPreviewStreamSize(new SizeSelector() {
                @NonNull
                @Override
                public List<Size> select(@NonNull List<Size> source) {

                    List<Size> list = new ArrayList<>();
                    Size size = targetSize;
                    boolean IS_AMBR = Build.MODEL.contains("AMBR");
                    Log.d(TAG, "orienation "+getResources().getConfiguration().orientation +" isAMBR "+IS_AMBR);

                    // Preview sizes are reported in sensor orientation, so flip in portrait
                    if(Configuration.ORIENTATION_PORTRAIT==getResources().getConfiguration().orientation)
                        size = targetSize.flip();
                    targetSize.getWidth();
                    for (Size ss: source) {
                        Log.d(TAG, "size "+ ss.getWidth() + " " + ss.getHeight());
                        if(ss.equals(size))
                            list.add(ss);
                    }
                    // The selector is called by the camera engine, so the label update is posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resolutionTxt.setText(targetSize.toString());
                        }
                    });

                    Log.d(TAG, "updatePreviewSize inside selector" + targetSize);
                    return list;
                }

            });
        }
    }

    ArrayList<String> resolutions = new ArrayList<>();
    ArrayList<String> fpsArray = new ArrayList<>();
    /**
     * Toggles local recording, using the button's activated state as the running flag.
     */
    View.OnClickListener mRecordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!v.isActivated()) {
                String fileName = Utils.getTimeBasedVideoFileName(LocalSspCamera2Activity.this);
                Log.i(TAG, "record file name " + fileName);
                // A name such as "clip" becomes "clip.mp4"; a name already ending in ".mp4" is
                // kept as it is.
                if (!fileName.endsWith(".mp4")) {
                    fileName += ".mp4";
                }
                File filename = new File(fileName);
                // A file and a false SSP flag start recording only, unlike the SSP start, which
                // passes no file and true.
                camera.takeVideoImvt(filename, false, null);
                mRecordBtn.setActivated(true);
            } else {
                Log.i(TAG, "stop file record");
                camera.stopRecordFile();
                mRecordBtn.setActivated(false);
            }
        }
    };

    public void showRtmpDialog() {
        // Hands the dialog the RTMP start/stop and bitrate callbacks defined below.
        CustomLiveListDialog.getDialog(this, false, mLiveFunc, mEncoderFunc);
    }

    /**
     * Builds a single-choice list popup anchored to v; the caller's listener must dismiss
     * mSettingPopupWindow itself.
     */
    void showChoiceWindow(ArrayList<String> items, AdapterView.OnItemClickListener listener, View v){
        if(mSettingPopupWindow != null){
            mSettingPopupWindow.dismiss();
        }
        mSettingPopupWindow = new PopupWindow(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int mH = dm.heightPixels;
        int mW = dm.widthPixels;
        // Height is five anchor heights. Width is a quarter of the screen in landscape and half in
        // portrait, so a 2400-pixel-wide landscape screen gives 600.
        mSettingPopupWindow.setHeight(v.getHeight() * 5);
        if(mW > mH){
            mSettingPopupWindow.setWidth(mW/4);
        }else{
            mSettingPopupWindow.setWidth(mW / 2);
        }
        mSettingPopupWindow.setFocusable(true);

        View view = View.inflate(this, R.layout.pop_simple_list, null);
        ListView listView = (ListView) view.findViewById(R.id.pop_list);
        listView.setAdapter(new ArrayAdapter(this, R.layout.pop_list_simple_item, R.id.text1, items));

        listView.setFocusable(false);
        listView.setClickable(false);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mSettingPopupWindow.setContentView(view);

        listView.setOnItemClickListener(listener);

        int w = mSettingPopupWindow.getContentView().getMeasuredWidth();
        int h = mSettingPopupWindow.getContentView().getMeasuredHeight();

        // Center horizontally on the anchor and show above it
        int offx = (Math.abs(w - v.getWidth()) / 2);
        int offy = -(h + v.getHeight());

        mSettingPopupWindow.showAsDropDown(v, offx, offy, Gravity.START);
    }

    private void popFaceBeautyWindow() {

        if (mSettingPopupWindow != null) {
            mSettingPopupWindow.dismiss();
        }

        mSettingPopupWindow = new PopupWindow(this);

        // Size follows the camera view: 1/3 width by 1/2 height in landscape, so a 1920x1080 view
        // gives 640x540; portrait uses 1/2 by 1/3.
        int cWith = camera.getMeasuredWidth();
        int cHeight = camera.getMeasuredHeight();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSettingPopupWindow.setWidth(cWith / 3);
            mSettingPopupWindow.setHeight(cHeight / 2);
        } else {
            mSettingPopupWindow.setWidth(cWith / 2);
            mSettingPopupWindow.setHeight(cHeight / 3);
        }

        View view = View.inflate(this, R.layout.face_beauty_settings, null);

        mSettingPopupWindow.setContentView(view);
        mSettingPopupWindow.setFocusable(true);
        SeekBar faceSeekBar = (SeekBar) view.findViewById(R.id.seekBarFace);
        SeekBar eyeSeekBar = (SeekBar) view.findViewById(R.id.seekBarEye);
        SeekBar skinSeekBar = (SeekBar) view.findViewById(R.id.seekBarSkin);
        SeekBar smoothSeekBar = (SeekBar) view.findViewById(R.id.seekBarSmooth);

        // Math.round maps a strength of 0.5 to progress 50.
        faceSeekBar.setProgress(Math.round(vFace * 100));
        eyeSeekBar.setProgress(Math.round(vEye * 100));
        skinSeekBar.setProgress(Math.round(vSkin * 100));
        smoothSeekBar.setProgress(Math.round(vSmooth * 100));

        SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == faceSeekBar) {
                    vFace = progress / 100.0f;
                } else if (seekBar == eyeSeekBar) {
                    vEye = progress / 100.0f;
                } else if (seekBar == skinSeekBar) {
                    vSkin = progress / 100.0f;
                } else if (seekBar == smoothSeekBar) {
                    vSmooth = progress / 100.0f;
                }

                camera.setBeautyFace(true, vFace, vEye, vSkin, vSmooth);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        faceSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        eyeSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        skinSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        smoothSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // Integer math puts x at 1920 / 3 * 2 = 1280 for a 1920-wide view, so a 640-wide popup
        // fills the right third.
        mSettingPopupWindow.showAtLocation(camera, Gravity.START, cWith / 3 * 2, 0);
    }

    private class Listener extends CameraListener {

        @Override
        public void onCameraOpened(CameraOptions options) {

            Log.d(TAG, "maxium fps "+options.getPreviewFrameRateMaxValue());
            camera.setPreviewFrameRate(Float.valueOf(30));
        }

        @Override
        public void onCameraError(@NonNull CameraException exception){
            super.onCameraError(exception);
            Log.d(TAG, "Got exception " + exception.getReason());
        }

        @Override
        public void onPictureTaken(PictureResult result) {
            super.onPictureTaken(result);
       }

        @Override
        public void onVideoTaken(VideoResult result) {
            super.onVideoTaken(result);
            Log.w(TAG, "onVideoTaken called! Launching activity.");
        }

        @Override
        public void onVideoRecordingStart() {
            super.onVideoRecordingStart();
            Log.w(TAG, "onVideoRecordingStart!");
        }

        @Override
        public void onVideoRecordingEnd() {
            super.onVideoRecordingEnd();
            Log.w(TAG, "onVideoRecordingEnd!");
        }

        @Override
        public void onExposureCorrectionChanged(float value, @NonNull float[] bounds, @Nullable PointF[] fingers) {
            super.onExposureCorrectionChanged(value, bounds, fingers);
            Log.d(TAG, "Exposure correction:" + value);
            // The previous toast is cancelled so fast exposure changes replace the message instead
            // of queueing toasts.
            if (toast != null) toast.cancel();
            String val = getText(R.string.content_desc_ev).toString() + " " + value;
            toast = Toast.makeText(LocalSspCamera2Activity.this, val, Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        public void onZoomChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
            super.onZoomChanged(newValue, bounds, fingers);
            Log.d(TAG, "Zoom:" + newValue);
        }
    }
    CameraView.OutOnGestureListener onGestureListener = new CameraView.OutOnGestureListener() {
        @Override
        public void onGesture(GestureFinder finder) {
            Log.d(TAG, "get gesture " + finder.getGesture());
            // A vertical scroll counts only with exactly two points. Moving from y = 500 to y =
            // 300 gives -200, so handleSlide receives true for an upward slide.
            if (finder.getGesture() == Gesture.SCROLL_VERTICAL) {

                ScrollGestureFinder gesture = (ScrollGestureFinder) finder;
                if(gesture.getPoints().length==2){
                    float val = gesture.getPoints()[1].y -gesture.getPoints()[0].y;
                    Log.i(TAG, "getstrue + val " + val);
                    mSettingUICtrl.handleSlide(val<0);
                }

            } else if(finder.getGesture() == Gesture.TAP){
                // A tap closes any open detail panel in the settings controller.
                mSettingUICtrl.dismissDetail();
            }
        }
    };


    /**
     * Left empty; granted and denied results are handled in onRequestPermissionsResult.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }

    /**
     * Cumulative byte count per RTMP slot at the last poll; startRtmp resets it to 0 so the next
     * delta starts from zero.
     */
    private long[] last_bytes = new long[3];
    private Handler mHandler = new Handler();
    // Refreshes the bitrate of each active RTMP stream once per second
    private Runnable mUpdateRtmpUiRunnable = new Runnable() {
        @Override
        public void run() {
            int rtmp_stat = camera.getRtmpStatus();
            for(int i=0;i<3;i++) {
                // Bit i of the status mask marks slot i as active; for example, status 5 updates
                // slots 0 and 2 and leaves slot 1 unchanged.
                int mask = 1 << i;
                if((mask&rtmp_stat)>0){
                    long bytes = camera.getRtmpSendBytes(i);
                    // Bytes sent since the previous run, which is roughly one second.
                    long send_bytes = bytes - last_bytes[i];
                    last_bytes[i] = bytes;
                    // 625000 bytes gives 0.625 MB, and times 8 shows "5.0 Mbps", using decimal
                    // megabits.
                    double mb_sec = send_bytes * 1.0f / 1000 / 1000;
                    mRtmpSpeed[i].setText(String.format("%.1f", mb_sec * 8) + " Mbps");
                }
            }

            // Reschedules itself, so it runs until removeCallbacks is called in startRtmp or
            // onPause.
            mHandler.postDelayed(this, 1000);
        }
    };
    CustomLiveListDialog.VideoEncoderFunc mEncoderFunc = new CustomLiveListDialog.VideoEncoderFunc() {
        @Override
        public int setVideoEncoderBitRate(int bitrate){
            // Forwards the dialog's bitrate to the encoder and reports 0 whatever the outcome.
            camera.setVideoBitRate(bitrate);
            return 0;
        }
    };
    CustomLiveListDialog.RtmpLiveFunc mLiveFunc = new CustomLiveListDialog.RtmpLiveFunc() {
        @Override
        public int startRtmp(int liveID, String addr, String key, boolean start, int screen) {
            last_bytes[liveID] = 0;
            if(start) {
                RtmpPusherManager2.RtmpPusherItem item = new RtmpPusherManager2.RtmpPusherItem();
                item.liveID = liveID;
                item.url = addr;
                item.key = key;
                // Starting a push takes the item with no file and a false SSP flag; the slot's
                // label is shown and reset to 0.0.
                camera.takeVideoImvt(null, false, item);
                mRtmpSpeed[liveID].setVisibility(View.VISIBLE);
                mRtmpSpeed[liveID].setText("0.0 Mbps");
            }
            else{
                mRtmpSpeed[liveID].setText("0.0 Mbps");
                mRtmpSpeed[liveID].setVisibility(View.INVISIBLE);
                camera.stopRtmp(liveID);
            }

            int stat = camera.getRtmpStatus();
            // The poller stays on while any slot bit is set, or right after a start even if the
            // status has not updated yet; it is stopped only when no slot is active.
            if(stat >0 || start) {
                Log.i(TAG, "startRtmp stat "+stat);
                if(!rtmpStarted) {
                    rtmpStarted = true;
                    mHandler.postDelayed(mUpdateRtmpUiRunnable, 1000);
                }
            }else {
                Log.i(TAG, "startRtmp removeCallbacks stat "+stat);
                rtmpStarted = false;
                mHandler.removeCallbacks(mUpdateRtmpUiRunnable);
            }

            return 0;
        }
    };
    /**
     * Forwards the settings controller's tool changes straight to the camera and the histogram
     * view; setScale has no effect.
     */
    MonitorSettingsUICtrl.TexureViewListener texureViewListener = new MonitorSettingsUICtrl.TexureViewListener() {

        @Override
        public void setMirrorState(int value) {
            camera.setMirrorState(value);
        }

        @Override
        public void setLut(boolean on, String value, float strength) {
            camera.setLut(on, value, strength);
        }

        @Override
        public void setScale(boolean on, float scale) {

        }

        @Override
        public void setSspStatus(boolean on) {

            Log.d(TAG, "startssp");
            // Uses the same start and stop sequence as the SSP button: advertise on port 9999 and
            // start SSP video, or withdraw the service and call stopSsp.
            if(on==true){
                nsd.registerService(9999);
                camera.takeVideoImvt(null, true, null);
            } else {
                nsd.unregisterService();
                camera.stopSsp();
            }
        }

        @Override
        public void setHistStatus(boolean on, int type) {
            // type chooses which statistic the histogram view draws; turning it off stops the
            // drawing.
            if(on){
                mHistView.doStatisticsPaint(type, true);
            }else{
                mHistView.stopStatisticsPaint();
            }
        }

        @Override
        public void setAssistToolStatus(int type, int[] value) {
            camera.setAssistStatus(type, value);
        }
    };


}
