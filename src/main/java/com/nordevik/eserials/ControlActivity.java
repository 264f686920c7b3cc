/*
 * Runs the camera-control screen: it plays the preview stream, mirrors camera settings and state
 * in views, and sends settings, mode switches, captures and recordings through the shared
 * CameraController. onCreate picks the stream path and calls setupUI; onResume takes wake and
 * Wi-Fi locks, builds the stream URL, registers for camera events and calls ensureCameraConnected,
 * which opens a session, reads the mode and syncs status. Request replies and async camera events
 * write the mStatus fields and flags, then call refreshUI, which derives every enabled state from
 * them. Shared-preference changes drive the overlays on the GL preview view.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.MediaActionSound;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.transition.Slide;
import com.iv.ant.AntAgent;
import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomLiveListDialog;
import com.nordevik.custom.CustomRouterInfoDialog;
import com.nordevik.custom.CustomScrollView;
import com.nordevik.custom.CustomSettingLayoutView;
import com.nordevik.custom.VerticalSeekBar;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.eserials.controller.CameraInfo;
import com.nordevik.eserials.gallery.GalleryActivity;
import com.nordevik.httplib.HttpError;
import com.nordevik.jpush.JPushReceiver;
import com.nordevik.upgrade.CameraFirmware;
import com.nordevik.utils.AudioController;
import com.nordevik.utils.DeviceManager;
import com.nordevik.utils.SupportUtils;
import com.nordevik.utils.Utils;
import com.nordevik.zstream.streamer.GLVideoViewMulti;
import com.otaliastudios.cameraview.preview.HistView;
import com.papaya.camplayer.VideoView;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the event interfaces of both preview view classes, the camera controller, the AF
 * frame, the focus view, the permission library and shared preferences, so each of those objects
 * is handed this activity directly as its listener and calls back into the methods below.
 */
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

    private static final String TAG = "ControlActivity";
    /**
     * permission request code
     */
    public static final int PERMISSION_CONTROL = 195;

    /**
     * 2 seconds to hide PopupWindow
     */
    static final int POPUP_WINDOW_DEFAULT_HIDE_TIMEOUT = 2000;
    /**
     * 1 second to update PopupWindow
     */
    static final int POPUP_WINDOW_DEFAULT_UPDATE_TIMEOUT = 1000;

    /**
     * PopupWindow width ratio
     */
    static final float POPUP_WINDOW_WIDTH_RATIO = 0.85f;
    /**
     * These hold the same factors the popup builders apply as literals: 0.85 of the preview width
     * in portrait and 0.7 in landscape.
     */
    static final float POPUP_WINDOW_WIDTH_RATIO_LANDSCAPE = 0.70f;
    static final float POPUP_WINDOW_GALLERY_WIDTH_RATIO = 0.8f;
    static final float POPUP_WINDOW_GALLERY_HEIGTH_RATIO = 0.7f;

    /**
     * preview view widget
     */
    private VideoView mVideoView;
    /**
     * GL preview view. It is shown only when isUseSsp is set, yet RTMP, volume, zoom, squeeze,
     * LUT, scope, assist and beauty calls go to it on either path, and stopLiveView uses it
     * whenever mVideoView is null or isUseSsp is set.
     */
    private GLVideoViewMulti mSspVideoView = null;
    /**
     * controller for all camera settings
     */
    private CameraController mCameraController;

    /**
     * Read in onCreate for the device model property, which decides whether setupUI runs in
     * onCreate or in onResume.
     */
    private DeviceManager mDeviceManager;
    /**
     * Static, so the selected mode label outlives this instance; setupUI hands it back to the
     * rebuilt scroll view, and scroll events and mode replies keep it in step with the selected
     * item.
     */
    private static String mScrollMode = null;

    /**
     * device name
     */
    private String mDevName;
    /**
     * preview stream url and proxy file info
     */
    private String mVideoUrl, proxy_file_name_, proxy_file_path_;
    private boolean isUseSsp = false;
    /**
     * Starts true and onCreate only assigns true again. While set, tap focus goes through
     * CustomFocusView instead of RectFrame, the scroll listener sends no mode switch,
     * queryRtmpStatus returns at once, and preference changes are observed.
     */
    private boolean useEclispeAPI = true;

    private ImageView mBtnShutdown;
    private ImageButton mBtnSetting, mBtnGallery;

    private ImageButton mBtnSnapShot, mBtnStartStop, mBtnPopMenu;
    private View mBtnLive;

    /**
     * progress info text and its message resource
     */
    private TextView mProgressInfo;
    /**
     * String resource shown under the progress spinner; refreshNetworkProgressIndicator shows it
     * only when it is above 0, so finishNetworking stores 0 to clear the text.
     */
    private int mProgressInfoMsgResId;

    //viewgroup that wrap view components in activity layout
    private ViewGroup mRootView;
    private LayoutInflater mInflater;
    //view components in activity layout
    private View mProgressContainer;
    /**
     * May be missing from a layout; updateInfoBackground returns early when it is null.
     */
    private View mInfoGroupBackground;
    private View mHomeView;

    // 0. scroll view
    private CustomScrollView mCustomScrollView;
    /**
     * 1. main layout, This view is responsible for landscape/portrait overall layout
     */
    private View mCtrlGroupContainer;
    // 1.1 assist tools and focus2 views
    private View mAssistToolView, mFocus2Container, mFocus2View;
    /**
     * Whether the two-point focus panel is meant to be open. It is kept apart from view visibility
     * so onConfigurationChanged can reapply the state to the newly inflated views.
     */
    private boolean mFocus2ContainerShowing;
    // 1.2 center view and pan/tilt buttons
    private View mCenterViewContainer, mPanTileBtnContainer;
    /**
     * Toggles orientation; asyncRecordStarted disables it and asyncRecordStoped enables it again,
     * so orientation cannot be changed from it while recording.
     */
    private View mOrientationChange;
    /**
     * Scope overlay drawn on top of the preview; its memory is released in both onStop and
     * onDestroy.
     */
    private HistView mHistView;
    // 1.3 current value view
    private View mCurrentValueContainer;
    /**
     * Only one of these two views is visible, chosen by useEclispeAPI in setupUI, though frame
     * dismissal, faces and grid calls still go to mAfRectFrame on both paths.
     */
    private CustomFocusView mCustomFocusView;
    private RectFrame mAfRectFrame;

    // specific feature view
    private View mMfBtnContainer, mSettingView, mGalleryView, mOccliscopeView, mZoomBtnContainer;
    /**
     * Slide-in settings panel; hideSlideSettingContainer shows or hides it, and its callbacks
     * restart the stream for keys that change it.
     */
    private CustomSettingLayoutView mCtrlSettingView;
    /**
     * mLandRecordView and landRecordContainer exist only in layouts that define them; the
     * container is touched only in the landscape branches of hideSlideSettingContainer.
     */
    private View mLandRecordView, landRecordContainer;
    /**
     * The manual-focus step buttons carry their mf_drive values as tags (3, 2, -2, -3) and the
     * two-point buttons carry FA and FB; setupUI assigns all of them.
     */
    private View mMfBtnFar2, mMfBtnFar1, mMfBtnNear1, mMfBtnNear2, mFocus2A, mFocus2B;
    /**
     * Pan/tilt buttons exist only in some layouts and are null-checked through their container;
     * the zoom buttons are tagged in and out for mLensZoomTouchListener.
     */
    private View mPanTileBtnUp, mPanTileBtnDown, mPanTileBtnLeft, mPanTileBtnRight, mZoomBtnOut, mZoomBtnIn;
    /**
     * Its visibility is passed to the audio volume callback with every buffer.
     */
    private View mAudioInfoContainer;
    /**
     * Audio level slider with a range of 0 to 96, starting at 48; its progress scales each audio
     * buffer in the volume callback.
     */
    private VerticalSeekBar mSeekBarAudio;

    //text views widget
    private TextView mTvRecordFileName, mTvResolution, mTvFps, mTvHandlingFps;
    private TextView mTvLut, mTvColorTemp, mTvVfr, mTvPlaybackInfo, mTvTemp;
    private TextView mTvEv, mTvIso, mTvShutterTime, mTvFNumber; //for currentValue
    /**
     * Time-lapse shot count, elapsed timer and remaining space texts.
     */
    private TextView mTvTimeLapseHave, mTvTimeTiming, mTvTimeRemain; //for timeLapse capture
    private TextView mTvCurrentValue, mTvCurrentValueSubTitle;

    /**
     * feature support flags
     */
    private boolean mSupportPhotoModes;
    /**
     * Set true in onCreate; cleared when record_mode cannot be read, which also removes the video
     * time-lapse item from the mode scroller.
     */
    private boolean mSupportVideoTl;
    /**
     * Set true in onCreate, cleared on the non-Eagle path or when drive_mode lacks a self_timer
     * choice, which removes the self-timer item.
     */
    private boolean mSupportSelfTimer;
    /**
     * mSupportEv and mSupportIris mirror whether the camera reports the config as writable;
     * refreshUI enables the EV and iris controls from them, and a failed read clears them.
     */
    private boolean mSupportEv;
    private boolean mSupportIris;
    private boolean mSupportIsoChange;
    /**
     * Set from whether the current shutter key is writable, and used to enable the shutter text
     * and button.
     */
    private boolean mSupportShutterChange;

    /**
     * Starts false, and the non-Eagle path in onCreate sets it false again; getStillRemaining
     * sends no request unless it is true.
     */
    private boolean hasStillMode = false;
    /**
     * Config the popup windows show and edit. Set by showConfigPopup, showConfigPopupList and the
     * video_tl_interval reads, taken from mMainStatus when null, and cleared by hidePopupSlider.
     */
    private CameraConfig mCurrentConfig;

    /**
     * Cached caf config for the two-point focus flow. Null makes checkCAF read it again, and
     * hideFocus2Container clears it on every call with true.
     */
    private CameraConfig mCAFConfig;
    /**
     * Last af_mode config read; null until the first read, and onTileChanged ignores taps until
     * then. setAfMode(String) writes its value in place rather than replacing it.
     */
    private CameraConfig mAfMode;
    /**
     * Lens positions stored by long-pressing the A and B buttons; a click sends the matching one
     * as lens_focus_pos, null if none was stored yet.
     */
    private String mFocus2APos;
    private String mFocus2BPos;
    /**
     * Six guide images for the two-point focus walkthrough, picked by orientation and language;
     * the guide view's tag indexes into it.
     */
    private int[] mFocus2AreaGuide;

    /**
     * True when wb reads Manual; refreshUI and the wb event use it to enable the colour
     * temperature text and the white balance button.
     */
    private boolean mIsManualWb=false;

    /**
     * Fixed display delays; they cannot change.
     */
    private final int VIEW_SHOW_LONG_TIME = 3000;
    private final int DELAY_SHOW_VIEW_LONG_TIME = 300;
    /**
     * Delay before the runnable posted by updateVisibility shows the AF grid, 100 ms.
     */
    private final int DELAY_SHOW_GRID_LONG_TIME = 100;
    private boolean isStandBy = false;

    /**
     * Localized mode labels loaded in onCreate. The scroll view's items and mScrollMode are these
     * strings, and every mode dispatch compares against them with equals.
     */
    private String mCameraModePlayBack;
    private String mCameraModeVideo;
    private String mCameraModeVideoTimelapse;
    private String mCameraModeSigle;
    private String mCameraModeContinue;
    private String mCameraModeStillTimelapse;
    private String mCameraModeSelfTimer;
    private String mCameraModeError;

    /**
     * Wait after the start/stop button is released before mDelayRefreshUIRunnable refreshes the
     * controls.
     */
    private static final int DELAY_REFRESH_UI_TIME = 50;
    /**
     * Only the latest pending tap-focus runnable is kept; onTileChanged removes the old one before
     * posting a new one.
     */
    private DelayFocusRunnable mDelayAfTileRunnable;

    /**
     * Fixed for the life of the instance.
     */
    private final int FACE_DETECT_INTERVAL = 1000 ;
    /**
     * Set when record space reaches 0 while recording; refreshUI then keeps start/stop enabled
     * despite the full card, so the running recording can still be stopped.
     */
    private boolean mFullCardRecording = false;
    /**
     * True while the slider's current-value overlay is shown; checkAndShowConfigUpdateWindow opens
     * nothing while it is set.
     */
    private boolean mCurrentValueShowing;

    /**
     * Card present. When false, refreshUI and updateVisibility disable start/stop and snapshot and
     * show the card icon, and the volume keys are not intercepted.
     */
    private boolean mStatusCameraHasStorage;
    /**
     * Set when the reported remaining count is exactly 0, for stills and for recording
     * respectively.
     */
    private boolean mStatusCaptureCardFull;
    private boolean mStatusRecordCardFull;
    /**
     * Formatted status strings that refreshUI shows. A null capture timing makes refreshUI show
     * the normal elapsed text while timelapsing or self-timering.
     */
    private String mStatusCaptureRemain;
    private String mStatusCaptureTiming;
    private String mStatusRecordRemain = null;
    /**
     * Must stay non-null because refreshUI calls equals on it; onCreate and each stop reset it to
     * formatRecordingTiming(null).
     */
    private String mStatusRecordTiming = null;
    /**
     * 1 for normal recording and 2 for time-lapse recording, 0 before record_mode is first read.
     * In mode 2 startLiveView turns stream audio off and proxy recording does not start.
     */
    private int mStatusRecordMode;
    private String mStatusProjectFps = null;
    //only capture for status.
    private String mStatusCapturePhotoSize = null;
    /**
     * Resolution shown in record modes; while it is null or empty refreshUI shows the movie format
     * instead.
     */
    private String mStatusResolution = null;
    private String mStatusRecordMovFormat = null;
    /**
     * Current camera mode as a CameraConfig.kCameraMode code; refreshUI, updateVisibility and
     * updateCtrlBtnBackground all branch on it.
     */
    private int mStatusCameraMode;
    /**
     * Files created during the current time-lapse run; reset at start, at stop and on each capture
     * request.
     */
    private int mStatusTimelapseHave;

    /**
     * Set when switching between continuous and still time-lapse; the scroller is then disabled,
     * and asyncModeChanged with mode 0 only dismisses the AF frame instead of reconnecting.
     */
    private boolean mIsContinueToTimelapse;
    /**
     * True between burst press and release; it keeps start/stop enabled while networking and
     * selects the burst button image.
     */
    private boolean mStartBurstCapturing = false;
    /**
     * Set when a photo time-lapse duration update reports 0; onEos then restarts only the preview
     * while timelapsing.
     */
    private boolean mStartTimeLapseCapturing = false;
    /**
     * Time-lapse interval read from video_tl_interval, used in the proxy frame-drop count.
     */
    private int mTimeLapseInterval;

    /**
     * Last reported battery level; updateBatteryBackground clamps it to 0..100 before using it.
     */
    private int mBattery;
    private TextView mTxtBattery;
    private ImageView mImgBattery;
    private ImageView mImgCard;
    private ImageView mImgWifi;
    private ImageView mImgAudio;
    private boolean mMfBtnContainerShowing;

    /**
     * Configuration snapshot for orientation checks; taken in onCreate and refreshed in
     * onConfigurationChanged after the new layout is built.
     */
    private Configuration mConfiguration;
    /**
     * Keeps the face poll running; clearing it stops the next reschedule and makes replies still
     * in flight be ignored.
     */
    private boolean mEnableFaceDetectTimer;

    // audio recording
    private boolean mRecordStarted=false;
    /**
     * Fixed settings for audio recording.
     */
    private final int RECORDING_SAMPLE_RATE = 48000;  // 声音采样率
    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;// 录音通道

    /**
     * True while mUpdateRtmpUiRunnable is scheduled, so starting a second RTMP slot does not post
     * a second copy of it.
     */
    boolean rtmpStarted;
    /**
     * Preview stream size sent to the camera; updateStreamSizeAndStartLive recomputes both values
     * each time.
     */
    private int streamWidth = 1280;
    private int streamheight = 720;
    /**
     * One speed label per RTMP slot, indexed 0 to 2 like the bits of getRtmpStatus.
     */
    private TextView[] mRtmpSpeed;
    /**
     * Both handlers are created with the activity and post to the looper of the thread that
     * constructs it.
     */
    private Handler mHandler = new Handler();
    private Handler mAudioHandler = new Handler();
    /**
     * Posted with a delay by updateVisibility and removed whenever the grid must stay hidden.
     */
    private Runnable mShowGridRunnable = new Runnable() {
        @Override
        public void run() {
            mAfRectFrame.showGrid(true);

        }
    };
    /**
     * From grid_display; false hides the AF grid in updateVisibility.
     */
    private boolean mShowGridDisplay;
    /**
     * delay refresh ui and update config view
     */
    private Runnable mDelayRefreshUIRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the refresh while mIsExecuteClickMethod is set or while mStatusCameraMode is
            // kCameraModeCaptureBurst.
            if (mIsExecuteClickMethod || mStatusCameraMode == CameraConfig.kCameraModeCaptureBurst) {
                return;
            }
            refreshUI();
        }
    };

    /**
     * Byte totals seen at the previous tick for each RTMP slot.
     */
    private long[] last_bytes = new long[3];
    private boolean mMainActionStart;
    /**
     * Runs once per second while any slot streams and re-posts itself until removed. For each slot
     * whose bit is set in the status mask it turns the byte difference since the last tick into
     * megabits per second.
     */
    private Runnable mUpdateRtmpUiRunnable = new Runnable() {
        @Override
        public void run() {
            int stat = mSspVideoView.getRtmpStatus();
            for (int i = 0; i < 3; i++) {
                if (((1<<i)&stat)>0) {
                    long current_bytes = mSspVideoView.getRtmpSendBytes(i);
                    long speed = current_bytes - last_bytes[i];
                    last_bytes[i] = current_bytes;
                    // Bytes per tick to Mbps: a rise from 2,000,000 to 3,250,000 bytes gives
                    // 1,250,000 / 1,000,000 * 8 = 10.0 Mbps.
                    float ss = 1f*speed/1000/1000*8;
                    mRtmpSpeed[i].setText( String.format("%.1f", ss)+" Mbps");
                }
            }
            mHandler.postDelayed(mUpdateRtmpUiRunnable,1000);
        }
    };

    /**
     * Passes the bitrate picked in the live dialog to the GL view and always reports 0.
     */
    CustomLiveListDialog.VideoEncoderFunc mEncoderFunc = new CustomLiveListDialog.VideoEncoderFunc() {
        @Override
        public int setVideoEncoderBitRate(int bitRate) {
            mSspVideoView.setVideoEncoderBitRate(bitRate);
            return 0;
        }
    };
    /**
     * Starts or stops one RTMP slot from the live dialog. The slot's byte baseline is reset to 0,
     * so its first speed reading after a start counts every byte the view reports.
     */
    CustomLiveListDialog.RtmpLiveFunc mLiveFunc = new CustomLiveListDialog.RtmpLiveFunc() {
        @Override
        public int startRtmp(int id, String rtmpUrl, String username, boolean bStart, int debug) {
            last_bytes[id] = 0;
            mSspVideoView.startRtmp(id,rtmpUrl,username,bStart);

            if(bStart) {
                mRtmpSpeed[id].setVisibility(View.VISIBLE);
                mRtmpSpeed[id].setText( "0.0 Mbps");
            } else {
                mRtmpSpeed[id].setText( "0.0 Mbps");
                mRtmpSpeed[id].setVisibility(View.INVISIBLE);

            }

            // While any slot is active, or one is starting, the status icons are hidden and the
            // speed runnable runs; once all slots stop, the runnable is removed and Wi-Fi, battery
            // text and temperature return.
            int stat = mSspVideoView.getRtmpStatus();
            if (stat>0 || bStart) {
                Log.i("ControlActivity", "startRtmp stat "+stat);
                if(!rtmpStarted) {
                    rtmpStarted = true;
                    mHandler.postDelayed(mUpdateRtmpUiRunnable,1000);
                }
                mImgWifi.setVisibility(View.INVISIBLE);
                mImgCard.setVisibility(View.INVISIBLE);
                mImgBattery.setVisibility(View.INVISIBLE);
                mTxtBattery.setVisibility(View.INVISIBLE);
                mTvTemp.setVisibility(View.INVISIBLE);
            } else {
                Log.i("ControlActivity", "startRtmp removeCallbacks stat "+stat);
                rtmpStarted = false;
                mHandler.removeCallbacks(mUpdateRtmpUiRunnable);
                mImgWifi.setVisibility(View.VISIBLE);
                mTxtBattery.setVisibility(View.VISIBLE);
                mTvTemp.setVisibility(View.VISIBLE);
            }
            return 0;
        }
    };

    /**
     * event monitor started or not
     */
    private boolean mEventMonitorStarted;

    /**
     * From queryRtmp; while true refreshUI disables controls as it does during networking, and
     * double-tap magnify is ignored.
     */
    private boolean mRtmping;
    // Wake Lock
    private PowerManager.WakeLock mWakeLock;
    // Wifi
    private WifiManager mWifiManager;
    /**
     * The wake and Wi-Fi locks are acquired in onResume and released in onPause, so they are held
     * only while the screen is in front.
     */
    private WifiManager.WifiLock mWifiLock;
    private WindowManager mWindowManager;
    /**
     * Closes the slider popup; posted 2 s after a slider touch ends and removed when a new touch
     * starts.
     */
    private Runnable mHideConfigSliderRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSettingPopupWindow != null) {
                mSettingPopupWindow.dismiss();
            }
        }
    };
    /**
     * Sends the slider's value 1 s after its last change; each change removes and re-posts it, so
     * only a settled value is sent. After a dismiss hidePopupSlider has set mCurrentConfig to
     * null, so it stops there.
     */
    private Runnable mUpdateConfigSliderRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentConfig == null) return;

            if (!mSettingPopupWindow.isShowing()) return;

            mCameraController.setConfig(mCurrentConfig.mKey, mCurrentConfig.mCurrentValue, new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int status, int statusSubCode, Object data) {
                    if (status == 0 && statusSubCode == 200 && data != null) {

                    } else {
                        ShowErrorToast(status, statusSubCode, -1);

                    }
                }
            });
        }
    };
    /**
     * True from a preview start until stop, end of stream, resource loss or pause; tap focus,
     * magnify, grid and the two-point focus panel depend on it.
     */
    private boolean mIsLiveviewStreaming = false;
    private GestureDetector mDetector;
    /**
     * Set by a double click; the pending tap-focus runnable skips its AF request while it is set
     * and then clears it.
     */
    private boolean mDoubleTap;
    /**
     * Camera stream size from Stream1 info, 0 until read; updateStreamSizeAndStartLive scales the
     * preview stream from it.
     */
    private int resolutionWidth, resolutionHeight;
    /**
     * mIsRequestingMagnified is set while an enter or exit magnify request is pending and blocks
     * another double click.
     */
    private boolean mIsMagnified, mIsRequestingMagnified;
    /**
     * From the lens zoom config; the zoom buttons show only when it is set and the screen is
     * landscape.
     */
    private boolean mIsSupportZoom;
    private boolean mPopMenuShowing;
    /**
     * Press sends the button's tag (in or out) and release sends stop; move, cancel and other
     * actions send nothing. Returning false leaves the event to the view's own handling.
     */
    private View.OnTouchListener mLensZoomTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            String action = null;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    action = (String) v.getTag();
                    break;
                case MotionEvent.ACTION_UP:
                    action = "stop";
                    break;
                default:

                    break;
            }
            if (action != null && !action.equals("")) {
                setLensZoomAction(action);
            }

            return false;
        }
    };

    /**
     * Shared by slider and option popups; each builder dismisses the previous one before making a
     * new one.
     */
    private PopupWindow mSettingPopupWindow;
    // pop up window to get list content user select
    PopupWindow mCtrlSettingListPopUp;
    private boolean mUseNewCtrlList;
    /**
     * Shared status object; checkAndShowConfigUpdateWindow takes its pending config when
     * mCurrentConfig is null.
     */
    private MainStatus mMainStatus;
    /**
     * Set on every scroll; the next af_area event then sets tile values without drawing a focus,
     * and it is cleared after that reply or the next tile tap.
     */
    private boolean mModeChanged;
    /**
     * Config key for the shutter controls, shutter_time or shutter_angle; null until
     * syncCameraShutterStatus or an sht_operation event sets it.
     */
    private String mShutterKey;
    /**
     * Sends the tapped button's tag as the mf_drive value; success needs no UI change, failure
     * shows a toast.
     */
    private View.OnClickListener mFocusMfOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String value = (String) v.getTag();
            mCameraController.setConfig("mf_drive", value, new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int status, int statusSubCode, Object data) {
                    if (status == 0 && statusSubCode == 200 && data != null) {

                    } else {
                        ShowErrorToast(status, statusSubCode, -1);

                    }
                }
            });

        }
    };
    private View mMfView;

    /**
     * Scales each audio buffer and moves the level icon; created in setupUI.
     */
    AudioController mAudioController;
    /**
     * Set once updateZoom zooms the GL view at a point inside it; while set, scrolls pan and
     * flings are ignored, and the next double tap resets it.
     */
    boolean isZoomOut;
    /**
     * Plays a shrink then grow animation on the tapped A or B button and sends that button's
     * stored lens position. Any tag other than FA is treated as B.
     */
    private View.OnClickListener mFocus2Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String value = (String) v.getTag();
            if (value == null) return;
            Animation animationNarrow = AnimationUtils.loadAnimation(ControlActivity.this, R.anim.focus_2_narrow);
            final Animation animationEnlarge = AnimationUtils.loadAnimation(ControlActivity.this, R.anim.focus_2_enlarge);

            animationNarrow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (value.equals("FA")) {
                        mFocus2A.startAnimation(animationEnlarge);

                    } else {
                        mFocus2B.startAnimation(animationEnlarge);

                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            if (value.equals("FA")) {
                mFocus2A.startAnimation(animationNarrow);
            } else {
                mFocus2B.startAnimation(animationNarrow);
            }

            Log.d("ControlActivity", "set focus A " + mFocus2APos + " B " + mFocus2BPos);
            mCameraController.setConfig("lens_focus_pos", value.equals("FA") ? mFocus2APos : mFocus2BPos, new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int status, int statusSubCode, Object data) {
                    if (status == 0 && statusSubCode == 200 && data != null) {

                    } else {
                        ShowErrorToast(status, statusSubCode, -1);

                    }
                }
            });
        }
    };
    /**
     * Reads the current lens_focus_pos and stores it for the pressed button, then vibrates 100 ms.
     * Returning true consumes the long press, so no click follows it.
     */
    private View.OnLongClickListener mFocus2LongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final String value = (String) v.getTag();
            if (value == null) return false;
            mCameraController.getConfig("lens_focus_pos", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int status, int statusSubCode, Object data) {
                    if (status == 0 && statusSubCode == 200 && data != null) {
                        CameraConfig config = (CameraConfig) data;
                        if (value.equals("FA")) {
                            Log.d("ControlActivity", "FA pos stored");
                            mFocus2APos = config.mCurrentValue;
                        } else if (value.equals("FB")) {
                            Log.d("ControlActivity", "FB pos stored");
                            mFocus2BPos = config.mCurrentValue;

                        }

                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(100);

                    } else {
                        ShowErrorToast(status, statusSubCode, -1);

                    }
                }
            });
            return true;
        }
    };

    /**
     * App preference store used for orientation, monitor-only mode, overlays, sounds and key
     * actions.
     */
    private EagleSharedReference mReference;
    private boolean mIsEnglish;
    /**
     * Read at the end of onCreate; when set, no session is opened, focus targets and temperature
     * are neither sent nor read, and monitorOnlyUI may trim the controls.
     */
    private boolean isMonitorOnly = false;
    /**
     * Cleared in onCreate for cameras that are not product cameras; status syncs are then skipped
     * and refreshUI applies nonProductCameraUI.
     */
    private boolean mIsProductcamera = true;
    /**
     * Polls faces while enabled and re-posts itself on the root view each interval without waiting
     * for the reply; replies arriving after face detection is turned off are dropped.
     */
    private Runnable mFaceDetectTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mEnableFaceDetectTimer) {
                mCameraController.getFaces(new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int status, int statusSubCode, Object data) {
                        if (!mEnableFaceDetectTimer) return;
                        if (status == 0 && statusSubCode == 200 && data != null) {
                            mAfRectFrame.setFaces((Rect[]) data);
                        } else {
                            mAfRectFrame.setFaces(null);
                        }
                    }
                });
                mRootView.postDelayed(mFaceDetectTimerRunnable, FACE_DETECT_INTERVAL);
            }
        }
    };
    /**
     * Refreshes EV, iris, ISO and shutter once while a buddy camera is connected and the activity
     * is not paused. It does not re-post itself; onResume posts it after 2 s and
     * nonProductCameraUI posts it on each refresh.
     */
    Runnable mUpdateBuddyUiRunnable = new Runnable() {
        @Override
        public void run() {
            if (CameraController.cameraInfo.buddyConnected & !mActivityPause) {
                mCameraController.getConfig("ev", new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int status, int statusSubCode, Object data) {
                        if (status == 0 && statusSubCode == 200 && data != null) {
                            CameraConfig cameraConfig = (CameraConfig) data;
                            mSupportEv = !cameraConfig.mIsReadOnly;
                            mTvEv.setText("EV" + cameraConfig.mCurrentValue);
                            mTvEv.setEnabled(mSupportEv);
                        } else {
                            mSupportEv = false;
                        }
                    }
                });

                mCameraController.getConfig("iris", new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int status, int statusSubCode, Object data) {
                        if (status == 0 && statusSubCode == 200 && data != null) {
                            CameraConfig cameraConfig = (CameraConfig) data;
                            mSupportIris = !cameraConfig.mIsReadOnly;
                            Log.d("ControlActivity", "Iris config " + cameraConfig);
                            mTvFNumber.setText("F" + cameraConfig.mCurrentValue);
                            mTvFNumber.setEnabled(mSupportIris);
                        } else {
                            mSupportIris = false;
                            Log.d("ControlActivity", "iris read error");
                            mTvFNumber.setText("F--");
                        }
                    }
                });

                mCameraController.getConfig("iso", new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int status, int statusSubCode, Object data) {
                        if (status == 0 && statusSubCode == 200 && data != null) {
                            CameraConfig cameraConfig = (CameraConfig) data;
                            mTvIso.setText("ISO" + cameraConfig.mCurrentValue);
                            mTvIso.setEnabled(!cameraConfig.mIsReadOnly);
                            mIsoView.setEnabled(!cameraConfig.mIsReadOnly);
                        }
                    }
                });

                mCameraController.getConfig("shutter_time", new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int status, int statusSubCode, Object data) {
                        if (status == 0 && statusSubCode == 200 && data != null) {
                            CameraConfig cameraConfig = (CameraConfig) data;
                            mSupportShutterChange = !cameraConfig.mIsReadOnly;
                            mTvShutterTime.setEnabled(mSupportShutterChange);
                            mTvShutterTime.setText(cameraConfig.mCurrentValue);

                        }
                    }
                });

            }

        }
    };
    private boolean mIsMF = false;

    /**
     * Set by a start/stop click and cleared on the next press; while set, the delayed refresh
     * after release is skipped.
     */
    private boolean mIsExecuteClickMethod;
    /**
     * True when caf reads 1; in record modes refreshUI then disables the manual-focus button and
     * hides its panel.
     */
    private boolean mCafEnable;
    /**
     * Guide overlay added straight to the window manager; its tag holds the step index, and
     * onPause and refreshUI remove it.
     */
    private ImageView mGuideIv;
    private View mGuideContainer;
    /**
     * A request is in flight; refreshUI disables controls and shows the progress overlay.
     * prepareNetworking and finishNetworking set and clear it.
     */
    private boolean mIsNetworking;
    /**
     * Set when openSession succeeds; without it monitorOnlyUI and hideAllCtrlUIDuetoSession hide
     * the controls.
     */
    private boolean mGotSession;
    /**
     * True when rotation reads Upside Down; AF tiles are then drawn through the rotated image
     * path.
     */
    private boolean isRotation;
    /**
     * From lut; updateLookStatus applies a display LUT on product cameras only when it is Z-Log2.
     */
    private String mCurrentLut;
    private View mIsoView, mEvView, mShutterView, mIrisView, mWbView, mLutView;
    // AlertDialog for showing up error messages
    private AlertDialog mAlertDialog = null;
    /**
     * Set in onPause and cleared in onResume. While set, dialogs, toasts, popups and startLiveView
     * return without acting, so replies that arrive late change nothing visible.
     */
    private boolean mActivityPause;

    /**
     * Refreshes the AF area drawing when the camera reports a change, except for cameras that
     * isAvatar marks.
     */
    @Override
    public void asyncUpdateAfArea() {
        if (!CameraController.cameraInfo.isAvatar()) {
            getAFPositionAreaRect();
        }
    }

    /**
     * Passes the AF done state straight to the focus view.
     */
    @Override
    public void asyncUpdateAfDone(String state) {
        mCustomFocusView.updateAfDone(state);
    }


    /**
     * Sends a tap focus target chosen in the focus view; ignored in monitor-only mode, and the
     * outcome is only logged.
     */
    @Override
    public void setRequestFocusPosSet(int x, int y) {
        if(isMonitorOnly)
            return;

        mCameraController.setAfFocusTargetPos(x,y, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int status, int statusSubCode, Object data) {
                if (status == 0 && statusSubCode == 200 && data != null) {
                    Log.d("ControlActivity", "Set AF surrcess !");

                } else {
                    Log.d("ControlActivity", "Set AF target fail!");
                }
            }
        });
    }

    /**
     * Rebuilds the screen for the new orientation. setupUI inflates a new layout and rebinds every
     * view field, so the later steps work on fresh views: the preview stops, a burst ends or the
     * camera is reconnected, saved panel states are reapplied, guide images are swapped, and
     * syncCameraAllStatusAfterStreamSet restarts the preview.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {


        Log.d("ControlActivity", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        setupUI();

        stopLiveView();

        updateSystemWindowStatus();

        updateCtrlBtnBackground();

        mAfRectFrame.forceDismissFrame();
        // Taken after the new layout so later orientation checks see the new value.
        mConfiguration = getResources().getConfiguration();
        // Drops a pending release refresh so it cannot act on the old state.
        mHandler.removeCallbacks(mDelayRefreshUIRunnable);

        // A rotation ends any press in progress; a running burst is stopped, otherwise the camera
        // connection is checked again.
        mMainActionStart = false;
        if (mStartBurstCapturing) {
            stopBurstCapture();
        } else {
            ensureCameraConnected();
        }

        if (mSettingPopupWindow != null) {
            mSettingPopupWindow.dismiss();
        }

        // Passing the negated flag reapplies the saved state: with mPopMenuShowing true the call
        // gets false and makes the container visible; with it false the call gets true and hides
        // it without animation. A saved open two-point panel goes through checkCAF again.
        hidePopMenuContainer(!mPopMenuShowing);
        hideMfBtnContainer(!mMfBtnContainerShowing);
        hideFocus2Container(!mFocus2ContainerShowing);

        // Guide images for the current orientation and language, the same choice onResume makes.
        if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mIsEnglish) {
                mFocus2AreaGuide = new int[]{
                        R.drawable.guide_step_1_en,
                        R.drawable.guide_step_2_en,
                        R.drawable.guide_step_3_en,
                        R.drawable.guide_step_4_en,
                        R.drawable.guide_step_5_en,
                        R.drawable.guide_step_6_en
                };
            } else {
                mFocus2AreaGuide = new int[]{
                        R.drawable.guide_step_1_cn,
                        R.drawable.guide_step_2_cn,
                        R.drawable.guide_step_3_cn,
                        R.drawable.guide_step_4_cn,
                        R.drawable.guide_step_5_cn,
                        R.drawable.guide_step_6_cn
                };
            }
        } else {
            if (mIsEnglish) {
                mFocus2AreaGuide = new int[]{
                        R.drawable.guide_step_1_en_land,
                        R.drawable.guide_step_2_en_land,
                        R.drawable.guide_step_3_en_land,
                        R.drawable.guide_step_4_en_land,
                        R.drawable.guide_step_5_en_land,
                        R.drawable.guide_step_6_en_land
                };
            } else {
                mFocus2AreaGuide = new int[]{
                        R.drawable.guide_step_1_cn_land,
                        R.drawable.guide_step_2_cn_land,
                        R.drawable.guide_step_3_cn_land,
                        R.drawable.guide_step_4_cn_land,
                        R.drawable.guide_step_5_cn_land,
                        R.drawable.guide_step_6_cn_land
                };
            }
        }

        // The guide tag holds the step shown, so the same step reappears with the new
        // orientation's image.
        if (mGuideContainer != null) {
            int currentIndex = (int) mGuideContainer.getTag();
            mGuideIv.setImageResource(mFocus2AreaGuide[currentIndex]);
        }

        syncCameraAllStatusAfterStreamSet();

    }

    /**
     * The base class handles the back press first, then AppActiveUtils is notified.
     */
    @Override
    public void onBackPressed() {
        Log.d("ControlActivity", "onBackPressed");
        super.onBackPressed();

        AppActiveUtils.onBackKeyPress(null);
    }

    /**
     * Prepares state before super.onCreate: the saved orientation is requested, controller and
     * status singletons fetched, mode labels loaded, and the camera type flags set, because
     * setupUI reads mSupportPhotoModes, isUseSsp and useEclispeAPI. requestWindowFeature comes
     * before setupUI since it must precede setContentView. Then locks and gesture detectors are
     * made, Stream1 set up, preference changes observed and permissions requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mReference = EagleSharedReference.getSharedReference(this);
        // The saved value is passed as is to setRequestedOrientation.
        int orientation = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_ORIENTATION);
        setRequestedOrientation(orientation);

        mGotSession = false;
        mDeviceManager = DeviceManager.getInstance(this);
        mConfiguration = this.getResources().getConfiguration();
        mCameraController = CameraController.getSharedCameraController();
        mMainStatus = MainStatus.getSharedMainStatus();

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

        // Starting text for the recording timer; refreshUI compares against the same formatted
        // value to hide the timer in record idle.
        mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
        mSupportVideoTl = true;
        mSupportSelfTimer = true;
        if (CameraController.cameraInfo != null) {
            Log.d("ControlActivity","camera mode "+CameraController.cameraInfo.model+" "+CameraController.cameraInfo.productCatalog);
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
        // High-performance Wi-Fi lock when the SDK is newer than Honeycomb, a plain full lock
        // otherwise.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ControlActivity");
        }else {
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ControlActivity");
        }

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Partial wake lock, acquired in onResume and released in onPause.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Zcam:ScreenOnWakeLock");

        // Placeholder format text until movfmt is read.
        mStatusRecordMovFormat = getString(R.string.home_info_resolution);
        // One detector handles scroll and fling through ControlGestureListener and taps through
        // ControlGestureTapListener; onTouchEvent feeds it every touch.
        mDetector = new GestureDetector(this, new ControlGestureListener());
        mDetector.setOnDoubleTapListener(new ControlGestureTapListener());

        // Stream1 is configured unless the camera is an avatar, and preference changes are
        // observed until onDestroy unregisters the listener.
        if(useEclispeAPI) {

            if(!CameraController.cameraInfo.isAvatar())
                streamSettingIntialize();

            EagleSharedReference.getSharedReference(this).getPrefs().registerOnSharedPreferenceChangeListener(this);
        }

        // Missing permissions are requested with PERMISSION_CONTROL as the request code; the grant
        // and deny callbacks do nothing.
        if (!HomeActivity.checkPermissions(this)) {
            HomeActivity.requestPermission(this, PERMISSION_CONTROL);
        }

        // ensureCameraConnected reads this flag later in onResume, so it is in place before any
        // session work.
        isMonitorOnly = mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_CONTROLLER_MONIOTR_NO_CONTROL);
        mCameraController.updateDateTimeWithCurrentTime();
    }

    /**
     * Frees the scope view's buffers whenever the screen is hidden.
     */
    @Override
    protected void onStop() {

        if (mHistView != null)
            mHistView.releaseMemory();

        super.onStop();
    }

    /**
     * Stops the GL stream and unregisters the preference listener registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        Log.d("ControlActivity", "onDestroy");

        if(mSspVideoView != null)
            mSspVideoView.stopLiveView();

        if(useEclispeAPI)
            EagleSharedReference.getSharedReference(this).getPrefs().unregisterOnSharedPreferenceChangeListener(this);

        if (mHistView != null)
            mHistView.releaseMemory();

        super.onDestroy();
    }

    /**
     * Landscape goes fullscreen. In portrait setFlags only writes bits inside the FULLSCREEN mask,
     * and FORCE_NOT_FULLSCREEN lies outside it, so that call clears FULLSCREEN.
     */
    private void updateSystemWindowStatus() {

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        hideSystemNavigation();
    }

    /**
     * Hides the control group and center container until a session exists.
     */
    private void hideAllCtrlUIDuetoSession() {
        if (!mGotSession) {
            mCtrlGroupContainer.setVisibility(View.INVISIBLE);
            mCenterViewContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the live dialog with the current RTMP state and the two callbacks that drive the GL
     * view.
     */
    private void showLiveDlg(){

        CustomLiveListDialog.getDialog(this,rtmpStarted,mLiveFunc,mEncoderFunc);
    }



	/**
	 * Inflates activity_control and rebinds every view field with fresh listeners. It runs from
	 * onCreate, onConfigurationChanged and, on one device model, onResume, so no view reference
	 * survives it. Views absent from some layout variants are null-checked where the code expects
	 * that, and state kept in fields (scroll mode, panel flags, current config) is reapplied to
	 * the new views.
	 */
	private void setupUI(){
		Log.d("ControlActivity" , "setupUI" );
		

		setContentView(R.layout.activity_control);
	
		( mOrientationChange = findViewById(R.id.ctrlScreenOrientation) ).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final int orientation = getResources().getConfiguration().orientation;
				if( orientation == Configuration.ORIENTATION_PORTRAIT ){
					Log.d("ControlActivity" , " request change landscape" );
					stopLiveView();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else{
					Log.d("ControlActivity" , " request change portrait" );
					stopLiveView();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				
				
			}
			
		});
		mRootView =  (ViewGroup) findViewById(R.id.ctrlRootView);
		mCtrlGroupContainer  = findViewById(R.id.ctrlControlGroup);
		mCenterViewContainer = findViewById(R.id.ctrlCenterContainer);
		mAudioInfoContainer  =  findViewById(R.id.ctrlInfoAudio);
		
		mBtnShutdown = (ImageView) findViewById(R.id.ctrlPowerOnOff);
		if( mBtnShutdown!= null ){
			mBtnShutdown.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertShutDownDialog();			
				}
			});
		}

		// Three speed labels, one per RTMP slot, start hidden at 0.0 Mbps.
		mRtmpSpeed = new TextView[3];
		mRtmpSpeed[0] = (TextView) findViewById(R.id.control_fps);   
		mRtmpSpeed[1] = (TextView) findViewById(R.id.control_fps1);   
		mRtmpSpeed[2] = (TextView) findViewById(R.id.control_fps2);   
		for (int i = 0 ; i < 3 ; i++) {
			mRtmpSpeed[i].setText("0.0 Mbps");
			mRtmpSpeed[i].setVisibility(View.INVISIBLE);
		}

		mBtnLive = findViewById(R.id.ctrlLive);
		if( mBtnLive != null ){
			mBtnLive.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showLiveDlg();
				}
			});
		}
		
		mCustomScrollView = (CustomScrollView) findViewById(R.id.ctrlModeChangeCs);		
		
		// Video is always offered; the photo modes and playback are added only when photo modes
		// are supported.
		mCustomScrollView.addItem( mCameraModeVideo);
		// --- add Continue , Single , StillTimeLapse , Slefttime , VideoTimeLapse
		if( mSupportPhotoModes == true ){
			Log.d("ControlActivity" , " add photo related mode");
			mCustomScrollView.addItem( mCameraModeSigle);
			mCustomScrollView.addItem( mCameraModeContinue);
			mCustomScrollView.addItem( mCameraModeStillTimelapse);
			mCustomScrollView.addItem( mCameraModeSelfTimer);
			mCustomScrollView.addItem( mCameraModeVideoTimelapse);
			mCustomScrollView.addItem( mCameraModePlayBack );
		}

		// Restores the previous selection; playback stays only while it is the current mode.
		mCustomScrollView.setMode( mScrollMode );
		if( mScrollMode != null ){
			if( mScrollMode.equals( mCameraModePlayBack ) == false ){
				mCustomScrollView.removeItem( mCameraModePlayBack );
			}
		}

  		// Records the new label and flags the mode change for AF area events. With a different
  		// mode and useEclispeAPI false, the error and playback items are removed and the matching
  		// switch runs with the old label, which those methods restore on failure.
  		mCustomScrollView.setOnScrollModeListener( new CustomScrollView.OnScrollModeListener() {

			@Override
			public void onScroll(String beforeMode, String curMode) {
				mScrollMode = curMode;
				mModeChanged = true;
				
				mIsContinueToTimelapse = false;
				mAfRectFrame.forceDismissFrame();
				if( beforeMode.equals(curMode)){
					return;
				}

                if (useEclispeAPI == false) {
                    if (mCameraModeSigle.equals(curMode)) {
                        mCustomScrollView.removeItem(mCameraModeError);
                        mCustomScrollView.removeItem(mCameraModePlayBack);
                        toSingleMode(beforeMode);
                    } else if (mCameraModeVideo.equals(curMode)) {
                        mCustomScrollView.removeItem(mCameraModeError);
                        mCustomScrollView.removeItem(mCameraModePlayBack);
                        toRecMode(beforeMode);
                    } else if (mCameraModeContinue.equals(curMode)) {
                        mCustomScrollView.removeItem(mCameraModeError);
                        mCustomScrollView.removeItem(mCameraModePlayBack);
                        // Set only when the step is from still time-lapse to continuous, or the
                        // reverse below; both then disable the scroller.
                        mIsContinueToTimelapse = mCameraModeStillTimelapse.equals(beforeMode);
                        toContinueMode(beforeMode);
                    } else if (mCameraModeStillTimelapse.equals(curMode)) {
                        mCustomScrollView.removeItem(mCameraModeError);
                        mCustomScrollView.removeItem(mCameraModePlayBack);
                        mIsContinueToTimelapse = mCameraModeContinue.equals(beforeMode);
                        toStillTimeLapseMode(beforeMode);
                    } else if (mCameraModeVideoTimelapse.equals(curMode)) {
                        mCustomScrollView.removeItem(mCameraModeError);
                        mCustomScrollView.removeItem(mCameraModePlayBack);
                        toVideoTimelapseMode(beforeMode);
                    } else if (mCameraModeSelfTimer.equals(curMode)) {
                        mCustomScrollView.removeItem(mCameraModeError);
                        mCustomScrollView.removeItem(mCameraModePlayBack);
                        toSelfTimerMode(beforeMode);
                    }
                    if (mIsContinueToTimelapse) {
                        mCustomScrollView.setEnable(false);
                    }
                }
			}
        
		});
		
  		// The papaya view reports stream events and video sizes to this activity.
  		mVideoView = ( VideoView ) findViewById(R.id.ctrlVideoView);
    	mVideoView.setOnStreamEventListener(this);
    	mVideoView.setOnVideoSizeChangedListener(this);
		
    	mSspVideoView = (GLVideoViewMulti) findViewById(R.id.ctrlSsPVideoView);

    	
    	mHistView = (HistView) findViewById(R.id.HistView);
    	mHistView.setZOrderOnTop(true);
    	
    	// Only the SSP path shows the histogram. Otherwise the papaya stream view shows and the SSP view is
    	// INVISIBLE, not GONE, so it still takes up its layout space while hidden.
    	if (isUseSsp == true) {
	    	// Papaya stream view
	    	mVideoView.setVisibility(View.GONE);
	
	    	// SSP stream view
	    	mSspVideoView.setVisibility(View.VISIBLE);
	    	mSspVideoView.setHistView(mHistView);
    	}
    	else {
			mVideoView.setVisibility(View.VISIBLE);
			mSspVideoView.setVisibility(View.INVISIBLE);
			mHistView.setVisibility(View.GONE);
    	}
    	
		mCurrentValueContainer = findViewById(R.id.ctrlCurrentValueContainer);
	    mTvCurrentValue = (TextView) findViewById(R.id.ctrlConfigCurrentValue);
		mTvCurrentValueSubTitle = (TextView) findViewById(R.id.ctrlConfigCurrentValueSubTitle);
		// Keeps the current-value overlay state across layout rebuilds.
		mCurrentValueContainer.setVisibility(  mCurrentValueShowing ? View.VISIBLE : View.INVISIBLE );
		
		mTvPlaybackInfo = (TextView) findViewById(R.id.ctrlPlaybackInfo);
		// Playback info starts hidden; updateVisibility shows it in playback modes when no request
		// is running.
		mTvPlaybackInfo.setVisibility(View.INVISIBLE);
		mTvPlaybackInfo.setShadowLayer(2, 1, 1, Color.BLACK); 
		mInfoGroupBackground = findViewById(R.id.ctrlInfoTopGroup);
		

		
		// Layouts with record_iv use it as the start/stop button in place of ctrlBtnStartStop.
		mBtnStartStop = (ImageButton) findViewById(R.id.ctrlBtnStartStop);
		mLandRecordView = findViewById(R.id.record_iv);
		if( mLandRecordView != null){
			mBtnStartStop = (ImageButton) mLandRecordView;
		}

		// A click cancels any burst flag and sets mIsExecuteClickMethod, which keeps the release
		// refresh from running, then performs the action for the current mode.
		mBtnStartStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				mStartBurstCapturing = false;
				mIsExecuteClickMethod = true;				
				startModeAction();
			}
		});
		
		// Android hands this touch listener each event before the click listener runs. In every
		// mode but kCameraModeCaptureBurst it returns false, so the normal click still fires after ACTION_UP and sets
		// mIsExecuteClickMethod back to true. In kCameraModeCaptureBurst both down and up are consumed, so onClick
		// never runs and the button works only as press and hold for burst capture.
		mBtnStartStop.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action=event.getAction();

	            switch (action) {
                case MotionEvent.ACTION_DOWN:
                	// A press locks the controls at once: it marks an action as started, sets
                	// networking, drops a pending release refresh and refreshes, while
                	// mMainActionStart keeps start/stop itself enabled in that state.
                	mIsExecuteClickMethod = false;
                	mMainActionStart = true;
                	mIsNetworking = true;
                	mHandler.removeCallbacks( mDelayRefreshUIRunnable );
                	refreshUI();
                	
    				if( mStatusCameraMode == CameraConfig.kCameraModeCaptureBurst ){
    					startBurstCapture();
    					return true;
    				}

	                break;
	
	            case MotionEvent.ACTION_UP:
	            
                	// On release the flags clear and the refresh waits DELAY_REFRESH_UI_TIME.
                	mMainActionStart = false;
                	mIsNetworking = false;
                	mHandler.postDelayed( mDelayRefreshUIRunnable , DELAY_REFRESH_UI_TIME );
					if( mStatusCameraMode == CameraConfig.kCameraModeCaptureBurst ){
					    stopBurstCapture();
						return true;
					}
				
	                break;
				}
	                
				return false;
			}
		});

			
		mBtnSetting = (ImageButton) findViewById(R.id.ctrlBtnSetting);
		mBtnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startSettingActivity();
			}
		});
		
		
		mBtnGallery = (ImageButton) findViewById(R.id.ctrlBtnGallery);
		mBtnGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startGalleryActivity();
			}
		});
		
		// Toggles the center menu, closes an open manual-focus or two-point panel, then opens the
		// slide settings panel, since false means show there.
		mBtnPopMenu = (ImageButton) findViewById(R.id.ctrlBtnPopupMenu);
		mBtnPopMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hidePopMenuContainer(mPopMenuShowing);
				if (mMfBtnContainerShowing == true) {
					hideMfBtnContainer(true);
				}
				if (mFocus2ContainerShowing == true) {
				hideFocus2Container(true);
				}
				hideSlideSettingContainer(false);
			}
		});
		
		// The landscape snapshot button takes precedence when the layout has it.
		mBtnSnapShot = (ImageButton) findViewById(R.id.land_snapshot);
		if( mBtnSnapShot == null ){
			mBtnSnapShot = (ImageButton) findViewById(R.id.ctrlBtnSnapShot);
		}
			
		mBtnSnapShot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startStillCaptureInRecMode();
			}
		});
		
		mAfRectFrame =  (RectFrame)findViewById(R.id.ctrlRectFrame);
		mAfRectFrame.setOnTouchPositionChangeListener( this );
		
		mCustomFocusView = (CustomFocusView) findViewById(R.id.customFocusView);

		// The Eclispe path focuses through CustomFocusView and hides the RectFrame; otherwise the
		// RectFrame handles taps.
		if( useEclispeAPI ){
			mCustomFocusView.setVisibility( View.VISIBLE );
			mCustomFocusView.setCallback( this );
			mAfRectFrame.setVisibility( View.GONE );
		}
		else {
			mCustomFocusView.setVisibility( View.GONE );
			mAfRectFrame.setVisibility( View.VISIBLE );
		}
		
   		mTvFNumber = (TextView) findViewById(R.id.ctrlInfoFNumber);
		mTvFNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showConfigPopupList("iris");
			}
		});
		
		mTvShutterTime = (TextView) findViewById(R.id.ctrlInfoShutter);
		mTvShutterTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Log.d("ControlActivity" , "In pressed shutter , shutter key "+ mShutterKey );
				showConfigPopupList( mShutterKey );
			}
		});


		mTvIso = (TextView) findViewById(R.id.ctrlInfoIso);	
		mTvIso.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.d("ControlActivity" ,"Press iso ");
				showConfigPopupList("iso");
			}
		});
		
		mTvEv = (TextView) findViewById(R.id.ctrlInfoEv);
		mTvEv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showConfigPopupList("ev");
			}
		});
		
		mTvColorTemp = (TextView) findViewById(R.id.ctrlInfoColorTemp);
		mTvColorTemp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showConfigPopupList("mwb");
			}
		});
		
		mTvTemp = (TextView) findViewById(R.id.ctrlInfoTemp);
		mImgWifi = (ImageView) findViewById(R.id.ctrlInfoWifi);
		mImgBattery = (ImageView) findViewById(R.id.ctrlInfoPower);
		mTxtBattery = (TextView) findViewById(R.id.ctrlInfoPowerTxt);
		
		mImgCard = (ImageView) findViewById(R.id.ctrlInfoCard);

		// Wi-Fi shows, the battery image hides and the card icon waits for updateVisibility.
		mImgWifi.setVisibility(View.VISIBLE);
		mImgBattery.setVisibility(View.GONE);
		mImgCard.setVisibility(View.INVISIBLE);
		
		// On transmitter cameras the Wi-Fi icon opens the router info dialog.
		if( CameraController.cameraInfo.isTransimitter() ){
	 		mImgWifi.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CustomRouterInfoDialog.getDialog( ControlActivity.this );
				}
			});
		}

		
		mSeekBarAudio = (VerticalSeekBar)findViewById(R.id.ctrlAudioSeek);
		mImgAudio = (ImageView)findViewById(R.id.ctrlAudioImage);
		mSeekBarAudio.setVisibility(View.VISIBLE);
		// The progress is handed to AudioController unchanged, within 0 to 96 and starting at 48.
		mSeekBarAudio.setMax(96);
		
		mAudioController = new AudioController();
		mSeekBarAudio.setProgress( 48 );
		mImgAudio.setVisibility(View.VISIBLE);

		// Called per audio buffer: the samples in dst are scaled by the slider value, with a flag
		// for whether the audio info panel is visible, then the level icon update is posted to
		// mAudioHandler rather than run inline.
		mSspVideoView.setVolumeControlFunc(new GLVideoViewMulti.VolumeControlFunc() {		
			@Override
			public void volumeControl(ByteBuffer dst, int byte_per_sample) {

				mAudioController.updateVolumeShort(dst, 
						byte_per_sample, 
						mSeekBarAudio.getProgress(), 
						(mAudioInfoContainer.getVisibility() == View.VISIBLE));

			    // Returns the buffer position to 0 after the volume pass so it is read from its
			    // start.
			    dst.rewind();
			    
				mAudioHandler.post(new Runnable() {
					@Override
					public void run() {		
						mAudioController.updateImagePos(getBaseContext(), mImgAudio);
					}
				});
			}
			
		});
		
		mTvTimeTiming = (TextView) findViewById(R.id.ctrlInfoTimeTimeing);
		mTvTimeRemain = (TextView) findViewById(R.id.ctrlInfoTimeRemain);	
		mTvTimeLapseHave = (TextView) findViewById(R.id.ctrlInfoTimeLapseHave);
		mTvTimeLapseHave.setVisibility(View.INVISIBLE);
		if( useEclispeAPI ){		
			mTvTimeLapseHave.setVisibility(View.VISIBLE);
		}
		mTvResolution = (TextView) findViewById(R.id.ctrlInfoResolution);
		mTvResolution.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showConfigPopupList("resolution");
			}
		});
		mTvFps = (TextView)findViewById(R.id.ctrlInfoFps);
		mTvFps.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The frame rate list opens only while the text is enabled; recording disables it.
				if( mTvFps.isEnabled() ){
					showConfigPopupList("project_fps");
				}
			}
		});
		
		mTvLut = (TextView) findViewById(R.id.ctrlInfoLut);
		mTvLut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showConfigPopupList("lut");
			}
		});
		
		mTvVfr = (TextView) findViewById(R.id.ctrlInfoVfr);	
		if( mTvVfr != null ){		
			mTvVfr.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("ControlActivity" , " show vfr list");
					showConfigPopupList("movvfr");
				}
			});
		}
		mTvRecordFileName = (TextView) findViewById(R.id.ctrlInfoRecordFileName);

		
		// Info text stays hidden until a mode status reply shows it.
		updateUiInfoTextviewVisibility( false );

		mProgressContainer = findViewById(R.id.ctrlProgressContainer);	
		mProgressInfo = (TextView) findViewById(R.id.ctrlProgressInfo);
		mProgressInfo.setShadowLayer(2, 1, 1, Color.BLACK); 
		
		mHomeView = findViewById(R.id.homeIv);
		
		mHomeView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mSettingView = findViewById(R.id.settingsIv);
		mSettingView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Toggles the settings panel: a visible panel closes, anything else opens.
				if (mCtrlSettingView.getVisibility() == View.VISIBLE) {
					hideSlideSettingContainer( true );
				}
				else {
					hideSlideSettingContainer( false );
				}
			}
		});
		
		mGalleryView = findViewById( R.id.galleryIv);
		if( mGalleryView != null ){
			mGalleryView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View view) {
					
					// Opens the gallery on videos whatever the current mode.
					Intent intent = new Intent( getBaseContext() , GalleryActivity.class);
					intent.putExtra(GalleryActivity.INTENT_KEY_CAMERA_MODE, GalleryActivity.INTENT_VALUE_CAMERA_MODE_VIDEO );
					startActivity(intent);		
				}
			});
		}
		 
		mWbView = findViewById( R.id.wbIv);
		mWbView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Center menu buttons read the config first and then open the slider or option
				// window for it.
				showConfigPopup("mwb");
			}
		});
		
		mShutterView = findViewById( R.id.shutterIv );
		mShutterView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showConfigPopup(mShutterKey);
			}
		});
		
		mIsoView = findViewById( R.id.isoIv);
		mIsoView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showConfigPopup("iso");
			}
		});
		
		mIrisView = findViewById( R.id.irisIv) ;
		mIrisView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showConfigPopup("iris");
			}
		});
		
		mEvView = findViewById( R.id.evIv) ;
		mEvView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showConfigPopup("ev");
			}
		});		
		

		mMfView = findViewById( R.id.MfIv) ;
		mMfView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Passing the current state toggles: a shown panel hides with animation, a hidden
				// one shows with animation.
				hideMfBtnContainer( mMfBtnContainerShowing );
			}
		});		
		

		mFocus2View = findViewById( R.id.Focus2Iv) ;
		mFocus2View.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A shown panel hides; a hidden one starts the walkthrough or the CAF check.
				hideFocus2Container(mFocus2ContainerShowing);
			}
		});	

		mOccliscopeView = findViewById( R.id.OcciliscopeIv) ;
		mOccliscopeView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Cycles histogram, waveform, component, off and back to histogram; an unknown
				// stored value becomes off. Saving it fires onSharedPreferenceChanged, which
				// applies it while the listener is registered.
				int cur_scope = mReference.getAppSharePreferenceInt( EagleSharedReference.REF_KEY_SCOPE_TOOL_TYPE);
				int new_scope = R.string.setting_switch_off;
				
				switch( cur_scope ){
					case R.string.scope_histogram:
						new_scope = R.string.scope_waveform;
						break;
					case R.string.scope_waveform:
						new_scope = R.string.scope_component;
						break;
					case R.string.scope_component:
						new_scope = R.string.setting_switch_off;
						break;
					case R.string.setting_switch_off:
						new_scope = R.string.scope_histogram;
						break;
				};
				
				Log.d("ControlActivity" , "change scope type from screen "+cur_scope+ " to "+new_scope);
				mReference.setAppSharePreference(EagleSharedReference.REF_KEY_SCOPE_TOOL_TYPE , new_scope );
			}
		});	

		mAssistToolView = findViewById( R.id.FalseColorIv) ;
		mAssistToolView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Cycles off, false colour, zebra, peak, single colour, then off for single colour
				// or any unknown value; the preference listener applies the change.
				int cur_assist = mReference.getAppSharePreferenceInt( EagleSharedReference.REF_KEY_ASSIST_TOOL_TYPE);
				int new_assist = R.string.tools_false_color;
				
				switch( cur_assist ){
					case R.string.setting_switch_off:
						new_assist = R.string.tools_false_color;
						break;
					case R.string.tools_false_color:
						new_assist = R.string.tools_zebra;
						break;
					case R.string.tools_zebra:
						new_assist = R.string.tools_peak;
						break;
					case R.string.tools_peak:
						new_assist = R.string.tools_single_color;
						break;
					default:
						new_assist = R.string.setting_switch_off;
						break;
				};
				
				Log.d("ControlActivity" , "change assisty type from screen "+cur_assist+ " to "+new_assist);
				mReference.setAppSharePreference(EagleSharedReference.REF_KEY_ASSIST_TOOL_TYPE , new_assist );
			}
		});	


		
		mLutView = findViewById( R.id.LutIv) ;
		mLutView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Toggles the display look. From off it restores the last look, using v709 when
				// none or off was saved; from anything else it stores off. A null stored look
				// writes nothing.
				String olds =  mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LOOKS_TYPE);
				if( olds != null ){					
					if( olds.equals( getString(R.string.setting_switch_off))){ // switch on
						String last_lut = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LAST_LOOKS_TYPE);
						if( last_lut == null || last_lut.isEmpty() ){
							last_lut = "v709";
						}
						if( last_lut.equals( getString(R.string.setting_switch_off))){
							last_lut = "v709";
						}
						mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_LOOKS_TYPE , last_lut);
						Log.d("ControlActivity" , "update look to ..." + last_lut );
					}
					else{ // switch off
						mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_LOOKS_TYPE , getString(R.string.setting_switch_off) );
					}
				}
				
				// Applied at once; the preference listener runs it again for the stored change.
				updateLookStatus();
			}
		});		


		
		mMfBtnContainer = findViewById( R.id.ctrlFocusNearFarContainer);
		// Restores the manual-focus panel state after a rebuild.
		mMfBtnContainer.setVisibility( mMfBtnContainerShowing ? View.VISIBLE : View.INVISIBLE );
		mMfBtnFar2 =  findViewById(R.id.ctrlFocusFar2);
		// Tags are the mf_drive values: 3 and 2 on the far buttons, -2 and -3 on the near ones.
		mMfBtnFar2.setTag("3");
		mMfBtnFar2.setOnClickListener(mFocusMfOnClickListener);
		
		mMfBtnFar1 = findViewById(R.id.ctrlFocusFar1);
		mMfBtnFar1.setOnClickListener(mFocusMfOnClickListener);
		mMfBtnFar1.setTag("2");
		
		mMfBtnNear1 = findViewById(R.id.ctrlFocusNear1);
		mMfBtnNear1.setOnClickListener(mFocusMfOnClickListener);
		mMfBtnNear1.setTag("-2");
		
		mMfBtnNear2 = findViewById(R.id.ctrlFocusNear2);
		mMfBtnNear2.setOnClickListener(mFocusMfOnClickListener);
		mMfBtnNear2.setTag("-3");
		
		mFocus2Container = findViewById( R.id.ctrlFocus2Container);
		// Same restore for the two-point panel; A and B share click and long-press listeners and
		// are told apart by tag.
		mFocus2Container.setVisibility( mFocus2ContainerShowing ? View.VISIBLE : View.INVISIBLE );
		mFocus2A = findViewById(R.id.ctrlFocus2A);
		mFocus2A.setOnClickListener( mFocus2Listener) ;
		mFocus2A.setOnLongClickListener(mFocus2LongListener);
		mFocus2A.setTag("FA");

		mFocus2B =  findViewById(R.id.ctrlFocus2B);
		mFocus2B.setOnClickListener( mFocus2Listener);
		mFocus2B.setOnLongClickListener(mFocus2LongListener);
		mFocus2B.setTag("FB");
		
		mZoomBtnContainer = findViewById(R.id.ctrlLensZoomContainer);

  		mZoomBtnIn =  findViewById(R.id.ctrlZoomIn);
  		mZoomBtnIn.setOnTouchListener(mLensZoomTouchListener);
  		mZoomBtnIn.setTag("in");

  		mZoomBtnOut =  findViewById(R.id.ctrlZoomOut);
  		mZoomBtnOut.setOnTouchListener(mLensZoomTouchListener);
  		mZoomBtnOut.setTag("out");
  		
  		mPanTileBtnContainer = findViewById(R.id.ctrlTileContainer);
  		mPanTileBtnUp = findViewById(R.id.ctrlTileUp);
  		mPanTileBtnDown = findViewById(R.id.ctrlTileDown);
  		mPanTileBtnLeft = findViewById(R.id.ctrlTileLeft);
  		mPanTileBtnRight = findViewById(R.id.ctrlTileRight);
  		// Each tap sends one pan or tilt at speed 10 and a stop right after, giving a single step.
  		if( mPanTileBtnContainer != null ){

  			mPanTileBtnDown.setOnClickListener(new OnClickListener() { 			  			
					@Override
					public void onClick(View v) {
						mCameraController.tilDownAtSpeed("10", null);
						mCameraController.stopPanTilAtSpeed("10" , null);
					}
  			});
  			mPanTileBtnUp.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						mCameraController.tilUpAtSpeed("10",null);
						mCameraController.stopPanTilAtSpeed("10",null);
					}
  			});
  			mPanTileBtnLeft.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						mCameraController.panLeftAtSpeed("10" , null);
						mCameraController.stopPanTilAtSpeed("10" , null);
					}
  			});
  			mPanTileBtnRight.setOnClickListener(new OnClickListener() {		
					@Override
					public void onClick(View v) {
						mCameraController.panRightAtSpeed("10", null);
						mCameraController.stopPanTilAtSpeed("10", null);
					}
  			});
  		}
		
  		
  		if(true){
	  		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
	  		mTvResolution.setTypeface(tf);
	  		mTvTimeTiming.setTypeface(tf);
	  		mTvTimeRemain.setTypeface(tf);
	  		mTvTimeLapseHave.setTypeface(tf);
	  		mTvCurrentValue.setTypeface(tf);
	  		mTvCurrentValueSubTitle.setTypeface(tf);
	  		mProgressInfo.setTypeface(tf);
	  		mTvRecordFileName.setTypeface(tf);
	  		mTvFps.setTypeface(tf);
	  		mTvLut.setTypeface(tf);
	  		mTvVfr.setTypeface(tf);
	  		TextView textActivityTitle = (TextView)findViewById(R.id.ctrlActivityTitle);
	  		if (textActivityTitle != null)
	  			textActivityTitle.setTypeface(tf);
	
  		}
  		
  		// Reapplies the slider's value and title after a rebuild while a config is being edited.
  		if( mCurrentConfig != null ){
  			mTvCurrentValue.setText( CameraConfig.valueOf(mCurrentConfig, mCurrentConfig.mIntValue) );
  			mTvCurrentValueSubTitle.setText( formatLocaleStringForConfigKey( mCurrentConfig.mKey ));
  		}

		mCtrlSettingView =  ( CustomSettingLayoutView  )findViewById(R.id.control_setting_view);
		// Settings panel callbacks: closing hides the panel; an import stops the preview and shows
		// a waiting message, and 1 s after it the full status is synced and the spinner cleared; a
		// changed key is passed to checkKeyForRestartStreaming.
		mCtrlSettingView.setOnCloseCb( new CustomSettingLayoutView.CameraSettingViewCallback() {				
			
			@Override
			public void onViewClose() {
				hideSlideSettingContainer(true);
			}

			@Override
			public void preImport() {
	
				stopLiveView();
				prepareNetworking( R.string.wait_for_stream );
				refreshUI();
				
			}

			@Override
			public void postImport() {

				mHandler.postDelayed( new Runnable() {
					
					@Override
					public void run() {
						Log.d("ControlActivity" ,"restart live view , restart");
						syncCameraAllStatusAfterStreamSet();
						finishNetworking();
					}
				}, 1000);
			}
		
			@Override
			public void preCheckForChangedKey(String key ) {
				checkKeyForRestartStreaming(key);				
			}

			@Override
			public  void postCheckForChangedKey(String key ) {
			}
									
										 
		});
		
		
		// Applies grid and frame line settings 1 s after the layout is built.
		if( useEclispeAPI){
			Log.d("ControlActivity" , "update AssistTool Status");
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					updateAssistToolStatus();
				}
			}, 1000);
			
		}
		//--- landscape view
		
		landRecordContainer = findViewById( R.id.land_record_container);
		
	}

	/**
	 * Applies the grid switch and frame line type and colour from preferences to the focus view.
	 */
	private void updateAssistToolStatus()
	{
		boolean gridsOn = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_GRIDS_ON)
				== R.string.setting_switch_on;
		mCustomFocusView.setGridVisibility(gridsOn);
		int frameLineType = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_FRAME_LINE_TYPE);
		int frameLineColor = Utils.mappingColorStringToColorId(mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_FRAME_LINE_COLOR));
		mCustomFocusView.setFrameLineAttr(frameLineType, frameLineColor);
		int frameLineType2 = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_FRAME_LINE_TYPE);
		int frameLineColor2 = Utils.mappingColorStringToColorId(mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_FRAME_LINE_COLOR));
		mCustomFocusView.setFrameLineAttr(frameLineType2, frameLineColor2);
		mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_ASSIST_TOOL_TYPE);
	}

	/**
	 * compose_mode closes the screen and returns false. Keys that change the stream (vfr,
	 * resolution, fps, encoder, LUT, desqueeze, crop, jello, eND) stop the preview, show the
	 * waiting message and 1.5 s later resync and restart; those return true. Any other key, such
	 * as iso, returns false.
	 */
	private boolean checkKeyForRestartStreaming(String key)
	{
		if (key.equalsIgnoreCase("compose_mode"))
		{
			finish();
		}
		else if (key.equals("movvfr") || key.equals("vfr_ctrl") || key.equals("resolution") || key.equals("project_fps")
				|| key.equals("video_encoder") || key.equals("lut") || key.equals("compose_mode") || key.equals("desqueeze")
				|| key.equals("crop_sensor") || key.equals("low_jello") || key.equals("eND"))
		{
			Log.d("ControlActivity", "restart live view , first stop");
			stopLiveView();
			prepareNetworking(R.string.wait_for_stream);
			refreshUI();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d("ControlActivity", "restart live view , restart");
					syncCameraAllStatusAfterStreamSet();
					finishNetworking();
				}
			}, 1500);
			return true;
		}
		return false;
	}

	private boolean captureMode(String mode)
	{
		return mCameraModeSigle.equals(mode) || mCameraModeContinue.equals(mode) || mCameraModeStillTimelapse.equals(mode);
	}

	private boolean VideoMode(String mode)
	{
		return mCameraModeVideo.equals(mode);
	}

	/**
	 * Decides whether the two-point panel may open. With no cached caf it reads it with a 1 s
	 * timeout: On or 1 asks to turn CAF off, Off or 0 opens the panel and marks the guide as seen,
	 * other values do nothing, and a failed read leaves the cache null. A cached value takes the
	 * same branches without a request.
	 */
	private void checkCAF()
	{
		if (mCAFConfig == null)
		{
			mCameraController.getConfig("caf", 1000, new CameraController.CameraRequestListener() {
				@Override
				public void OnRequestFinish(int result, int statusCode, Object data) {
					if (result == 0 && statusCode == 200 && data != null) {
						Log.d("ControlActivity", "caf " + data);
						mCAFConfig = (CameraConfig) data;
						if (mCAFConfig.mCurrentValue.equalsIgnoreCase("On")
								|| mCAFConfig.mCurrentValue.equalsIgnoreCase("1")) {
							showOffCAFDialog();
						} else if (mCAFConfig.mCurrentValue.equalsIgnoreCase("Off")
								|| mCAFConfig.mCurrentValue.equalsIgnoreCase("0")) {
							mFocus2Container.setVisibility(View.VISIBLE);
							mReference.setAppSharePreference(EagleSharedReference.REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED, true);
							Animation animation = AnimationUtils.loadAnimation(ControlActivity.this,
									R.anim.mf_menu_container_display);
							mFocus2Container.startAnimation(animation);
							mFocus2ContainerShowing = true;
						}
					} else {
						mCAFConfig = null;
					}
				}
			});
		}
		else if (mCAFConfig.mCurrentValue.equalsIgnoreCase("On") || mCAFConfig.mCurrentValue.equalsIgnoreCase("1"))
		{
			showOffCAFDialog();
		}
		else if (mCAFConfig.mCurrentValue.equalsIgnoreCase("Off") || mCAFConfig.mCurrentValue.equalsIgnoreCase("0"))
		{
			mFocus2Container.setVisibility(View.VISIBLE);
			mReference.setAppSharePreference(EagleSharedReference.REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED, true);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.mf_menu_container_display);
			mFocus2Container.startAnimation(animation);
			mFocus2ContainerShowing = true;
		}
	}

	/**
	 * Offers to turn CAF off; replaces any open dialog, cannot be dismissed by back, and does
	 * nothing while paused.
	 */
	private void showOffCAFDialog()
	{
		if (mActivityPause)
			return;
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
		builder.setTitle(R.string.common_tip);
		builder.setMessage(R.string.eagle_control_close_caf);
		mAlertDialog = builder.setPositiveButton(R.string.eagle_control_close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setCAFDisable();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Writes caf Off; on success the cache records 0 so later checks open the panel directly, and
	 * the panel opens now.
	 */
	private void setCAFDisable()
	{
		mCameraController.setConfig("caf", "Off", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int result, int statusCode, Object data) {
				if (result == 0 && statusCode == 200 && data != null) {
					mCAFConfig.mCurrentValue = "0";
					mFocus2Container.setVisibility(View.VISIBLE);
					mReference.setAppSharePreference(EagleSharedReference.REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED, true);
					Animation animation = AnimationUtils.loadAnimation(ControlActivity.this,
							R.anim.mf_menu_container_display);
					mFocus2Container.startAnimation(animation);
					mFocus2ContainerShowing = true;
				}
			}
		});
	}

	private boolean playBackMode(String mode)
	{
		return mCameraModePlayBack.equals(mode);
	}

	/**
	 * Resets per-visit flags, takes the locks released in onPause, builds the stream URL from the
	 * saved camera IP, registers for camera events and reconnects. After picking the guide images
	 * it resyncs the stream, resumes the GL view and schedules the buddy refresh 2 s later.
	 */
	@Override
	protected void onResume()
	{
		AntAgent.onResume(this);
		Log.d("ControlActivity", "onResume");
		AppActiveUtils.onActivityResume("ControlActivity");
		if (mDevName != null && mDevName.contains("Nexus 6P"))
			setupUI();
		super.onResume();
		mRtmping = false;
		mActivityPause = false;
		mStatusCameraHasStorage = true;
		mCurrentValueShowing = false;
		mStartBurstCapturing = false;
		mEnableFaceDetectTimer = false;
		mFullCardRecording = false;
		mProgressInfoMsgResId = R.string.loading;
		mWakeLock.acquire();
		mWifiLock.acquire();

		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (isUseSsp)
			mVideoUrl = "ssp://" + mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP);
		else
			mVideoUrl = "fetch_h264://" + mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP);
		updateSystemWindowStatus();

		mCameraController.setmEventListener(this);

		mCenterViewContainer.setVisibility(View.INVISIBLE);
		mAudioInfoContainer.setVisibility(View.INVISIBLE);
		// Without photo modes the center menu and audio panel start visible.
		if (!mSupportPhotoModes) {
			mCenterViewContainer.setVisibility(View.VISIBLE);
			mAudioInfoContainer.setVisibility(View.VISIBLE);
		}
		hideMfBtnContainer(true);

		ensureCameraConnected();

		// English guide images when the language tag resource matches the English tag, the other
		// set otherwise.
		if(getString(R.string.jpush_language_tag).equalsIgnoreCase(JPushReceiver.JPUSH_LANG_TAG_EN))
			mIsEnglish = true;
		else
			mIsEnglish = false;
		if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (mIsEnglish)
				mFocus2AreaGuide = new int[] { R.drawable.guide_step_1_en, R.drawable.guide_step_2_en,
					R.drawable.guide_step_3_en, R.drawable.guide_step_4_en, R.drawable.guide_step_5_en, R.drawable.guide_step_6_en };
			else
				mFocus2AreaGuide = new int[] { R.drawable.guide_step_1_cn, R.drawable.guide_step_2_cn,
					R.drawable.guide_step_3_cn, R.drawable.guide_step_4_cn, R.drawable.guide_step_5_cn, R.drawable.guide_step_6_cn};
		}
		else
		{
			if (mIsEnglish)
				mFocus2AreaGuide = new int[] { R.drawable.guide_step_1_en_land, R.drawable.guide_step_2_en_land,
					R.drawable.guide_step_3_en_land, R.drawable.guide_step_4_en_land, R.drawable.guide_step_5_en_land, R.drawable.guide_step_6_en_land };
			else
				mFocus2AreaGuide = new int[] { R.drawable.guide_step_1_cn_land, R.drawable.guide_step_2_cn_land,
					R.drawable.guide_step_3_cn_land, R.drawable.guide_step_4_cn_land, R.drawable.guide_step_5_cn_land, R.drawable.guide_step_6_cn_land };		}

        syncCameraAllStatusAfterStreamSet();
        mSspVideoView.onResume();
        mHandler.postDelayed(mUpdateBuddyUiRunnable, 2000);
	}

	/**
	 * Marks the pause first so replies arriving later skip dialogs and preview restarts. Releases
	 * both locks, stops event monitoring, face polling and the preview, removes the guide window,
	 * and stops every RTMP slot that is live.
	 */
	@Override
	protected void onPause()
	{
		Log.d("ControlActivity", "onPause");
		AntAgent.onPause(this);
		AppActiveUtils.onActivityPause("ControlActivity");
		mActivityPause = true;
		isRotation = false;
		mEventMonitorStarted = false;
		mIsLiveviewStreaming = false;
		mWakeLock.release();
		mWifiLock.release();
		mCameraController.stopEventMonitor();
		disableFaceDetect();
		stopLiveView();
		hideMfBtnContainer(true);
		hidePopMenuContainer(true);
		if (mGuideContainer != null)
        {
			// The guide was added straight to the window manager, so it is removed here by hand.
			mWindowManager.removeView(mGuideContainer);
			mGuideContainer = null;
		}
		if (rtmpStarted)
        {
			mHandler.removeCallbacks(mUpdateRtmpUiRunnable);
			CustomLiveListDialog.clear();
			int mask = mSspVideoView.getRtmpStatus();
			for (int i = 0; i < 3; i++)
            {
				// Tests bit i of the status mask: a mask of 5 (binary 101) stops slots 0 and 2.
				if (( 1 << i & mask) > 0)
                {
					mSspVideoView.startRtmp(i, "", "", false);
					mRtmpSpeed[i].setText("0.0 Mbps");
					mRtmpSpeed[i].setVisibility(View.INVISIBLE);
				}
			}
			rtmpStarted = false;
		}
		super.onPause();
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
		mAfRectFrame.setVideoSize(width, height);
	}

	@Override
	public void onResourceUnavailable() {
		Log.d("ControlActivity", "onResourceUnavailable");
		mIsLiveviewStreaming = false;
		ensureCameraConnected();
	}

	/**
	 * End of stream: during a time-lapse run that has started, only the preview restarts;
	 * otherwise the whole connection is checked again.
	 */
	@Override
	public void onEos() {
		Log.d("ControlActivity", "onEos");
		mIsLiveviewStreaming = false;
		if (mStartTimeLapseCapturing
				&& mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapsing) {
			mIsLiveviewStreaming = false;
			startLiveView();
		} else
			ensureCameraConnected();
	}

	/**
	 * Shows the loading message and brings the camera back to a usable state. Non-product cameras
	 * just refresh and start the preview. Monitor-only syncs status and starts the preview without
	 * a session. Otherwise openSession runs; failure shows the error and monitorOnlyUI trims the
	 * controls, while success starts event monitoring once, queries RTMP and mode capabilities,
	 * and lets getMode select the scroll item and sync mode status.
	 */
	private void ensureCameraConnected() {
		prepareNetworking(R.string.loading);
		if (!mIsProductcamera) {
			refreshUI();
			startLiveView();
			finishNetworking();
			refreshNetworkProgressIndicator();
		} else {
			mAfRectFrame.forceDismissFrame();
			refreshUI();
			if (isMonitorOnly) {
				syncCameraAllStatus();
				initRecordMode();
				startLiveView();
				finishNetworking();
				return;
			}
			mCameraController
					.openSession(new CameraController.CameraRequestListener() {
						@Override
						public void OnRequestFinish(int result,
								int statusCode, Object data) {
							// Session failure leaves mGotSession false, so monitorOnlyUI hides the
							// setting buttons.
							if (result != 0
									|| statusCode != 200 || data == null) {
								Log.e("ControlActivity", "getSession error " + result
										+ " statuscode " + statusCode + " data "
										+ data);
								AlertErrorDialog(result, statusCode);
								mGotSession = false;
								monitorOnlyUI();
								finishNetworking();
							} else {
								mGotSession = true;
								// Started once per visit; onPause and localEventMonitorStoped
								// clear the flag.
								if (!mEventMonitorStarted) {
									mCameraController.startEventMonitor();
									mEventMonitorStarted = true;
								}
								queryRtmpStatus();
								initRecordMode();
								initSingleMode();
								mCameraController
										.getMode(new CameraController.CameraRequestListener() {
											@Override
											public void OnRequestFinish(
													int result,
													int statusCode,
													Object data) {
												// The spinner clears as soon as the mode reply
												// arrives, success or not.
												finishNetworking();
												if (result != 0
														|| statusCode != 200
														|| data == null) {
													Log.e("ControlActivity",
															"getMode error "
																	+ result
																	+ " statuscode "
																	+ statusCode
																	+ " data "
																	+ data);
													AlertErrorDialog(result,
															statusCode);
													refreshUI();
												} else {
													// The playback item stays in the scroll view only in
													// playback modes, and the error item only for an
													// unknown code. mScrollMode follows the selected
													// item.
													mStatusCameraMode = CameraHelper
															.toStdCameraMode((String) data);
													// Record idle and recording select the video item
													// through setScrollViewRecordMode, which reads
													// record_mode to pick between video and video
													// time-lapse.
													if (mStatusCameraMode == CameraConfig.kCameraModeRecIdle
															|| mStatusCameraMode == CameraConfig.kCameraModeRecording) {
														setScrollViewRecordMode();
													} else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureIdle) {
														setScrollViewSingleMode();
													} else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureBurst) {
														mCustomScrollView
																.removeItem(mCameraModeError);
														mCustomScrollView
																.removeItem(mCameraModePlayBack);
														mCustomScrollView
																.setMode(mCameraModeContinue);
														mScrollMode = mCameraModeContinue;
													} else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapseIdle
															|| mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapsing) {
														mCustomScrollView
																.removeItem(mCameraModeError);
														mCustomScrollView
																.removeItem(mCameraModePlayBack);
														mCustomScrollView
																.setMode(mCameraModeStillTimelapse);
														mScrollMode = mCameraModeStillTimelapse;
													} else if (mStatusCameraMode == CameraConfig.kCameraModePlaybackIdle
															|| mStatusCameraMode == CameraConfig.kCameraModePlaybacking
															|| mStatusCameraMode == CameraConfig.kCameraModePlaybackPaused) {
														mCustomScrollView
																.removeItem(mCameraModeError);
														mCustomScrollView
																.addItem(mCameraModePlayBack);
														mCustomScrollView
																.setMode(mCameraModePlayBack);
														mScrollMode = mCameraModePlayBack;
													} else {
														// An unknown mode code adds the error item and
														// selects it, so the scroller still shows something.
														mCustomScrollView
																.removeItem(mCameraModePlayBack);
														mCustomScrollView
																.addItem(mCameraModeError);
														mCustomScrollView
																.setMode(mCameraModeError);
														mScrollMode = mCameraModeError;
													}
													// A run already in progress needs its file count
													// fetched.
													if (mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapsing)
														getTimeLapseHavePhotos();
													CameraHelper
															.isPlaybackMode(mStatusCameraMode);
													updateCtrlBtnBackground();
													updateInfoBackground();
													syncCameraModeStatus();
												}
											}
										});
							}
						}
					});
		}
	}
	/**
	 * Under the Eclispe API it returns at once. Otherwise, when SupportUtils.support accepts the
	 * camera info with argument 1, queryRtmp sets mRtmping: rtmp_ing sets it, idle clears it,
	 * other strings keep it, and failures clear it.
	 */
	private void queryRtmpStatus() {
		if (useEclispeAPI)
			return;
		mCameraController.getInfo(new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int result, int statusCode,
					Object data) {
				if (SupportUtils.support(1,
						(CameraInfo) data)) {
					mCameraController
							.queryRtmp(new CameraController.CameraRequestListener() {
								@Override
								public void OnRequestFinish(int result,
										int statusCode, Object data) {
									if (result == 0
											&& statusCode == 200
											&& data != null) {
										String status = (String) data;
										if (status.equals("rtmp_ing")) {
											mRtmping = true;
										} else if (status.equals("idle")) {
											mRtmping = false;
										}
									} else {
										mRtmping = false;
									}
									refreshUI();
								}
							});
				} else {
					mRtmping = false;
				}
			}
		});
	}

    /**
     * Without time-lapse support the video time-lapse item is removed, invalidating only when
     * something was removed. Otherwise record_mode is read with a 700 ms timeout to set
     * mStatusRecordMode; in Timelapse the count text shows and the interval is read. A failed read
     * removes the item and clears support.
     */
    private void initRecordMode(){
        if (!mSupportVideoTl) {
            if (mCustomScrollView.removeItem(mCameraModeVideoTimelapse))
                mCustomScrollView.invalidate();
            return;
        }

        mCameraController.getConfig("record_mode", 700, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int i, int i1, Object o) {
                if (i ==  0 && i1 == 200 && null != o) {
                    mSupportVideoTl = true;
                    CameraConfig config = (CameraConfig)o;
                    // Values CameraHelper counts neither normal nor time-lapse leave
                    // mStatusRecordMode as it was.
                    if(CameraHelper.isRecordNormal(config.mCurrentValue)){
                        mStatusRecordMode = 1;
                    }else if(CameraHelper.isRecordTimeLapse(config.mCurrentValue)){
                        mStatusRecordMode = 2;
                    }

                    if (useEclispeAPI) {
                        if("Timelapse".equals(config.mCurrentValue)) {

                            mTvTimeLapseHave.setText(config.mCurrentValue);
                            mTvTimeLapseHave.setVisibility(View.VISIBLE);

                            mCameraController.getConfig("video_tl_interval", new CameraController.CameraRequestListener() {
                                @Override
                                public void OnRequestFinish(int i, int i1, Object o) {
                                    if (i == 0 && i1 == 200 && null != o) {
                                        mCurrentConfig = (CameraConfig) o;
                                        mTimeLapseInterval = mCurrentConfig.mIntValue;
                                        Log.d("ControlActivity", "time lapse interval " + mTimeLapseInterval);
                                    }
                                }
                            });
                        }else{
                            mTvTimeLapseHave.setVisibility(View.INVISIBLE);
                        }
                    }

                }else{
                    if (mCustomScrollView.removeItem(mCameraModeVideoTimelapse))
                        mCustomScrollView.invalidate();

                    mSupportVideoTl = false;
                }
            }
        });
    }

    /**
     * When self-timer and photo modes are both supported, the drive_mode choices decide whether
     * the self-timer item stays, and a failed read shows the switch-mode error. Otherwise the item
     * is removed.
     */
    private void initSingleMode(){
        if (mSupportSelfTimer && mSupportPhotoModes) {
            Log.d("ControlActivity", "initSingleMode call  kConfigKeyDriveMode");
            mCameraController.getConfig("drive_mode", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int i, int i1, Object o) {
                    if (i ==  0 && i1 == 200 && null != o) {
                        CameraConfig config = (CameraConfig)o;
                        if(config.mChoices.contains("self_timer")){
                            mSupportSelfTimer = true;
                        }else{
                            if (mCustomScrollView.removeItem(mCameraModeSelfTimer))
                                mCustomScrollView.invalidate();

                            mSupportSelfTimer = false;
                        }
                    }else{
                        ShowErrorToast(i, i1, R.string.ctrl_fail_to_switch_mode);
                    }
                }
            });
        }else{
            if (mCustomScrollView.removeItem(mCameraModeSelfTimer))
                mCustomScrollView.invalidate();
        }
    }

    /**
     * Selects Video or Video Timelapse in the scroller from record_mode. Without time-lapse
     * support Video is chosen directly; a failed read removes the time-lapse item and clears
     * support.
     */
    private void setScrollViewRecordMode() {
        mCustomScrollView.removeItem(mCameraModeError);
        mCustomScrollView.removeItem(mCameraModePlayBack);
        if (!mSupportVideoTl) {
            //do not support the video time lapse mode
            mCustomScrollView.removeItem(mCameraModeVideoTimelapse);
            mCustomScrollView.setMode(mCameraModeVideo);
            mScrollMode = mCameraModeVideo;
        } else {
            mCameraController.getConfig("record_mode", 700, new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int i, int i1, Object o) {
                    if (i == 0 && i1 == 200 && o != null) {
                        mSupportVideoTl = true;
                        CameraConfig config = (CameraConfig) o;
                        if (CameraHelper.isRecordNormal(config.mCurrentValue)) {
                            mStatusRecordMode = 1;
                            mCustomScrollView.setMode(mCameraModeVideo);
                            mScrollMode = mCameraModeVideo;
                        } else if (CameraHelper.isRecordTimeLapse(config.mCurrentValue)) {
                            mStatusRecordMode = 2;
                            mCustomScrollView.setMode(mCameraModeVideoTimelapse);
                            mScrollMode = mCameraModeVideoTimelapse;

                            // Without the Eclispe API the preview stops for a time-lapse recording
                            // already running.
                            if (mStatusCameraMode == CameraConfig.kCameraModeRecording && !useEclispeAPI)
                                stopLiveView();
                        }

                        updateCtrlBtnBackground();
                    } else {
                        mCustomScrollView.removeItem(mCameraModeVideoTimelapse);
                        mSupportVideoTl = false;
                    }
                }
            });
        }
    }

    /**
     * Selects Single or Self Timer from drive_mode; other drive values leave the selection, and a
     * missing self_timer choice forces Single. A failed read falls back to Single.
     */
    private void setScrollViewSingleMode() {
        mCustomScrollView.removeItem(mCameraModeError);
        mCustomScrollView.removeItem(mCameraModePlayBack);
        if (!mSupportSelfTimer) {
            mCustomScrollView.setMode(mCameraModeSigle);
            mCustomScrollView.removeItem(mCameraModeSelfTimer);
            mScrollMode = mCameraModeSigle;
        } else {
            mCameraController.getConfig("drive_mode", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int i, int i1, Object o) {
                    if (i == 0 && i1 == 200 && o != null) {
                        CameraConfig config = (CameraConfig) o;
                        if (config.mCurrentValue.equalsIgnoreCase("self_timer")) {
                            mStatusCameraMode = CameraConfig.kCameraModeCaptureSelfTimer;
                            mCustomScrollView.setMode(mCameraModeSelfTimer);
                            mScrollMode = mCameraModeSelfTimer;
                        } else if (config.mCurrentValue.equalsIgnoreCase("single")) {
                            mStatusCameraMode = CameraConfig.kCameraModeCaptureIdle;
                            mCustomScrollView.setMode(mCameraModeSigle);
                            mScrollMode = mCameraModeSigle;
                        }

                        if (config.mChoices.contains("self_timer")) {
                            mSupportSelfTimer = true;
                        } else {
                            mCustomScrollView.setMode(mCameraModeSigle);
                            mCustomScrollView.removeItem(mCameraModeSelfTimer);
                            mSupportSelfTimer = false;
                        }
                        updateCtrlBtnBackground();
                    } else {
                        mScrollMode = mCameraModeSigle;
                        mCustomScrollView.setMode(mCameraModeSigle);
                    }
                }
            });
        }
    }

    /**
     * The reply is a count string; on success it becomes the time-lapse shot count.
     */
    private void getTimeLapseHavePhotos(){
        mCameraController.getTimeLapseStat(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int i, int i1, Object o) {
                if (i ==  0 && i1 == 200 && null != o) {
                    mStatusTimelapseHave = Integer.valueOf((String)o);
                }else{
                    ShowErrorToast(-1, -1, R.string.home_alert_msg_request_failed);
                }
            }
        });
    }

    /**
     * grid_display gives the lines per axis, with 1 taken as 3: 1 draws a 3 by 3 grid and 4 draws
     * 4 by 4, while 0 or a failed read hides it. updateVisibility then shows or hides the grid.
     */
    private void getGridDisplayStatus(){
        mCameraController.getConfig("grid_display", 700, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int i, int i1, Object o) {
                if (i ==  0 && i1 == 200 && null != o) {
                    CameraConfig config = (CameraConfig)o;

                    int x = Integer.valueOf(config.mCurrentValue);
                    if (x == 1)
                        x = 3;

                    if (x == 0) {
                        mShowGridDisplay = false;
                    }else {
                        mShowGridDisplay = true;
                        mAfRectFrame.setGridLines(x, x);
                    }
                }else
                    mShowGridDisplay = false;

                updateVisibility();
            }
        });
    }

    /**
     * Reads sht_operation first so the shutter key is known: Angle chooses shutter_angle, anything
     * else or a failure shutter_time. Then live_ae_shutter fills the text and the chosen key's
     * read-only flag enables the controls.
     */
    private void syncCameraShutterStatus() {

        mCameraController.getConfig("sht_operation", new CameraController.CameraRequestListener() {
            public void OnRequestFinish(int i, int i1, Object o) {
                mShutterKey = "shutter_time";
                if(i == 0 && i1==200 && null != o){
                    CameraConfig config = (CameraConfig)o;
                    if(null != config && config.mCurrentValue.equalsIgnoreCase("Angle")){
                        mShutterKey = "shutter_angle";
                    }
                }


                // The live shutter text and the key's writability are read in parallel; each reply
                // refreshes on its own.
                mCameraController.getConfig("live_ae_shutter", new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int i, int i1, Object o) {
                        if(i==0 && i1==200 && null != o){
                            CameraConfig config = (CameraConfig) o;
                            mTvShutterTime.setText(config.mCurrentValue);
                        }
                        refreshUI();
                    }
                });

                mCameraController.getConfig(mShutterKey, new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int i, int i1, Object o) {
                        if (i == 0 && i1 == 200 && null != o) {
                            CameraConfig config = (CameraConfig) o;
                            mSupportShutterChange = !config.mIsReadOnly;
                            mTvShutterTime.setEnabled(mSupportShutterChange);
                            mShutterView.setEnabled(mSupportShutterChange);
                        }
                        refreshUI();
                    }
                });

                Log.d("ControlActivity", "shutter key " + mShutterKey);
            }
        });

    }

    /**
     * Fires independent reads whose replies can come in any order, each updating its own fields
     * and refreshing the UI. Card presence and temperature are skipped in monitor-only mode, focus
     * method and AF area while magnified.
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
                    // The voltage comes in tenths: 123 becomes 12.3v.
                    value = String.format("%.1f", Float.valueOf(value) / 10.0f);
                    value += "v";
                    mTxtBattery.setText(value);
                } else {
                    Log.e("ControlActivity", "Config battery error " + error + " statuscode " + statusCode + " data " + data);
                    AlertErrorDialog(error, statusCode);
                }
            }
        });

        mCameraController.getInfo(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraInfo info = (CameraInfo) data;
                    // Grid display is read only when the firmware version is at least 25.
                    if (CameraFirmware.getVersion(info.softwareVersion) >= 25) {
                        getGridDisplayStatus();
                    }
                    // Snapshot visibility follows the shared camera info, not this reply.
                    if (CameraController.cameraInfo.stillPhotoSupport) {
                        mBtnSnapShot.setVisibility(View.VISIBLE);
                    } else {
                        mBtnSnapShot.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        mCameraController.getConfig("rotation", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    String mode = ((CameraConfig) data).mCurrentValue;
                    // Upside Down turns the AF frame 180 degrees and flips its image; getRotate
                    // below also sets the rotation, so the later of the two replies decides it.
                    isRotation = mode.equals("Upside Down");
                    if (mAfRectFrame != null) {
                        mAfRectFrame.setRotate(isRotation ? 180 : 0);
                        mAfRectFrame.setImgRotation(isRotation);
                    }
                }
            }
        });
        getRotate();

        if (!mIsMagnified) {
            getFocusMethod();
            getAfArea();
        }

        // EV text and writability; a failed read marks EV as not adjustable.
        mCameraController.getConfig("ev", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
                    mSupportEv = !config.mIsReadOnly;
                    mTvEv.setText("EV" + config.mCurrentValue);
                    mTvEv.setEnabled(mSupportEv);
                } else {
                    mSupportEv = false;
                }
                refreshUI();
            }
        });

        // Iris shows F-- when it cannot be read, and the iris controls disable through
        // mSupportIris.
        mCameraController.getConfig("iris", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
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

        // ISO text and whether its text and button are enabled.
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

        // Live ISO writes the same text, so whichever of the two ISO replies arrives last is
        // shown.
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

        // Only Manual white balance enables the colour temperature controls; a failed read
        // disables them.
        mCameraController.getConfig("wb", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    String mode = ((CameraConfig) data).mCurrentValue;
                    mIsManualWb = mode.equals("Manual");
                } else {
                    mIsManualWb = false;
                }
                refreshUI();
            }
        });

        // Temperature is read only outside monitor-only mode.
        if (!isMonitorOnly) {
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

        // Resolution and project frame rate feed the record-mode info text in refreshUI.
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

        // The LUT name also gates the display look, so updateLookStatus runs after it is stored.
        mCameraController.getConfig("lut", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
                    mCurrentLut = config.mCurrentValue;
                    mTvLut.setText(mCurrentLut);
                    mTvLut.setEnabled(!config.mIsReadOnly);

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

        // The VFR text exists only in some layouts.
        mCameraController.getConfig("movvfr", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig config = (CameraConfig) data;
                    if (mTvVfr != null) {
                        mTvVfr.setEnabled(!config.mIsReadOnly);
                        mTvVfr.setText("VFR " + config.mCurrentValue);
                    }
                }
                refreshUI();
            }
        });


        // Zoom support decides the zoom buttons through updateVisibility.
        mCameraController.getLensZoomConfig(new CameraController.CameraRequestListener() {

            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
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
                    if (mSspVideoView != null) {
                        CameraConfig config = (CameraConfig) data;
                        // Expects a letter, one separator and a number with a one-character
                        // suffix; a value such as H 1.33x gives ratio 1.33 and horizontal. If the
                        // ratio fails to parse, 1.0 and horizontal are used.
                        Float ratio = 1.0f;
                        boolean isHorz = true;
                        try {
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
                        // Card code 0 means storage present; any other code means none.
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

    /**
     * sec_rotate 90, 180 or 270 sets that rotation on the AF frame; any other value sets 0.
     */
    private void getRotate() {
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

    /**
     * Reads what the current mode needs and clears the spinner. Capture modes without the Eclispe
     * API read still space, magnify and photo size; record modes read movie format, record space
     * (not in monitor-only) and, without the Eclispe API, magnify; every other case, including
     * capture modes under the Eclispe API, reads camera info. The reply that clears the spinner
     * also shows the info text and may open the pending config window.
     */
    private void syncCameraModeStatus() {
        if (!useEclispeAPI && CameraHelper.isCaptureMode(mStatusCameraMode)) {
            getStillRemaining();
            mCameraController.queryMagnify(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        Integer mag = (Integer) data;
                        mIsMagnified = (mag > 0);
                        // Magnify hides the AF frame and offers the manual-focus buttons; leaving
                        // it hides them.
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

            // The photo size reply is the one that clears the spinner in this branch.
            mCameraController.getConfig("photosize", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        CameraConfig config = (CameraConfig) data;
                        if (config.mKey.equals("photosize")) {
                            mStatusCapturePhotoSize = config.mCurrentValue;
                        }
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
                            // A remaining value of exactly 0 marks the card full for recording and
                            // checks still space.
                            if ("0".equals(code)) {
                                mStatusRecordCardFull = true;
                                getStillRemaining();
                            } else {
                                mStatusRecordCardFull = false;
                            }
                            mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
                            updateUiInfoTextviewVisibility(true);
                            refreshUI();
                        } else {
                            AlertErrorDialog(error, statusCode);
                        }
                    }
                });
            }
            // In this branch the magnify reply clears the spinner and opens a pending config
            // window.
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
            // Other modes only confirm the camera answers before clearing the spinner.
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

    /**
     * Stops the preview, reads Stream1's size and pushes a preview stream size derived from it,
     * then restarts the preview and syncs all status even when the read failed.
     */
    private void syncCameraAllStatusAfterStreamSet() {
        stopLiveView();
        mCameraController.getStreamInformation("Stream1", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    //only set width & height here.
                    final CameraConfig.StreamInfo info = (CameraConfig.StreamInfo) data;
                    // The strings are parsed as integers and kept for later size calculations.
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

    /**
     * Nothing is synced for non-product cameras; monitor-only mode skips the mode status.
     */
    private void syncCameraAllStatus() {
        if (!mIsProductcamera) {
            return;
        }
        syncCameraCommonStatus();

        if (!isMonitorOnly) {
            syncCameraModeStatus();
        }

        syncCameraShutterStatus();
    }

    /**
     * Does nothing while paused. A positive resId is shown as is. Otherwise a transport error
     * shows its HttpError message, status 409 the camera-busy text, and anything else the
     * request-failed text; for example (0, 409, -1) shows camera busy.
     */
    private void ShowErrorToast(int error, int statusCode, int resId) {
        if (mActivityPause) {
            return;
        }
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

    /**
     * Replaces any open error dialog and does nothing while paused. The message follows the same
     * order as ShowErrorToast: transport error, then 409, then request failed, which also covers
     * status 200 with null data.
     */
    private void AlertErrorDialog(int error, int statusCode) {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (error != 0) {
            Log.d("ControlActivity", "alert error>>" + HttpError.getMsg(error));
        }
        CustomDialogBuilder builder =
                new CustomDialogBuilder(ControlActivity.this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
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

        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false).show();
    }

    /**
     * Three choices: shut down, cancel, and standby, which calls shutdownCamera with true.
     */
    private void AlertShutDownDialog() {
        if (mActivityPause) {
            return;
        }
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

    private void AlertErrorDialog(int msgResID) {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        builder.setMessage(msgResID);
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false).show();

    }

    private void AlertStopRecordDialog() {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        builder.setMessage(R.string.dialog_msg_stop_record_error);
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true).show();
    }

    /**
     * prepareNetworking and finishNetworking only set state; callers follow with refreshUI to show
     * it.
     */
    private void prepareNetworking(int msgResID) {
        mIsNetworking = true;
        mProgressInfoMsgResId = msgResID;
    }

    private void finishNetworking() {
        mIsNetworking = false;
        mProgressInfoMsgResId = 0;
    }

    /**
     * Clears the focused-tile marks when the AF mode differs from the cached one or none is
     * cached, stores the config, then starts or stops face polling.
     */
    private void setAfMode(CameraConfig af) {
        if (mAfMode == null || !mAfMode.mCurrentValue.equals(af.mCurrentValue)) {
            mAfRectFrame.setNormalFocusedTiles(0);
        }
        mAfMode = af;
        checkNeedFaceDetect();
    }

    /**
     * Needs mAfMode already read; writes the value into the cached config instead of replacing it.
     */
    private void setAfMode(String val) {
        if (!mAfMode.mCurrentValue.equals(val)) {
            mAfRectFrame.setNormalFocusedTiles(0);
        }
        mAfMode.mCurrentValue = val;
        checkNeedFaceDetect();
    }

    /**
     * Refresh the status of control bar of the screen.
     */
    private void refreshUI() {
        // Each call recomputes all control states from the status fields, so callers can invoke it
        // after any change.
        refreshNetworkProgressIndicator();

        // Idle branch: enable everything, then narrow by mode.
        if (!mIsNetworking && !mRtmping) {
            mCustomScrollView.setEnable(true);
            mBtnShutdown.setEnabled(true);
            mBtnGallery.setEnabled(true);
            mBtnSetting.setEnabled(true);
            mBtnPopMenu.setEnabled(true);
            // Start/stop and snapshot need a card.
            mBtnStartStop.setEnabled(mStatusCameraHasStorage);
            mBtnSnapShot.setEnabled(mStatusCameraHasStorage);
            enablePanTileButtonGroup(true);
            enablePopMenu(true);

            if (CameraHelper.isRecordMode(mStatusCameraMode)) {
                // WVGA movie formats leave no snapshot.
                if(this.mStatusRecordMovFormat != null && this.mStatusRecordMovFormat.contains("WVGA"))
                {
                    mBtnSnapShot.setEnabled(false);
                }

                // kCameraModeRecording locks navigation, settings and snapshot but leaves start/stop under the
                // rules above.
                if(mStatusCameraMode == CameraConfig.kCameraModeRecording)
                {
                    mBtnShutdown.setEnabled(false);
                    mBtnGallery.setEnabled(false);
                    mBtnSetting.setEnabled(false);
                    mBtnSnapShot.setEnabled(false);
                    mCustomScrollView.setEnable(false);
                }

                // Resolution is preferred; the movie format text stands in while it is unknown.
                if (mStatusResolution != null && mStatusResolution.length() > 0) {
                    mTvResolution.setText(mStatusResolution);
                    mTvFps.setText(mStatusProjectFps);
                } else {
                    mTvResolution.setText(mStatusRecordMovFormat);
                }
                mTvTimeRemain.setText(mStatusRecordRemain);
                // Requires mStatusRecordTiming to be non-null. In kCameraModeRecIdle the timer is hidden
                // while it still shows the text formatRecordingTiming(null) produces.
                if (mStatusRecordTiming.equals(CameraHelper.formatRecordingTiming(null)) && mStatusCameraMode == CameraConfig.kCameraModeRecIdle) {
                    mTvTimeTiming.setVisibility(View.INVISIBLE);
                } else {
                    mTvTimeTiming.setVisibility(View.VISIBLE);
                    mTvTimeTiming.setText(mStatusRecordTiming);
                }

                // A full card blocks start unless a recording already running reached the limit.
                if (mStatusRecordCardFull && !mFullCardRecording) {
                    mBtnStartStop.setEnabled(false);
                }
                if (mStatusCaptureCardFull) {
                    mBtnSnapShot.setEnabled(false);
                }
            } else if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
                // Capture modes show photo size, remaining shots, timing and the time-lapse count.
                mTvResolution.setText(mStatusCapturePhotoSize);
                mTvTimeRemain.setText(mStatusCaptureRemain);
                mTvTimeTiming.setText(mStatusCaptureTiming);
                mTvTimeLapseHave.setText(String.valueOf(mStatusTimelapseHave));

                // Timelapsing and self-timering lock navigation and settings. When the capture timing is
                // null, the timer falls back to the normal elapsed text.
                if (mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapsing) {
                    mCustomScrollView.setEnable(false);
                    if (mStatusCaptureTiming == null)
                        mTvTimeTiming.setText(getString(R.string.home_info_time_elapsed_normal));

                    mBtnShutdown.setEnabled(false);
                    mBtnGallery.setEnabled(false);
                    mBtnSetting.setEnabled(false);
                }

                if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimering) {
                    mCustomScrollView.setEnable(false);
                    if (mStatusCaptureTiming == null)
                        mTvTimeTiming.setText(getString(R.string.home_info_time_elapsed_normal));

                    mBtnShutdown.setEnabled(false);
                    mBtnGallery.setEnabled(false);
                    mBtnSetting.setEnabled(false);
                }

                if (mStatusCaptureCardFull) {
                    mBtnSnapShot.setEnabled(false);
                    mBtnStartStop.setEnabled(false);
                }
            } else {
                // Playback and unknown modes allow no start, snapshot, settings or menu, and close
                // any popup.
                mBtnStartStop.setEnabled(false);
                mBtnSnapShot.setEnabled(false);
                mBtnSetting.setEnabled(false);
                mBtnPopMenu.setEnabled(false);

                if (mSettingPopupWindow != null) {
                    mSettingPopupWindow.dismiss();
                }

            }
            // Feature flags override the enablePopMenu(true) above for iris, EV, white balance and
            // manual focus.
            mIrisView.setEnabled(mSupportIris);
            mTvFNumber.setEnabled(mSupportIris);
            mEvView.setEnabled(mSupportEv);
            mTvEv.setEnabled(mSupportEv);
            mWbView.setEnabled(mIsManualWb);
            mTvColorTemp.setEnabled(mIsManualWb);
            mMfView.setEnabled(!mIsMF);

            // Two-point focus is allowed only in record modes; any other mode closes its panel and
            // removes the guide window.
            if (CameraHelper.isRecordMode(mStatusCameraMode)) {
                if (mCafEnable) {
                    mMfView.setEnabled(false);
                    hideMfBtnContainer(true);
                }
                mFocus2View.setEnabled(true);
            } else if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
                mFocus2View.setEnabled(false);
                hideFocus2Container(true);
                if (mGuideContainer != null) {
                    mWindowManager.removeView(mGuideContainer);
                    mGuideContainer = null;
                }
            } else if (CameraHelper.isPlaybackMode(mStatusCameraMode)) {
                mFocus2View.setEnabled(false);
                hideFocus2Container(true);
                if (mGuideContainer != null) {
                    mWindowManager.removeView(mGuideContainer);
                    mGuideContainer = null;
                }
            } else {
                mFocus2View.setEnabled(false);
                hideFocus2Container(true);
                if (mGuideContainer != null) {
                    mWindowManager.removeView(mGuideContainer);
                    mGuideContainer = null;
                }
            }

            // It is also refused while magnified, without a running preview or in manual focus.
            if (mIsMagnified || !mIsLiveviewStreaming || mIsMF) {
                mFocus2View.setEnabled(false);
                hideFocus2Container(true);
            }
        } else {
            // Busy branch: everything locks, except start/stop while a burst or a pressed action
            // is in progress.
            if (mStartBurstCapturing || mMainActionStart) {
                mBtnStartStop.setEnabled(true);
            } else {
                mBtnStartStop.setEnabled(false);
            }
            mBtnShutdown.setEnabled(false);
            mBtnGallery.setEnabled(false);
            mBtnSetting.setEnabled(false);
            mBtnPopMenu.setEnabled(false);
            mBtnSnapShot.setEnabled(false);
            enablePanTileButtonGroup(false);
            enablePopMenu(false);
            mCustomScrollView.setEnable(false);
        }

        // This runs after all the enable rules above and disables the start/stop button when
        // there is no storage. Moving it changes the final enabled state.
        updateVisibility();
        // Monitor-only and non-product adjustments run last so they override the states set above.
        if(isMonitorOnly){
            monitorOnlyUI();
        }

        if(!mIsProductcamera){
            nonProductCameraUI();
        }
    }

    /**
     * Enables or disables the center menu buttons and both focus panels' buttons together.
     */
    private void enablePopMenu(boolean enable) {
        mIrisView.setEnabled(enable);
        mEvView.setEnabled(enable);
        mWbView.setEnabled(enable);
        mMfView.setEnabled(enable);
        mFocus2View.setEnabled(enable);

        mMfBtnFar2.setEnabled(enable);
        mMfBtnFar1.setEnabled(enable);
        mMfBtnNear1.setEnabled(enable);
        mMfBtnNear2.setEnabled(enable);

        mFocus2A.setEnabled(enable);
        mFocus2B.setEnabled(enable);
    }

    public void checkDrawOverlayPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
        }
    }

    /**
     * The walkthrough shows once: when already seen, it goes straight to checkCAF. Otherwise the
     * guide is added as its own full-screen window and each tap advances the step; after the last
     * step the window is removed and checkCAF runs if the preview is live, not magnified and not
     * in manual focus.
     */
    private void displayOperationGuide() {
        if (mReference
                .getAppSharePreferenceBool(EagleSharedReference.REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED)) {
            checkCAF();
            return;
        }

        mGuideContainer = mInflater.inflate(
                R.layout.guide_focus_two_area, null, false);
        mGuideIv = (ImageView) mGuideContainer.findViewById(R.id.guideIv);
        mGuideIv.setImageResource(mFocus2AreaGuide[0]);

        mGuideContainer.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        mGuideContainer.setFocusable(true);
        mGuideContainer.setTag(0);

        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        wlp.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        wlp.format = PixelFormat.TRANSLUCENT;
        wlp.gravity = Gravity.LEFT | Gravity.TOP;
        // A separate window, so it must be removed explicitly, which onPause and refreshUI do.
        mWindowManager.addView(mGuideContainer, wlp);

        mGuideContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                index++;

                // With six images, a tap on step 5 makes index 6, which is not below 6, so the
                // guide closes.
                if (index < mFocus2AreaGuide.length) {
                    mGuideIv.setImageResource(mFocus2AreaGuide[index]);
                    mGuideContainer.setTag(index);
                } else {
                    if (mGuideContainer != null) {
                        mWindowManager.removeView(mGuideContainer);
                        mGuideContainer = null;
                    }

                    if (!mIsMagnified && mIsLiveviewStreaming && !mIsMF)
                        checkCAF();
                }

            }
        });

    }

    private void enablePanTileButtonGroup(boolean enable) {
        if (mPanTileBtnContainer != null) {
            mPanTileBtnUp.setEnabled(enable);
            mPanTileBtnDown.setEnabled(enable);
            mPanTileBtnLeft.setEnabled(enable);
            mPanTileBtnRight.setEnabled(enable);
        }
    }

    /**
     * Capture modes get the rounded background and record modes a transparent one; other modes
     * keep whatever was set.
     */
    private void updateInfoBackground() {
        if (mInfoGroupBackground == null) {
            return;
        }
        if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
            mInfoGroupBackground
                    .setBackgroundResource(R.drawable.ctrl_info_background_with_radius);
        } else if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            mInfoGroupBackground.setBackgroundResource(android.R.color.transparent);
        }
    }

    private void updateVisibility() {
        // without storage, show the card indicator and disable the start/stop button
        if (mStatusCameraHasStorage) {
            mImgCard.setVisibility(View.INVISIBLE);
        } else {
            mImgCard.setVisibility(View.VISIBLE);
            mBtnStartStop.setEnabled(false);
        }

        // Manual focus mode also hides the manual-focus step panel.
        if (mIsMF) {
            hideMfBtnContainer(true);
        }

        // The grid shows after a short delay only while the preview runs outside playback with
        // grid display on; otherwise it hides now.
        if (mIsLiveviewStreaming && !CameraHelper.isPlaybackMode(mStatusCameraMode) && mShowGridDisplay) {
            mHandler.removeCallbacks(mShowGridRunnable);
            mHandler.postDelayed(mShowGridRunnable, DELAY_SHOW_GRID_LONG_TIME);
        } else {
            mHandler.removeCallbacks(mShowGridRunnable);
            mAfRectFrame.showGrid(false);
        }

        // Zoom buttons show only in landscape when zoom is supported.
        if (mIsSupportZoom) {
            if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mZoomBtnContainer.setVisibility(View.VISIBLE);
            } else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mZoomBtnContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            mZoomBtnContainer.setVisibility(View.INVISIBLE);
        }

        // Per-mode visibility of snapshot, playback info and panels; capture and unknown modes
        // never show the snapshot button.
        if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            if (CameraController.cameraInfo.stillPhotoSupport)
                mBtnSnapShot.setVisibility(View.VISIBLE);
            else
                mBtnSnapShot.setVisibility(View.INVISIBLE);

            mTvPlaybackInfo.setVisibility(View.INVISIBLE);
        } else if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
            mBtnSnapShot.setVisibility(View.INVISIBLE);
            mTvPlaybackInfo.setVisibility(View.INVISIBLE);
            hideFocus2Container(true);
            // The time-lapse shot count is shown only in kCameraModeCaptureTimelapsing.
            if (mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapsing) {
                mTvTimeLapseHave.setVisibility(View.VISIBLE);
            } else {
                mTvTimeLapseHave.setVisibility(View.GONE);
            }
        } else if (CameraHelper.isPlaybackMode(mStatusCameraMode)) {
            hideFocus2Container(true);

            if (CameraController.cameraInfo.stillPhotoSupport)
                mBtnSnapShot.setVisibility(View.VISIBLE);
            else
                mBtnSnapShot.setVisibility(View.INVISIBLE);

            if (mIsNetworking) {
                mTvPlaybackInfo.setVisibility(View.INVISIBLE);
            } else {
                mTvPlaybackInfo.setVisibility(View.VISIBLE);
            }

            updateUiInfoTextviewVisibility(false);
            hideMfBtnContainer(true);
            hidePopMenuContainer(true);
        } else {
            mBtnSnapShot.setVisibility(View.INVISIBLE);
            mTvPlaybackInfo.setVisibility(View.INVISIBLE);
            hideMfBtnContainer(true);
            hideFocus2Container(true);
            hidePopMenuContainer(true);
        }
    }

    /**
     * Switches to video mode. The preview stops and any magnify is exited in parallel. When the
     * record mode is not normal and time-lapse is supported, record_mode is set to Normal first
     * and toRecMode follows; otherwise toRecMode runs directly. A reply of -8 or a failure puts
     * the scroller back on beforeMode with an error; success ends in finishSwitchCameraMode with
     * record idle.
     */
    private void toRecMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_rec_mode);
        Log.d("ControlActivity", "toRecMode");

        if(mIsMagnified)
        {
            mIsRequestingMagnified = true;
            // Runs alongside the mode change; the flag blocks double-tap magnify until the reply.
            mCameraController.exitMagnify(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int cmdTag, int httpStatusCode, Object result) {
                    if(cmdTag == 0 && httpStatusCode == HttpURLConnection.HTTP_OK && result != null)
                    {
                        getFocusMethod();
                        mIsMagnified = false;
                        showMFBtn(false);
                    }else {
                        ShowErrorToast(cmdTag, httpStatusCode, -1);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }
        refreshUI();

        // Mode 0, before the first record_mode read, also takes this path.
        if(mStatusRecordMode != 1 && mSupportVideoTl)
            mCameraController.setConfig("record_mode", "Normal", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int cmdTag, int httpStatusCode, Object result) {
                    finishNetworking();
                    if (cmdTag == 0 && httpStatusCode == HttpURLConnection.HTTP_OK && result != null) {
                        mStatusRecordMode = 1;

                        // record mode is back to normal, now switch to record mode
                            mCameraController.toRecMode(new CameraController.CameraRequestListener() {
                                @Override
                                public void OnRequestFinish(int cmdTag, int httpStatusCode, Object result) {
                                    if (cmdTag == 0 && httpStatusCode == HttpURLConnection.HTTP_OK && result != null) {
                                        int ret = (Integer) result;
                                        if (ret == -8) {
                                            mCustomScrollView.setMode(beforeMode);
                                            ControlActivity.mScrollMode = beforeMode;
                                            refreshUI();
                                            ShowErrorToast(cmdTag, httpStatusCode, R.string.ctrl_fail_to_action_switch_mode_live);
                                        } else {
                                            finishSwitchCameraMode(CameraConfig.kCameraModeRecIdle);
                                        }
                                    } else {
                                        ShowErrorToast(cmdTag, httpStatusCode, R.string.ctrl_fail_to_switch_mode);
                                        mCustomScrollView.setMode(beforeMode);
                                        ControlActivity.mScrollMode = beforeMode;
                                        finishNetworking();
                                        refreshUI();
                                    }
                                }
                            });
                    } else {
                        ShowErrorToast(cmdTag, httpStatusCode, R.string.ctrl_fail_to_switch_mode);
                        mCustomScrollView.setMode(beforeMode);
                        ControlActivity.mScrollMode = beforeMode;
                        refreshUI();
                    }
                }
            });
        else
            mCameraController.toRecMode(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int cmdTag, int httpStatusCode, Object result) {
                    finishNetworking();
                    if (cmdTag == 0 && httpStatusCode == HttpURLConnection.HTTP_OK && result != null) {
                        int ret = (Integer) result;
                        if (ret == -8) {
                            mCustomScrollView.setMode(beforeMode);
                            ControlActivity.mScrollMode = beforeMode;
                            refreshUI();
                            ShowErrorToast(cmdTag, httpStatusCode, R.string.ctrl_fail_to_action_switch_mode_live);
                        } else {
                            mStatusRecordMode = 1;
                            finishSwitchCameraMode(CameraConfig.kCameraModeRecIdle);
                        }
                    } else {
                        ShowErrorToast(cmdTag, httpStatusCode, R.string.ctrl_fail_to_switch_mode);
                        mCustomScrollView.setMode(beforeMode);
                        ControlActivity.mScrollMode = beforeMode;
                        refreshUI();
                    }
                }
            });

    }


    /**
     * Selects Stream1 as the sent stream, then reads its size.
     */
    private void streamSettingIntialize() {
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

    /**
     * Hands Stream1's size to the focus view on the Eclispe path; sizes above 1920 wide or 1280
     * high are only logged.
     */
    private void getStreamInformation() {

        this.mCameraController.getStreamInformation("Stream1", new CameraController.CameraRequestListener() {
            public void OnRequestFinish(int error, int statusCode, Object data) {

                if (error == 0 && statusCode == 200 && data != null) {
                    Log.i("ControlActivity", "Stream info " + data);
                    CameraConfig.StreamInfo targetStreamInfo = (CameraConfig.StreamInfo) data;
                    int mw = Integer.valueOf(targetStreamInfo.width);
                    int mh = Integer.valueOf(targetStreamInfo.height);
                    if (useEclispeAPI)

                        mCustomFocusView.setStreamSize(mw, mh);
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

    /**
     * Sets drive_mode to single. Coming from another still mode that is all; from any other mode
     * toCaptureMode follows. A reply of -8 or a failure restores beforeMode and shows an error.
     */
    private void toSingleMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_single_mode);
        Log.d("ControlActivity", "toSingleMode");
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
                        // same code (kCameraModeCaptureIdle here) to finishSwitchCameraMode.
                        finishSwitchCameraMode(CameraConfig.kCameraModeCaptureIdle);
                        return;
                    }
                    // Entering capture mode is needed only when coming from a non-still mode.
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
                                finishSwitchCameraMode(CameraConfig.kCameraModeCaptureIdle);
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

    /**
     * Same flow as toSingleMode with drive_mode continuous, ending in the burst mode; here the
     * spinner clears as soon as the drive_mode reply arrives.
     */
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
                finishNetworking();
                if (error == 0 && statusCode == 200 && data != null) {
                    if (mCameraModeSigle.equals(beforeMode) ||
                            mCameraModeContinue.equals(beforeMode) ||
                            mCameraModeStillTimelapse.equals(beforeMode)||
                            mCameraModeSelfTimer.equals(beforeMode)||
                            mCameraModeSelfTimer.equals(beforeMode)
                    ) {
                        finishSwitchCameraMode(CameraConfig.kCameraModeCaptureBurst);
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
                                finishSwitchCameraMode(CameraConfig.kCameraModeCaptureBurst);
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

    /**
     * Same flow with drive_mode time_lapse, ending in time-lapse idle.
     */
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

                        finishSwitchCameraMode(CameraConfig.kCameraModeCaptureTimelapseIdle);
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
                                finishSwitchCameraMode(CameraConfig.kCameraModeCaptureTimelapseIdle);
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

    /**
     * Same flow with drive_mode self_timer, ending in self-timer idle; it also reads the focus
     * method again.
     */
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
                    if (mCameraModeSigle.equals(beforeMode) ||
                            mCameraModeContinue.equals(beforeMode) ||
                            mCameraModeStillTimelapse.equals(beforeMode)
                    ) {
                        finishSwitchCameraMode(CameraConfig.kCameraModeCaptureSelfTimer);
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
                                finishSwitchCameraMode(CameraConfig.kCameraModeCaptureSelfTimer);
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
        getFocusMethod();
        getAfArea();
    }

    /**
     * Sets record_mode Timelapse and records mode 2; from Video that is enough, from any other
     * mode toRecMode follows. Magnify is exited only without the Eclispe API.
     */
    private void toVideoTimelapseMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_video_time_lapse_mode);
        Log.d("ControlActivity", "toVideoTimelapseMode");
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
                    mStatusRecordMode = 2;
                    if (mCameraModeVideo.equals(beforeMode)) {

                        finishSwitchCameraMode(CameraConfig.kCameraModeRecIdle);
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
                                finishSwitchCameraMode(CameraConfig.kCameraModeRecIdle);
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

    /**
     * Not in monitor-only mode. The reply is comma-separated key:value pairs whose values fill the
     * four AF area positions in order, e.g. a:10,b:20,c:30,d:40 gives 10, 20, 30, 40. More than
     * four pairs are rejected; fewer leave the rest at 0.
     */
    void getAFPositionAreaRect() {

        if (!isMonitorOnly) mCameraController.getAFRectPos(new CameraController.CameraRequestListener() {
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    String result = (String) data;
                    Log.d("ControlActivity", "getAFPositionAreaRect " + data);
                    String rects[] = result.split(",");
                    if (rects.length > 4) {
                        return;
                    }
                    int positions[] = new int[4];
                    int i = 0;
                    for (String rect : rects) {
                        String place[] = rect.split(":");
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

    /**
     * Without the Eclispe API, reads af_mode and then af_area to mark the selected tiles.
     */
    private void getAfArea() {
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
     * Adopts the new mode, reads its status, restarts the preview and updates the button and info
     * background.
     */
    private void finishSwitchCameraMode(int mode) {
        Log.d("ControlActivity", "finishSwitchCameraMode");
        mStatusCameraMode = mode;
        syncCameraModeStatus();
        startLiveView();
        updateCtrlBtnBackground();
        updateInfoBackground();


    }

    /**
     * Capture modes capture, a running recording stops, and every other mode starts recording; the
     * settings panel then closes.
     */
    private void startModeAction() {
        if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
            startCapture();
        } else if (mStatusCameraMode == CameraConfig.kCameraModeRecording) {
            stopRecord();
        } else {
            startRecord();
        }
        hideSlideSettingContainer(true);
    }

    /**
     * true shows the manual-focus panel only with a live preview outside playback and outside
     * manual focus; false hides it.
     */
    private void showMFBtn(boolean isOverride) {
        if (isOverride) {
            if (mIsLiveviewStreaming && !CameraHelper.isPlaybackMode(this.mStatusCameraMode) && !this.mIsMF) {
                hideMfBtnContainer(false);
                return;
            }
            return;
        }
        hideMfBtnContainer(true);
    }

    /**
     * Standby closes the session and asks for standby, finishing after any reply. Shutdown
     * finishes when the reply data is null or 0 and stays open for other values.
     */
    private void shutdownCamera(boolean forceShutdown) {
        if (!mActivityPause && this.mCameraController != null) {
            if (forceShutdown) {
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

    /**
     * A mode change from the camera stops the preview and closes popups, then reconnects; mode 0
     * during a continuous/time-lapse switch only dismisses the AF frame.
     */
    @Override
    public void asyncModeChanged(int mode) {
        Log.d("ControlActivity", "asyncModeChanged:" + mode + " " + CameraHelper.toCameraModeName(mode));
        stopLiveView();
        if (mSettingPopupWindow != null) {
            mSettingPopupWindow.dismiss();
        }
        if (mIsContinueToTimelapse && mode == 0) {
            mAfRectFrame.forceDismissFrame();
        } else {
            ensureCameraConnected();
        }
    }

    /**
     * Takes one still, or starts or stops a time-lapse or self-timer run, with a 35 s timeout. The
     * reply always clears the spinner, restarts the preview and resets the capture timing.
     */
    private void startCapture() {
        prepareNetworking(R.string.ctrl_capture);
        // In self-timer and timelapse-idle modes live view keeps running through a single capture. Every other mode
        // stops it here, and the capture callback restarts it.
        if (mStatusCameraMode != CameraConfig.kCameraModeCaptureSelfTimer && mStatusCameraMode != CameraConfig.kCameraModeCaptureTimelapseIdle)
            stopLiveView();
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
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
        // The mode to apply on success maps time-lapse idle to timelapsing, timelapsing to
        // time-lapse idle, self-timer to self-timering, self-timering to self-timer, and any other
        // mode to capture idle.
        refreshUI();
        // camera mode to apply once the capture succeeds
        final int fNewMode = mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapseIdle ? CameraConfig.kCameraModeCaptureTimelapsing : mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapsing ? CameraConfig.kCameraModeCaptureTimelapseIdle : mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimer ? CameraConfig.kCameraModeCaptureSelfTimering : mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimering ? CameraConfig.kCameraModeCaptureSelfTimer : CameraConfig.kCameraModeCaptureIdle;
        // The shot count starts again with each capture request.
        mStatusTimelapseHave = 0;
        mCameraController.capture(35 * 1000, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                Log.i("ControlActivity", "OnRequestFinish [capture] error:" + error + ">>statusCode:" + statusCode + ">>>data:" + data);
                if (error == 0 && statusCode == 200 && data != null) {
                    Integer integerData = (Integer) data;
                    // Success needs error 0, status 200 and non-null data. The two codes below each get
                    // their own message, and any other value counts as a completed capture.
                    if (integerData == CameraConfig.EVENT_CODE_STOP_RECORD_BY_FILE_NUMBER_MAX) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_file_number_max);
                    } else if (integerData == CameraConfig.EVENT_CODE_START_RECORD_ERROR_BY_LIVE) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_start_live);
                    } else {
                        mStatusCameraMode = fNewMode;
                        updateCtrlBtnBackground();
                    }
                } else {
                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_capture);
                }
                finishNetworking();
                startLiveView();
                mStatusCaptureTiming = null;
                refreshUI();
            }
        });
    }

    /**
     * Runs on press in burst mode: flags the burst, swaps the button image and stops the preview
     * before starting capture without a timeout. The reply only reports errors; stopBurstCapture
     * restarts the preview.
     */
    private void startBurstCapture() {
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
        mCameraController.capture(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                Log.d("ControlActivity", "Burst Start ErrorCode>>" + error + "    StatusCode>>" + statusCode);
                if (error == 0 && statusCode == 200 && data != null) {
                    Integer integerData = (Integer) data;
                    if (integerData == CameraConfig.EVENT_CODE_STOP_RECORD_BY_FILE_NUMBER_MAX) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_file_number_max);
                    } else if (integerData == CameraConfig.EVENT_CODE_START_RECORD_ERROR_BY_LIVE) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_start_live);
                    }
                } else {
                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_capture);
                }
            }
        });
    }

    /**
     * Runs on release: clears the flag, shows the saving message, stops the burst and, on any
     * reply, restarts the preview.
     */
    private void stopBurstCapture() {
        mStartBurstCapturing = false;
        prepareNetworking(R.string.ctrl_burst_capture_save);
        updateCtrlBtnBackground();
        refreshUI();

        mCameraController.stopBurstCapture(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                Log.d("ControlActivity", "Burst Stop ErrorCode>>" + error + "  StatusCode>>" + statusCode);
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

    /**
     * Starts recording with a 10 s timeout. Any reply code other than the four handled sets the
     * recording mode; without the Eclispe API a time-lapse recording stops the preview.
     */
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
                    if (integerData == CameraConfig.EVENT_CODE_STOP_RECORD_BY_FILE_NUMBER_MAX) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_file_number_max);
                    } else if (integerData == CameraConfig.EVENT_CODE_STOP_RECORD_BY_TEMPERATURE) {
                        // This code shows a dialog rather than a toast.
                        AlertErrorDialog(R.string.ctrl_stop_record_by_tempareture);
                    } else if (integerData == CameraConfig.EVENT_CODE_START_RECORD_ERROR_BY_CARD_FULL) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_card_full);
                    } else if (integerData == CameraConfig.EVENT_CODE_START_RECORD_ERROR_BY_LIVE) {
                        ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_action_start_live);
                    } else {
                        // This is the recording mode that asyncRecordStarted also sets. When this
                        // reply comes first, that callback skips the start sound.
                        mStatusCameraMode = CameraConfig.kCameraModeRecording;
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

    /**
     * Stops recording with a 10 s timeout. Success resets the mode and timer; either way the
     * full-card recording flag clears.
     */
    private void stopRecord() {
        prepareNetworking(R.string.ctrl_stop_record);
        refreshUI();

        mCameraController.stopRecord(10 * 1000, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    // This is the same mode asyncRecordStoped sets. The timing text is rebuilt from
                    // null.
                    mStatusCameraMode = CameraConfig.kCameraModeRecIdle;
                    mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
                    updateCtrlBtnBackground();
                } else {
                    ShowErrorToast(error, statusCode, R.string.ctrl_fail_to_stop_recording);
                    finishNetworking();
                }
                mFullCardRecording = false;
                // Only the papaya preview restarts here.
                if (!isUseSsp)
                    startLiveView();
                finishNetworking();
                refreshUI();
            }
        });
    }

    /**
     * Low-profile system bars on ICS and later, hidden navigation on Honeycomb.
     */
    private void hideSystemNavigation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            //没有实体菜单键时,重置控制组的padding
            if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
                Log.d("ControlActivity", "hasPermanentMenuKey");
            } else {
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
        // Capture modes open the gallery on stills, all other modes on video.
        intent.putExtra(GalleryActivity.INTENT_KEY_CAMERA_MODE, CameraHelper.isCaptureMode(mStatusCameraMode) ? GalleryActivity.INTENT_VALUE_CAMERA_MODE_STILL : GalleryActivity.INTENT_VALUE_CAMERA_MODE_VIDEO);
        AppActiveUtils.startActivity(this, intent);
    }


    /**
     * The message shows only for a positive resource id, and the overlay only while networking.
     */
    private void refreshNetworkProgressIndicator() {
        if (mProgressInfoMsgResId > 0)
            mProgressInfo.setText(mProgressInfoMsgResId);
        else
            mProgressInfo.setText(null);

        if (mIsNetworking)
            mProgressContainer.setVisibility(View.VISIBLE);
        else
            mProgressContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Starting needs at least 1024 from Utils.getAvailableExternalMemorySize and a fixed subfolder
     * of the public DCIM directory; the file is named after proxy_file_name_ with .mp4. Stopping
     * ends the recording of a stored path, hands the file to the media scanner and clears the
     * path.
     */
    private void startProxyRecording(boolean start) {
        if (start) {
            if (Utils.getAvailableExternalMemorySize() < 1024) {
                Toast.makeText(this, R.string.not_engough_storage_space_in_phone, Toast.LENGTH_SHORT).show();
                return;
            }

            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Zcamera");
            if (!dir.exists())
                if (!dir.mkdirs()) {
                    Log.e("main", "cannot create folder");
                    return;
                }

            String filename = dir.getAbsolutePath() + File.separator + proxy_file_name_ + ".mp4";
            Log.d("ControlActivity", "start recording proxy in : " + filename);
            if (mStatusRecordMode == 2) {
                int frameRate = 30;

                try {
                    frameRate = Integer.valueOf(mTvFps.getText().toString());
                } catch (Exception e) {
                }
                // In time-lapse record mode this logs a frame-drop count and returns with no path:
                // 30 fps and an interval of 1000 give round(30 / 1.0) - 1 = 29.
                float offset = 1000.0f / mTimeLapseInterval;
                int count = Math.round(frameRate / offset);
                count--;
                Log.d("ControlActivity", "frame drop count " + count);
                proxy_file_path_ = null;
                return;
            }
            mSspVideoView.setFrameDropCount(0);
            mSspVideoView.startRecording(filename, true);
            proxy_file_path_ = filename;
        } else {
            if (proxy_file_path_ != null && proxy_file_path_.length() > 0) {
                Log.d("ControlActivity", "stop recoriding proxy " + proxy_file_path_);
                mSspVideoView.startRecording(null, false);
                mSspVideoView.setFrameDropCount(0);

                File f = new File(proxy_file_path_);
                if (f.exists()) {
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
            proxy_file_path_ = "";
        }
    }

    /**
     * Camera reports recording started; the mode is set, the button image swaps, and
     * stream-related texts and the orientation button lock until the stop.
     */
    @Override
    public void asyncRecordStarted() {
        Log.d("ControlActivity", "asyncRecordStarted()");

        if (mStatusRecordMode == 2 && !useEclispeAPI) {
            stopLiveView();
        }
        //start recoring
        if (mStatusCameraMode != CameraConfig.kCameraModeRecording) {
            // The sound plays only when moving into kCameraModeRecording from another mode, so a startRecord
            // reply that has already set it silences it.
            if (mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_SHUTTER_SOUND) == R.string.setting_switch_on) {
                MediaActionSound sound = new MediaActionSound();
                sound.play(MediaActionSound.START_VIDEO_RECORDING);
                Log.d("ControlActivity", "play recording");
            }
        }
        mStatusCameraMode = CameraConfig.kCameraModeRecording;
        updateCtrlBtnBackground();

        refreshUI();

        mTvTimeTiming.setVisibility(View.VISIBLE);
        mTvRecordFileName.setVisibility(View.INVISIBLE);
        mTvFps.setEnabled(false);
        mTvResolution.setEnabled(false);
        mTvVfr.setEnabled(false);
        mTvLut.setEnabled(false);
        mTvRecordFileName.setVisibility(View.VISIBLE);
        if (mSspVideoView != null) {
            mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_RECORD_PROXY_IN_PHONE);
        }
        mRecordStarted = true;
        mOrientationChange.setEnabled(false);
    }

    /**
     * Recording ended: sound, mode and timer reset, controls unlocked, and a running proxy
     * recording stopped; without the Eclispe API the preview restarts.
     */
    @Override
    public void asyncRecordStoped(int param) {
        Log.d("ControlActivity", "asyncRecordStoped");
        if (mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_SHUTTER_SOUND) == R.string.setting_switch_on) {
            MediaActionSound sound = new MediaActionSound();
            sound.play(MediaActionSound.START_VIDEO_RECORDING);
            Log.d("ControlActivity", "play stopped.");
        }
        mStatusCameraMode = CameraConfig.kCameraModeRecIdle;
        mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
        updateCtrlBtnBackground();
        mFullCardRecording = false;
        refreshUI();
        if (!useEclispeAPI) {
            startLiveView();
        }
        // A temperature stop ends recording with the same dialog that startRecord shows for it.
        if (param == CameraConfig.EVENT_CODE_STOP_RECORD_BY_TEMPERATURE) {
            AlertErrorDialog(R.string.ctrl_stop_record_by_tempareture);
        }
        mTvRecordFileName.setVisibility(View.INVISIBLE);
        mTvFps.setEnabled(true);
        mTvResolution.setEnabled(true);
        mTvVfr.setEnabled(true);
        mTvLut.setEnabled(true);
        if (mSspVideoView != null) {
            boolean withProxy = mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_RECORD_PROXY_IN_PHONE);
            if (withProxy) {
                startProxyRecording(false);
            }
        }
        mRecordStarted = false;
        mStatusCameraMode = CameraConfig.kCameraModeRecIdle;
        mOrientationChange.setEnabled(true);
    }


    /**
     * The & evaluates both sides; the papaya view stops only when it exists and the GL path is
     * off, otherwise the GL view stops and pauses. The AF frame and face polling are cleared
     * either way.
     */
    private void stopLiveView() {
        mIsLiveviewStreaming = false;
        if (mVideoView != null & !isUseSsp) {
            mVideoView.stopLiveView();
        } else {
            Log.d("ControlActivity", "Stop SSP live view");
            mSspVideoView.stopLiveView();
            mSspVideoView.onPause();
        }
        mAfRectFrame.forceDismissFrame();
        disableFaceDetect();
    }


    /**
     * A paused screen starts nothing. The GL path sets the stream flag, refreshes the AF area,
     * picks audio and stream type, starts the stream and reapplies LUT, scope, assist and beauty.
     * The papaya path starts only when not already streaming.
     */
    private void startLiveView() {
        if (mActivityPause)
            return;

        if (isUseSsp) {
            Log.d("ControlActivity", "start ssp live view ...");
            mIsLiveviewStreaming = true;
            if (useEclispeAPI && !mIsMF && !CameraController.cameraInfo.isAvatar()) {
                getAFPositionAreaRect();
            }

            // Audio follows the preference except in time-lapse record mode, where it is off.
            boolean withAudio = mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_WITH_AUDIO) && mStatusRecordMode != 2;
            mSspVideoView.enableAudio(withAudio);
            boolean newStream = mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_LOW_LATENCY_MODE);
            // Type 2 for low latency, 1 otherwise, and always 1 for non-product cameras.
            mSspVideoView.setStreamType(newStream ? 2 : 1);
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
            if (mIsLiveviewStreaming) {
                checkNeedFaceDetect();
                return;
            }
            if (mVideoView != null) {
                mIsLiveviewStreaming = true;
                mVideoView.startLiveView(mVideoUrl);
            }
            checkNeedFaceDetect();
        }
    }


    /**
     * Movie format and photo size changes resync mode status; AF area and AF mode are read again;
     * focus method and rotation updates read their config again.
     */
    @Override
    public void asyncConfigChanged(int configId, int value) {
        mAfRectFrame.forceDismissFrame();
        if (configId == CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT || configId == CameraConfig.CAMERA_CONFIG_PHOTO_SIZE) {
            syncCameraModeStatus();
        } else if (configId == CameraConfig.CAMERA_CONFIG_AF_AREA) {//af area changed
            mCameraController.getConfig("af_area", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        CameraConfig cameraConfig = (CameraConfig) data;
                        // After a mode scroll the tiles are set without focusing; otherwise they
                        // are drawn only with a live preview.
                        if (mModeChanged) {
                            mAfRectFrame.setTilesValue(cameraConfig.mIntValue);
                        } else {
                            if (mIsLiveviewStreaming) {
                                mAfRectFrame.setTiles(cameraConfig.mIntValue);
                            }
                        }
                        mModeChanged = false;
                    }
                }
            });
        } else if (configId == CameraConfig.CAMERA_CONFIG_AF_MODE) {//af mode changed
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
        } else if (configId == CameraConfig.CAMERA_CONFIG_FOCUS_METHOD) {//focus changed
            getFocusMethod();
        } else if (configId == CameraConfig.CAMERA_CONFIG_ROTATION) {
            mCameraController.getConfig("rotation", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        CameraConfig cameraConfig = (CameraConfig) data;
                        isRotation = cameraConfig.mCurrentValue.equals("Upside Down");
                        if (mAfRectFrame != null) {
                            mAfRectFrame.setRotate(isRotation ? 180 : 0);
                            mAfRectFrame.setImgRotation(isRotation);
                        }
                    }
                }
            });
        } else if (configId == CameraConfig.CAMERA_CONFIG_CAMERA_ROT) {
            // value counts quarter turns, so 2 logs 180°.
            Log.i("ControlActivity", "asyncConfigChanged camera_rot:" + 90 * value + "°");
        }
    }

    private void getFocusMethod() {
        mCameraController.getConfig("focus", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    CameraConfig cameraConfig = (CameraConfig) data;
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

    /**
     * Only with hasStillMode; a remaining count of exactly 0 marks stills full.
     */
    private void getStillRemaining() {
        if(hasStillMode){
            mCameraController.getStillRemaining(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int httpReturnCode, int httpRetCode, Object returnData) {
                    if(httpReturnCode==0&&httpRetCode== 200&&returnData!=null){
                        mStatusCaptureRemain = (String)returnData;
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
     * Derives the preview size and bitrate from the preview-quality preference and the camera
     * resolution. High keeps 1080 rows and scales width, capped at 1920; low fixes width 960 and
     * default width 1280, scaling height. E.g. 3840x2160 gives 1920x1080 high, 960x540 low and
     * 1280x720 default; 4096x2160 high gives 2048, capped to 1920x1012. Without a resolution, high
     * uses 1920x720 and the others keep their width at 720.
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
                    streamheight = streamWidth * resolutionHeight/resolutionWidth;
                }
            }else{
                streamheight = streamWidth * resolutionHeight/resolutionWidth;
            }
        }else{
            if(mPreviewQualityValue==R.string.eagle_config_caf_sensitivity_high){
                streamWidth = 1920;
            }
            streamheight = 720;
        }
        Log.d("ControlActivity", "stream width = " + streamWidth + " stream heigth = " + streamheight + " bitrate = " + streamBitRate);

        // On one device model the size is also handed to the GL view.
        if (android.os.Build.MODEL.equalsIgnoreCase("AMBR") ){
            Log.i("ControlActivity","swap video size");
            mSspVideoView.setStreamVideoSize(streamWidth,streamheight);
        }

        mCameraController.setStreamInfo("Stream1", streamWidth, streamheight, streamBitRate, new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int httpReturnCode,
                                        int httpRetCode, Object returnData) {
                // A failed size write reads Stream1's current info back for the focus view.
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

    /**
     * Camera entered magnify: the AF frame hides and the manual-focus buttons are offered.
     */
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

    /**
     * 0 seconds left marks the card full, flags a running recording as full and checks still
     * space; any other value clears both.
     */
    @Override
    public void asyncUpdateRecordRemaining(int remainSec) {
        mStatusRecordRemain = CameraHelper.formatRecordingRemain(remainSec);
        if(remainSec==0){//record card is full
            if(mStatusCameraMode==CameraConfig.kCameraModeRecording){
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

    /**
     * 0 shots left marks stills full; any other count clears it.
     */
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
        // Only the grid display key is acted on; every other key is ignored.
        if(key==CameraConfig.PREF_CHANGED_TYPE_GRID_DISPLAY_ON){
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

        mTvFNumber.setText("F" + value);
    }

    @Override
    public void asyncLiveEvUpdate(String value) {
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

    /**
     * Applies single config changes pushed by the camera. focus matters only on the Eclispe path,
     * where avatar cameras always count as MF; sht_operation Speed picks shutter_time and any
     * other value shutter_angle; lut acts only on Z-Log2; record_mode Timelapse reads the
     * interval; desqueeze applies on the GL path; wb and battery update their views.
     */
    @Override
    public void asyncConfigKeyUpdate(String configKey, String value) {

        //update status

        if (configKey == null) {
            return;
        }
        if (configKey.equalsIgnoreCase("focus")&&useEclispeAPI) {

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
            // Tenths of a volt, so 125 shows 12.5v.
            float batteryVolt= Float.valueOf(value) / 10f;
            String text = String.format("%.1f",batteryVolt) + "v";
            mTxtBattery.setText(text);
        }
    }

    /**
     * Skips showing while paused.
     */
    private void safeShowPopupWindowAtLocation(PopupWindow popupWindow, View parent, int gravity,
                                               int x, int y) {
        if (mActivityPause) {
            return;
        }

        popupWindow.showAtLocation(parent,gravity,x,y);
    }
    /**
     * Replaces the shared popup with one sized from the preview width: 0.7 of it in landscape and
     * 0.85 in portrait, e.g. 850 for a 1000 px preview, with the height the width times a resource
     * fraction.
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
     * Same sizing for option popups, with their own height fractions.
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

    /**
     * Opens nothing while the slider overlay shows. Brightness, tint, contrast, backlight and
     * saturation get the slider; iris and mwb get options only when they have choices; EV and
     * every other key get the option grid.
     */
    private void checkAndShowConfigUpdateWindow() {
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
                if (mCurrentConfig.mChoices.size() > 0) {
                    showConfigOptionWindow();
                }
            } else if(mCurrentConfig.mKey.equalsIgnoreCase("mwb")) {
                if (mCurrentConfig.mChoices.size() > 0) {
                    showConfigOptionWindow();
                }
            }
            else {
                showConfigOptionWindow();
                Log.e("ControlActivity", "not handle!!!");
            }
        }
    }

    /**
     * List popup for the info-bar keys. A new pick writes the config; EV sends the value for its
     * index, others the choice itself. Success runs checkKeyForRestartStreaming and updates the AF
     * mode. The width is at least a third of the screen and the height eight times the measured
     * row plus 10, so a 40 px row gives 400.
     */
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
        // Index of the current value, -1 when it is not among the choices.
        int showChoiceIndex = mCurrentConfig.mChoices.indexOf(mCurrentConfig.mCurrentValue);
        list.setAdapter(adapter);
        adapter.setSelection(showChoiceIndex);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.getSelection() != position) {

                    final String newSettingValue ;
                    if(mCurrentConfig.mKey.equalsIgnoreCase("ev")){
                        newSettingValue = CameraConfig.getActualEvByIndex(position)
                                ;
                    }else{
                        newSettingValue = mCurrentConfig.mChoices.get(position);
                    }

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

        // A 0 measure spec is unspecified, so the list reports its natural size.
        list.measure(0, 0);
        int measuredWidth = list.getMeasuredWidth();
        WindowManager wm = this.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int minWidth = outMetrics.widthPixels / 3;
        if (measuredWidth < minWidth) {
            measuredWidth = minWidth;
        }
        int height = (8) * (list.getMeasuredHeight() + 10);
        popupWindow.setWidth(measuredWidth);
        popupWindow.setHeight(height);
        safeShowPopupWindowAtLocation(popupWindow, mCenterViewContainer, Gravity.CENTER, 0, 0);
        list.smoothScrollToPosition(showChoiceIndex);
        list.setSelection(showChoiceIndex);
    }


    /**
     * Grid popup for the center menu keys; a new pick writes the config, without the stream
     * restart check the list popup does.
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
        int index = mCurrentConfig.mChoices.indexOf(mCurrentConfig.mCurrentValue);
        adapter.setSelection(index);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                if (adapter.getSelection() != position) {
                    String actualValue;

                    // EV
                    if (mCurrentConfig.mKey.equalsIgnoreCase("ev")) {
                        actualValue = CameraConfig.getActualEvByIndex(position);
                    } else {
                        actualValue = mCurrentConfig.mChoices.get(position);
                    }
                    final String fKey = mCurrentConfig.mKey;
                    final String fNewValue = actualValue;

                    mCameraController.setConfig(mCurrentConfig.mKey, actualValue, new CameraController.CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int errorCode, int statusCode, Object result) {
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
                    popupWindow.dismiss();
                }
            }
        });

        // setting dialog dismiss listener
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hidePopupSlider();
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
     * Slider popup. Tint spans its range and shows progress minus 100, backlight counts steps and
     * shows progress plus 1, and other keys run 0 to 100. Each change updates mCurrentConfig and
     * sends it 1 s after the last change; dismissing sends it once more and clears the overlay.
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
            Log.e("ControlActivity","not handle!!!");
        }


        SeekBar seekBar = (SeekBar) contentView.findViewById(R.id.configSeekBar);
        if (mCurrentConfig.mKey.equalsIgnoreCase("tint")) {
            // Tint shows progress minus 100, so progress 100 displays 0.
            seekBar.setMax(mCurrentConfig.mMax - mCurrentConfig.mMin);
        } else if (mCurrentConfig.mKey.equalsIgnoreCase("lcd_backlight")) {
            // With a range of 1 to 10 and step 1 the bar runs 0 to 9 and displays 1 to 10.
            seekBar.setMax((mCurrentConfig.mMax - mCurrentConfig.mMin) / mCurrentConfig.mStep);
        } else {
            seekBar.setMax(100);
        }

        seekBar.setProgress(CameraConfig.intValueOf(mCurrentConfig, mCurrentConfig.mIntValue));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mRootView.postDelayed(mHideConfigSliderRunnable, POPUP_WINDOW_DEFAULT_HIDE_TIMEOUT);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mRootView.removeCallbacks(mHideConfigSliderRunnable);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (mCurrentConfig.mKey.equalsIgnoreCase("tint")) {
                    mTvCurrentValue.setText(String.valueOf(progress - 100));
                } else if (mCurrentConfig.mKey.equalsIgnoreCase("lcd_backlight")) {
                    mTvCurrentValue.setText(String.valueOf(progress + 1));
                } else {
                    mTvCurrentValue.setText(String.valueOf(progress));
                }

                // temp update
                mCurrentConfig.mIntValue = CameraConfig.getUiValue(mCurrentConfig, (float) progress);
                mCurrentConfig.mCurrentValue = String.valueOf(CameraConfig.getUiValue(mCurrentConfig, (float) progress));

                // The new value sits in mCurrentConfig at once but is sent only once the slider
                // rests for 1 s.
                mRootView.removeCallbacks(mUpdateConfigSliderRunnable);
                mRootView.postDelayed(mUpdateConfigSliderRunnable, POPUP_WINDOW_DEFAULT_UPDATE_TIMEOUT);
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
                // The dismiss sends the last value regardless of the pending runnable, then
                // hidePopupSlider clears the config.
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
     * Only in record modes: shows the capture message, exits magnify without handling the reply,
     * stops the preview, plays the shutter sound if enabled, then captures; success restarts the
     * preview.
     */
    private void startStillCaptureInRecMode() {
        if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            prepareNetworking(R.string.ctrl_capture);
            // force to update camera mode to state of immediately
            refreshUI();

            if (mIsMagnified) {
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
     * Picks the start/stop image from the mode; recording also disables the scroller.
     */
    private void updateCtrlBtnBackground() {
        if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
            if (mStatusCameraMode == CameraConfig.kCameraModeCaptureBurst) {
                // Only kCameraModeCaptureBurst has a burst image, and only while mStartBurstCapturing is set.
                if(mStartBurstCapturing){
                    mBtnStartStop.setImageResource(R.drawable.ctrl_capture_burst_state_list);
                }else {
                    mBtnStartStop.setImageResource(R.drawable.ctrl_capture_state_list);
                }
            } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapsing) {
                mBtnStartStop.setImageResource(R.drawable.ctrl_record_stop_state_list);
            } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapseIdle) {
                mBtnStartStop.setImageResource(R.drawable.ctrl_record_start_state_list);
            } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimer) {
                mBtnStartStop.setImageResource(R.drawable.ctrl_capture_state_list);
            } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimering) {
                mBtnStartStop.setImageResource(R.drawable.ctrl_capture_state_list);
            } else {
                mBtnStartStop.setImageResource(R.drawable.ctrl_capture_state_list);
            }

        } else if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            // scroll view disable
            if (mStatusCameraMode == CameraConfig.kCameraModeRecording) {
                mCustomScrollView.setEnable(false);
                mBtnStartStop.setImageResource(R.drawable.ctrl_record_stop_state_list);
            } else {
                mBtnStartStop.setImageResource(R.drawable.ctrl_record_start_state_list);
            }
        } else {
            mBtnStartStop.setImageResource(R.drawable.ctrl_record_start_state_list);
        }
    }

    private void updateBatteryBackground() {
        // Clamping comes first, so 100 gives level 5, 59 gives 2 and -3 gives 0.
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
     * Reads the key and opens its window; the focus and menu panels close at once, before the
     * reply.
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
     * Clears the edited config, which also stops a pending slider send, and closes the overlay and
     * panels.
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

    /**
     * Ignored in playback, while magnified, during a pending magnify in time-lapse, without a live
     * preview or before the AF mode is known. A tap on tile 0 outside Normal reads the AF area
     * again, and the focus request waits 300 ms so a double tap can cancel it.
     */
    @Override
    public void onTileChanged(View tileView, int index) {
        Log.i("ControlActivity","index:"+index);
        mModeChanged = false;
        mDoubleTap = false;
        if (CameraHelper.isPlaybackMode(mStatusCameraMode)) {
            return;
        }
        // While timelapsing, taps are ignored while a magnify request is pending.
        if ((mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapsing) && mIsRequestingMagnified) {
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

        if (mDelayAfTileRunnable != null) {
            mHandler.removeCallbacks(mDelayAfTileRunnable);
        }

        mDelayAfTileRunnable = new DelayFocusRunnable(index);
        mHandler.postDelayed(this.mDelayAfTileRunnable, 300);
    }


    /**
     * Toggles magnify unless a request is pending, RTMP runs, the preview is off, or the camera is
     * recording, in playback or self-timering. The preview stops and the tap ratio is sent scaled
     * to 0..1000, so 0.25 becomes 250; each reply restarts the preview.
     */
    @Override
    public void onPositionDoubleClick(View tileView, float xRatio, float yRatio) {

        Log.d("ControlActivity", "onTileChanged, double");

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
        if ((mStatusCameraMode == CameraConfig.kCameraModeRecording) || CameraHelper.isPlaybackMode(mStatusCameraMode)) {
            return;
        } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimering) {
            return;
        }

        stopLiveView();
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
                    mIsRequestingMagnified = false;
                    refreshUI();
                }
            });
        }
    }



    /**
     * Avatar cameras count as MF without touching the views; otherwise MF sets both focus views to
     * manual.
     */
    private void updateFocusMethod(CameraConfig cameraConfig) {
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

    /**
     * Only the value 1 enables CAF here; a failed read disables it.
     */
    private void cafEnable(){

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

    /**
     * A failure shows a toast; success needs nothing.
     */
    private void setLensZoomAction(String action) {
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
        AppActiveUtils.finish("ControlActivity");
        super.finish();
    }

    ////////////////////////////////===========Camera callback ===========//////////////////////////////

    @Override
    public void asyncUpdatePhotoTimelapseDuration(int duration) {
        // The timelapse and self-timer idle/running modes swap on start and stop. In self-timer idle a
        // duration update only switches the mode and leaves the timing text as it was.
        if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimer) {
            mStatusCameraMode = CameraConfig.kCameraModeCaptureSelfTimering;
            refreshUI();
        } else {
            mStatusCaptureTiming = CameraHelper.formatTimelapseTiming(duration);
            refreshUI();
            // A duration of exactly 0 marks a run as started, so onEos only restarts the preview.
            mStartTimeLapseCapturing = (0 == duration);
        }
    }

    /**
     * Plays the focus result animation with a live preview and marks focused tiles in Normal AF
     * mode.
     */
    @Override
    public void asyncUpdateAfResult(boolean isFocused, long normalTiles) {
        Log.i("ControlActivity", "asyncUpdateAfResult focused:" + isFocused + "tiles:" +  normalTiles);

        if (null != mAfRectFrame)
        {
            if (mIsLiveviewStreaming)
                mAfRectFrame.postFocusResultAnimation(!isFocused);

            if (mAfMode != null && mAfMode.mCurrentValue.equals("Normal"))
            {
                mAfRectFrame.setNormalFocusedTiles(normalTiles);
            }
        }
    }

    /**
     * Face AF mode starts one poll if none runs; any other mode stops it.
     */
    private void checkNeedFaceDetect() {
        if (null == mAfMode) return;

        if (mAfMode.mCurrentValue.equals("Face") ) {
            if (!mEnableFaceDetectTimer) {
                mRootView.postDelayed(mFaceDetectTimerRunnable, FACE_DETECT_INTERVAL);
                mEnableFaceDetectTimer = true;
            }
        } else
        {
            disableFaceDetect();
        }
    }

    /**
     * The flag reads as hide: true hides with animation when shown, false shows with animation
     * when hidden, false while shown just keeps it visible, and true while hidden sets it gone.
     * Showing it closes the two-point panel.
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
     * true hides the two-point panel; false when hidden starts the guide or CAF check and closes
     * manual focus, false when shown runs checkCAF again. Every true call drops the caf cache.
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
        if (animate)
        {
            mCAFConfig = null;
        }
    }

    /**
     * Same four cases for the center menu, but on the GL path it does nothing. Hiding also closes
     * both focus panels.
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
     * true closes the settings panel and brings back the controls; false opens it only when it is
     * gone. Portrait hides the control group, landscape hides the record container and info texts.
     * Nothing happens for non-product cameras or in monitor-only mode.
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
     * Stops the next face poll and clears drawn faces.
     */
    private void disableFaceDetect() {
        mEnableFaceDetectTimer = false;
        mAfRectFrame.setFaces(null);
    }

    @Override
    public void asyncTemparetureChanged(int temp) {
        mTvTemp.setText(temp + "\u00B0C");
    }

    /**
     * In burst mode the saving message shows; then the papaya preview starts if it is not running.
     */
    @Override
    public void asyncStillStreamingReady() {
        if (mStatusCameraMode == CameraConfig.kCameraModeCaptureBurst) {
            prepareNetworking(R.string.ctrl_burst_capture_save);
        }

        if (mIsLiveviewStreaming) return;
        if (null != mVideoView && !isUseSsp) {
            mIsLiveviewStreaming = true;
            Log.d("ControlActivity", "asyncStillStreamingReady start liveview");
            mVideoView.startLiveView(mVideoUrl);
        }
    }

    @Override
    public void asyncTimelapseStarted() {
        if (mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapseIdle) {
            mStatusCameraMode = CameraConfig.kCameraModeCaptureTimelapsing;
            updateCtrlBtnBackground();
            // The file counter restarts on both start and stop; it counts files created while in
            // kCameraModeCaptureTimelapsing.
            mStatusTimelapseHave = 0;
        } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimer) {
            mStatusCameraMode = CameraConfig.kCameraModeCaptureSelfTimering;
        }
        refreshUI();
    }


    @Override
    public void asyncTimelapseStoped() {
        if (mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapsing) {
            mStatusCameraMode = CameraConfig.kCameraModeCaptureTimelapseIdle;
            mStatusTimelapseHave = 0;
            mStatusCaptureTiming = null;
        } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimering) {
            mStatusCameraMode = CameraConfig.kCameraModeCaptureSelfTimer;
        }

        updateCtrlBtnBackground();
        refreshUI();
    }

    /**
     * Null or empty gives the unknown text, WVGA its localized name, and any other value itself.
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

    /**
     * Counts time-lapse files, restarts the phone proxy recording under the new file name when
     * enabled, and shows the name in landscape.
     */
    @Override
    public void asyncNewFileCreated(String fileName) {
        Log.d("ControlActivity", "asyncNewFileCreated " + fileName);

        if (mStatusCameraMode == CameraConfig.kCameraModeCaptureTimelapsing) {
            // Counts files created while timelapsing.
            mStatusTimelapseHave++;
        }
        if ( null != mSspVideoView )
        {
            if ( mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_RECORD_PROXY_IN_PHONE))
            {
                startProxyRecording(false);
                proxy_file_name_ = fileName;
                startProxyRecording(true);
            }
        }

        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTvRecordFileName.setVisibility(View.VISIBLE);
            mTvRecordFileName.setText(fileName);
        }
        refreshUI();
    }

    @Override
    public void asyncEventRecordEos(int type) {
        // Only the record EOS event type is handled. A remaining value of exactly "0" marks the card full and
        // fetches still-shot space instead of showing the stop dialog; any other string, e.g.
        // "00", counts as not full.
        if (type == CameraController.EVENT_TYPE_RECORD_EOS) {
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
                            mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
                            refreshUI();
                        }
                    }
                });
            }
            mTvRecordFileName.setVisibility(View.INVISIBLE);
        }
    }

    private void showSlideCtrlMenu() {
        if (mCtrlSettingListPopUp == null) {
            mCtrlSettingListPopUp = new PopupWindow(this);
        }
    }

    ///////////////////////////////////////////////////////



    // Will call through {@code dispatchTouchEvent}
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every touch the activity gets; when it reports the event handled, the
        // base class is skipped.
        if (mDetector.onTouchEvent(event)) return true;

        return super.onTouchEvent(event);
    }

    /**
     * Acts only inside the GL view. The touch becomes a ratio of the view, so a view at x 100 and
     * 800 wide maps x 500 to 0.5. false zooms in at that point; true pans by the scroll distance
     * as a fraction of the view size.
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

            if (!zoomIn) {
                mSspVideoView.setZoomStatus(true, xRatio, yRatio);
            } else {
                mSspVideoView.onZoomScroll(distanceX/width, distanceY/height);
            }
            isZoomOut = true;
        }
    }

    /**
     * Routes each changed key to the overlay it affects; other keys are ignored.
     */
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
     * Each mapping returns the view constant for a setting resource, and -1 with a log entry for
     * an unknown one.
     */
    int mappingAssistPreferenceToType(int selectRes) {
        switch (selectRes) {
            case R.string.setting_switch_off:
                return com.nordevik.zstream.streamer.VideoView.ASSIST_NONE;
            case R.string.tools_false_color:
                return com.nordevik.zstream.streamer.VideoView.ASSIST_FALSE_COLOR;
            case R.string.tools_zebra:
                return com.nordevik.zstream.streamer.VideoView.ASSIST_ZEBRA;
            case R.string.tools_peak:
                return com.nordevik.zstream.streamer.VideoView.ASSIST_PEAK;
            case R.string.tools_single_color:
                return com.nordevik.zstream.streamer.VideoView.ASSIST_SINGLE_COLOR;
            default:
                Log.d("ControlActivity", "input unkonw res id for assist type " + selectRes);
        }
        return -1;
    }

    int mappingPeakMode(int selectRes) {
        switch (selectRes) {
            case R.string.peak_normal:
                return com.nordevik.zstream.streamer.VideoView.PEAK_MODE_NORMAL;
            case R.string.peak_grey:
                return com.nordevik.zstream.streamer.VideoView.PEAK_MODE_GRAY;
            case R.string.peak_black:
                return com.nordevik.zstream.streamer.VideoView.PEAK_MODE_BLACK;
            default:
                Log.d("ControlActivity", "input unkonw res id for peak mode " + selectRes);
        }
        return -1;
    }

    int mappingPeakColor(int selectRes) {
        switch (selectRes) {
            case R.string.color_red:
                return com.nordevik.zstream.streamer.VideoView.PEAK_COLOR_RED;
            case R.string.color_green:
                return com.nordevik.zstream.streamer.VideoView.PEAK_COLOR_GREEN;
            case R.string.color_blue:
                return com.nordevik.zstream.streamer.VideoView.PEAK_COLOR_BLUE;
            case R.string.color_orange:
                return com.nordevik.zstream.streamer.VideoView.PEAK_COLOR_ORANGE;
            default:
                Log.d("ControlActivity", "input unkonw res id for peak color " + selectRes);
        }
        return -1;
    }

    int mappingPeakSensitivty(int selectRes) {
        switch (selectRes) {
            case R.string.eagle_config_caf_sensitivity_high:
                return com.nordevik.zstream.streamer.VideoView.PEAK_SENSITIVITY_HIGH;
            case R.string.eagle_config_caf_sensitivity_middle:
                return com.nordevik.zstream.streamer.VideoView.PEAK_SENSITIVITY_MID;
            case R.string.eagle_config_caf_sensitivity_low:
                return com.nordevik.zstream.streamer.VideoView.PEAK_SENSITIVITY_LOW;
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

        // Up to five parameters: single colour uses slot 0, peak slots 0 to 2, zebra fixed values
        // in slots 0 to 3, other tools none. A -1 mapping returns without sending anything.
        int[] params = new int[5];

        if(assistType == com.nordevik.zstream.streamer.VideoView.ASSIST_SINGLE_COLOR){
            params[0] = mappingSingleColor(mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_SINGLECOLOR_MODE));
            if ( params[0]   == -1 ){
                Log.e("ControlActivity", "get single color res error ");
                return;
            }
        } else if (assistType == com.nordevik.zstream.streamer.VideoView.ASSIST_PEAK){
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
        } else if (assistType == com.nordevik.zstream.streamer.VideoView.ASSIST_ZEBRA) {
            params[0] = 0;
            params[1] = 50;
            params[2] = 55;
            params[3] = 100;
        }
        mAssistToolView.setActivated(true);
        // ASSIST_NONE still reaches SSP so the native tool is switched off, but the button shows
        // inactive.
        if (assistType == com.nordevik.zstream.streamer.VideoView.ASSIST_NONE) {
            mAssistToolView.setActivated(false);
        }
        mSspVideoView.setAssistStatus(assistType, params);
    }

    /**
     * On product cameras without Z-Log2 the LUT button disables and no LUT is sent. Otherwise
     * known look names map to LUT enum ordinals, off to no LUT, a .cube name to 1000 with the file
     * name, and unknown names to -1. Any look but off is saved as the last look for the toggle.
     */
    private void updateLookStatus() {
        Log.d("ControlActivity", "updateLookStatus");
        String xLook = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LOOKS_TYPE);

        if(!"Z-Log2".equals(mCurrentLut) && CameraController.cameraInfo.isProductCamera()) {
            mLutView.setEnabled(false);
            mSspVideoView.setLookStatus(0, "");
            Log.d("ControlActivity", "no display lut set for native");
        }else {

            int xNumLut = -1;
            String xLutFileName = "";
            mLutView.setEnabled(true);
            mLutView.setActivated(true);
            Log.d("ControlActivity", "updateLookStatus update Look to " + xLook);
            if(null != xLook && xLook.equals(getString(R.string.setting_switch_off))) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_NO_LUT.ordinal();
                mLutView.setActivated(false);
            } else if ("Rec709".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_REC709_NORMAL.ordinal();
            } else if ("Rec2020".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_REC2020_NORMAL.ordinal();
            } else if ("HLG".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_HLG_NORMAL.ordinal();
            } else if ("zRGB-ar".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_ZRGB_AR_NORMAL.ordinal();
            } else if ("zRGB-ax2".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_ZRGB_AX2_NORMAL.ordinal();
            } else if ("LC709A".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_ZRGB_LC709_NORMAL.ordinal();
            } else if ("v709".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_ZRGB_V709_NORMAL.ordinal();
            } else if ("sRGB".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_SRGB_NORMAL.ordinal();
            } else if ("sCine709".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_ZRGB_S709_NORMAL.ordinal();
            } else if ("P3D60".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_P3D60_NORMAL.ordinal();
            } else if ("P3D65".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZLOG2_P3D65_NORMAL.ordinal();
            } else if ("F709 Film Look".equals(xLook)) {
                xNumLut = com.nordevik.zstream.streamer.VideoView.LUT_3D_ENUM.LUT_3D_ZRGB_F709_FILMLOOK_NORMAL.ordinal();
            } else {
                // Custom .cube LUT file
                if (xLook != null && xLook.endsWith(".cube")) {
                    xNumLut = 1000;
                    xLutFileName = xLook;
                }
            }
            if(xLook != null && !xLook.equals(getString(R.string.setting_switch_off))) {
                mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_LAST_LOOKS_TYPE,xLook);
            }
            mSspVideoView.setLookStatus(xNumLut, xLutFileName);
        }

    }

    /**
     * before_lut sets the flag passed to the scope; histogram, component and waveform draw types
     * 0, 1 and 2, off stops drawing, and unknown values change nothing.
     */
    private void updateScopeStatus() {
        boolean audapt = false;
        int scopeStatus = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_SCOPE_TOOL_TYPE);
        int action = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_SCOPE_TOOL_WORK_ON);
        if (action == R.string.before_lut) {
            audapt = true;
        }
        switch (scopeStatus) {
            case R.string.setting_switch_off:
                mHistView.stopStatisticsPaint();
                break;
            case R.string.scope_component:
                mHistView.doStatisticsPaint(1, audapt);
                break;
            case R.string.scope_histogram:
                mHistView.doStatisticsPaint(0, audapt);
                break;
            case R.string.scope_waveform:
                mHistView.doStatisticsPaint(2, audapt);
                break;
        }
    }

    /**
     * Beauty values are percent strings divided by 100, so 50 gives 0.5; each must parse as an
     * integer.
     */
    private void updateBeautyStatus() {
        int beautyStatus = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_BEAUTY_TYPE);
        String beautyEyesize = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_BEAUTY_EYE);
        String beautyFace = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_BEAUTY_CHEEK);
        String beautyWhiteskin = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_BEAUTY_WHITE);
        String beautySmoothskin = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_BEAUTY_SMOOTH);

        boolean actiongroup = false;
        if (beautyStatus == R.string.setting_switch_on) {
            actiongroup = true;
        }
        float eyeSize = ((float)Integer.parseInt(beautyEyesize)) / 100;
        float facelift = ((float)Integer.parseInt(beautyFace)) / 100;
        float whiteSkin = ((float)Integer.parseInt(beautyWhiteskin)) / 100;
        float smoothSkin = ((float)Integer.parseInt(beautySmoothskin)) / 100;
        mSspVideoView.setBeautyFace(actiongroup, eyeSize, facelift, whiteSkin, smoothSkin);

    }

    /**
     * Hides controls a non-product camera cannot use, shows the exposure texts the buddy camera
     * supports, and queues a single buddy refresh by removing any pending one first.
     */
    private void nonProductCameraUI() {
        mSettingView.setVisibility(View.GONE);
        if(mGalleryView != null) {
            mGalleryView.setVisibility(View.GONE);
        }
        mBtnGallery.setVisibility(View.GONE);
        mWbView.setVisibility(View.GONE);
        mShutterView.setVisibility(View.GONE);
        mIsoView.setVisibility(View.GONE);
        mIrisView.setVisibility(View.GONE);
        mEvView.setVisibility(View.GONE);
        mLutView.setVisibility(View.GONE);
        mMfView.setVisibility(View.GONE);
        mFocus2View.setVisibility(View.GONE);
        mOrientationChange.setVisibility(View.GONE);
        if(mLandRecordView != null) {
            mLandRecordView.setVisibility(View.GONE);
        }
        if(mTvTimeRemain != null) {
            mTvTimeRemain.setVisibility(View.GONE);
        }
        if(mTvTimeLapseHave != null) {
            mTvTimeLapseHave.setVisibility(View.GONE);
        }
        if(mTvTimeTiming != null) {
            mTvTimeTiming.setVisibility(View.GONE);
        }

        mTvVfr.setVisibility(View.GONE);
        mTvResolution.setVisibility(View.GONE);
        mTvFps.setVisibility(View.GONE);
        // Show F-Number only for buddy cameras that support aperture
        if(!CameraController.cameraInfo.buddySupportApture) {
            mTvFNumber.setVisibility(View.INVISIBLE);
        } else {
            mTvFNumber.setVisibility(View.VISIBLE);
        }
        mTvColorTemp.setVisibility(View.GONE);

        if(!CameraController.cameraInfo.buddySupportIso) {
            mTvIso.setVisibility(View.GONE);
        } else {
            mTvIso.setVisibility(View.VISIBLE);
        }

        if(!CameraController.cameraInfo.buddySupportEv) {
            mTvEv.setVisibility(View.GONE);
        } else {
            mTvEv.setVisibility(View.VISIBLE);
        }

        if(!CameraController.cameraInfo.buddySupportShutter) {
            mTvShutterTime.setVisibility(View.GONE);
        } else {
            mTvShutterTime.setVisibility(View.VISIBLE);
        }

        mBtnShutdown.setVisibility(View.INVISIBLE);
        if(CameraController.cameraInfo.buddySupportVideo && CameraController.cameraInfo.buddyConnected) {
            mBtnStartStop.setVisibility(View.VISIBLE);
        } else {
            mBtnStartStop.setVisibility(View.GONE);
        }
        mHandler.removeCallbacks(mUpdateBuddyUiRunnable);
        mHandler.post(mUpdateBuddyUiRunnable);
    }

    /**
     * Only without a session: hides and disables control views so the screen only monitors.
     */
    private void monitorOnlyUI() {
        if(!mGotSession) {
            mWbView.setVisibility(View.GONE);
            mShutterView.setVisibility(View.GONE);
            mIsoView.setVisibility(View.GONE);
            mIrisView.setVisibility(View.INVISIBLE);
            mEvView.setVisibility(View.GONE);
            mMfView.setVisibility(View.GONE);
            mFocus2View.setVisibility(View.GONE);
            mBtnShutdown.setVisibility(View.INVISIBLE);
            if (mLandRecordView != null) {
                mLandRecordView.setVisibility(View.GONE);
            }

            mTvVfr.setEnabled(false);
            mTvLut.setEnabled(false);
            mTvResolution.setEnabled(false);
            mTvFps.setEnabled(false);
            mTvFNumber.setEnabled(false);
            mTvColorTemp.setEnabled(false);
            mTvIso.setEnabled(false);
            mTvEv.setEnabled(false);
            mTvShutterTime.setEnabled(false);
            mBtnStartStop.setEnabled(false);
        }
    }

    void updateIconsMayChangeRecord(boolean record) {
        mTvVfr.setEnabled(record);
        mTvFps.setEnabled(record);
        mTvResolution.setEnabled(record);
        mTvLut.setEnabled(record);
    }

    /**
     * With a card present the volume keys are consumed on press so the volume does not change;
     * onKeyUp acts on release.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mStatusCameraHasStorage) {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume keys run the configured action: movie runs startModeAction, still takes a
        // snapshot in record mode; other settings fall through.
        if (mStatusCameraHasStorage) {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                int volumnKeyAction = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_VOLUMNE_KEY_RECORD_OR_CAPTURE);
                if (volumnKeyAction == R.string.capture_movie) {
                    startModeAction();
                    return true;
                } else if (volumnKeyAction == R.string.capture_still) {
                    startStillCaptureInRecMode();
                    return true;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void localSessionXXXXX() {

    }

    /**
     * Any other id gives -1.
     */
    int mappingSingleColor(int color) {
        int ret = -1;
        switch (color) {
            case R.string.color_red:
                ret = com.nordevik.zstream.streamer.VideoView.SINGLE_COLOR_RED;
                break;
            case R.string.color_blue:
                ret = com.nordevik.zstream.streamer.VideoView.SINGLE_COLOR_BLUE;
                break;
            case R.string.color_green:
                ret = com.nordevik.zstream.streamer.VideoView.SINGLE_COLOR_GREEN;
                break;
            case R.string.color_grey:
                ret = com.nordevik.zstream.streamer.VideoView.SINGLE_COLOR_GRAY;
                break;
        }
        return ret;
    }

    /**
     * These interface callbacks do nothing here.
     */
    @Override
    public void asyncUsbCable() {

    }

    @Override
    public void asyncModeUpdate(String modeInfo) {

    }

    @Override
    public void asyncPcUsbConnected() {
    }

    @Override
    public void asyncUpdatePlaybackDuration(int duration) {

    }

    @Override
    public void asyncHdmiEvent() {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Scroll pans the zoomed view and fling toggles panels. A swipe counts when its distance on an
     * axis is between 100 and 1000 px.
     */
    final class ControlGestureListener implements GestureDetector.OnGestureListener {
        private int MIN_SWIPE_DISTANCE_X = 100;
        private int MIN_SWIPE_DISTANCE_Y = 100;
        private int MAX_SWIPE_DISTANCE_X = 1000;
        private int MAX_SWIPE_DISTANCE_Y = 1000;

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("ControlActivity", "onDown: " + e.toString());
            // Returning true makes the detector report the down event as handled.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Pans only while zoomed on the Eclispe path; returning false leaves the event
            // unconsumed.
            if(isZoomOut && useEclispeAPI) {
                if(mSspVideoView != null) {
                        updateZoom(e2, true, distanceX, distanceY);
                }
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        /**
         * No fling action while zoomed. A landscape swipe left opens the settings panel and right
         * closes it; vertically, portrait up opens and down closes, while landscape toggles the
         * center and audio containers. Both axes can act on one fling.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(isZoomOut) {
                return false;
            }

            if (e1 == null || e2 == null) {
                Log.d("ControlActivity", " e1 " + e1 + " e2 " + e2);
                return true;
            }

            // Distances are start minus end: from x 900 to x 700 gives 200, a leftward swipe.
            float x = e1.getX() - e2.getX();
            float y = e1.getY() - e2.getY();

            float absX = Math.abs(x);
            float absY = Math.abs(y);

            if ((absX >= MIN_SWIPE_DISTANCE_X) && (absX <= MAX_SWIPE_DISTANCE_X) &&
                    mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (x > 0) {
                    hideSlideSettingContainer(false);
                } else {
                    hideSlideSettingContainer(true);
                }
            }

            if ((absY >= MIN_SWIPE_DISTANCE_Y) && (absY <= MAX_SWIPE_DISTANCE_Y)) {

                if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (y > 0) {
                        hideSlideSettingContainer(false);
                    } else {
                        hideSlideSettingContainer(true);
                    }
                } else {
                    if (mCenterViewContainer.getVisibility() != View.VISIBLE){
                        mCenterViewContainer.setVisibility(View.VISIBLE);
                        mAudioInfoContainer.setVisibility(View.VISIBLE);
                    }else {
                        mCenterViewContainer.setVisibility(View.GONE);
                        mAudioInfoContainer.setVisibility(View.GONE);
                    }
                }
            }
            return true;

        }
    }

    /**
     * Single taps go to the focus view in its own coordinates unless in MF; double taps toggle
     * preview zoom on the GL path.
     */
    final class ControlGestureTapListener implements GestureDetector.OnDoubleTapListener{
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("ControlActivity", "onSingleTapUp: " + e.toString());

            if(!mIsMF & useEclispeAPI) {
                int tapHeight = mCustomFocusView.getHeight();
                int tapWidth = mCustomFocusView.getWidth();
                int[] location = new int[2];
                mCustomFocusView.getLocationInWindow(location);
                float x = e.getX();
                float y = e.getY();
                // Only taps inside the view count; a view at y 200 turns a tap at y 350 into 150.
                if (x > location[0] && x < location[0] + tapWidth && y > location[1] && y < location[1] + tapHeight) {
                    x = x - location[0];
                    y = y - location[1];
                    mCustomFocusView.onSingleTapUp(x, y);
                }
            }
            return true;

        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("ControlActivity", "onDoubleTap: " + e.toString());

            if(useEclispeAPI & mSspVideoView!= null) {
                // A double tap while zoomed leaves zoom; otherwise it zooms in at the tap.
                if(isZoomOut) {
                    mSspVideoView.setZoomStatus(false, 0, 0);
                    isZoomOut = false;
                } else {
                    updateZoom(e, false, 0, 0);
                }
            }

        return true;

        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e){
        return false;
        }
    }

    /**
     * Runs 300 ms after a tile tap. Selection mode with a non-zero tile focuses on that tile and
     * draws it, rotated when the image is; Normal mode asks for normal AF. A mode scroll or double
     * tap skips the request, and mDoubleTap clears afterwards.
     */
    private class DelayFocusRunnable implements Runnable {
        int tiles;
        public DelayFocusRunnable(int tile) {
            tiles = tile;
        }

        @Override
        public void run() {
            if(mAfMode!= null) {
                if(mAfMode.mCurrentValue.equals("Selection") && !mModeChanged && !mDoubleTap && tiles != 0) {
                    mCameraController.doAFAtTile(tiles, null);
                    if(isRotation) {
                        mAfRectFrame.setTilesImgRotation(tiles);
                    } else {
                        mAfRectFrame.setTilesAndInvalid(tiles);
                    }
                } else if(mAfMode.mCurrentValue.equals("Normal") && !mModeChanged && !mDoubleTap){
                    mCameraController.doAFNormal(null);
                }
                mDoubleTap = false;
            }
        }
    }
}
