package com.nordevik.eserials;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.zstream.streamer.GLVideoView;
import com.papaya.camplayer.VideoView;

import pub.devrel.easypermissions.EasyPermissions;

public class ControlActivity extends Activity implements
        VideoView.OnStreamEventListener, VideoView.OnVideoSizeChangedListener,
        CameraController.CameraEventListener, RectFrame.OnTouchPositionChangeListener,
        CustomFocusView.FocusViewCallback,  EasyPermissions.PermissionCallbacks ,com.nordevik.zstream.streamer.VideoView.OnStreamEventListener,
            com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener ,  SharedPreferences.OnSharedPreferenceChangeListener{
    private VideoView mVideoView;
    private GLVideoView mSspVideoView;
    private boolean isUseSsp = false;
    private boolean useEclispeAPI = true;
    private boolean hasStillMode = false;
    private View mWbView;
    private View mMfView;
    private RectFrame mAfRectFrame;
    private TextView mTvEv;
    private TextView mTvIso;
    private TextView mTvFps;
    private TextView mTvVfr;
    private TextView mTvResolution;
    private TextView mTvShutterTime;
    private TextView mTvFNumber;
    private TextView mTvColorTemp;
    private TextView mTvTimeLapseHave;
    private TextView mTxtBattery;
    private View mCenterViewContainer;

    private boolean mCurrentValueShowing;
    private CustomFocusView mCustomFocusView;
    private CameraController mCameraController;
    private boolean mIsMF = false;
    private boolean mIsManualWb=false;
    private MainStatus mMainStatus;
    private String mShutterKey;
    private EagleSharedReference mReference;
    private boolean mSupportEv;
    private int mTimeLapseInterval;
    private boolean mIsMagnified;
    private CameraConfig mCurrentConfig;


    private int mBattery;
    private int streamWidth;
    private int streamheight;
    private boolean mEventMonitorStarted;
    private String mCurrentLut;
    private boolean mActivityPause;

    private boolean mFullCardRecording;

    private int mStatusCameraMode;
    private boolean mStatusCameraHasStorage;
    private boolean mStatusCaptureCardFull;
    private boolean mStatusRecordCardFull;

    private int resolutionWidth;
    private int resolutionHeight;
    private String mStatusCaptureRemain;
    private String mStatusCaptureTiming;
    private String mStatusRecordTiming;
    private String mStatusRecordRemain;
    private PopupWindow mSettingPopupWindow;

    private void getStillRemaining() {
        if(hasStillMode){
            mCameraController.getStillRemaining(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int httpReturnCode, int httpRetCode, Object returnData) {
                    if(httpReturnCode==0&&httpRetCode== 200&&returnData!=null){
                        mStatusCaptureRemain = (String)returnData;
                        // The remaining count arrives as a string, and only the exact text "0"
                        // counts as full. Capture timing is cleared on every successful reply.
                        if("0".equals(mStatusCaptureRemain)){
                            mStatusCaptureCardFull = true;
                        }else{
                            mStatusCaptureCardFull = false;
                        }
                        mStatusCaptureTiming = null;
                        refreshUI();
                    }else{
                        AlertErrorDialog(httpReturnCode, httpRetCode);
                    }
                }
            });
        }
    }


    /**
     * Works out the preview stream size from the preview quality and the camera resolution, then
     * sends it for "Stream1". High quality fixes the height at 1080 and derives the width, capped
     * at 1920. Other qualities fix the width (960 low, 1280 otherwise) and derive the height.
     * Bitrates are 12, 4 and 8.
     */
    private void updateStreamSizeAndStartLive(){
        int streamBitRate = 12;
        int mPreviewQualityValue=mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_PREVIEW_QUALITY);
        if(mPreviewQualityValue==R.string.eagle_config_caf_sensitivity_high){
            streamheight = 1080;
            streamBitRate = 12;
        }else if(mPreviewQualityValue==R.string.eagle_config_caf_sensitivity_low){
            streamWidth = 960;
            streamBitRate = 4;
        }else{
            streamWidth = 1280;
            streamBitRate = 8;
        }
        if(resolutionHeight>0&&resolutionWidth>0){

            if(mPreviewQualityValue==R.string.eagle_config_caf_sensitivity_high){
                //1920 max
                streamWidth = streamheight * resolutionWidth/resolutionHeight;
                if(streamWidth > 1920){
                    streamWidth = 1920;
                    // A wider sensor, such as 4096x2160, gives 2048, so the width is capped at
                    // 1920 and the height becomes 1920*2160/4096 = 1012 after truncation.
                    streamheight = streamWidth * resolutionHeight/resolutionWidth;
                }
            }else{
                // For example, low quality on 3840x2160 gives 960*2160/3840 = 540, and the default
                // quality gives 1280 -> 720.
                streamheight = streamWidth * resolutionHeight/resolutionWidth;
            }
        }else{
            if(mPreviewQualityValue==R.string.eagle_config_caf_sensitivity_high){
                streamWidth = 1920;
            }
            streamheight = 720;
        }
        Log.d("ControlActivity", "stream width = " + streamWidth + " stream heigth = " + streamheight + " bitrate = " + streamBitRate);

        // Only on this device model is the size pushed to the GL view before the request is sent.
        if (android.os.Build.MODEL.equalsIgnoreCase("AMBR") ){
            Log.i("ControlActivity","swap video size");
            mSspVideoView.setStreamVideoSize(streamWidth,streamheight);
        }

        mCameraController.setStreamInfo("Stream1", streamWidth, streamheight, streamBitRate, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int httpReturnCode,
                                        int httpRetCode, Object returnData) {
                // On any failure this calls getStreamInformation instead of repeating the set.
                if(httpReturnCode!=0||httpRetCode!= 200||returnData==null){
                    Log.d("ControlActivity", "set stream 1 infor error " + httpReturnCode + " status " + httpRetCode + " data " + returnData);
                    getStreamInformation();
                }
            }
        });
    }

    /**
     * CameraEventListener
     *
     */
    @Override
    public void asyncCardMounted() {
        mStatusCameraHasStorage = true;
        refreshUI();
    }

    @Override
    public void asyncCardEjected() {
        mStatusCameraHasStorage = false;
        refreshUI();
    }

    @Override
    public void asyncEnterMagnify() {
        mIsMagnified = true;
        mAfRectFrame.forceDismissFrame();
        showMFBtn(true);
    }

    @Override
    public void asyncExitMagnify() {
        mIsMagnified = false;
        showMFBtn(false);
    }

    @Override
    public void asyncUpdateBatteryLevel(int level) {
        mBattery = level;
        refreshUI();
    }

    @Override
    public void asyncUpdateRecordDuration(int durationSec) {
        mStatusRecordTiming = CameraHelper.formatRecordingTiming(durationSec);
        refreshUI();
    }

    @Override
    public void asyncUpdateRecordRemaining(int remainSec) {
        mStatusRecordRemain = CameraHelper.formatRecordingRemain(remainSec);
        // Zero remaining seconds marks the record card full. The still count is also fetched,
        // which only happens when the camera has a still mode. Any non-zero value clears both full
        // flags whatever the mode.
        if(remainSec==0){//record card is full
            if(mStatusCameraMode==17){
                //video
                mFullCardRecording=true;
            }
            mStatusRecordCardFull = true;
            getStillRemaining();
        }else{
            mFullCardRecording=false;
            mStatusRecordCardFull=false;
        }
        refreshUI();
    }

    @Override
    public void asyncUpdateStillRemaining(int remainCaptures) {
        mStatusCaptureRemain = String.valueOf(remainCaptures);
        if(remainCaptures==0){
            //still card is full
            mStatusCaptureCardFull=true;
        }
        else{
            mStatusCaptureCardFull=false;
        }
        refreshUI();
    }

    @Override
    public void asyncPrefChanged(int key) {
        // Only key 13 is acted on; every other key is ignored.
        if(key==13){
            getGridDisplayStatus();
        }
    }

    @Override
    public void localEventMonitorStoped() {
        Log.d("ControlActivity", "localEventMonitorStoped!");
        mEventMonitorStarted=false;

    }

    @Override
    public void asyncLiveIsoUpdate(String value) {

        mTvIso.setText("ISO" + value);
    }

    @Override
    public void asyncLiveFnoUpdate(String value) {

        mTvFNumber.setText(value);
    }

    @Override
    public void asyncLiveEvUpdate(String value) {
        // The pushed value is ignored. The full EV config is fetched so that a read-only EV
        // disables the control. A failed fetch also disables it, and the UI is refreshed in both
        // cases.
        mCameraController.getConfig("ev", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int httpReturnCode,
                                        int httpRetCode, Object returnData) {
                if (httpReturnCode == 0 && httpRetCode == 200
                        && returnData != null) {
                    CameraConfig config = (CameraConfig) returnData;
                    mSupportEv = !config.mIsReadOnly;
                    mTvEv.setText("EV" + config.mCurrentValue);
                    mTvEv.setEnabled(mSupportEv);
                } else {
                    mSupportEv = false;
                }
                refreshUI();
            }
        });

    }

    @Override
    public void asyncMwbUpdate(String value) {
        mTvColorTemp.setText(value + "K");
    }

    @Override
    public void asyncShutterUpdate(String value) {
        mTvShutterTime.setText(value);
    }

    @Override
    public void asyncResolutionUpdate(String value) {
        mTvResolution.setText(value);
        mCameraController.getStreamInformation("Stream1", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int httpReturnCode,
                                        int httpRetCode, Object returnData) {
                if (httpReturnCode == 0 && httpRetCode == 200
                        && returnData != null) {
                    CameraConfig.StreamInfo streamInfo = ((CameraConfig.StreamInfo)returnData);
                    // Integer.valueOf throws if the width or height is not a decimal string.
                    resolutionWidth = Integer.valueOf(streamInfo.width);
                    resolutionHeight = Integer.valueOf(streamInfo.height);
                    updateStreamSizeAndStartLive();
                } else {
                    ShowErrorToast(httpReturnCode, httpRetCode, -1);
                    Log.i("ControlActivity", "error get stream info");
                }
            }
        });
    }

    @Override
    public void asyncFpsUpdate(String value) {
        mTvFps.setText(value);

    }

    @Override
    public void asyncVfrUpdate(String value) {
        mTvVfr.setText(value);

    }

    @Override
    public void asyncConfigKeyUpdate(String configKey, String value) {

        //update status

        if (configKey == null) {
            return;
        }
        // The focus key is only handled when useEclispeAPI is set. Avatar cameras are always
        // treated as manual focus, whatever the value.
        if (configKey.equalsIgnoreCase("focus")&&useEclispeAPI) {

            // From here on the branches call methods on value, so it must be non-null for these
            // keys.
            if (value.equalsIgnoreCase("MF") || CameraController.cameraInfo.isAvatar()) {

                mCustomFocusView.setFocusMode(true);
                mIsMF = true;
            } else {
                mCustomFocusView.setFocusMode(false);
                mIsMF = false;
            }
            mMfView.setEnabled(!mIsMF);
        } else if (configKey.equalsIgnoreCase("sht_operation")) {
            if (value.equals("Speed")) {// Speed
                mShutterKey = "shutter_time";
            } else { //Angle
                mShutterKey = "shutter_angle";
            }
        } else if (configKey.equals("lut")) {
            // Only "Z-Log2" is stored. Other LUT values leave mCurrentLut and the look status
            // unchanged.
            if (value.equals("Z-Log2")) {
                mCurrentLut = value;
                updateLookStatus();
            }
        } else if (configKey.equals("record_mode")) {
            if ("Timelapse".equalsIgnoreCase(value)) {
                mTvTimeLapseHave.setText(value);
                mTvTimeLapseHave.setVisibility(View.VISIBLE);
                mCameraController.getConfig("video_tl_interval", new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int retCode, int status, Object returnData) {
                        if (retCode == 0 && status == 200 && returnData != null) {
                            // This overwrites mCurrentConfig with the interval config.
                            // checkAndShowConfigUpdateWindow and the option list read that same
                            // field afterwards.
                            mCurrentConfig = (CameraConfig) returnData;
                            mTimeLapseInterval = mCurrentConfig.mIntValue;
                            Log.d("ControlActivity", "time lapse interval " + mTimeLapseInterval);
                        }
                    }
                });
            } else {
                mTvTimeLapseHave.setVisibility(View.INVISIBLE);
            }
        } else if (configKey.equals("desqueeze")) {
            if (isUseSsp) {
                Float desqueeze_value = 1f;
                boolean isHorizontal = true;
                try{
                    // Reads the value by position: the first character is the orientation, the
                    // characters from index 2 up to the last one form the number, and the last
                    // character is dropped. For example, "H:1.33x" gives 1.33 horizontal. Values
                    // that fail to parse keep 1 and horizontal. If only the number fails to parse,
                    // the orientation also stays horizontal.
                    desqueeze_value = Float.valueOf(value.substring(2, value.length() - 1));
                   isHorizontal = "H".equalsIgnoreCase(value.substring(0, 1));
                }catch(Exception e){
                    e.printStackTrace();
                }
                mSspVideoView.setSqueeze(isHorizontal, desqueeze_value);
            }
        }else if(configKey.equalsIgnoreCase("wb")){
            mIsManualWb = "Manual".equalsIgnoreCase(value);
            mWbView.setEnabled(mIsManualWb);
            mTvColorTemp.setEnabled(mIsManualWb);
        }else if(configKey.equalsIgnoreCase("battery_voltage")){
            // The value is in tenths of a volt, so "125" shows as "12.5v". String.format uses the
            // default locale, which may print a comma.
            float batteryVolt= Float.valueOf(value) / 10f;
            String text = String.format("%.1f",batteryVolt) + "v";
            mTxtBattery.setText(text);
        }
    }

    private void safeShowPopupWindowAtLocation(PopupWindow popupWindow, View parent, int gravity,
                                               int x, int y) {
        // Nothing is shown while the activity is paused, so callers cannot assume the popup
        // appeared.
        if (mActivityPause) {
            return;
        }

        popupWindow.showAtLocation(parent,gravity,x,y);
    }
    /**
     * Only one setting popup exists at a time. The previous one is dismissed first, which runs its
     * dismiss listener. The size follows the video view width: 70% wide in landscape and 85% in
     * portrait, with the height equal to the width times the fraction resource. For example, a
     * landscape width of 1000 gives 700 px wide.
     */
    private PopupWindow getSliderPopupWindow() {
        if (mSettingPopupWindow != null) {
            mSettingPopupWindow.dismiss();
        }
        mSettingPopupWindow = new PopupWindow(this);
        int windowWidth = isUseSsp?mSspVideoView.getViewWidth():mVideoView.getWidth();
        Configuration mConfiguration = getResources().getConfiguration();
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float fraction = getResources().getFraction(R.fraction.popup_slider_window_heigth_ratio_landscape, 1, 1);
            mSettingPopupWindow.setWidth((int)(windowWidth*0.7f));
            mSettingPopupWindow.setHeight((int)(windowWidth*fraction));

        }else {

            float fraction = getResources().getFraction(R.fraction.popup_slider_window_heigth_ratio, 1, 1);
            mSettingPopupWindow.setWidth((int) (windowWidth * 0.85f));
            mSettingPopupWindow.setHeight((int) (windowWidth * fraction));

        }
        mSettingPopupWindow.setFocusable(true);
        mSettingPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        return mSettingPopupWindow;
    }

    /**
     * The option popup follows the same single-instance and sizing rules as the slider popup,
     * using the option fraction resources.
     */
    private PopupWindow getOptionPopupWindow() {
        if (mSettingPopupWindow != null) {
            mSettingPopupWindow.dismiss();
        }
        mSettingPopupWindow = new PopupWindow(this);
        int windowWidth = isUseSsp?mSspVideoView.getViewWidth():mVideoView.getWidth();
        Configuration mConfiguration = getResources().getConfiguration();
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float fraction = getResources().getFraction(R.fraction.popup_option_window_heigth_ratio_landscape, 1, 1);
            mSettingPopupWindow.setWidth((int)(windowWidth*0.7f));
            mSettingPopupWindow.setHeight((int)(windowWidth*fraction));

        }else {
            mSettingPopupWindow.setWidth((int) (windowWidth * 0.85f));
            float fraction = getResources().getFraction(R.fraction.popup_option_window_heigth_ratio, 1, 1);
            mSettingPopupWindow.setHeight((int) (windowWidth * fraction));
        }
        mSettingPopupWindow.setFocusable(true);
        mSettingPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        return mSettingPopupWindow;
    }

    private void checkAndShowConfigUpdateWindow() {
        // Does nothing while a current value is already showing. The main status config is used
        // only when mCurrentConfig is null, so an existing mCurrentConfig takes priority.
        if (mCurrentValueShowing) return;
        if(mCurrentConfig  == null ){
            mCurrentConfig = mMainStatus.getmConfigToBeShow();
        }
        if (mCurrentConfig != null) {
            if (mCurrentConfig.mKey.equalsIgnoreCase("brightness")) {
                showConfigSliderWindow();
            } else if (mCurrentConfig.mKey.equalsIgnoreCase("tint")) {
                showConfigSliderWindow();
            } else if (mCurrentConfig.mKey.equalsIgnoreCase("contrast")) {
                showConfigSliderWindow();
            } else if (mCurrentConfig.mKey.equalsIgnoreCase("lcd_backlight")) {
                showConfigSliderWindow();
            } else if (mCurrentConfig.mKey.equalsIgnoreCase("saturation")) {
                showConfigSliderWindow();
            } else if (mCurrentConfig.mKey.equalsIgnoreCase("ev")) {
                showConfigOptionWindow();
            } else if (mCurrentConfig.mKey.equalsIgnoreCase("iris")) {
                // Iris and mwb with no choices open nothing.
                if (mCurrentConfig.mChoices.size() > 0) {
                    showConfigOptionWindow();
                }
            } else if(mCurrentConfig.mKey.equalsIgnoreCase("mwb")) {
                if (mCurrentConfig.mChoices.size() > 0) {
                    showConfigOptionWindow();
                }
            }
            else {
                // Unknown keys still get the option window; the error log only records that they
                // reach this branch.
                showConfigOptionWindow();
                Log.e("ControlActivity", "not handle!!!");
            }
        }
    }

    private void showConfigOptionWindowList() {
        PopupWindow popupWindow = getOptionPopupWindow();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hidePopMenuContainer(false);
            }
        });
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.config_popup_option_list,
                null);
        popupWindow.setContentView(layout);
        if (mCurrentConfig == null) {
            return;
        }
        final OptionConfigAdapter adapter = new OptionConfigAdapter(this, mCurrentConfig, true);
        ListView list = (ListView) layout.findViewById(R.id.popup_config_list);
        // indexOf returns -1 when the current value is not among the choices.
        int showChoiceIndex = mCurrentConfig.mChoices.indexOf(mCurrentConfig.mCurrentValue);
        list.setAdapter(adapter);
        adapter.setSelection(showChoiceIndex);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the already-selected row does nothing and leaves the window open.
                if (adapter.getSelection() != position) {

                    final String newSettingValue ;
                    if(mCurrentConfig.mKey.equalsIgnoreCase("ev")){
                        // EV sends the value mapped from the row index instead of the choice text.
                        newSettingValue = CameraConfig.getActualEvByIndex(position)
                                ;
                    }else{
                        newSettingValue = mCurrentConfig.mChoices.get(position);
                    }

                    // The key and value are copied into finals because mCurrentConfig can change
                    // before the reply arrives.
                    final String fKey = mCurrentConfig.mKey;
                    final String fNewValue = newSettingValue;
                    mCameraController.setConfig(mCurrentConfig.mKey, newSettingValue, new CameraController.CameraRequestListener() {

                        @Override
                        public void OnRequestFinish(int httpReturnCode, int httpRetCode, Object returnData) {
                            if (httpReturnCode == 0 && httpRetCode == 200 && returnData != null) {
                                Log.d("ControlActivity", "set Config " + fKey + " value " + fNewValue + " return data " + returnData);
                                checkKeyForRestartStreaming(fKey);
                                if (fKey.equals("af_mode")) {
                                    setAfMode(fNewValue);
                                }

                                refreshUI();
                            } else {
                                ShowErrorToast(httpReturnCode, httpRetCode, -1);
                            }
                        }
                    });
                    // The popup closes at once and does not wait for the camera's reply.
                    popupWindow.dismiss();
                }
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hidePopupSlider();
                if(!isUseSsp) {
                    hidePopMenuContainer(false);
                }
                updateSystemWindowStatus();
            }
        });

        list.measure(0, 0);
        int measuredWidth = list.getMeasuredWidth();
        WindowManager wm = this.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // The width is at least a third of the screen width.
        int minWidth = outMetrics.widthPixels / 3;
        if (measuredWidth < minWidth) {
            measuredWidth = minWidth;
        }
        // The height allows eight rows of the measured list height plus 10 px each. For example, a
        // measurement of 60 gives 8 * 70 = 560 px.
        int height = (8) * (list.getMeasuredHeight() + 10);
        popupWindow.setWidth(measuredWidth);
        popupWindow.setHeight(height);
        safeShowPopupWindowAtLocation(popupWindow, mCenterViewContainer, Gravity.CENTER, 0, 0);
        // Scrolling happens after the show call, so the current choice is brought into view.
        list.smoothScrollToPosition(showChoiceIndex);
        list.setSelection(showChoiceIndex);
    }


}
