package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomLiveListDialog;
import com.nordevik.custom.CustomScrollView;
import com.nordevik.custom.CustomSettingLayoutView;
import com.nordevik.custom.VerticalSeekBar;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.utils.AudioController;
import com.nordevik.utils.DeviceManager;
import com.nordevik.zstream.streamer.GLVideoView;
import com.nordevik.zstream.streamer.HistView;
import com.papaya.camplayer.VideoView;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * One activity serves as listener for both player implementations (the camplayer VideoView and the
 * zstream streamer VideoView), for camera controller events, AF rectangle touches, focus view
 * callbacks, permission results and shared preference changes. Any of these can call into it, so
 * shared fields must be ready before listeners are registered.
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
     * Fraction of a dimension, kept between 0 and 1. For example, 0.70 of a 1920 px width gives
     * 1344 px, and the portrait ratio of 0.85 gives 1632 px.
     */
    static final float POPUP_WINDOW_WIDTH_RATIO_LANDSCAPE = 0.70f;
    static final float POPUP_WINDOW_GALLERY_WIDTH_RATIO = 0.8f;
    /**
     * Applied to a height, so it is paired with the gallery width ratio above. For example, 0.7 of
     * 1080 px gives 756 px.
     */
    static final float POPUP_WINDOW_GALLERY_HEIGTH_RATIO = 0.7f;

    /**
     * preview view widget
     */
    private VideoView mVideoView;
    private GLVideoView mSspVideoView;
    /**
     * controller for all camera settings
     */
    private CameraController mCameraController;

    private DeviceManager mDeviceManager;
    /**
     * Static, so one value is shared by every instance of this activity and outlives any single
     * instance, including one recreated on rotation.
     */
    private static String mScrollMode;

    /**
     * device name
     */
    private String mDevName;
    /**
     * preview stream url and proxy file info
     */
    private String mVideoUrl, proxy_file_name_, proxy_file_path_;
    /**
     * Starts false, so isUseSsp is only true after something sets it.
     */
    private boolean isUseSsp = false;
    /**
     * Starts true, unlike the other flags here.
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
    private int mProgressInfoMsgResId;

    //viewgroup that wrap view components in activity layout
    private ViewGroup mRootView;
    private LayoutInflater mInflater;
    //view components in activity layout
    private View mProgressContainer;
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
     * Starts false like every boolean field, so the container counts as hidden until this is set.
     */
    private boolean mFocus2ContainerShowing;
    // 1.2 center view and pan/tilt buttons
    private View mCenterViewContainer, mPanTileBtnContainer;
    private View mOrientationChange;
    private HistView mHistView;
    // 1.3 current value view
    private View mCurrentValueContainer;
    private CustomFocusView mCustomFocusView;
    private RectFrame mAfRectFrame;

    // specific feature view
    private View mMfBtnContainer, mSettingView, mGalleryView, mOccliscopeView, mZoomBtnContainer;
    private CustomSettingLayoutView mCtrlSettingView;
    private View mLandRecordView, landRecordContainer;
    private View mMfBtnFar2, mMfBtnFar1, mMfBtnNear1, mMfBtnNear2, mFocus2A, mFocus2B;
    private View mPanTileBtnUp, mPanTileBtnDown, mPanTileBtnLeft, mPanTileBtnRight, mZoomBtnOut, mZoomBtnIn;
    private View mAudioInfoContainer;
    private VerticalSeekBar mSeekBarAudio;

    //text views widget
    private TextView mTvRecordFileName, mTvResolution, mTvFps, mTvHandlingFps;
    private TextView mTvLut, mTvColorTemp, mTvVfr, mTvPlaybackInfo, mTvTemp;
    private TextView mTvEv, mTvIso, mTvShutterTime, mTvFNumber; //for currentValue
    private TextView mTvTimeLapseHave, mTvTimeTiming, mTvTimeRemain; //for timeLapse capture
    private TextView mTvCurrentValue, mTvCurrentValueSubTitle;

    /**
     * feature support flags
     */
    private boolean mSupportPhotoModes;
    private boolean mSupportVideoTl;
    private boolean mSupportSelfTimer;
    private boolean mSupportEv;
    private boolean mSupportIris;
    private boolean mSupportIsoChange;
    private boolean mSupportShutterChange;

    private boolean hasStillMode = false;
    private CameraConfig mCurrentConfig;

    private CameraConfig mCAFConfig;
    private CameraConfig mAfMode;
    private String mFocus2APos;
    private String mFocus2BPos;
    private int[] mFocus2AreaGuide;

    private boolean mIsManualWb;

    /**
     * Blank finals with no initializer here, so every constructor must assign each one exactly
     * once. After construction they cannot change.
     */
    private final int VIEW_SHOW_LONG_TIME;
    private final int DELAY_SHOW_VIEW_LONG_TIME;
    private final int DELAY_SHOW_GRID_LONG_TIME;
    private boolean isStandBy = false;

    private String mCameraModePlayBack;
    private String mCameraModeVideo;
    private String mCameraModeVideoTimelapse;
    private String mCameraModeSigle;
    private String mCameraModeContinue;
    private String mCameraModeStillTimelapse;
    private String mCameraModeSelfTimer;
    private String mCameraModeError;

    /**
     * Fixed delay for the delayed UI refresh. It is shorter than the popup timeouts above.
     */
    private static final int DELAY_REFRESH_UI_TIME = 50;
    private DelayFocusRunnable mDelayAfTileRunnable;

    /**
     * Blank final as well; it must be set in the constructor and stays fixed for the life of the
     * instance.
     */
    private final int
            FACE_DETECT_INTERVAL;
    private boolean mFullCardRecording;
    private boolean mCurrentValueShowing;

    private boolean mStatusCameraHasStorage;
    private boolean mStatusCaptureCardFull;
    private boolean mStatusRecordCardFull;
    private String mStatusCaptureRemain;
    private String mStatusCaptureTiming;
    private String mStatusRecordRemain;
    private String mStatusRecordTiming;
    private int mStatusRecordMode;
    private String mStatusProjectFps;
    private String mStatusCapturePhotoSize;
    private String mStatusResolution;
    private String mStatusRecordMovFormat;
    private int mStatusCameraMode;
    private int mStatusTimelapseHave;

    private boolean mIsContinueToTimelapse;
    private boolean mStartBurstCapturing;
    private boolean mStartTimeLapseCapturing;
    private int mTimeLapseInterval;

    private int mBattery;
    private TextView mTxtBattery;
    private ImageView mImgBattery;
    private ImageView mImgCard;
    private ImageView mImgWifi;
    private ImageView mImgAudio;
    private boolean mMfBtnContainerShowing;

    private Configuration mConfiguration;
    private boolean mEnableFaceDetectTimer;

    // audio recording
    private boolean mRecordStarted;
    /**
     * Blank finals for audio recording; like the other blank finals, they are fixed once
     * construction ends.
     */
    private final int RECORDING_SAMPLE_RATE;
    private final int CHANNEL_CONFIG;

    boolean rtmpStarted;
    private int streamWidth, streamheight;
    private TextView[] mRtmpSpeed;
    private Handler mHandler;
    private Handler mAudioHandler;
    private Runnable mShowGridRunnable;
    private boolean mShowGridDisplay;
    /**
     * delay refresh ui and update config view
     */
    private Runnable mDelayRefreshUIRunnable;

    private long[] last_bytes;
    private boolean mMainActionStart;
    private Runnable mUpdateRtmpUiRunnable;

    CustomLiveListDialog.VideoEncoderFunc mEncoderFunc;
    CustomLiveListDialog.RtmpLiveFunc mLiveFunc;

    /**
     * event monitor started or not
     */
    private boolean mEventMonitorStarted;

    private boolean mRtmping;
    // Wake Lock
    private PowerManager.WakeLock mWakeLock;
    // Wifi
    private WifiManager mWifiManager;
    private WifiManager.WifiLock mWifiLock;
    private WindowManager mWindowManager;
    private Runnable mHideConfigSliderRunnable;
    private Runnable mUpdateConfigSliderRunnable;
    private boolean mIsLiveviewStreaming;
    private GestureDetector mDetector;
    private boolean mDoubleTap;
    private int resolutionWidth, resolutionHeight;
    private boolean mIsMagnified, mIsRequestingMagnified;
    private boolean mIsSupportZoom;
    private boolean mPopMenuShowing;
    private View.OnTouchListener mLensZoomTouchListener;

    private PopupWindow mSettingPopupWindow;
    // pop up window to get list content user select
    PopupWindow mCtrlSettingListPopUp;
    private boolean mUseNewCtrlList;
    private MainStatus mMainStatus;
    private boolean mModeChanged;
    private String mShutterKey;
    private View.OnClickListener mFocusMfOnClickListener;
    private View mMfView;

    AudioController mAudioController;
    boolean isZoomOut;
    private View.OnClickListener mFocus2Listener;
    private View.OnLongClickListener mFocus2LongListener;

    private EagleSharedReference mReference;
    private boolean mIsEnglish;
    private boolean isMonitorOnly;
    private boolean mIsProductcamera;
    private Runnable mFaceDetectTimerRunnable;
    Runnable mUpdateBuddyUiRunnable;
    private boolean mIsMF;

    private boolean mIsExecuteClickMethod;
    private boolean mCafEnable;
    private ImageView mGuideIv;
    private View mGuideContainer;
    private boolean mIsNetworking;
    private boolean mGotSession;
    private boolean isRotation;
    private String mCurrentLut;
    private View mIsoView, mEvView, mShutterView, mIrisView, mWbView, mLutView;
    private AlertDialog mAlertDialog;
    private boolean mActivityPause;

    /**
     * Recomputes the AF area only when CameraController.cameraInfo reports isAvatar() as false;
     * otherwise the callback does nothing. cameraInfo is read as a static field of
     * CameraController, not from this activity's own controller instance.
     */
    @Override
    public void asyncUpdateAfArea() {
        if (!CameraController.cameraInfo.isAvatar()) {
            getAFPositionAreaRect();
        }
    }

    /**
     * Forwards the state unchanged to the focus view with no null check. mCustomFocusView must
     * already be assigned when this callback arrives, otherwise it throws NullPointerException.
     */
    @Override
    public void asyncUpdateAfDone(String state) {
        mCustomFocusView.updateAfDone(state);
    }
}
