package com.nordevik.eserials;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomRouterInfoDialog;
import com.nordevik.custom.CustomScrollView;
import com.nordevik.custom.CustomSettingLayoutView;
import com.nordevik.custom.VerticalSeekBar;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.gallery.GalleryActivity;
import com.nordevik.utils.AudioController;
import com.nordevik.zstream.streamer.GLVideoView;
import com.nordevik.zstream.streamer.HistView;
import com.papaya.camplayer.VideoView;
import java.nio.ByteBuffer;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Main camera control screen. It listens to both stream view types, camera events, touch focus,
 * permission results and shared preference changes.
 */
public class ControlActivity extends Activity implements
	VideoView.OnStreamEventListener,
	VideoView.OnVideoSizeChangedListener,
	CameraController.CameraEventListener,
	RectFrame.OnTouchPositionChangeListener,
	CustomFocusView.FocusViewCallback,
	EasyPermissions.PermissionCallbacks,
	SharedPreferences.OnSharedPreferenceChangeListener,
    com.nordevik.zstream.streamer.VideoView.OnStreamEventListener,
    com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener
{

	
	/**
	 * Set while the start/stop button is held down, and cleared on release.
	 */
	private boolean mIsNetworking;

    private GLVideoView mSspVideoView;
	/**
	 * Picks the stream view: the SSP GL view when true, otherwise neither stream view is shown.
	 */
	private boolean isUseSsp = false;
	
	private VideoView mVideoView;
	private TextView[] mRtmpSpeed;
	/**
	 * This is static, so the chosen mode outlives this instance and setupUI can restore it when
	 * the activity is built again, for example after the orientation toggle below.
	 */
	private static String mScrollMode = null;
	private boolean mModeChanged;
	/**
	 * When true, mode switching from the scroll view and the separate settings activity are
	 * skipped, and the custom focus view is used.
	 */
	private boolean useEclispeAPI = true;
	private boolean mSupportPhotoModes;
	private CameraConfig mCurrentConfig;
	private boolean mCurrentValueShowing;	
	private boolean mMfBtnContainerShowing;
	private boolean mFocus2ContainerShowing;
    private int mStatusCameraMode;
    /**
     * Config key that the shutter label and icon open. It is passed through as is, so it must be
     * set before either is tapped.
     */
    private String mShutterKey;
	private boolean mStartBurstCapturing;
	private boolean mMainActionStart;
	private boolean mPopMenuShowing;
	private boolean mIsContinueToTimelapse;
	/**
	 * Cleared on every press and set again only when the click path runs, so it stays false after
	 * a press in mode 67.
	 */
	private boolean mIsExecuteClickMethod;
	AudioController mAudioController;
	private VerticalSeekBar mSeekBarAudio;
	private ImageView mImgAudio;
	
	private String mCameraModePlayBack;
	private String mCameraModeVideo;
	private String mCameraModeSigle;
	private String mCameraModeContinue;
	private String mCameraModeStillTimelapse;
	private String mCameraModeSelfTimer;
	private String mCameraModeVideoTimelapse;
	private String mCameraModeError;

	private EagleSharedReference mReference;
	
	private View mOrientationChange;
	private ViewGroup mRootView; 
	private View mCtrlGroupContainer;
	private ImageView mBtnShutdown;
	private CustomSettingLayoutView mCtrlSettingView;
	private TextView mTvCurrentValue;
	private View mAudioInfoContainer;		
	private View mProgressContainer; 
	private TextView mProgressInfo;
	private CustomScrollView mCustomScrollView;
	private View mCurrentValueContainer;
	private TextView mTvCurrentValueSubTitle;
	private HistView mHistView;
	private ImageButton mBtnStartStop;
	private ImageButton mBtnSetting;
	private ImageButton mBtnGallery;
	private ImageButton mBtnPopMenu;
	private ImageButton mBtnSnapShot;
	private RectFrame mAfRectFrame;

	private View mAssistToolView;
	private TextView mTvFNumber;
	private TextView mTvShutterTime;
	private TextView mTvIso;
	private TextView mTvEv;
	private TextView mTvColorTemp;
	private TextView mTvTemp;
	private ImageView mImgWifi;
	private ImageView mImgBattery;
	private TextView mTxtBattery;
	private ImageView mImgCard;
	private View mInfoGroupBackground;


	private TextView mTvTimeTiming;
	private TextView mTvTimeRemain;
	private TextView mTvTimeLapseHave;
	private TextView mTvResolution;
	private TextView mTvFps;
	private TextView mTvVfr;
	private TextView mTvLut;
	private TextView mTvRecordFileName;
	private View mBtnLive;
	
	private View mHomeView;
	private View mSettingView;
	private View mGalleryView;
	
	private View mShutterView;
	private View mIsoView;
	private View mIrisView;
	private View mWbView;
	private View mEvView;

	private View mMfView;
	private View mFocus2View;
	private View mOccliscopeView;
	private View mLutView;
	private View mCenterViewContainer;
	private View mLandRecordView;
	private View landRecordContainer;
	
	private TextView mTvPlaybackInfo;
	private CameraController mCameraController;

	
	private CustomFocusView mCustomFocusView;

	private View mMfBtnContainer;
	private View mMfBtnFar2;
	private View mMfBtnFar1;
	private View mMfBtnNear1;
	private View mMfBtnNear2;
	
	private View mFocus2Container;
	private View mFocus2A;
	private View mFocus2B;

	private View mZoomBtnContainer;
	private View mZoomBtnIn;
	private View mZoomBtnOut;
	
	private View mPanTileBtnContainer;
	private View mPanTileBtnUp;
	private View mPanTileBtnDown;
	private View mPanTileBtnLeft;
	private View mPanTileBtnRight;
	
    private Handler mHandler;
	private Handler mAudioHandler;

	private View.OnClickListener mFocusMfOnClickListener;
	private View.OnClickListener mFocus2Listener;
	private View.OnLongClickListener mFocus2LongListener;
	private View.OnTouchListener mLensZoomTouchListener;
	private Runnable mDelayRefreshUIRunnable;



	/**
	 * Inflates the layout and binds every view and listener. mHandler, mAudioHandler, the mode
	 * strings, mSupportPhotoModes and the mFocusMfOnClickListener, mFocus2Listener,
	 * mFocus2LongListener and mLensZoomTouchListener fields must be set before this runs. Those
	 * listener fields are read once here, so a field that is still null leaves its buttons with no
	 * listener.
	 */
	private void setupUI(){
		Log.d("ControlActivity" , "setupUI" );
		

		setContentView(R.layout.activity_control);
	
		( mOrientationChange = findViewById(R.id.ctrlScreenOrientation) ).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Either way, live view is stopped before the new orientation is requested.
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

		// All three rate labels must exist in every layout, because the loop below uses them
		// without a null check. They start hidden and show 0.0 Mbps.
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
		
		// Video is always offered. The photo modes and playback are added only when the camera
		// supports photo modes.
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

		// When the restored mode is not playback, the playback item is removed again. When
		// mScrollMode is null, the playback item stays in the list.
		mCustomScrollView.setMode( mScrollMode );
		if( mScrollMode != null ){
			if( mScrollMode.equals( mCameraModePlayBack ) == false ){
				mCustomScrollView.removeItem( mCameraModePlayBack );
			}
		}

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

                // Modes are switched only when useEclispeAPI is false. With its default of true,
                // scrolling only records the new mode.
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
                    // After a direct switch between continue and still timelapse, the scroll view
                    // is left disabled.
                    if (mIsContinueToTimelapse) {
                        mCustomScrollView.setEnable(false);
                    }
                }
			}
        
		});
		
  		mVideoView = ( VideoView ) findViewById(R.id.ctrlVideoView);
    	mVideoView.setOnStreamEventListener(this);
    	mVideoView.setOnVideoSizeChangedListener(this);
		
    	mSspVideoView = (GLVideoView) findViewById(R.id.ctrlSsPVideoView);

    	
    	mHistView = (HistView) findViewById(R.id.HistView);
    	mHistView.setZOrderOnTop(true);
    	
    	// Only the SSP path shows a stream view and the histogram. Otherwise the SSP view is
    	// INVISIBLE, not GONE, so it still takes up its layout space while hidden.
    	if (isUseSsp == true) {
	    	// Papaya stream view
	    	mVideoView.setVisibility(View.GONE);
	
	    	// SSP stream view
	    	mSspVideoView.setVisibility(View.VISIBLE);
	    	mSspVideoView.setHistView(mHistView);
    	}
    	else {
			mVideoView.setVisibility(View.GONE);
			mSspVideoView.setVisibility(View.INVISIBLE);
			mHistView.setVisibility(View.GONE);
    	}
    	
		mCurrentValueContainer = findViewById(R.id.ctrlCurrentValueContainer);
	    mTvCurrentValue = (TextView) findViewById(R.id.ctrlConfigCurrentValue);
		mTvCurrentValueSubTitle = (TextView) findViewById(R.id.ctrlConfigCurrentValueSubTitle);
		mCurrentValueContainer.setVisibility(  mCurrentValueShowing ? View.VISIBLE : View.INVISIBLE );
		
		mTvPlaybackInfo = (TextView) findViewById(R.id.ctrlPlaybackInfo);
		mTvPlaybackInfo.setVisibility(View.INVISIBLE);
		mTvPlaybackInfo.setShadowLayer(2, 1, 1, Color.BLACK); 
		mInfoGroupBackground = findViewById(R.id.ctrlInfoTopGroup);
		

		
		// The landscape layout has a record_iv view, and when it is present it takes over as the
		// start/stop button. It must therefore be an ImageButton, or the cast fails.
		mBtnStartStop = (ImageButton) findViewById(R.id.ctrlBtnStartStop);
		mLandRecordView = findViewById(R.id.record_iv);
		if( mLandRecordView != null){
			mBtnStartStop = (ImageButton) mLandRecordView;
		}

		mBtnStartStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				mStartBurstCapturing = false;
				mIsExecuteClickMethod = true;				
				startModeAction();
			}
		});
		
		// Android hands this touch listener each event before the click listener runs. In every
		// mode but 67 it returns false, so the normal click still fires after ACTION_UP and sets
		// mIsExecuteClickMethod back to true. In mode 67 both down and up are consumed, so onClick
		// never runs and the button works only as press and hold for burst capture.
		mBtnStartStop.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action=event.getAction();

	            switch (action) {
                case MotionEvent.ACTION_DOWN:
                	mIsExecuteClickMethod = false;
                	mMainActionStart = true;
                	mIsNetworking = true;
                	// A refresh still pending from the last release is dropped first, so it cannot
                	// paint the released state over the pressed state drawn here.
                	mHandler.removeCallbacks( mDelayRefreshUIRunnable );
                	refreshUI();
                	
    				if( mStatusCameraMode == 67 ){
    					startBurstCapture();
    					return true;
    				}

	                break;
	
	            case MotionEvent.ACTION_UP:
	            
                	mMainActionStart = false;
                	mIsNetworking = false;
                	// The refresh is delayed by 50 ms rather than run inline. The next press
                	// cancels it if it comes in time.
                	mHandler.postDelayed( mDelayRefreshUIRunnable , 50 );
					if( mStatusCameraMode == 67 ){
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
				// Settings open in a separate activity only when the Eclipse API is off. With it
				// on, this button does nothing.
				if( useEclispeAPI == false ){
					startSettingActivity();
				}
				
			}
		});
		
		
		mBtnGallery = (ImageButton) findViewById(R.id.ctrlBtnGallery);
		mBtnGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startGalleryActivity();
			}
		});
		
		mBtnPopMenu = (ImageButton) findViewById(R.id.ctrlBtnPopupMenu);
		mBtnPopMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The popup menu is toggled. Any open MF or second-focus container is closed, and
				// the slide-in settings are opened.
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
		
		// The landscape snapshot button is preferred, and the portrait one is used only when it is
		// absent.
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

		// With the Eclipse API, the custom focus view receives focus callbacks and the AF
		// rectangle is hidden. Without it, the rectangle is shown instead.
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

		mImgWifi.setVisibility(View.VISIBLE);
		mImgBattery.setVisibility(View.GONE);
		mImgCard.setVisibility(View.INVISIBLE);
		
		// The router info dialog opens from the Wi-Fi icon only on transmitter cameras.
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
		// The gain slider runs from 0 to 96 and starts at 48, its midpoint. Both the slider
		// position and whether the audio info is visible are passed to updateVolumeShort.
		mSeekBarAudio.setMax(96);
		
		mAudioController = new AudioController();
		mSeekBarAudio.setProgress( 48 );
		mImgAudio.setVisibility(View.VISIBLE);

		mSspVideoView.setVolumeControlFunc(new GLVideoView.VolumeControlFunc() {		
			@Override
			public void volumeControl(ByteBuffer dst, int byte_per_sample) {

				mAudioController.updateVolumeShort(dst, 
						byte_per_sample, 
						mSeekBarAudio.getProgress(), 
						(mAudioInfoContainer.getVisibility() == View.VISIBLE));

			    // The scaled samples are written back into dst, so the buffer is rewound to
			    // position 0 before the stream reads it again.
			    dst.rewind();
			    
				// The meter image is not updated inline. Its update is posted through
				// mAudioHandler.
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

		
		updateUiInfoTextviewVisibility( false );

		mProgressContainer = (View) findViewById(R.id.ctrlProgressContainer);	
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
				
				if (mCtrlSettingView.getVisibility() == View.VISIBLE) {
					hideSlideSettingContainer( true );
				}
				else {
					hideSlideSettingContainer( false );
				}
			}
		});
		
		mGalleryView = (View) findViewById( R.id.galleryIv);
		if( mGalleryView != null ){
			mGalleryView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View view) {
					
					Intent intent = new Intent( getBaseContext() , GalleryActivity.class);
					intent.putExtra("intent.key.camera.mode", 200 );
					startActivity(intent);		
				}
			});
		}
		 
		mWbView = (View) findViewById( R.id.wbIv);
		mWbView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showConfigPopup("mwb");
			}
		});
		
		mShutterView = (View) findViewById( R.id.shutterIv );
		mShutterView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showConfigPopup(mShutterKey);
			}
		});
		
		mIsoView = (View) findViewById( R.id.isoIv);
		mIsoView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showConfigPopup("iso");
			}
		});
		
		mIrisView = (View) findViewById( R.id.irisIv) ;
		mIrisView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showConfigPopup("iris");
			}
		});
		
		mEvView = (View) findViewById( R.id.evIv) ;
		mEvView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showConfigPopup("ev");
			}
		});		
		

		mMfView = (View) findViewById( R.id.MfIv) ;
		mMfView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				hideMfBtnContainer( mMfBtnContainerShowing );
			}
		});		
		

		mFocus2View = (View) findViewById( R.id.Focus2Iv) ;
		mFocus2View.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				hideFocus2Container(mFocus2ContainerShowing);
			}
		});	

		mOccliscopeView = (View) findViewById( R.id.OcciliscopeIv) ;
		mOccliscopeView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Cycles histogram to waveform to component to off and back to histogram. Any
				// stored value outside these four becomes off.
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

		mAssistToolView = (View) findViewById( R.id.FalseColorIv) ;
		mAssistToolView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Cycles off to false color to zebra to peak to single color, and then back to
				// off. Any unlisted value, single color included, goes to off.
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


		
		mLutView = (View) findViewById( R.id.LutIv) ;
		mLutView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Toggles the look. Turning it on restores the last look, or v709 when none was
				// saved or the saved one is off. When nothing is stored yet, no value is written
				// and only the status is refreshed.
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
				
				updateLookStatus();
			}
		});		


		
		mMfBtnContainer = findViewById( R.id.ctrlFocusNearFarContainer);
		mMfBtnContainer.setVisibility( mMfBtnContainerShowing ? View.VISIBLE : View.INVISIBLE );
		mMfBtnFar2 =  (View)findViewById(R.id.ctrlFocusFar2);
		// The four buttons share one listener, and these tags are the only thing set here that
		// tells them apart: 3 and 2 on the far side, -2 and -3 on the near side.
		mMfBtnFar2.setTag("3");
		mMfBtnFar2.setOnClickListener(mFocusMfOnClickListener);
		
		mMfBtnFar1 = (View)findViewById(R.id.ctrlFocusFar1);
		mMfBtnFar1.setOnClickListener(mFocusMfOnClickListener);
		mMfBtnFar1.setTag("2");
		
		mMfBtnNear1 = (View)findViewById(R.id.ctrlFocusNear1);
		mMfBtnNear1.setOnClickListener(mFocusMfOnClickListener);
		mMfBtnNear1.setTag("-2");
		
		mMfBtnNear2 = (View)findViewById(R.id.ctrlFocusNear2);
		mMfBtnNear2.setOnClickListener(mFocusMfOnClickListener);
		mMfBtnNear2.setTag("-3");
		
		mFocus2Container = (View) findViewById( R.id.ctrlFocus2Container);
		mFocus2Container.setVisibility( mFocus2ContainerShowing ? View.VISIBLE : View.INVISIBLE );
		mFocus2A = (View)findViewById(R.id.ctrlFocus2A);
		mFocus2A.setOnClickListener( mFocus2Listener) ;
		mFocus2A.setOnLongClickListener(mFocus2LongListener);
		// The two focus buttons also share their click and long-click listeners, and are told
		// apart only by the tags FA and FB.
		mFocus2A.setTag("FA");

		mFocus2B =  (View)findViewById(R.id.ctrlFocus2B);
		mFocus2B.setOnClickListener( mFocus2Listener);
		mFocus2B.setOnLongClickListener(mFocus2LongListener);
		mFocus2B.setTag("FB");
		
		mZoomBtnContainer = (View) findViewById(R.id.ctrlLensZoomContainer);

  		mZoomBtnIn =  (View)findViewById(R.id.ctrlZoomIn);
  		mZoomBtnIn.setOnTouchListener(mLensZoomTouchListener);
  		// Both zoom buttons share one touch listener and differ only by the tags in and out.
  		mZoomBtnIn.setTag("in");

  		mZoomBtnOut =  (View)findViewById(R.id.ctrlZoomOut);
  		mZoomBtnOut.setOnTouchListener(mLensZoomTouchListener);
  		mZoomBtnOut.setTag("out");
  		
  		mPanTileBtnContainer = (View) findViewById(R.id.ctrlTileContainer);
  		mPanTileBtnUp = (View) findViewById(R.id.ctrlTileUp);
  		mPanTileBtnDown = (View) findViewById(R.id.ctrlTileDown);
  		mPanTileBtnLeft = (View) findViewById(R.id.ctrlTileLeft);
  		mPanTileBtnRight = (View) findViewById(R.id.ctrlTileRight);
  		// The arrows are wired only when the layout has the pan/tilt container. Each arrow must
  		// then exist too.
  		if( mPanTileBtnContainer != null ){

  			mPanTileBtnDown.setOnClickListener(new OnClickListener() { 			  			
					@Override
					public void onClick(View v) {
						// Each tap sends a move at speed 10 and a stop straight after it, so a
						// single tap gives one short nudge.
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
	  		// Typeface.createFromAsset throws if the font file is not in the app's assets.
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
  		
  		// A value that was on screen before the views were rebuilt is shown again with its key's
  		// title.
  		if( mCurrentConfig != null ){
  			mTvCurrentValue.setText( CameraConfig.valueOf(mCurrentConfig, mCurrentConfig.mIntValue) );
  			mTvCurrentValueSubTitle.setText( formatLocaleStringForConfigKey( mCurrentConfig.mKey ));
  		}

		mCtrlSettingView =  ( CustomSettingLayoutView  )findViewById(R.id.control_setting_view);
		mCtrlSettingView.setOnCloseCb( new CustomSettingLayoutView.CameraSettingViewCallback() {				
			
			@Override
			public void onViewClose() {
				hideSlideSettingContainer(true);
			}

			@Override
			public void preImport() {
	
				// Live view stops, and the wait-for-stream state is shown, before settings are
				// imported.
				stopLiveView();
				prepareNetworking( R.string.wait_for_stream );
				refreshUI();
				
			}

			@Override
			public void postImport() {

				// After an import, the activity waits one second before it syncs the camera status
				// and clears the networking state.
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
				// Runs before a changed setting is applied, so the key can decide whether
				// streaming must restart.
				checkKeyForRestartStreaming(key);				
			}

			@Override
			public  void postCheckForChangedKey(String key ) {
			}
									
										 
		});
		
		
		if( useEclispeAPI){
			Log.d("ControlActivity" , "update AssistTool Status");
			// The assist tool status is refreshed one second after setup, and only on the Eclipse
			// API path.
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
	
}
