package com.nordevik.eserials;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.transition.Slide;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomSettingLayoutView;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.utils.Utils;
import com.nordevik.zstream.streamer.GLVideoView;
import com.papaya.camplayer.VideoView;

import java.net.HttpURLConnection;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Drives one camera: handles both the papaya and the zstream video views, camera events,
 * focus-frame touches, permissions and preference changes.
 */
public class ControlActivity extends Activity implements VideoView.OnStreamEventListener,
        VideoView.OnVideoSizeChangedListener,  CameraController.CameraEventListener,
        RectFrame.OnTouchPositionChangeListener, CustomFocusView.FocusViewCallback,
        EasyPermissions.PermissionCallbacks,
        com.nordevik.zstream.streamer.VideoView.OnStreamEventListener,
        com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener ,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private VideoView mVideoView;
    private GLVideoView mSspVideoView;

    private boolean isUseSsp = false;
    private CustomSettingLayoutView mCtrlSettingView;
    private String mVideoUrl;
    private boolean isMonitorOnly;
    private boolean mIsLiveviewStreaming;
    private boolean mIsProductcamera;

    private Configuration mConfiguration;

    private EagleSharedReference mReference;

    private View mAssistToolView;
    private String mStatusCaptureTiming;
    private String mStatusRecordTiming;
    private String mStatusRecordRemain;
    private boolean mStatusRecordCardFull;
    private int mStatusTimelapseHave;
    private int mStatusCameraMode;
    private TextView mTvRecordFileName;
    private TextView mTvLut;
    private TextView mTvResolution;
    private TextView mTvFps;
    private TextView mTvTemp;
    private ImageView mImgWifi;
    private TextView mTxtBattery;

    PopupWindow mCtrlSettingListPopUp;

    private ViewGroup mRootView;
    private boolean mCafEnable;
    boolean isZoomOut;

    private CameraController mCameraController;

    private CustomFocusView mCustomFocusView;
    private RectFrame mAfRectFrame;

    private boolean mStartTimeLapseCapturing;
    private boolean mPopMenuShowing;

    private View mCenterViewContainer;
    private View mCtrlGroupContainer; //container for control button group
    private View mAudioInfoContainer; //audio info etc
    private View landRecordContainer;

    ///// mf features /////
    private boolean mMfBtnContainerShowing;
    private View mMfBtnContainer;

    ////// focus2 features  /////////
    private boolean mFocus2ContainerShowing;
    private View mFocus2Container;

    private String proxy_file_name_;
    private boolean mEnableFaceDetectTimer;

    private Runnable mFaceDetectTimerRunnable;

    private GestureDetector mDetector;

    private CameraConfig mAfMode;

    private CameraConfig mCAFConfig;

    private void cafEnable(){

        // Any request failure, or a value other than "1" (case ignored), leaves CAF disabled.
        mCameraController.getConfig("caf", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpcode, Object obj) {
                if (error == 0 && httpcode == HttpURLConnection.HTTP_OK && obj != null){
                    CameraConfig config = (CameraConfig) obj;
                    if (config.mCurrentValue.equalsIgnoreCase("1")){
                        mCafEnable = true;
                    }else {
                        mCafEnable = false;
                    }
                }else {
                    mCafEnable = false;
                }
                Log.d("ControlActivity","CAF enabled "+mCafEnable);
            }
        });
    }

    private void setLensZoomAction(String action) {
        // Only failures are surfaced; a successful zoom needs no UI update.
        mCameraController.setLensZoomConfig(action, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int httpcode, Object obj) {
                if (error != 0 || httpcode != HttpURLConnection.HTTP_OK || obj == null) {
                    ShowErrorToast(error, httpcode, -1);
                }
            }
        });
    }

    @Override
    public void finish() {
        // Reports the finish before the activity actually finishes.
        AppActiveUtils.finish("ControlActivity");
        super.finish();
    }

    ////////////////////////////////===========Camera callback ===========//////////////////////////////

    @Override
    public void asyncUpdatePhotoTimelapseDuration(int duration) {
        // The mode pairs 65/66 and 17408/17664 swap on timelapse start and stop. In mode 17408 a
        // duration update only switches the mode and leaves the timing text as it was.
        if (mStatusCameraMode == 17408) {
            mStatusCameraMode = 17664;
            refreshUI();
        } else {
            mStatusCaptureTiming = CameraHelper.formatTimelapseTiming(duration);
            refreshUI();
            // True only when the camera reports a duration of 0.
            mStartTimeLapseCapturing = (0 == duration);
        }
    }

    @Override
    public void asyncUpdateAfResult(boolean isFocused, long normalTiles) {
        Log.i("ControlActivity", "asyncUpdateAfResult focused:" + isFocused + "tiles:" +  normalTiles);

        if (null != mAfRectFrame)
        {
            // The focus animation plays only while liveview is streaming; it is given the inverse
            // of isFocused.
            if (mIsLiveviewStreaming)
                mAfRectFrame.postFocusResultAnimation(!isFocused);

            // Tile results apply only in "Normal" AF mode.
            if (mAfMode != null && mAfMode.mCurrentValue.equals("Normal"))
            {
                mAfRectFrame.setNormalFocusedTiles(normalTiles);
            }
        }
    }

    /**
     * With no AF mode known yet nothing changes. The flag keeps the face runnable from being
     * posted twice; its first run is 1000 ms later.
     */
    private void checkNeedFaceDetect() {
        if (null == mAfMode) return;

        if (mAfMode.mCurrentValue.equals("Face") ) {
            if (!mEnableFaceDetectTimer) {
                mRootView.postDelayed(mFaceDetectTimerRunnable, 1000);
                mEnableFaceDetectTimer = true;
            }
        } else
        {
            disableFaceDetect();
        }
    }

    /**
     * The flag picks the action: true hides with animation if showing, else forces GONE; false
     * shows with animation if hidden, else just keeps it visible.
     */
    private void hideMfBtnContainer(boolean animate) {
        if (null == mMfBtnContainer) {
            mMfBtnContainerShowing = false;
            return;
        }

        if (animate && mMfBtnContainerShowing) {
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.mf_menu_container_dismiss);
            mMfBtnContainer.startAnimation(anim);
            mMfBtnContainer.setVisibility(View.GONE);
            mMfBtnContainerShowing = false;
        } else if(!animate && !mMfBtnContainerShowing) {
            // The MF and focus2 panels never show together; opening this one closes focus2 first.
            hideFocus2Container(true);
            mMfBtnContainer.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.mf_menu_container_display);
            mMfBtnContainer.startAnimation(anim);
            mMfBtnContainerShowing = true;
        } else if (!animate && mMfBtnContainerShowing) {
            mMfBtnContainer.setVisibility(View.VISIBLE);
        }else {
            mMfBtnContainer.setVisibility(View.GONE);
            mMfBtnContainerShowing = false;
        }

    }

    /**
     * The flag is a mode switch, not only an animation switch. true hides with animation if
     * showing, else forces GONE. false while hidden shows the operation guide and hides the MF
     * panel without showing this container. false while showing runs the CAF check.
     */
    private void hideFocus2Container(boolean animate) {
        if (null == mFocus2Container) {
            Log.d("ControlActivity", "No focus2 container");
            mFocus2ContainerShowing = false;
            return;
        }

        if (animate && mFocus2ContainerShowing) {
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.mf_menu_container_dismiss);
            mFocus2Container.startAnimation(anim);
            mFocus2Container.setVisibility(View.GONE);
            mFocus2ContainerShowing = false;
        } else if (!animate && !mFocus2ContainerShowing) {
            displayOperationGuide();
            hideMfBtnContainer(true);
        } else if (!animate && mFocus2ContainerShowing) {
            checkCAF();
        }
        else{
            mFocus2Container.setVisibility(View.GONE);
            mFocus2ContainerShowing = false;
        }
        // Every call with animate true clears the cached CAF config, whichever branch ran; a
        // missing container returns earlier and leaves it set.
        if (animate)
        {
            mCAFConfig = null;
        }
    }

    /**
     * Only acts when SSP is not in use. INVISIBLE keeps the menu's layout space, unlike the GONE
     * used by the MF and focus2 panels. Closing the menu also closes both of those panels.
     */
    private void hidePopMenuContainer(boolean animate) {

        if (!isUseSsp) {

            if (null == mCenterViewContainer) {
                mPopMenuShowing = false;
                return;
            }
            if (animate && mPopMenuShowing) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.pop_menu_dismiss);
                mCenterViewContainer.startAnimation(anim);
                mCenterViewContainer.setVisibility(View.INVISIBLE);
                hideFocus2Container(true);
                hideMfBtnContainer(true);
                mPopMenuShowing = false;
            } else if (!animate && !mPopMenuShowing) {

                mCenterViewContainer.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.pop_menu_display);
                mCenterViewContainer.startAnimation(anim);
                mPopMenuShowing = true;

            } else if (!animate && mPopMenuShowing) {
                mCenterViewContainer.setVisibility(View.VISIBLE);
            } else {
                mCenterViewContainer.setVisibility(View.INVISIBLE);
                mPopMenuShowing = false;
            }
        }
    }

    /**
     * show=true closes the camera control panel and restores the surrounding views; show=false
     * opens the panel only if it is currently GONE, so a second call does nothing. Non-product
     * cameras and monitor-only sessions never change anything here.
     */
    private void hideSlideSettingContainer(boolean show) {

        if (!mIsProductcamera){
            return;
        }
        if (isMonitorOnly){
            return;
        }

        if (show){
            Log.d("ControlActivity","hide setting container true");
            Slide animation;
            if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCtrlGroupContainer.setVisibility(View.VISIBLE);
                mCenterViewContainer.setVisibility(View.VISIBLE);
                mAudioInfoContainer.setVisibility(View.VISIBLE);
                animation = new Slide(Gravity.BOTTOM);
            } else {
                animation = new Slide(Gravity.RIGHT);
                mCtrlGroupContainer.setVisibility(View.GONE);
                mCenterViewContainer.setVisibility(View.VISIBLE);
                mAudioInfoContainer.setVisibility(View.VISIBLE);
                landRecordContainer.setVisibility(View.VISIBLE);
                mTvTemp.setVisibility(View.VISIBLE);
                mImgWifi.setVisibility(View.VISIBLE);
                mTxtBattery.setVisibility(View.VISIBLE);
                mTvLut.setVisibility(View.VISIBLE);
                mTvResolution.setVisibility(View.VISIBLE);
                mTvFps.setVisibility(View.VISIBLE);
            }
            animation.setDuration(200);
            mCtrlSettingView.setVisibility(View.GONE);/*相机控制面板*/

        }else {
            Log.d("ControlActivity","hide setting container fasle");
            if (mCtrlSettingView.getVisibility() == View.GONE) {

                Slide animation;
                if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mCtrlGroupContainer.setVisibility(View.GONE);
                    mCenterViewContainer.setVisibility(View.GONE);
                    mAudioInfoContainer.setVisibility(View.GONE);
                    animation = new Slide(Gravity.BOTTOM);
                } else {
                    animation = new Slide(Gravity.RIGHT);
                    mCtrlGroupContainer.setVisibility(View.GONE);
                    mCenterViewContainer.setVisibility(View.VISIBLE);
                    mAudioInfoContainer.setVisibility(View.VISIBLE);
                    landRecordContainer.setVisibility(View.GONE);
                    mTvTemp.setVisibility(View.INVISIBLE);
                    mImgWifi.setVisibility(View.INVISIBLE);
                    mTxtBattery.setVisibility(View.INVISIBLE);
                    mTvLut.setVisibility(View.INVISIBLE);
                    mTvResolution.setVisibility(View.INVISIBLE);
                    mTvFps.setVisibility(View.INVISIBLE);
                }
                animation.setDuration(200);
                mCtrlSettingView.setVisibility(View.VISIBLE);/*相机控制面板*/

            }
        }
    }

    /**
     * Resetting the flag lets checkNeedFaceDetect post the runnable again; clearing faces removes
     * drawn boxes.
     */
    private void disableFaceDetect() {
        mEnableFaceDetectTimer = false;
        mAfRectFrame.setFaces(null);
    }

    @Override
    public void asyncTemparetureChanged(int temp) {
        // Appends a degree sign, e.g. 45 shows as "45°C".
        mTvTemp.setText(temp + "\u00B0C");
    }

    @Override
    public void asyncStillStreamingReady() {
        // This check comes before the streaming guard, so the burst-save prompt runs on every
        // ready event, even while liveview is already up.
        if (mStatusCameraMode == 67) {
            prepareNetworking(R.string.ctrl_burst_capture_save);
        }

        if (mIsLiveviewStreaming) return;
        if (null != mVideoView && !isUseSsp) {
            // The flag is set before starting so repeated ready events never start liveview twice.
            mIsLiveviewStreaming = true;
            Log.d("ControlActivity", "asyncStillStreamingReady start liveview");
            mVideoView.startLiveView(mVideoUrl);
        }
    }

    @Override
    public void asyncTimelapseStarted() {
        if (mStatusCameraMode == 65) {
            mStatusCameraMode = 66;
            updateCtrlBtnBackground();
            // The file counter restarts on both start and stop; it counts files created while in
            // mode 66.
            mStatusTimelapseHave = 0;
        } else if (mStatusCameraMode == 17408) {
            mStatusCameraMode = 17664;
        }
        refreshUI();
    }


    @Override
    public void asyncTimelapseStoped() {
        if (mStatusCameraMode == 66) {
            mStatusCameraMode = 65;
            mStatusTimelapseHave = 0;
            mStatusCaptureTiming = null;
        } else if (mStatusCameraMode == 17664) {
            mStatusCameraMode = 17408;
        }

        updateCtrlBtnBackground();
        refreshUI();
    }

    /**
     * Null or empty gives the "unknown" string; "WVGA" in any case gives its localized label;
     * anything else is shown as received.
     */
    private String formatLocalMovieFmt(String fmt) {

        String formatted;
        if (null == fmt || fmt.equals("")) {
            formatted = null;
        } else if (fmt.equalsIgnoreCase("WVGA")) {
            formatted = getString(R.string.eagle_config_movie_format_wvga_p30);
        } else
            formatted = fmt;

        if (null == formatted) formatted = getString(R.string.common_unknwon);
        return formatted;
    }

    @Override
    public void asyncNewFileCreated(String fileName) {
        Log.d("ControlActivity", "asyncNewFileCreated " + fileName);

        if (mStatusCameraMode == 66) {
            // Counts files created during timelapse mode 66.
            mStatusTimelapseHave++;
        }
        if ( null != mSspVideoView )
        {
            if ( mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_RECORD_PROXY_IN_PHONE))
            {
                // Order matters: the running phone proxy is stopped, then the camera's new file
                // name is stored, then a new proxy starts and takes that name. This only runs when
                // an SSP view exists and proxy recording in the phone is enabled.
                startProxyRecording(false);
                proxy_file_name_ = fileName;
                startProxyRecording(true);
            }
        }

        // The file name label is shown only in landscape.
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTvRecordFileName.setVisibility(View.VISIBLE);
            mTvRecordFileName.setText(fileName);
        }
        refreshUI();
    }

    @Override
    public void asyncEventRecordEos(int type) {
        // Only event type 15 is handled. A remaining value of exactly "0" marks the card full and
        // fetches still-shot space instead of showing the stop dialog; any other string, e.g.
        // "00", counts as not full.
        if (type == 15) {
            if (!isMonitorOnly) {
                mCameraController.getRecordRemaining(new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int httpcode, Object obj) {
                        if (error != 0 || httpcode != HttpURLConnection.HTTP_OK || obj == null) {
                            AlertErrorDialog(error, httpcode);
                        } else {
                            mStatusRecordRemain = CameraHelper.formatRecordingRemain((String) obj);

                            if ("0".equals(((String) obj))){
                                mStatusRecordCardFull = true;
                                getStillRemaining();
                            }
                            else {
                                mStatusRecordCardFull = false;
                                AlertStopRecordDialog();
                            }
                            // Formatting null resets the recording timer text.
                            mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
                            refreshUI();
                        }
                    }
                });
            }
            // Hidden even in monitor-only sessions, where no remaining query is made.
            mTvRecordFileName.setVisibility(View.INVISIBLE);
        }
    }

    private void showSlideCtrlMenu() {
        // The popup is created once and reused on later calls.
        if (mCtrlSettingListPopUp == null) {
            mCtrlSettingListPopUp = new PopupWindow(this);
        }
    }

    ///////////////////////////////////////////////////////



    // Will call through {@code dispatchTouchEvent}
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures are offered to the detector first; only unconsumed events reach the default
        // handling.
        if (mDetector.onTouchEvent(event)) return true;

        return super.onTouchEvent(event);
    }

    /**
     * Zooms the SSP view only when the touch falls strictly inside the view's window bounds;
     * touches outside, or exactly on an edge, change nothing, and isZoomOut stays as it was. With
     * the view at x=100 and width 400, a touch at x=300 gives xRatio 0.5.
     */
    private void updateZoom( MotionEvent e, boolean zoomIn, float distanceX, float distanceY ) {

        int height = mSspVideoView.getViewHeight();
        int width = mSspVideoView.getViewWidth();

        int[] location = new int[2];
        mSspVideoView.getLocationInWindow(location);
        float x = e.getX();
        float y = e.getY();

        // event may be out of the view bounds
        if (x > location[0] && x < location[0] + width
        && y > location[1] && y < location[1] + height) {

            float xRatio = (x - location[0]) / width;
            float yRatio = (y - location[1]) / height;

            // zoomIn false starts a zoom centred on the touch ratios; zoomIn true pans by the
            // scroll distance as a fraction of the view size, e.g. distanceX 40 on width 400 pans
            // 0.1.
            if (!zoomIn) {
                mSspVideoView.setZoomStatus(true, xRatio, yRatio);
            } else {
                mSspVideoView.onZoomScroll(distanceX/width, distanceY/height);
            }
            isZoomOut = true;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("ControlActivity", "shared preference changed ");
        if ( EagleSharedReference.REF_KEY_LOOKS_TYPE.equals(key)){
            updateLookStatus();
        }else if ( EagleSharedReference.REF_KEY_ASSIST_TOOL_TYPE.equals(key)
                || EagleSharedReference.REF_KEY_PEAK_COLOR.equals(key)
                || EagleSharedReference.REF_KEY_PEAK_SENSITIVITY.equals(key)
                || EagleSharedReference.REF_KEY_PEAK_MODE.equals(key)
                || EagleSharedReference.REF_KEY_SINGLECOLOR_MODE.equals(key) ){
            updateNativeAssistToolStatus();
        }else if (EagleSharedReference.REF_KEY_SCOPE_TOOL_TYPE.equals(key)
                || EagleSharedReference.REF_KEY_SCOPE_TOOL_WORK_ON.equals(key) ){
            updateScopeStatus();
        }else if (EagleSharedReference.REF_KEY_GRIDS_ON.equals(key) ) {
            int switcher = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_GRIDS_ON);
            // Preferences store string resource ids, not text, so on/off is a resource id
            // comparison.
            boolean on = (switcher  == R.string.setting_switch_on);
            Log.d("ControlActivity","turn on grid view "+on+" val "+switcher);
            mCustomFocusView.setGridVisibility(on);
        }else if (EagleSharedReference.REF_KEY_CENTER_MASK_ON.equals(key) || EagleSharedReference.REF_KEY_CENTER_MASK_COLOR.equals(key) ){

            boolean onOff  = (mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_CENTER_MASK_ON) == R.string.setting_switch_on) ;
            final int colorId  = Utils.mappingColorStringToColorId(mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_CENTER_MASK_COLOR));
            mCustomFocusView.setCenterMaskAttr(onOff, colorId);

        }else if (EagleSharedReference.REF_KEY_FRAME_LINE_TYPE.equals(key) || EagleSharedReference.REF_KEY_FRAME_LINE_COLOR.equals(key) ) {

            int lineType      = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_FRAME_LINE_TYPE)  ;
            final int colorId = Utils.mappingColorStringToColorId(mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_FRAME_LINE_COLOR));
            mCustomFocusView.setFrameLineAttr(lineType, colorId);

        }else if (EagleSharedReference.REF_KEY_BEAUTY_TYPE.equals(key)
                || EagleSharedReference.REF_KEY_BEAUTY_EYE.equals(key)
                || EagleSharedReference.REF_KEY_BEAUTY_CHEEK.equals(key)
                || EagleSharedReference.REF_KEY_BEAUTY_WHITE.equals(key)
                || EagleSharedReference.REF_KEY_BEAUTY_SMOOTH.equals(key)){
            updateBeautyStatus();
        }else if (EagleSharedReference.REF_KEY_RECORD_PROXY_IN_PHONE.equals(key)){

        }

    }

    /**
     * Maps a stored string resource id to the native assist index; an unknown id is logged and
     * falls through to -1.
     */
    int mappingAssistPreferenceToType(int selectRes) {
        switch (selectRes) {
            case R.string.setting_switch_off:
                return 0;
            case R.string.tools_false_color:
                return 1;
            case R.string.tools_zebra:
                return 2;
            case R.string.tools_peak:
                return 3;
            case R.string.tools_single_color:
                return 4;
            default:
                Log.d("ControlActivity", "input unkonw res id for assist type " + selectRes);
        }
        return -1;
    }

    /**
     * Same scheme as the assist mapping: unknown ids give -1.
     */
    int mappingPeakMode(int selectRes) {
        switch (selectRes) {
            case R.string.peak_normal:
                return 0;
            case R.string.peak_grey:
                return 1;
            case R.string.peak_black:
                return 2;
            default:
                Log.d("ControlActivity", "input unkonw res id for peak mode " + selectRes);
        }
        return -1;
    }

    int mappingPeakColor(int selectRes) {
        switch (selectRes) {
            case R.string.color_red:
                return 0;
            case R.string.color_green:
                return 1;
            case R.string.color_blue:
                return 2;
            case R.string.color_orange:
                return 3;
            default:
                Log.d("ControlActivity", "input unkonw res id for peak color " + selectRes);
        }
        return -1;
    }

    int mappingPeakSensitivty(int selectRes) {
        switch (selectRes) {
            case R.string.eagle_config_caf_sensitivity_high:
                return 0;
            case R.string.eagle_config_caf_sensitivity_middle:
                return 1;
            case R.string.eagle_config_caf_sensitivity_low:
                return 2;
            default:
                Log.d("ControlActivity", "input unkonw res id for peak senstiity " + selectRes);
        }
        return -1;
    }

    /**
     * Map the assist tool setting to SSP setting
     */
    private void updateNativeAssistToolStatus() {
        int assistType = mappingAssistPreferenceToType(mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_ASSIST_TOOL_TYPE));

        if (assistType == -1) {
            Log.e("ControlActivity", "error get assist type ");
            mAssistToolView.setActivated(false);
            return;
        }

        // Five zero-filled slots: single colour uses slot 0, peaking slots 0 to 2, zebra slots 0
        // to 3; false colour and off send all zeros.
        int[] params = new int[5];

        // 4: single color, 3: peaking, 2: zebra, 0: none
        if(assistType == 4){
            params[0] = mappingSingleColor(mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_SINGLECOLOR_MODE));
            if ( params[0]   == -1 ){
                Log.e("ControlActivity", "get single color res error ");
                return;
            }
        } else if (assistType == 3){
            //peak colorID
            int peakcolor = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_PEAK_COLOR);
            //peak sensitivity
            int peaksensity = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_PEAK_SENSITIVITY);
            params[0] = mappingPeakMode(mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_PEAK_MODE));
            params[1] = mappingPeakColor(peakcolor);
            params[2] = mappingPeakSensitivty(peaksensity);

            if ( params[0]  == -1  || params[1] == -1 || params[2] == -1 ){
                Log.e("ControlActivity", "get peak parameters error  ");
                return;
            }
        } else if (assistType == 2) {
            params[0] = 0;
            params[1] = 50;
            params[2] = 55;
            params[3] = 100;
        }
        mAssistToolView.setActivated(true);
        // Type 0 still reaches SSP so the native tool is switched off, but the button shows
        // inactive.
        if (assistType == 0) {
            mAssistToolView.setActivated(false);
        }
        mSspVideoView.setAssistStatus(assistType, params);
    }
}
