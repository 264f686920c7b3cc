/*
 * Runs a landscape monitor screen that previews a USB video camera on a texture view while a PTP
 * connection to a camera reads and sets its exposure settings. onCreate wires the views, the UVC
 * helper and their listeners; onStart registers USB and starts the PTP service; onResume starts
 * the preview and the periodic property refresh; onPause stops live channels, local recording and
 * the preview. The UVC connect callback fills mSelectSize, which recording, live streaming and the
 * restart path all reuse. Changing the stream size or the camera finishes the activity and
 * relaunches the same intent. Local recording, RTMP live channels and the SSP stream all go
 * through the texture view, and handler runnables keep the elapsed-time and bitrate labels
 * current.
 */
package com.solsara.pip.usb;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomLiveListDialog;
import com.nordevik.custom.VerticalSeekBar;
import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.HomeActivity;
import com.nordevik.eserials.R;
import com.nordevik.utils.AudioController;
import com.nordevik.utils.Utils;
import com.nordevik.zstream.ssp.NsdHelper;
import com.solsara.MonitorSettingsUICtrl;
import com.solsara.pip.usb.ptp.IPtpCamera;
import com.solsara.pip.usb.ptp.PtpService;
import com.solsara.pip.usb.ptp.model.DevicePropDesc;
import com.solsara.pip.usb.ui.CameraConfigAdapter;
import com.solsara.uvc.UVCCameraHelper;
import com.otaliastudios.cameraview.preview.HistView;
import com.serenegiant.usb.ChipInfoUtil;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.encoder.RecordParams;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 监视界面
 * 
 * */
public class UvcPtpCamera2Activity extends AppCompatActivity implements  EasyPermissions.PermissionCallbacks, CameraViewInterface.Callback {

	private static final String TAG = "UvcPtpCamera2Activity";

	public static final int PERMISSION_UVC_PTP2 = 198;

	/**
	 * Holds the .mp4 path of the recording in progress. Both stop paths reset it to an empty
	 * string, and an empty or null value tells a later stop that nothing was recording.
	 */
	String proxy_file_path_; // 本地代理流录像的文件
	private View mUvcBar;
	private IPtpCamera iPtpcamera;
	private HistView mHistView;
	/**
	 * Filled in initUvcContrl with the five properties the labels show. Passed to refreshPropertys
	 * by the periodic refresh and again after each popup choice.
	 */
	Set<Integer> properties;
	MonitorSettingsUICtrl monitorSettingUiCtrl;
	private TextView mFNumber;
	private TextView mShutter;
	private TextView mCameraName;
	private TextView mBatteryLevel;
	private TextView mEi;
	private TextView mEiCompensate;
	private TextView mUsbCamera1;
	private TextView mUsbCamera2;

	/**
	 * One bitrate label per live channel. Index 0 to 2 matches bit i of the texture view's RTMP
	 * status mask.
	 */
	private TextView[] mRtmpSpeed;

	FrameLayout mRoot;
	private VerticalSeekBar mSeekBarAudio;
	private ImageView mImgAudio;
	AudioController mAudioController;

	private final int RECORDING_SAMPLE_RATE = 48000;
	private final int CHANNEL_CONFIG = 12;

	private LayoutTransition mLayoutTranstion;
	/**
	 * Built while the activity is constructed, so its looper is the UI thread's. Meter-image
	 * updates posted from the audio callback therefore run on the UI thread.
	 */
	private Handler mAudioHandler = new Handler();
	/** 代理流录像 */
	private View mRecordButton;
	/** 直播 */
	private View mBtnLive;
	private TextView mRecordTime;
	boolean ssPstarted = false;
	boolean mBothRecord = false;
	/**
	 * True while the bitrate timer is scheduled. startRtmp in mLiveFunc sets it, and that method
	 * or onPause clears it. showLiveDlg also passes it to the live dialog.
	 */
	boolean rtmpStarted = false;
	/**
	 * Gates the volume meter and the audio-info panel. It follows the UAC switch in the settings
	 * panel once onSurfaceCreated has installed that callback.
	 */
	boolean mIsUacAudio = true;

	private View mAudioInfoContainer;
	private UsbAudioManager mUsbAudio;


	/**
	 * The index, in the helper's list, of the USB camera the "Device" extra names; it picks which
	 * camera to request and highlight.
	 */
	public int mDeviceIdxIn;
	private PtpService ptp;
    private TextView mUvcDeviceName;
	public UVCCameraTextureView  mTextureView;

	public int mLastHeight;
	public int mLastWidth;

	private UVCCameraHelper mUvcHelper;
	private CameraViewInterface mUvcCameraView;

	/**
	 * The stream size in use. It starts at 1920x1080 and is replaced by the device's reported size
	 * on connect, or by the pick in the stream dialog. Recording, live parameters and the restart
	 * extras all read it.
	 */
	private Size mSelectSize = new Size(0, 0, 0, 1920, 1080);
	/**
	 * Set from the "restart" extra or by choosing a new stream size. onResume applies the carried
	 * size and clears the flag; if it is true again when onDestroy runs, the activity is
	 * relaunched.
	 */
	private boolean mRestart = false;

	/**
	 * Set in onStart and cleared only in onDestroy. onNewIntent hands a new intent to the PTP
	 * service only while it is true.
	 */
	public boolean isInStart = false;
	public ChipInfoUtil mChipInfoUtil;
	/**
	 * Keeps onAttachDev from asking for USB permission again while a request is outstanding. It
	 * holds the helper's requestPermission result and is cleared on detach.
	 */
	private boolean isRequest = false;
	/**
	 * Guards startPreview and stopPreview so onResume and the surface callbacks neither start a
	 * running preview a second time nor stop one that is not running.
	 */
	public boolean isPreview = false;


	/**
	 * Maps the clicked exposure label to its PTP property and opens the option popup for it.
	 * Nothing opens when no PTP camera is attached or the property has no text values.
	 */
	View.OnClickListener mUvcConfigClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DevicePropDesc prop = null;
			if (iPtpcamera == null) {
				return;
			}
			if(v == mFNumber)
			{
				prop = iPtpcamera.getPropertyDesc(IPtpCamera.Property.ApertureValue);
			}else if(v == mShutter)
			{
				prop = iPtpcamera.getPropertyDesc(IPtpCamera.Property.ShutterSpeed);
			}else if(v == mEi )
			{
				prop = iPtpcamera.getPropertyDesc(IPtpCamera.Property.CurrentExposureIndicator);
			}else if(v == mEiCompensate)
			{
				prop = iPtpcamera.getPropertyDesc(IPtpCamera.Property.ExposureCompensation);
			}
			if(prop == null || prop.txtValues == null || prop.txtValues.length == 0)
			{
				Log.i(TAG,"not get prop for click.");
				return;
			}
			prop.dump();
			showConfigOptionWindow(v, prop);
			// The pending refresh is removed before the new post so only one refresh chain runs.
			// It now fires 200 ms after the popup opens and then continues every mRefreshDelay.
			mHandler.removeCallbacks(mUpdateUiRunnable);
			mHandler.postDelayed(mUpdateUiRunnable,200);
		}
	};


	/**
	 * 切换相机流
	 */
	private View.OnClickListener mSwitchUvcCamera = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicking the already active camera label does nothing. Otherwise the current camera
			// is stopped and closed, this activity finishes, and the same intent is relaunched 500
			// ms later. It carries the chosen camera as "Device", whose index onCreate reads into
			// mDeviceIdxIn.
			TextView tv = (TextView) v;
			if (v.isActivated()) {
			}else {
				mUsbCamera1.setTextColor(Color.GRAY);
				mUsbCamera2.setTextColor(Color.GRAY);
				mUsbCamera1.setActivated(false);
				mUsbCamera2.setActivated(false);
				tv.setTextColor(Color.RED);
				tv.setActivated(true);
				mUvcHelper.stopPreview();
				mUvcHelper.closeCamera();
				mDeviceIdxIn = v == mUsbCamera1 ? 0 : 1;
				Intent intent = getIntent().putExtra("Device", mUvcHelper.getUsbDeviceList().get(mDeviceIdxIn));
				finish();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivity(intent);
					}
				},500);
			}
		}
	};


	/**
	 * Created on the UI thread. Carries the property refresh, the recording clock, the bitrate
	 * timer and the delayed relaunches, so all of them run on that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Milliseconds between PTP property refreshes.
	 */
	int mRefreshDelay = 5000;

	/**
	 * Asks the PTP camera to re-read the watched properties, updates the view's frame-rate
	 * display, then reschedules itself. onResume first posts it after 1500 ms and onPause removes
	 * it, so it runs only while the activity is in the foreground.
	 */
	Runnable mUpdateUiRunnable = new Runnable() {
		@Override
		public void run() {
			if (iPtpcamera != null) {
				iPtpcamera.refreshPropertys(properties);
			}

			mTextureView.updateFps();
			DecimalFormat df = new DecimalFormat("#.00");

			mHandler.postDelayed(this, mRefreshDelay);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");

		 // Keeps the screen on while monitoring. The no-title feature is requested before
		 // setContentView, because the window feature has to be set before content is added.
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				 			 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 强制无标题
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_uvc);
		monitorSettingUiCtrl = new MonitorSettingsUICtrl(this);

		mRoot = (FrameLayout) findViewById(R.id.uvc_root);
		mAudioInfoContainer = findViewById(R.id.ctrlInfoAudio);

		EagleSharedReference sharedReference = EagleSharedReference.getSharedReference(this);
		boolean isUacRecord = sharedReference.getAppSharePreferenceBoolDefaultF(EagleSharedReference.REF_KEY_MONITOR_RECORD_UAC_PTP);
		// The audio meter panel shows only when UAC recording is enabled in preferences. The same
		// flag is passed to the texture view a few lines below.
		mAudioInfoContainer.setVisibility(isUacRecord ? View.VISIBLE : View.INVISIBLE);

		mLayoutTranstion = new LayoutTransition();
		// Installed on the root so that children added, removed, shown or hidden there animate
		// with the animators configured in initLayoutTranstion.
		mRoot.setLayoutTransition(mLayoutTranstion);
		// UI 动画 begin
		initLayoutTranstion();
		// UI 动画 end

		//底层的图像显示模块
		mTextureView = (UVCCameraTextureView) findViewById(R.id.camera_view);
		mTextureView.setMirror(MonitorSettingsUICtrl.MIRROR_NONE);
		mTextureView.setGestureListener(mGestureListener);
		mUvcCameraView = mTextureView;
		mUvcCameraView.setCallback(this);

		mUvcHelper = UVCCameraHelper.getInstance();
		mTextureView.setUacAudio(isUacRecord);

		Log.d(TAG, "texture view width:" + mTextureView.getWidth() + " height:" + mTextureView.getHeight());

		Intent intent = getIntent();
		// width, height and restart are the extras onDestroy puts back when it relaunches after a
		// stream-size change. On a first launch they read as 0, 0 and false.
		mLastWidth = intent.getIntExtra("width", 0);
		mLastHeight = intent.getIntExtra("height", 0);
		mRestart  = intent.getBooleanExtra("restart", false);

		mUvcHelper.setDefaultFrameFormat(1);
		mUvcHelper.initUSBMonitor(this, mUvcCameraView, uvcConnListener);
		// The device list is read after initUSBMonitor. indexOf returns -1 when the "Device" extra
		// is absent or not in the list.
		mDeviceIdxIn = mUvcHelper.getUsbDeviceList().indexOf(intent.getParcelableExtra("Device"));
		mUvcHelper.addUvcCameraCallback(mUvcCameraCb);

		mUvcHelper.setOnPreviewFrameListener(new AbstractUVCCameraHandler.OnPreViewResultListener() {
			@Override
			public void onPreviewResult(byte[] data) {

			}
		});

		mHistView = (HistView) findViewById(R.id.HistView);
		// The histogram view gets its data from the texture view and is drawn above it by the
		// z-order call.
		mTextureView.setHistView(mHistView);
		mHistView.setZOrderOnTop(true);

        mUvcDeviceName = (TextView) findViewById(R.id.uvc_device_name);

        mUvcDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUvcStremSelectDialog();
            }
        });

		// Assist-tool choices from the settings panel reach the texture view through
		// texureViewListener: filter, mirror, scale, LUT, SSP and histogram.
		monitorSettingUiCtrl.setAssistToolListener(texureViewListener);

		mSeekBarAudio = (VerticalSeekBar) findViewById(R.id.ctrlAudioSeek);
		mImgAudio = (ImageView) findViewById(R.id.ctrlAudioImage);
		mSeekBarAudio.setVisibility(View.VISIBLE);
		// The volume slider runs from 0 to 96 and starts at the midpoint, 48. Its progress is
		// passed to updateVolumeShort with every audio buffer.
		mSeekBarAudio.setMax(96);
		mAudioController = new AudioController();
		mSeekBarAudio.setProgress(48);
		mImgAudio.setVisibility(View.VISIBLE);
		// 录制代理
		mRecordButton = findViewById(R.id.monitor_bar_record);
		mRecordTime = (TextView) findViewById(R.id.record_time_display);
		mRecordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (ssPstarted) { // 远程录像代理流时，进行本地录像时冲突
					Toast.makeText(UvcPtpCamera2Activity.this, R.string.err_in_record, Toast.LENGTH_LONG).show();
					return;
				}

				// Captures the recording state before the toggle below flips it. The PTP streaming
				// step further down uses this earlier value, so camera streaming starts when local
				// recording starts and stops when it stops.
				boolean isRecording = mTextureView.isRecording();
				if (mUvcHelper != null && mUvcHelper.isCameraOpened() && ssPstarted == false) {
					mRecordButton.setActivated(!mTextureView.isRecording());
					startSurfaceRecording(!mTextureView.isRecording());
				}

				EagleSharedReference sharedReference = EagleSharedReference.getSharedReference(UvcPtpCamera2Activity.this);
				// The "both record" preference is re-read on every press, so a settings change
				// takes effect on the next press.
				mBothRecord = sharedReference.getAppSharePreferenceBoolDefaultF(EagleSharedReference.REF_KEY_MONITOR_RECORD_UVC_PTP);
				if (mBothRecord && iPtpcamera != null && iPtpcamera.isSessionOpen()) {
					if (!isRecording) {
						iPtpcamera.startStreaming();
					} else {
						iPtpcamera.stopStreaming();
					}
				}
			}
		});

		mBtnLive = findViewById(R.id.uvc_ctrlLive);
		mBtnLive.setVisibility(View.VISIBLE);
		if (mBtnLive != null) {
			mBtnLive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLiveDlg();
				}
			});
		}

		// When any permission is missing, a request goes out with code 198. The answer comes back
		// through onPermissionsGranted or onPermissionsDenied.
		if(!HomeActivity.checkPermissions(this))
		{
			HomeActivity.requestPermission(this,PERMISSION_UVC_PTP2);
		}
		//初始化PTP服务
		ptp =  PtpService.Singleton.getInstance(this);
		//初始化UVC控制UI
		initUvcContrl();


		// Set up once here; setSspStatus uses it to advertise or withdraw the SSP service.
		nsd = new NsdHelper(this);
		nsd.initializeNsd();

		// Register for broadcasts on USB state changes
		IntentFilter filter = new IntentFilter();
		// Registered here and unregistered in onDestroy, so it keeps listening while the activity
		// is stopped.
		filter.addAction("android.hardware.usb.action.USB_STATE");
		registerReceiver(mUsbReciver, filter);

	}

	NsdHelper nsd;


	@Override
	protected void onResume() {

		Log.i(TAG, "onResume");
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// In landscape the window goes fullscreen; otherwise the force-not-fullscreen flag is set
		// under the fullscreen mask.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (mUvcHelper.getUsbDeviceCount() == 0) {
			showShortMsg(getString(com.solsara.libusbcamera.R.string.no_device));
		}


		// The first property refresh runs 1500 ms after resuming; after that it repeats at
		// mRefreshDelay.
		mHandler.postDelayed(mUpdateUiRunnable,1500);

		// Starts the preview here only when the camera is already open and the surface exists.
		// Otherwise onSurfaceCreated or onSurfaceChanged starts it once both are ready.
		if (!isPreview && mUvcHelper.isCameraOpened() && mTextureView.isAvailable()) {
			mUvcHelper.startPreview(mUvcCameraView);
			isPreview = true;
		}

		List<UsbDevice> lstDev = mUvcHelper.getUsbDeviceList();
		// The camera-switch labels are shown only when two or more USB devices are listed.
		if(lstDev != null && lstDev.size() >1) {
			mUsbCamera1.setVisibility(View.VISIBLE);
			mUsbCamera2.setVisibility(View.VISIBLE);
			// Any index other than 0, including the -1 from a missing extra, highlights the second
			// label.
			if (mDeviceIdxIn == 0) {
				mUsbCamera1.setTextColor(Color.RED);
				mUsbCamera2.setTextColor(Color.GRAY);
				mUsbCamera1.setActivated(true);
				mUsbCamera2.setActivated(false);

			} else {
				mUsbCamera2.setTextColor(Color.RED);
				mUsbCamera1.setTextColor(Color.GRAY);
				mUsbCamera1.setActivated(false);
				mUsbCamera2.setActivated(true);
			}

		}

		// After a size-change relaunch, the helper and the view take the size carried in the
		// extras. The flag is then cleared so onDestroy does not relaunch again unless a new size
		// is picked.
		if(mRestart)
		{
			mUvcHelper.setDefaultPreviewSize(mLastWidth,mLastHeight);
			mTextureView.resize(mLastWidth,mLastHeight);
			mRestart = false;
		}
	}



	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		isInStart = true;
		// The listener is attached before initialize, so any callback fired during initialization
		// already reaches this activity.
		ptp.setCameraListener(mPtpCameraListener);
		ptp.initialize(this, getIntent());
		if (mUvcHelper != null) {
			mUvcHelper.registerUSB();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		mHandler.removeCallbacks(mUpdateUiRunnable);

		if(rtmpStarted) {
			mHandler.removeCallbacks(mUpdateRtmpUiRunnable);
			CustomLiveListDialog.clear();
			final int status = mTextureView.getRtmpStatus();
			// Channels 0, 1 and 2 map to status bits 1, 2 and 4. For example, status 5 stops
			// channels 0 and 2 by calling startRtmp with isStart false and resets their labels.
			for(int i=0;i<3;i++) {
				final int flag = 1 << i;
				if ((status & flag)  > 0) {
					mTextureView.startRtmp(i,"","",false);
					mRtmpSpeed[i].setText("0.0 Mbps");
					mRtmpSpeed[i].setVisibility(View.INVISIBLE);
				}
			}
			rtmpStarted = false;
		}
		// When nothing is recording, proxy_file_path_ is empty, and this call only removes the
		// clock callback.
		startSurfaceRecording(false);
		mUvcHelper.stopPreview();
		isPreview = false;
	}

	@Override
	protected void onStop() {
		// The USB monitor is registered in onStart and unregistered here; it is released in
		// onDestroy, as onCreate sets it up.
		super.onStop();
		Log.i(TAG, "onStop");
		if (mUvcHelper != null) {
			mUvcHelper.unregisterUSB();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		// Closes any dialog still shown from this activity before it goes away.
		if (mAlertDialog != null)
			mAlertDialog.dismiss();

		isInStart = false;
		ptp.setCameraListener(null);
		if (mUvcHelper != null) {
			mUvcHelper.release();
		}

		// The PTP service is shut down only when the activity is really finishing, not when it is
		// destroyed for a configuration change.
		if (isFinishing()) {
			ptp.shutdown();

		}

		unregisterReceiver(mUsbReciver);

		// When a new stream size was picked, the same intent is relaunched 500 ms later carrying
		// that size and restart=true. onCreate and onResume read those extras back.
		if(mRestart){
			final Intent intent = this.getIntent();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					intent.putExtra("width", mSelectSize.width);
					intent.putExtra("height", mSelectSize.height);
					intent.putExtra("restart",mRestart);
					startActivity(intent);
				}
			},500);
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		Log.i(TAG, "onNewIntent " + newIntent.getAction());
		// setIntent makes getIntent return this intent, which the camera-switch relaunch and
		// onDestroy later reuse.
		setIntent(newIntent);
		if (isInStart) {
			ptp.initialize(this, newIntent);
		}

	}


	private void showShortMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
		// The surface is ready now, so the preview starts if the camera opened before the surface
		// existed.
		if (!isPreview && mUvcHelper.isCameraOpened()) {
			Log.i(TAG, "onSurfaceCreated startpreview");
			mUvcHelper.startPreview(mUvcCameraView);
			isPreview = true;
		}

		// Receives each audio buffer from the texture view. The level is computed from the buffer
		// at the slider's setting, the buffer is rewound, and the meter image update is posted to
		// the UI thread.
		mTextureView.setVolumeControlFunc(new UVCCameraTextureView.VolumeControlFunc() {
			@Override
			public void volumeControl(ByteBuffer buffer, int byteSize) {
				if (!mIsUacAudio) {
					return;
				}

				mAudioController.updateVolumeShort(buffer, byteSize, mSeekBarAudio.getProgress(), mIsUacAudio);
				/** 音量计算完成后回退缓冲区，防止干扰原声音 */
				buffer.rewind();

				mAudioHandler.post(new Runnable() {
					@Override
					public void run() {
						mAudioController.updateImagePos(getBaseContext(), mImgAudio);

					}
				});
			}
		});

		// The UAC switch updates the flag, the texture view's audio mode and the meter panel
		// together, so all three stay in step.
		monitorSettingUiCtrl.setUacChangeFunc(new MonitorSettingsUICtrl.UacSwitchChangeFunc() {
			@Override
			public void switchChange(Boolean isChecked) {
				mIsUacAudio = isChecked;
				mTextureView.setUacAudio(isChecked);

				if(isChecked)
					mAudioInfoContainer.setVisibility(View.VISIBLE);
				else
					mAudioInfoContainer.setVisibility(View.INVISIBLE);

			}
		});
	}

	@Override
	public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {

		if (!isPreview && mUvcHelper.isCameraOpened()) {
			Log.i(TAG, "onSurfaceChanged surface:" + surface.toString());
			mUvcHelper.startPreview(mUvcCameraView);
			isPreview = true;
		}

	}

	@Override
	public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
		// Clearing isPreview lets the next surface callback or onResume start the preview again.
		if (isPreview && mUvcHelper.isCameraOpened()) {
			mUvcHelper.stopPreview();
			isPreview = false;
		}
	}

	/**
	 * Drives the USB camera lifecycle. Attach asks for permission on the chosen index, detach
	 * closes the camera, connect reads the stream size, and disconnect also shuts down PTP.
	 */
	private UVCCameraHelper.OnMyDevConnectListener uvcConnListener= new UVCCameraHelper.OnMyDevConnectListener() {
		@Override
		public void onAttachDev(UsbDevice device) {
			// request open permission
			if (!isRequest) {
				isRequest = true;
				if (mUvcHelper != null) {
					// The flag ends up holding the helper's return value, so a false return lets
					// the next attach ask again.
					isRequest = mUvcHelper.requestPermission(mDeviceIdxIn);
				}
			}
		}

		@Override
		public void onDettachDev(UsbDevice device) {
			// close camera
			if (isRequest) {
				isRequest = false;
				mUvcHelper.closeCamera();
				showShortMsg(device.getDeviceName() + " is out");
			}
		}

		@Override
		public void onConnectDev(final UsbDevice device, boolean isConnected) {
			// A failed connection clears isPreview so a later surface callback or onResume can try
			// the preview again.
			if (!isConnected) {
				showShortMsg("fail to connect,please check resolution params");
				isPreview = false;
			} else {
				showShortMsg("connecting");

				// need to wait UVCCamera initialize over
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

				// After 500 ms, copies the device's reported width and height into mSelectSize,
				// shows the size on the stream label and sets the view's orientation and product
				// id.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						/**
						* 获取分辨率
						* */
						float fps = mUvcHelper.getUSBMonitor().getDeviceFps(device);

						mSelectSize.width = mUvcHelper.getUSBMonitor().getDeviceWidth(device);
						mSelectSize.height = mUvcHelper.getUSBMonitor().getDeviceHeight(device);
						Log.i(TAG,"width:" + mSelectSize.width +
								" height:" + mSelectSize.height + " fps:" + fps);
						mUvcDeviceName.setText(String.format("%dx%d\n", mSelectSize.width, mSelectSize.height));
						// Integer division picks portrait only when width is smaller than height.
						// 1920/1080 is 1, which gives 0; 1080/1920 is 0, which gives 1.
						int orientationTmp = mSelectSize.width / mSelectSize.height <= 0 ? 1 : 0;
						mTextureView.setOrientation(orientationTmp);
						mTextureView.setProductId(device.getProductId());
					}
				}, 500);

			}
		}

		@Override
		public void onDisConnectDev(UsbDevice device) {
			// Losing the USB device ends both the UVC camera and the PTP service.
			mUvcHelper.closeCamera();
			ptp.shutdown();
			showShortMsg("disconnecting");
		}
	};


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
		}

		@Override
		public void onError(Exception e) {
		}
	};

	/**
	 * Looks up the PTP control bar, camera-switch labels, exposure labels and bitrate labels. It
	 * has to run after setContentView, and it builds the property set the refresh uses.
	 */
	void initUvcContrl() {
		mUvcBar = findViewById(R.id.ptp_setting_control_bar);
		mUsbCamera1 = (TextView) findViewById(R.id.uvc_camera_name1);
		mUsbCamera2 = (TextView) findViewById(R.id.uvc_camera_name2);

		mUsbCamera1.setOnClickListener(mSwitchUvcCamera);
		mUsbCamera2.setOnClickListener(mSwitchUvcCamera);

		mCameraName = (TextView) findViewById(R.id.uvc_mtp_device_name);
		mFNumber = (TextView) findViewById(R.id.uvc_fnumber);
		mEi = (TextView) findViewById(R.id.uvc_ei);
		mEiCompensate = (TextView) findViewById(R.id.uvc_exposure_bias_compensate);
		mEiCompensate.setMinWidth(10);
		mBatteryLevel = (TextView) findViewById(R.id.uvc_battery_level);
		mShutter = (TextView) findViewById(R.id.uvc_shutter);

		mFNumber.setOnClickListener(mUvcConfigClick);
		mEi.setOnClickListener(mUvcConfigClick);
		mEiCompensate.setOnClickListener(mUvcConfigClick);
		mShutter.setOnClickListener(mUvcConfigClick);

		mRtmpSpeed = new TextView[3];
		mRtmpSpeed[0] = (TextView) findViewById(R.id.uvc_fps);
		mRtmpSpeed[1] = (TextView) findViewById(R.id.uvc_fps1);
		mRtmpSpeed[2] = (TextView) findViewById(R.id.uvc_fps2);

		// All three bitrate labels start hidden at 0.0; startRtmp shows each one when its channel
		// starts.
		for(int i=0;i<3;i++) {
			mRtmpSpeed[i].setText("0.0 Mbps");
			mRtmpSpeed[i].setVisibility(View.INVISIBLE);
		}

		// 需要定期刷新的属性：电量、曝光补偿、EI、快门、光圈
		properties = new HashSet<Integer>();
		properties.add(IPtpCamera.Property.BatteryLevel);
		properties.add(IPtpCamera.Property.ExposureCompensation);
		properties.add(IPtpCamera.Property.CurrentExposureIndicator);
		properties.add(IPtpCamera.Property.ShutterSpeed);
		properties.add(IPtpCamera.Property.ApertureValue);

	}

	/**
	 * 布局动画
	 */
	void initLayoutTranstion() {
		// LayoutTransition replaces the start and end values of these bounds properties with each
		// view's real layout, so 0 and 1 here only name the properties to animate.
		PropertyValuesHolder pcL = PropertyValuesHolder.ofInt("left", 0, 1);
		PropertyValuesHolder pvT = PropertyValuesHolder.ofInt("top", 0, 1);
		PropertyValuesHolder pvR = PropertyValuesHolder.ofInt("right", 0, 1);
		PropertyValuesHolder pvB = PropertyValuesHolder.ofInt("bottom", 0, 1);

		// Changing while adding
		PropertyValuesHolder pvsX1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 0, 1);
		PropertyValuesHolder pvsY1 = PropertyValuesHolder.ofFloat("scaleY", 1f, 0, 1);

		ObjectAnimator animator1 = ObjectAnimator
				.ofPropertyValuesHolder(this, pcL, pvT, pvR, pvB, pvsX1, pvsY1)
				.setDuration(mLayoutTranstion.getDuration(LayoutTransition.CHANGE_APPEARING));
		// Set the animation to use for the change-appearing transition type.
		mLayoutTranstion.setAnimator(LayoutTransition.CHANGE_APPEARING, animator1);

		// Puts the target view's scale back to 1 when the animation ends, so the next layout pass
		// starts from full size.
		animator1.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {

				// Reset all the values!
				View view = (View) ((ObjectAnimator) animation).getTarget();
				view.setScaleX(1f);
				view.setScaleY(1f);
			}
		});

		// Changing while removing
		ObjectAnimator animator2 = ObjectAnimator
				.ofPropertyValuesHolder(this, pcL, pvT, pvR, pvB,
						PropertyValuesHolder.ofKeyframe("rotation", Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(
								0.9999f, 500f), Keyframe.ofFloat(
								1f, 0f)))
				.setDuration(mLayoutTranstion.getDuration(LayoutTransition.CHANGE_DISAPPEARING));
		// Set the animation to use for the change-disappearing transition type.
		mLayoutTranstion.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, animator2);
		animator2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Reset all the values!
				View view = (View) ((ObjectAnimator) animation).getTarget();
				view.setRotation(0f);
			}
		});

		// Appearing Item
		final ObjectAnimator animator3 = ObjectAnimator
				.ofFloat(null, "rotationY", 90f, 0f)
				.setDuration(
						mLayoutTranstion
								.getDuration(LayoutTransition.APPEARING));
		// Set the animation to use for the appearing transition type.
		mLayoutTranstion.setAnimator(LayoutTransition.APPEARING, animator3);

		animator3.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Reset all the values!
				View view = (View) ((ObjectAnimator) animation).getTarget();
				view.setRotationY(0f);

			}
		});


		// Disappearing Item
		final ObjectAnimator animator4 = ObjectAnimator
				.ofFloat(null, "rotationX", 0f, 90f)
				.setDuration(mLayoutTranstion.getDuration(LayoutTransition.DISAPPEARING));
		// Set the animation to use for the disappearing transition type.
		mLayoutTranstion.setAnimator(LayoutTransition.DISAPPEARING, animator4);

		animator4.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Reset all the values!
				View view = (View) ((ObjectAnimator) animation).getTarget();
				view.setRotationX(0f);

			}
		});
	}

	//手势操作监听器
	UVCCameraTextureView.GestureListener mGestureListener = new UVCCameraTextureView.GestureListener() {
		@Override
		public void onSingleTap() {
			monitorSettingUiCtrl.dismissDetail();
		}

		// 滑动隐藏工具条
		public void onFling(float x, float y) {
			Log.i(TAG, "FLING "+x +" "+y);
			float absY = Math.abs(y);
			float absX = Math.abs(x);
			if (absY > absX) {
				monitorSettingUiCtrl.handleSlide(y < 0);
				if (mIsUacAudio)
					mAudioInfoContainer.setVisibility(y > 0 ? View.INVISIBLE:View.VISIBLE);
				else
					mAudioInfoContainer.setVisibility(View.INVISIBLE);
			} else {
				mUvcBar.setVisibility(mUvcBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		}
	};


	/**
	 * Receives the PTP service's events. It sets iPtpcamera on start and clears it on stop, and
	 * the exposure labels are filled from property changes.
	 */
	IPtpCamera.PtpCameraListener mPtpCameraListener = new IPtpCamera.PtpCameraListener() {

		@Override
		public void onPtpCameraStarted(IPtpCamera camera) {
			iPtpcamera = camera;
			
			if (monitorSettingUiCtrl != null) {

				// The record switch is enabled by default, then turned back off when the device
				// name matches one of the model strings tested below.
				monitorSettingUiCtrl.setRecordSwitch(true);
				String name = iPtpcamera.getDeviceName();

				if(name.contains("sony")) {
					if(name.contains("A6400")||name.contains("A73")||name.contains("A7C")) {
						monitorSettingUiCtrl.setRecordSwitch(false);
					}
				}

				if(name.equals("DC-GH5S")) {
					monitorSettingUiCtrl.setRecordSwitch(false);
				}
			}

			Log.i(TAG, "camera started");

		}

		@Override
		public void onNoPtpCameraFound() {

		}

		@Override
		public void onPtpCameraStopped(IPtpCamera camera) {
			Log.i(TAG, "camera stopped");
			iPtpcamera = null;
		}

		@Override
		public void onPtpError(String reason) {
			Log.i(TAG, "ptp camera error");

			Toast.makeText(UvcPtpCamera2Activity.this, reason, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onPropertyChanged(int property, int newValue) {
			// Each change also refreshes the camera name and the label visibility before the
			// matching label gets the text from propertyToString.
			mCameraName.setText(iPtpcamera.getDeviceName());

			Log.i(TAG, "onPropertyChanged property " + property + " value " + newValue);
			updateControlVisibility();

			switch (property) {

				case IPtpCamera.Property.BatteryLevel:
					mBatteryLevel.setText(iPtpcamera.propertyToString(property, newValue));
					break;
				case IPtpCamera.Property.ApertureValue:
					mFNumber.setText(iPtpcamera.propertyToString(property, newValue));
					break;
				case IPtpCamera.Property.ShutterSpeed:
					mShutter.setText(iPtpcamera.propertyToString(property, newValue));
					break;
				case IPtpCamera.Property.CurrentExposureIndicator: // EI
					mEi.setText(iPtpcamera.propertyToString(property, newValue));
					break;
				case IPtpCamera.Property.ExposureCompensation:
					mEiCompensate.setText(iPtpcamera.propertyToString(property, newValue));
					break;
				default:
					break;

			}

		}

		@Override
		public void onPtpStreamingOpen(boolean success) {
			Log.i(TAG, "onPtpStreamingOpen" + success);

		}

		@Override
		public void onPtpStreamingClose(boolean success) {
			Log.i(TAG, "onPtpStreamingClose" + success);

		}

		@Override
		public void onPropertyDescChanged(int property, int[] newValues) {


		}

		@Override
		public void onPropertyStateChanged(int property, boolean enabled) {


		}
	};


	/**
	 * Handles the USB_STATE broadcast. When its "connected" extra is false and the helper lists no
	 * USB device, PTP is shut down and the activity closes.
	 */
	BroadcastReceiver mUsbReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean status = intent.getExtras().getBoolean("connected");
			if (!status && mUvcHelper.getUsbDeviceCount() == 0) {
				ptp.shutdown();
				finish();
			}
		}
	};

	/** 弹窗防止重叠 */
	private Dialog mAlertDialog;

	/**
	 * Replaces any open dialog with a list of USB devices numbered from 0. Picking one stops the
	 * preview and requests permission for that index.
	 */
	private void showUvcSelectDialog() {
		List<UsbDevice> devList = mUvcHelper.getUsbDeviceList();

		CustomDialogBuilder mBuilder = new CustomDialogBuilder(this,
				R.style.AlertDialogCustom);
		mBuilder.setTitle("USB Camera");
		if (mAlertDialog != null)
			mAlertDialog.dismiss();
		CharSequence[] str = new CharSequence[devList.size()];
		for (int i = 0; i < devList.size(); i++) {
			UsbDevice dev = devList.get(i);
			str[i] = String.format(" %s %d %s", getString(com.solsara.libusbcamera.R.string.camera), i, dev.getDeviceName());
		}
		mAlertDialog = mBuilder.setItems(str, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mUvcHelper.stopPreview();
				mUvcHelper.requestPermission(which);
				mAlertDialog.dismiss();
			}
		}).show();

	}

	/**
	 * 选择UVC 视频流
     *
      */
	private void showUvcStremSelectDialog() {
		// Lists the helper's supported sizes, numbered from 01. Picking one stores it in
		// mSelectSize, sets mRestart and the helper's size, and finishes; onDestroy then
		// relaunches with that size.
		CustomDialogBuilder mBuilder = new CustomDialogBuilder(this,
				R.style.AlertDialogCustom);
		mBuilder.setTitle("Camera Stream");

		final List<Size> sizes = mUvcHelper.getSupportedPreviewSizes();
		CharSequence[] str = new CharSequence[sizes.size()];
		for (int i = 0; i < sizes.size(); i++) {
			Size size = sizes.get(i);
			str[i] = String.format("stream %02d: %d*%d", i+1,size.width,size.height);
		}
		mAlertDialog = mBuilder.setItems(str, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                mSelectSize = sizes.get(which);
                mRestart = true;
				mUvcHelper.setSize(mSelectSize.width, mSelectSize.height);
				finish();
			}
		}).show();
	}

	/**
	 * Builds a path under DCIM/Zcamera, without an extension, from the current time. The folder is
	 * created when missing, and a failure shows a toast but still returns the path.
	 */
	private String getTimeBasedVideoFileName() {
		File s = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				+ File.separator + "Zcamera");
		if (!s.exists()){
			boolean isExist = s.mkdirs();
			if(!isExist){
				Toast.makeText(this, R.string.not_engough_storage_space_in_phone,0 ).show();
				Log.e("main","cannot create folder");
			}
		}
		// hh is the 12-hour field, so a time of 13:05:09 becomes 010509 in the name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss",
				Locale.getDefault());
		Long tsLong = Long.valueOf(new Date().getTime());
		String ts = sdf.format(tsLong);
		return s.getAbsolutePath() + File.separator + ts;
	}


	/** 用于跟踪录像时长 */
	public int record_times_sec = 0;
	/**
	 * Wall-clock milliseconds of the clock's first tick; 0 until that tick.
	 */
	public long time_last = 0;
	/**
	 * Ticks every second while recording and shows the time since its own first tick. That tick
	 * comes one second after start, so the display runs about one second behind the recording.
	 */
	private Runnable mUpdateRecordUiRunnable = new Runnable() {
		@Override
		public void run() {
			record_times_sec++;

			long now = System.currentTimeMillis();

			if (time_last == 0)
				time_last = now;
			long time_span = 0L;
			if (time_last != 0)
				time_span = (long) ((now - time_last + 0.5) / 1000.0);

			// For example, 3725000 ms gives 3725 s, which is 62 minutes and 5 seconds, then 1 hour
			// and 2 minutes, shown as 01:02:05.
			int second = (int) (time_span % 60);
			int minute = (int) (time_span / 60);

			int hour = 0;
			if(minute >= 60){
				hour = minute / 60; //该位是求小时
				minute = minute % 60; //求分钟
			}
			mRecordTime.setText(String.format("%02d:%02d:%02d", hour,minute,second));

			mHandler.postDelayed(mUpdateRecordUiRunnable, 1000);
		}
	};

	/**
	 * Records through the helper's pusher rather than the texture view. The checks, clock and
	 * media scan match startSurfaceRecording.
	 */
	private void startProxyRecording(boolean isStart) {

		Log.i(TAG, "startProxyRecording " + isStart);
		if (isStart) {
			// Recording does not start when Utils reports less than 1024 of external space
			// available.
			if (Utils.getAvailableExternalMemorySize() < 1024L) {
				Toast.makeText(this, R.string.not_engough_storage_space_in_phone, Toast.LENGTH_SHORT).show();
				return;
			}
			String path = getTimeBasedVideoFileName();
			if (path.length() == 0) {
				return;
			}
			RecordParams params = new RecordParams();
			params.setVoiceClose(false);
			params.setRecordDuration(0);
			params.setRecordPath(path);
			params.setSupportOverlay(false);
			params.setAutoSave(false);

			params.isSsp = false;

			mUvcHelper.startPusher(params, onLocalEncodeResultListener);

			// The pusher gets the path without an extension, so the stop step looks for the same
			// path with .mp4 added.
			proxy_file_path_ = path + ".mp4";
			showShortMsg(getString(R.string.record_phone_proxy_title));
			Log.i(TAG, "start recording proxy " + proxy_file_path_);

			mRecordTime.setVisibility(View.VISIBLE);
			mRecordTime.setText("00:00:00");
			record_times_sec = 0;
			time_last = 0;
			mHandler.postDelayed(mUpdateRecordUiRunnable, 1000);

		} else {
			mUvcHelper.stopPusher();

			if (proxy_file_path_ != null && proxy_file_path_.length() > 0) {
				Log.d(TAG, "stop recording proxy " + proxy_file_path_);
				File file = new File(proxy_file_path_);
				if(file.exists()) {
					showShortMsg(getString(R.string.action_create)+ " " + proxy_file_path_);
					// The finished file is handed to the media scanner so it shows up in media
					// listings; the callback only logs the result.
					MediaScannerConnection.scanFile(this, new String[] {
									proxy_file_path_ },
							null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									Log.i("ExternalStorage", "Scanned " + path
											+ ":");
									Log.i("ExternalStorage", "-> uri=" + uri);
								}
							});
				}else {
					Log.e(TAG, " no new file ??");
				}
			}
			mRecordTime.setVisibility(View.INVISIBLE);
			mRecordTime.setText("00:00:00");

			mHandler.removeCallbacks(mUpdateRecordUiRunnable);
			// Clearing the path makes a repeated stop skip the file check and the message.
			proxy_file_path_ = "";
		}

	}


	/**
	 * Records the texture view's output to an .mp4 file at mSelectSize. It shares proxy_file_path_
	 * and the clock runnable with startProxyRecording, and onPause calls it with false.
	 */
	void startSurfaceRecording(boolean isStart) {

		Log.i(TAG, "startProxyRecording " + isStart);
		if (isStart) {
			if (Utils.getAvailableExternalMemorySize() < 1024L) {
				Toast.makeText(this, R.string.not_engough_storage_space_in_phone, Toast.LENGTH_SHORT).show();
				return;
			}
			String path = getTimeBasedVideoFileName();
			if (path.length() == 0) {
				return;
			}
			proxy_file_path_ = path + ".mp4";

			// The encoder size is set from mSelectSize and frame dropping is reset to 0 before
			// recording begins.
			mTextureView.setLiveParam(mSelectSize.width,mSelectSize.height);
			mTextureView.setFrameDropCount(0);
			mTextureView.startRecording(proxy_file_path_, true);

			showShortMsg(getString(R.string.record_phone_proxy_title));
			Log.i(TAG, "start recording proxy " + proxy_file_path_);

			mRecordTime.setVisibility(View.VISIBLE);
			mRecordTime.setText("00:00:00");
			time_last = 0;
			record_times_sec = 0;
			mHandler.postDelayed(mUpdateRecordUiRunnable, 1000);

		} else {
			// With no path, nothing was recording, so only the clock callback is removed further
			// down.
			if (proxy_file_path_ != null && proxy_file_path_.length() > 0) {
				Log.d(TAG, "stop recording proxy " + proxy_file_path_);
				// The texture view is called with a null path and false to end the recording
				// before the file is checked.
				mTextureView.startRecording(null,false);
				mTextureView.setFrameDropCount(0);

				File file = new File(proxy_file_path_);
				if(file.exists()) {
					showShortMsg(getString(R.string.action_create) + " " + proxy_file_path_);
					MediaScannerConnection.scanFile(this, new String[] {
									proxy_file_path_},
							null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									Log.i("ExternalStorage", "Scanned " + path+ ":");
									Log.i("ExternalStorage", "-> uri=" + uri);
								}
							});
				}else {
					Log.e(TAG, " no new file ??");
				}

				mRecordTime.setVisibility(View.INVISIBLE);
				mRecordTime.setText("00:00:00");
			}
			mHandler.removeCallbacks(mUpdateRecordUiRunnable);
			proxy_file_path_ = "";
		}
	}

	AbstractUVCCameraHandler.OnEncodeResultListener onLocalEncodeResultListener = new AbstractUVCCameraHandler.OnEncodeResultListener() {
		@Override
		public void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type) {

		}

		@Override
		public void onRecordResult(String videoPath) {
			Log.i(TAG, "Local onRecordResult " + videoPath);
		}
	};

	/**
	 * Shows each exposure label only when the PTP camera reports support for its property, and
	 * hides all five when no PTP camera is attached.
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

	MonitorSettingsUICtrl.TexureViewListener texureViewListener = new MonitorSettingsUICtrl.TexureViewListener() {
		@Override
		public void setAssistToolStatus(int status, int[] param) {
			// Status 0 turns the filter off. 2 passes four zebra values, 3 passes three peaking
			// values and 4 passes one mono value; any other non-zero status only sets the filter.
			if (status != 0) {
				mTextureView.setFilter(status);

				if (status == 2) {
					Log.i(TAG, String.format(" zebra %d %d %d %d", param[0],param[1],param[2],param[3]));
					mTextureView.setZebraParam(param);
				}

				if (status == 3) {
					Log.i(TAG, String.format(" peak %d %d %d", param[0],param[1],param[2]));
					mTextureView.setPeakParam(param);
				}

				if (status == 4) {
					Log.i(TAG, String.format(" mono %d ", param[0]));
					mTextureView.setSingleColorParam(param);
				}
			} else {
				mTextureView.setFilter(status);
			}

		}

		@Override
		public void setMirrorState(int state) {
			mTextureView.setMirror(state);

		}

		@Override
		public void setScale(boolean isHorizontal, float ratio) {
			// The view is shrunk along the chosen axis by the ratio, so a ratio of 2 on the
			// horizontal axis gives scaleX 0.5 and leaves scaleY at 1.
			if (isHorizontal) {
				mTextureView.setScaleX(1/ratio);
				mTextureView.setScaleY(1f);
			} else {
				mTextureView.setScaleX(1f);
				mTextureView.setScaleY(1/ratio);
			}
		}

		@Override
		public void setLut(boolean isApplied, String lutPath, float alpha) {
			Log.i(TAG,"set Lut "+lutPath);
			mTextureView.setLut(isApplied, lutPath, alpha);
		}

		@Override
		public void setSspStatus(boolean isOn) {

			Log.i(TAG,"set ssp "+isOn);

			if(isOn) {
				nsd.registerService(9999);
			} 
			else { 
				nsd.unregisterService();
			}

            List<UsbDevice> usbDevList = mUvcHelper.getUsbDeviceList();
            if (!usbDevList.isEmpty()) {
                for (int i = 0; i < usbDevList.size(); i++) {
                    if (usbDevList.get(i).getProductId() == 1){
                        Log.d(TAG, "it is usb CAMERA");
                        mTextureView.setLiveParam(mSelectSize.width, mSelectSize.height);
                    }
                }
            }

            mTextureView.startSsp(isOn);
		}

		@Override
		public void setHistStatus(boolean isOn, int histChannelType) {
			if (isOn) {
				mHistView.doStatisticsPaint(histChannelType,true);
			} else {
				mHistView.stopStatisticsPaint();
			}
		}
	};

	/**
	 * 配置属性设置弹窗
	 *
	 */
	private void showConfigOptionWindow(View anchorView, DevicePropDesc property) {
		PopupWindow menu = monitorSettingUiCtrl.getOptionPopupWindow();
		final CameraConfigAdapter adapter = new CameraConfigAdapter(this,iPtpcamera,property);
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(UvcPtpCamera2Activity.this).inflate(R.layout.config_popup_option_list, null);
		menu.setContentView(layout);

		ListView lv = (ListView) layout.findViewById(R.id.popup_config_list);
		final int selected = property.getCurrentValueIdx();
		lv.setAdapter(adapter);
		adapter.setSelection(selected);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (iPtpcamera != null) {
					// The position is checked against the description array, so a list row with no
					// matching value sends nothing.
					if(property != null && property.description != null && position < property.description.length) {
						Log.i(TAG,String.format("set property %04x ,%d ",property.code,property.description[position]));
						iPtpcamera.setPtpProperty(property.code, property.description[position]);
					}
				}
				menu.dismiss();
				if (iPtpcamera != null) {
					iPtpcamera.refreshPropertys(properties);
				}


			}
		});
		// Placed at a third of the preview's measured width from the start edge.
		menu.showAtLocation(anchorView, Gravity.START, mTextureView.getMeasuredWidth()/3, 0);
		lv.smoothScrollToPosition(selected);
		lv.setSelection(selected);
	}


	/**
	 * Bytes sent per channel at the previous tick; the bitrate is the difference from this value.
	 */
	private long[] last_bytes = new long[3];
	/**
	 * Once a second, for each channel whose status bit is set, turns the bytes sent since the last
	 * tick into megabits per second. For example, 625000 bytes gives 625000 / 1000 / 1000 * 8 =
	 * 5.0 Mbps.
	 */
	private Runnable mUpdateRtmpUiRunnable = new Runnable() {
		@Override
		public void run() {
			int stat = mTextureView.getRtmpStatus();
			for(int i=0;i<3;i++) {
				final int flag = 1 << i;
				if ((stat & flag)  > 0) {
					long bytes = mTextureView.getRtmpSendBytes(i);
					long speed = bytes - last_bytes[i];
					last_bytes[i] = bytes;
					mRtmpSpeed[i].setText(String.format("%.1f",speed*1.0f/1000/1000*8)+" Mbps");
				}
			}

			mHandler.postDelayed(mUpdateRtmpUiRunnable, 1000);
		}
	};


    /**
     * Passes the dialog's bitrate straight to the texture view's encoder and returns its result.
     */
    CustomLiveListDialog.VideoEncoderFunc mEncoderFunc = new CustomLiveListDialog.VideoEncoderFunc() {
        @Override
        public int  setVideoEncoderBitRate(int bitrate) {
            return mTextureView.setVideoEncoderBitRate(bitrate);
        }
    };

	/**
	 * Called by the live dialog to start or stop one channel. It sets the live size, updates that
	 * channel's label and starts or stops the shared bitrate timer; it always returns 0.
	 */
	CustomLiveListDialog.RtmpLiveFunc mLiveFunc = new CustomLiveListDialog.RtmpLiveFunc() {

		@Override
		public int startRtmp(int chl,String url, String key, boolean isStart, int option) {
            mTextureView.setLiveParam(mSelectSize.width,mSelectSize.height);
			// Zeroing the previous count keeps the first reading of a new session from being
			// measured against an old total.
			last_bytes[chl] = 0;
			mTextureView.startRtmp(chl,url, key, isStart);
			if(isStart) {
				mRtmpSpeed[chl].setVisibility(View.VISIBLE);
				mRtmpSpeed[chl].setText("0.0 Mbps");
			}else{
				mRtmpSpeed[chl].setText("0.0 Mbps");
				mRtmpSpeed[chl].setVisibility(View.INVISIBLE);
			}
			final int allstat = mTextureView.getRtmpStatus();
			// The timer stops only on a stop request that leaves no channel running. Otherwise it
			// is posted once, and rtmpStarted keeps a second start from adding another chain.
			if (allstat  <= 0 && isStart == false) {
				Log.i(TAG,"startRtmp removeCallbacks stat "+allstat);
				rtmpStarted = false;
				mHandler.removeCallbacks(mUpdateRtmpUiRunnable);
			} else {
				Log.i(TAG,"startRtmp stat "+allstat);
				if (rtmpStarted == false) {
					rtmpStarted = true;
					mHandler.postDelayed(mUpdateRtmpUiRunnable, 1000);
				}
			}
			return 0;
		}
	};


    /**
     * Even after a grant, all needed permissions are checked again, and a new request goes out
     * with the same code while any is still missing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        HomeActivity.getCurrentPerms();
        if(!HomeActivity.checkPermissions(this))
        {
            Log.i(TAG," Not all permissions is accepted");
            HomeActivity.requestPermission(this,requestCode);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        Log.e(TAG," permission denied "+requestCode);

        Toast.makeText(this,R.string.permssion_denied,Toast.LENGTH_LONG).show();

    }

	/**
	 * 显示直播设置对话框
	 */
	private void showLiveDlg() {
		CustomLiveListDialog.getDialog(this,rtmpStarted, mLiveFunc ,mEncoderFunc);
	}

}
