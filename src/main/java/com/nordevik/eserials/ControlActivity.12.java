package com.nordevik.eserials;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaActionSound;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomScrollView;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.papaya.camplayer.VideoView;

import pub.devrel.easypermissions.EasyPermissions;

public class ControlActivity extends Activity implements
        VideoView.OnStreamEventListener,
        VideoView.OnVideoSizeChangedListener,
        CameraController.CameraEventListener,
        RectFrame.OnTouchPositionChangeListener,
        CustomFocusView.FocusViewCallback,
        EasyPermissions.PermissionCallbacks,
        com.nordevik.zstream.streamer.VideoView.OnStreamEventListener,
        com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private EagleSharedReference mReference;
    private ViewGroup mRootView;

    private View mCenterViewContainer;
    private ImageButton mBtnStartStop;
    private TextView mTvResolution;
    private TextView mTvTimeTiming;
    private TextView mTvTimeRemain;
    private ImageView mImgBattery;

    private TextView mTvCurrentValue;
    private TextView mTvCurrentValueSubTitle;
    private View mCurrentValueContainer;

    private boolean mCurrentValueShowing;

    // MF & AF
    private CustomFocusView mCustomFocusView;
    private RectFrame mAfRectFrame;
    private CustomScrollView mCustomScrollView;

    private int mBattery;

    private boolean mIsLiveviewStreaming;
    private CameraController mCameraController;
    private PopupWindow mSettingPopupWindow;

    private boolean isUseSsp = false;

    // States
    private int mStatusCameraMode;
    private boolean mIsMagnified;
    private boolean mRtmping;

    private CameraConfig mCurrentConfig;
    private CameraConfig mAfMode;

    private boolean mStartBurstCapturing;

    private boolean mModeChanged;
    private boolean mDoubleTap;
    private DelayFocusRunnable mDelayAfTileRunnable;

    private boolean mIsMF;
    private boolean mIsRequestingMagnified;

    private Handler mHandler;
    private Runnable mHideConfigSliderRunnable;
    private Runnable mUpdateConfigSliderRunnable;


    /**
     * Shows the choices of mCurrentConfig as a grid; selecting a different item sends it to the
     * camera and closes the popup.
     */
    private void showConfigOptionWindow() {

        final PopupWindow popupWindow = getOptionPopupWindow();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hidePopMenuContainer(false);
            }
        });
        RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(ControlActivity.this)
                .inflate(R.layout.config_popup_option_window, null);
        popupWindow.setContentView(contentView);

        // The content view is already attached, but with no config the popup is never shown.
        if (mCurrentConfig == null) {
            return;
        }
        final OptionConfigAdapter adapter = new OptionConfigAdapter(this, mCurrentConfig);

        final GridView gridView = (GridView) contentView.findViewById(R.id.confGridGrid);

        // Title
        TextView tvSettingTitle = (TextView) contentView.findViewById(R.id.configTitle);
        tvSettingTitle.setText(formatLocaleStringForConfigKey(mCurrentConfig.mKey));

        // Config Options
        gridView.setVerticalScrollBarEnabled(true);
        // index is -1 when mCurrentValue is not in mChoices, and that -1 is passed to the adapter
        // and the grid.
        int index = mCurrentConfig.mChoices.indexOf(mCurrentConfig.mCurrentValue);
        adapter.setSelection(index);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Tapping the item that is already selected sends nothing and leaves the popup
                // open.
                if (adapter.getSelection() != position) {
                    String actualValue;

                    // EV
                    if (mCurrentConfig.mKey.equalsIgnoreCase("ev")) {
                        actualValue = CameraConfig.getActualEvByIndex(position);
                    } else {
                        actualValue = mCurrentConfig.mChoices.get(position);
                    }
                    // Key and value are copied now because dismissing below runs hidePopupSlider,
                    // which sets mCurrentConfig to null before the response arrives.
                    final String fKey = mCurrentConfig.mKey;
                    final String fNewValue = actualValue;

                    mCameraController.setConfig(mCurrentConfig.mKey, actualValue, new CameraController.CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int errorCode, int statusCode, Object result) {
                            // A request counts as successful only with errorCode 0, HTTP status
                            // 200 and a non-null result.
                            if ((errorCode == 0) && (statusCode == 200) && (result != null)) {
                                if (fKey.equals("af_mode")) {
                                    setAfMode(fNewValue);
                                }
                                refreshUI();
                            } else {
                                ShowErrorToast(errorCode, statusCode, -1);
                            }
                        }
                    });
                    // The popup closes as soon as the request is sent; the outcome is handled only
                    // in the callback.
                    popupWindow.dismiss();
                }
            }
        });

        // setting dialog dismiss listener
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hidePopupSlider();
                // The menu container is hidden only when isUseSsp is false.
                if (!isUseSsp) {
                    hidePopMenuContainer(false);
                }
                updateSystemWindowStatus();
            }
        });
        gridView.smoothScrollToPosition(index);
        gridView.setSelection(index);


        safeShowPopupWindowAtLocation(popupWindow, mCenterViewContainer, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows a slider for the numeric config in mCurrentConfig; the value is sent to the camera
     * when the popup is dismissed.
     */
    private void showConfigSliderWindow() {
        PopupWindow popupWindow = getSliderPopupWindow();

        RelativeLayout contentView;

        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.config_popup_slider_window_land, null);
        } else {
            contentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.config_popup_slider_window, null);
        }
        popupWindow.setContentView(contentView);

        // The layout is chosen by orientation before this check; with no config the method returns
        // without showing anything.
        if (mCurrentConfig == null) {
            return;
        }

        // init UI
        mTvCurrentValue.setText(CameraConfig.valueOf(mCurrentConfig, mCurrentConfig.mIntValue));
        mTvCurrentValueSubTitle.setText(formatLocaleStringForConfigKey(mCurrentConfig.mKey));


        ImageView configSeekMaxImg = (ImageView) contentView.findViewById(R.id.configSeekMaxImg);
        ImageView configSeekMinImg = (ImageView) contentView.findViewById(R.id.configSeekMinImg);


        // brightness, contrast, saturation, tint, back light
        if (mCurrentConfig.mKey.equalsIgnoreCase("brightness")) {
            // brightness
            configSeekMaxImg.setImageResource(R.drawable.ctrl_slider_brightness_max);
            configSeekMinImg.setImageResource(R.drawable.ctrl_slider_brightness_min);
        } else if (mCurrentConfig.mKey.equalsIgnoreCase("contrast")) {
            // contrast
            configSeekMaxImg.setImageResource(R.drawable.ctrl_slider_contrast_max);
            configSeekMinImg.setImageResource(R.drawable.ctrl_slider_contrast_min);
        } else if (mCurrentConfig.mKey.equalsIgnoreCase("saturation")) {
            // saturation
            configSeekMaxImg.setImageResource(R.drawable.ctrl_slider_saturation_max);
            configSeekMinImg.setImageResource(R.drawable.ctrl_slider_saturation_min);
        } else if (mCurrentConfig.mKey.equalsIgnoreCase("tint")) {
            // tint
            configSeekMinImg.setImageResource(R.drawable.ctrl_slider_tint_min);
            configSeekMaxImg.setImageResource(R.drawable.ctrl_slider_tint_max);
        } else if (mCurrentConfig.mKey.equalsIgnoreCase("lcd_backlight")) {
            // back light control
            configSeekMaxImg.setImageResource(R.drawable.ctrl_slider_tint_backlight_max);
            configSeekMinImg.setImageResource(R.drawable.ctrl_slider_tint_backlight_min);
        }   else {
            // Unlisted keys keep the end images from the layout.
            Log.e("ControlActivity","not handle!!!");
        }


        SeekBar seekBar = (SeekBar) contentView.findViewById(R.id.configSeekBar);
        if (mCurrentConfig.mKey.equalsIgnoreCase("tint")) {
            // Tint slider covers the raw range mMax - mMin, one position per unit; the label below
            // shows progress - 100.
            seekBar.setMax(mCurrentConfig.mMax - mCurrentConfig.mMin);
        } else if (mCurrentConfig.mKey.equalsIgnoreCase("lcd_backlight")) {
            // Lcd_backlight slider positions are steps between mMin and mMax, using integer
            // division. For example, mMin 1, mMax 10 and mStep 1 give a max of 9. An mStep of 0
            // throws ArithmeticException here.
            seekBar.setMax((mCurrentConfig.mMax - mCurrentConfig.mMin) / mCurrentConfig.mStep);
        } else {
            // Keys other than tint and lcd_backlight use a fixed 0..100 slider.
            seekBar.setMax(100);
        }

        seekBar.setProgress(CameraConfig.intValueOf(mCurrentConfig, mCurrentConfig.mIntValue));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Auto-hide starts 2000 ms after the finger lifts; onStartTrackingTouch cancels it
                // so the slider stays while dragging.
                mRootView.postDelayed(mHideConfigSliderRunnable, 2000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mRootView.removeCallbacks(mHideConfigSliderRunnable);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (mCurrentConfig.mKey.equalsIgnoreCase("tint")) {
                    // Tint label is offset by 100, so progress 100 reads 0 and progress 0 reads
                    // -100.
                    mTvCurrentValue.setText(String.valueOf(progress - 100));
                } else if (mCurrentConfig.mKey.equalsIgnoreCase("lcd_backlight")) {
                    // Backlight label is one-based, so progress 0 reads 1.
                    mTvCurrentValue.setText(String.valueOf(progress + 1));
                } else {
                    mTvCurrentValue.setText(String.valueOf(progress));
                }

                // temp update
                mCurrentConfig.mIntValue = CameraConfig.getUiValue(mCurrentConfig, (float) progress);
                mCurrentConfig.mCurrentValue = String.valueOf(CameraConfig.getUiValue(mCurrentConfig, (float) progress));

                // Each change cancels the pending update and reposts it, so it runs only once
                // progress has been still for 1000 ms.
                mRootView.removeCallbacks(mUpdateConfigSliderRunnable);
                mRootView.postDelayed(mUpdateConfigSliderRunnable, 1000L);
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingPopupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // hidePopupSlider clears mCurrentConfig, so the config is read and sent before
                // hidePopupSlider runs below; swapping these steps sends nothing.
                if (mCurrentConfig != null) {
                    mCameraController.setConfig(mCurrentConfig.mKey, mCurrentConfig.mCurrentValue, new CameraController.CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int errorCode, int statusCode, Object result) {
                            if ((errorCode == 0) && (statusCode == 200) && (result != null)) {
                                // success: nothing to do
                            } else {
                                ShowErrorToast(errorCode, statusCode, -1);
                            }
                        }
                    });
                }

                hidePopupSlider();
                updateSystemWindowStatus();
            }
        });

        showPopupSlider();

        safeShowPopupWindowAtLocation(popupWindow, mCenterViewContainer, Gravity.CENTER, 0, 0);
    }


    /**
     * Acts only in record mode. Magnify is left and live view is stopped before the capture
     * request; live view, networking state and UI are restored only when the capture succeeds.
     */
    private void startStillCaptureInRecMode() {
        if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            prepareNetworking(R.string.ctrl_capture);
            // force to update camera mode to state of immediately
            refreshUI();

            if (mIsMagnified) {
                // The exit-magnify result is not awaited; the capture goes out right after.
                mCameraController.exitMagnify(null);
            }

            // stop liveview
            stopLiveView();

            // shutter sound
            if (mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_SHUTTER_SOUND) ==
                    R.string.setting_switch_on) {
                new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
            }

            mCameraController.capture(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int statusCode, Object result) {
                    if ((errorCode == 0) && (statusCode == 200) && (result != null)) {
                        startLiveView();
                        finishNetworking();
                        refreshUI();
                    } else {
                        ShowErrorToast(errorCode, statusCode, R.string.ctrl_fail_to_capture);
                    }
                }
            });
        }
    }

    /**
     * Picks the start/stop button image from the camera mode code; unknown capture codes get the
     * plain capture image.
     */
    private void updateCtrlBtnBackground() {
        if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
            if (mStatusCameraMode == 67) {
                // Only mode 67 has a burst image, and only while mStartBurstCapturing is set.
                if(mStartBurstCapturing){
                    mBtnStartStop.setImageResource(R.drawable.ctrl_capture_burst_state_list);
                }else {
                    mBtnStartStop.setImageResource(R.drawable.ctrl_capture_state_list);
                }
            } else if (mStatusCameraMode == 66) {
                mBtnStartStop.setImageResource(R.drawable.ctrl_record_stop_state_list);
            } else if (mStatusCameraMode == 65) {
                mBtnStartStop.setImageResource(R.drawable.ctrl_record_start_state_list);
            } else if (mStatusCameraMode == 17408) {
                mBtnStartStop.setImageResource(R.drawable.ctrl_capture_state_list);
            } else if (mStatusCameraMode == 17664) {
                mBtnStartStop.setImageResource(R.drawable.ctrl_capture_state_list);
            } else {
                mBtnStartStop.setImageResource(R.drawable.ctrl_capture_state_list);
            }

        } else if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            // scroll view disable
            if (mStatusCameraMode == 17) {
                mCustomScrollView.setEnable(false);
                mBtnStartStop.setImageResource(R.drawable.ctrl_record_stop_state_list);
            } else {
                mBtnStartStop.setImageResource(R.drawable.ctrl_record_start_state_list);
            }
        } else {
            mBtnStartStop.setImageResource(R.drawable.ctrl_record_start_state_list);
        }
    }

    /**
     * Clamps mBattery to 0..100 in place, then maps it to image levels 0..5.
     */
    private void updateBatteryBackground() {
        if (mBattery >= 100) {
            mBattery = 100;
        } else if (mBattery <= 0) {
            mBattery = 0;
        }

        // one image level per 20 percent
        int index = mBattery / 20;
        mImgBattery.setImageLevel(index);
        mImgBattery.setVisibility(View.VISIBLE);
    }



    private void updateUiInfoTextviewVisibility(boolean state) {
        mTvResolution.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
        mTvTimeRemain.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
        mTvTimeTiming.setVisibility(!state ? View.INVISIBLE : View.VISIBLE);
    }



    /**
     * Fetches the config and opens the update window for it; the MF and menu containers are hidden
     * right away, without waiting for the response.
     */
    private void showConfigPopup(String key) {
        mCameraController.getConfig(key, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int statusCode, Object result) {
                if ((errorCode == 0) && (statusCode == 200) && (result != null)) {
                    mCurrentConfig = (CameraConfig) result;
                    checkAndShowConfigUpdateWindow();
                } else {
                    ShowErrorToast(errorCode, statusCode, -1);
                }
            }
        });

        hideMfBtnContainer(true);
        hidePopMenuContainer(true);
    }

    /**
     * Like showConfigPopup, but opens the list window and leaves the containers as they are.
     */
    private void showConfigPopupList(String key) {
        mCameraController.getConfig(key, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int statusCode, Object result) {
                if ((errorCode == 0) && (statusCode == 200) && (result != null)) {
                    mCurrentConfig = (CameraConfig) result;
                    showConfigOptionWindowList();
                } else {
                    ShowErrorToast(errorCode, statusCode, -1);
                }
            }
        });
    }

    private void showPopupSlider() {
        mCurrentValueShowing = true;
        mCurrentValueContainer.setVisibility(View.VISIBLE);
        hideMfBtnContainer(true);
    }

    /**
     * Clearing mCurrentConfig here is what both dismiss listeners depend on. Any config popup
     * opened afterwards needs a fresh getConfig result.
     */
    private void hidePopupSlider() {
        mCurrentConfig = null;
        mCurrentValueShowing = false;
        mCurrentValueContainer.setVisibility(View.INVISIBLE);
        hideMfBtnContainer(true);
        hideFocus2Container(true);
        hidePopMenuContainer(true);
    }

    // Localized title for a config key, or null when the key is unknown.
    private String formatLocaleStringForConfigKey(String key) {
        if (key == null) {
            return null;
        }
        if (key.equalsIgnoreCase("brightness")) {
            return getResources().getString(R.string.eagle_config_k_brightness);
        }
        if (key.equalsIgnoreCase("contrast")) {
            return getResources().getString(R.string.eagle_config_k_contrast);
        }
        if (key.equalsIgnoreCase("saturation")) {
            return getResources().getString(R.string.eagle_config_k_saturation);
        }
        if (key.equalsIgnoreCase("sharpness")) {
            return getResources().getString(R.string.eagle_config_k_sharpness);
        }
        if (key.equalsIgnoreCase("ev")) {
            return getResources().getString(R.string.eagle_config_k_ev);
        }
        if (key.equalsIgnoreCase("mwb")) {
            return getResources().getString(R.string.eagle_config_k_wb);
        }
        if (key.equalsIgnoreCase("movfmt")) {
            return getResources().getString(R.string.eagle_config_k_mov_format);
        }
        if (key.equalsIgnoreCase("photosize")) {
            return getResources().getString(R.string.eagle_config_k_photo_size);
        }
        if (key.equalsIgnoreCase("iso")) {
            return getResources().getString(R.string.eagle_config_k_iso);
        }
        if (key.equalsIgnoreCase("wb")) {
            return getResources().getString(R.string.eagle_config_k_white_balance);
        }
        if (key.equalsIgnoreCase("flicker")) {
            return getResources().getString(R.string.eagle_config_k_flicker);
        }
        if (key.equalsIgnoreCase("meter_mode")) {
            return getResources().getString(R.string.eagle_config_k_metering);
        }
        if (key.equalsIgnoreCase("af_mode")) {
            return getResources().getString(R.string.eagle_config_k_af_mode);
        }
        if (key.equalsIgnoreCase("iris")) {
            return getResources().getString(R.string.eagle_config_k_iris);
        }
        if (key.equalsIgnoreCase("tint")) {
            return getResources().getString(R.string.eagle_config_k_tint);
        }
        if (key.equalsIgnoreCase("lcd_backlight")) {
            return getResources().getString(R.string.eagle_config_k_back_light_control_slide);
        }
        return null;
    }

    @Override
    public void onTileChanged(View tileView, int index) {
        Log.i("ControlActivity","index:"+index);
        // Both flags are reset on every tile change, even when a guard below returns early.
        mModeChanged = false;
        mDoubleTap = false;
        if (CameraHelper.isPlaybackMode(mStatusCameraMode)) {
            return;
        }
        // In mode 66, taps are ignored while a magnify request is pending.
        if ((mStatusCameraMode == 66) && mIsRequestingMagnified) {
            // ignore AF event when requesting magnify
            return;
        }
        if (mIsMagnified) {
            return;
        }
        if (!mIsLiveviewStreaming) {
            return;
        }
        if (mAfMode == null) {
            return;
        }
        if (mIsMF) {
            mAfRectFrame.showFrame();
        }

        // refresh the AF area when the first tile is picked outside "Normal" AF mode
        if ((index == 0) && !mAfMode.mCurrentValue.equals("Normal")) {
            getAfArea();
        }

        // Debounce: only the last tile picked within 300 ms gets a DelayFocusRunnable.
        if (mDelayAfTileRunnable != null) {
            mHandler.removeCallbacks(mDelayAfTileRunnable);
        }

        mDelayAfTileRunnable = new DelayFocusRunnable(index);
        mHandler.postDelayed(this.mDelayAfTileRunnable, 300);
    }


    @Override
    public void onPositionDoubleClick(View tileView, float xRatio, float yRatio) {

        Log.d("ControlActivity", "onTileChanged, double");

        // Set before the guards, so a double tap is recorded even when it is ignored.
        mDoubleTap = true;

        // have sent request or is requesting, just return.
        if (mIsRequestingMagnified) {
            return;
        }

        if (mRtmping) {
            return;
        }

        if (!mIsLiveviewStreaming) {
            return;
        }

        if (mIsRequestingMagnified) {
            return;
        }
        if ((mStatusCameraMode == 17) || CameraHelper.isPlaybackMode(mStatusCameraMode)) {
            return;
        } else if (mStatusCameraMode == 17664) {
            return;
        }

        stopLiveView();
        // Set before sending, so further double taps return early until the callback clears it.
        // Live view is stopped first and restarted in both branches of the callback.
        mIsRequestingMagnified = true;

        // exit magnify mode
        if (mIsMagnified) {
            mCameraController.exitMagnify(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int statusCode, Object result) {
                    if ((errorCode == 0) && (statusCode == 200) && (result != null)) {
                        startLiveView();
                        mIsRequestingMagnified = false;
                        getFocusMethod();
                        // When exiting fails, mIsMagnified stays true and the MF button is left as
                        // it is.
                        mIsMagnified = false;
                        showMFBtn(false);
                    } else {
                        ShowErrorToast(errorCode, statusCode, -1);
                        startLiveView();
                        mIsRequestingMagnified = false;
                        getFocusMethod();
                    }
                    refreshUI();
                }
            });
        } else {
            // Ratios are scaled to a 0..1000 grid and truncated. For example, 0.25 and 0.5 give
            // (250, 500).
            mCameraController.magnifyPosition(new Point((int) (xRatio * 1000.0), (int) (yRatio * 1000.0)), new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int statusCode, Object result) {
                    if ((errorCode == 0) && (statusCode == 200) && (result != null)) {
                        startLiveView();
                        mIsMagnified = true;
                        mAfRectFrame.forceDismissFrame();
                        showMFBtn(true);
                    } else {
                        ShowErrorToast(errorCode, statusCode, -1);
                        startLiveView();
                    }
                    // Cleared on success and on failure, so a new double tap is possible after
                    // either outcome.
                    mIsRequestingMagnified = false;
                    refreshUI();
                }
            });
        }
    }



    /**
     * Sets mIsMF from the focus config's current value ("MF" means manual) and passes it to the AF
     * frame and focus view.
     */
    private void updateFocusMethod(CameraConfig cameraConfig) {
        // Avatar cameras are always treated as MF, and the AF frame and focus view are not
        // updated.
        if (CameraController.cameraInfo.isAvatar()) {
            mIsMF = true;
            return;
        }
        if (cameraConfig.mCurrentValue.equals("MF")) {
            mIsMF = true;
            mAfRectFrame.setfocusMethod(true);
            mCustomFocusView.setFocusMode(mIsMF);
        } else {
            mIsMF = false;
            mAfRectFrame.setfocusMethod(false);
            mCustomFocusView.setFocusMode(mIsMF);
        }
    }
}
