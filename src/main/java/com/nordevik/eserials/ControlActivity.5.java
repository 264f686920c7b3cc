package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomFocusView;
import com.nordevik.custom.CustomLiveListDialog;
import com.nordevik.custom.CustomScrollView;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.eserials.controller.CameraInfo;
import com.nordevik.utils.SupportUtils;
import com.nordevik.utils.Utils;
import com.nordevik.zstream.streamer.GLVideoView;
import com.iv.ant.AntAgent;
import com.papaya.camplayer.VideoView;

import pub.devrel.easypermissions.EasyPermissions;

public class ControlActivity extends Activity implements
		VideoView.OnStreamEventListener, VideoView.OnVideoSizeChangedListener,
		CameraController.CameraEventListener,
		RectFrame.OnTouchPositionChangeListener,
		CustomFocusView.FocusViewCallback,
		EasyPermissions.PermissionCallbacks,
		com.nordevik.zstream.streamer.VideoView.OnStreamEventListener,
		com.nordevik.zstream.streamer.VideoView.OnVideoSizeChangedListener,
		SharedPreferences.OnSharedPreferenceChangeListener
{
	private EagleSharedReference mReference;
	private WifiManager.WifiLock mWifiLock;
	private String mCameraModeSigle;
	private String mCameraModeContinue;
	private String mCameraModeStillTimelapse;
	private String mCameraModeVideo;
	private String mCameraModePlayBack;
	private String mCameraModeError;
	/**
	 * This field is static, so the selected scroll mode is shared by every instance of this
	 * activity.
	 */
	private static String mScrollMode;
	private boolean mStartTimeLapseCapturing = false;
	private boolean mStartBurstCapturing = false;
	private boolean mFullCardRecording = false;

	private Configuration mConfiguration;
	private int mProgressInfoMsgResId;

	private CameraController mCameraController;
	private PowerManager.WakeLock mWakeLock;
	private RectFrame mAfRectFrame;
	private boolean mCurrentValueShowing;
	private boolean mStatusCameraHasStorage;
	private boolean mEventMonitorStarted;

	private AlertDialog mAlertDialog;

	private CustomFocusView mCustomFocusView;
	private boolean mSupportPhotoModes;
	private View mAudioInfoContainer;
	private View mCenterViewContainer;

	private boolean mEnableFaceDetectTimer;

	private boolean mIsEnglish;

	private boolean isRotation;
	private boolean mActivityPause;
	private CameraConfig mCAFConfig;
	private CustomScrollView mCustomScrollView;
	private String mDevName;
	private int[] mFocus2AreaGuide;
	private View mFocus2Container;
	private boolean mFocus2ContainerShowing;
	private boolean mGotSession;
	private View mGuideContainer;
	private boolean mIsLiveviewStreaming;
	private TextView[] mRtmpSpeed;
	private boolean mRtmping;
	private GLVideoView mSspVideoView;
	private int mStatusCameraMode;
	private String mVideoUrl;
	private WindowManager mWindowManager;
	boolean rtmpStarted;
	private boolean isUseSsp = false;
	private boolean isMonitorOnly;
	private boolean mIsProductcamera;
	private Handler mHandler;
	private Runnable mUpdateRtmpUiRunnable;
	Runnable mUpdateBuddyUiRunnable;

	private void updateAssistToolStatus()
	{
		// The preference stores a string resource id, so "on" means equal to
		// R.string.setting_switch_on.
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

	private boolean checkKeyForRestartStreaming(String key)
	{
		// compose_mode closes the activity and returns false; it never reaches the restart branch
		// below. Only the listed stream keys return true.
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
			// The stream is stopped at once. The status resync and finishNetworking run 1500 ms
			// later on mHandler, so the wait_for_stream progress stays up for that interval.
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
		// A capture mode is single, continuous or still time-lapse. A null mode gives false.
		return mCameraModeSigle.equals(mode) || mCameraModeContinue.equals(mode) || mCameraModeStillTimelapse.equals(mode);
	}

	private boolean VideoMode(String mode)
	{
		return mCameraModeVideo.equals(mode);
	}

	private void checkCAF()
	{
		// The camera's caf setting is fetched only once and then cached. A failed request leaves
		// the cache null, so the next call asks again. On/1 and Off/0 match case-insensitively;
		// any other value does nothing.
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

	private void showOffCAFDialog()
	{
		// No dialog is shown while paused. A dialog that is already open is dismissed, so only one
		// is ever kept in mAlertDialog.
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

	private void setCAFDisable()
	{
		mCameraController.setConfig("caf", "Off", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int result, int statusCode, Object data) {
				if (result == 0 && statusCode == 200 && data != null) {
					// The cached value is set to "0" so the next checkCAF opens the focus-2 panel
					// without asking again. mCAFConfig is non-null here because the dialog is
					// shown only after the config has loaded.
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

	@Override
	protected void onResume()
	{
		AntAgent.onResume(this);
		Log.d("ControlActivity", "onResume");
		AppActiveUtils.onActivityResume("ControlActivity");
		// On a device name containing "Nexus 6P", the UI is rebuilt before super.onResume.
		if (mDevName != null && mDevName.contains("Nexus 6P"))
			setupUI();
		super.onResume();
		// Session flags are reset on each resume because the camera state may have changed while
		// paused.
		mRtmping = false;
		mActivityPause = false;
		mStatusCameraHasStorage = true;
		mCurrentValueShowing = false;
		mStartBurstCapturing = false;
		mEnableFaceDetectTimer = false;
		mFullCardRecording = false;
		mProgressInfoMsgResId = R.string.loading;
		// These locks are acquired on every resume and released in onPause; keep the two in step.
		mWakeLock.acquire();
		mWifiLock.acquire();

		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		// The stream URL scheme depends on isUseSsp. The host is the camera IP last stored in
		// preferences.
		if (isUseSsp)
			mVideoUrl = "ssp://" + mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP);
		else
			mVideoUrl = "fetch_h264://" + mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP);
		updateSystemWindowStatus();

		mCameraController.setmEventListener(this);

		mCenterViewContainer.setVisibility(View.INVISIBLE);
		mAudioInfoContainer.setVisibility(View.INVISIBLE);
		// The center and audio panels are visible only when photo modes are not supported.
		if (!mSupportPhotoModes) {
			mCenterViewContainer.setVisibility(View.VISIBLE);
			mAudioInfoContainer.setVisibility(View.VISIBLE);
		}
		hideMfBtnContainer(true);

		ensureCameraConnected();

		if(getString(R.string.jpush_language_tag).equalsIgnoreCase("en"))
			mIsEnglish = true;
		else
			mIsEnglish = false;
		// Orientation and language together pick one of four six-image guide sets.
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
        // The buddy UI refresh starts 2000 ms after resume.
        mHandler.postDelayed(mUpdateBuddyUiRunnable, 2000);
	}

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
		// The guide overlay is added straight to the window manager. It is removed here and nulled
		// so it is not removed a second time.
		if (mGuideContainer != null)
        {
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
				// The shift binds tighter than &, so this tests bit i of the mask. For example, a
				// mask of 5 (binary 101) stops channels 0 and 2. The loop only covers channels 0
				// to 2, and mRtmpSpeed must hold at least three labels.
				if (( 1 << i & mask) > 0)
                {
					mSspVideoView.startRtmp(i, "", "", false);
					mRtmpSpeed[i].setText("0.0 Mbps");
					mRtmpSpeed[i].setVisibility(View.INVISIBLE);
				}
			}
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

	@Override
	public void onEos() {
		Log.d("ControlActivity", "onEos");
		mIsLiveviewStreaming = false;
		// 66: time-lapse capture mode
		if (mStartTimeLapseCapturing
				&& mStatusCameraMode == 66) {
			mIsLiveviewStreaming = false;
			startLiveView();
		} else
			ensureCameraConnected();
	}

	private void ensureCameraConnected() {
		prepareNetworking(R.string.loading);
		// A camera that is not a product camera needs no session. Live view starts straight after
		// the UI refresh.
		if (!mIsProductcamera) {
			refreshUI();
			startLiveView();
			finishNetworking();
			refreshNetworkProgressIndicator();
		} else {
			mAfRectFrame.forceDismissFrame();
			refreshUI();
			// In monitor-only mode no session is opened. Status is synced and the live view starts
			// directly.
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
							// If the session fails, the screen falls back to the monitor-only UI.
							// Mode and record state are not queried.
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
								// This guard keeps repeated reconnects from starting the event
								// monitor twice. onPause clears the flag after stopping the
								// monitor.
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
												// Progress is cleared before the result is checked,
												// so it ends on both success and error.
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
													// Mode codes are 16/17 record, 64 single, 67 burst,
													// 65/66 time-lapse and 32/33/34 playback. The
													// playback item stays in the scroll view only in
													// playback modes, and the error item only for an
													// unknown code. mScrollMode follows the selected
													// item.
													mStatusCameraMode = CameraHelper
															.toStdCameraMode((String) data);
													// 16/17: record, 64: single, 67: burst,
													// 65/66: time-lapse, 32/33/34: playback
													if (mStatusCameraMode == 16
															|| mStatusCameraMode == 17) {
														setScrollViewRecordMode();
													} else if (mStatusCameraMode == 64) {
														setScrollViewSingleMode();
													} else if (mStatusCameraMode == 67) {
														mCustomScrollView
																.removeItem(mCameraModeError);
														mCustomScrollView
																.removeItem(mCameraModePlayBack);
														mCustomScrollView
																.setMode(mCameraModeContinue);
														mScrollMode = mCameraModeContinue;
													} else if (mStatusCameraMode == 65
															|| mStatusCameraMode == 66) {
														mCustomScrollView
																.removeItem(mCameraModeError);
														mCustomScrollView
																.removeItem(mCameraModePlayBack);
														mCustomScrollView
																.setMode(mCameraModeStillTimelapse);
														mScrollMode = mCameraModeStillTimelapse;
													} else if (mStatusCameraMode == 32
															|| mStatusCameraMode == 33
															|| mStatusCameraMode == 34) {
														mCustomScrollView
																.removeItem(mCameraModeError);
														mCustomScrollView
																.addItem(mCameraModePlayBack);
														mCustomScrollView
																.setMode(mCameraModePlayBack);
														mScrollMode = mCameraModePlayBack;
													} else {
														mCustomScrollView
																.removeItem(mCameraModePlayBack);
														mCustomScrollView
																.addItem(mCameraModeError);
														mCustomScrollView
																.setMode(mCameraModeError);
														mScrollMode = mCameraModeError;
													}
													if (mStatusCameraMode == 66)
														getTimeLapseHavePhotos();
													CameraHelper
															.isPlaybackMode(mStatusCameraMode);
													updateCtrlBtnBackground();
													updateInfoBackground();
												}
											}
										});
							}
						}
					});
		}
	}

	private boolean useEclispeAPI = true;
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
										// A status other than rtmp_ing or idle leaves mRtmping
										// unchanged. A failed request clears it.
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

}
