/*
 * Shows the camera's configuration as a list of tappable rows and lets the user change each value.
 * On resume it opens a session with the shared CameraController, reads the camera info to get the
 * firmware version, then issues one getConfig request per key. Each successful reply is appended
 * to mConfigList and each failure disables that key's row. When the burst_spd reply arrives the
 * progress dialog closes and refreshUi redraws every row's text and enabled state from
 * mConfigList. Tapping a row either opens a choice dialog that sends setConfig, hands the config
 * to MainStatus, or opens the drive-mode or timelapse screen, whose result returns through
 * onActivityResult.
 */
package com.nordevik.eserials;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraInfo;
import com.nordevik.httplib.HttpError;
import com.nordevik.upgrade.CameraFirmware;
import com.iv.ant.AntAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class CameraSettingActivity extends Activity {
	private static final String TAG = "CameraSettingActivity";
	private static final int DELAY_DISMISS_PROGRESS_DIALOG = 500;
	
	/**
	 * Request codes passed to startActivityForResult for the drive-mode and record-timelapse
	 * screens; onActivityResult tells the two results apart by them.
	 */
	public static final int KEY_INTENT_DRIVE_MODE_REQUEST_CODE = 1;
	public static final int KEY_INTENT_RECORD_TIMELAPSE_REQUEST_CODE = 2;
	
	private Context mContext;
	private CameraController mCameraController;
	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;
	private AlertDialog mOptionDialog;
	/**
	 * Configs read from the camera, in the order their replies arrive. The getConfig callbacks
	 * append entries and lookups scan by mKey, so with the old drive-mode API the list can hold
	 * two entries whose key is drive_mode.
	 */
	private ArrayList<CameraConfig> mConfigList;
	LayoutInflater mInflater;
	/**
	 * Maps each config key to the TextView that shows its value; a key registered with tvid -1
	 * maps to null, and updateUiByConfig then skips it.
	 */
	private HashMap<String, TextView> mConfigKeyTextviewMap;
	/**
	 * Maps each config key to its row container id. disableLayoutReqFail, updateEnableByConfig and
	 * the record rows resolve their views through it, and keys missing from it are ignored there.
	 */
	private HashMap<String, Integer> mConfigKeyContainerMap;
	private EagleSharedReference mSharePrefer;

	private String			mZCameraVersion;
	/**
	 * Firmware number parsed from the camera's software version; it is compared with the two
	 * bounds below to choose how drive mode is read.
	 */
	private int				mCurrentFirmwareVersion;
	/**
	 * Parsed from "0.10" and "0.09" in onCreate. At or below the old bound, drive mode comes from
	 * photo_tl and burst. Exactly at the new bound, drive_mode is tried first with the old pair as
	 * fallback. Above it, only drive_mode is used.
	 */
	private int				mDriveModeNewApiMinVersion;
	private int				mDriveModeOldApiMaxVersion;
	/**
	 * True when drive mode came from the drive_mode key; it is passed to DriveModeActivity with
	 * the intent.
	 */
	private boolean			mUseNewApiGetDriveMode;
	/**
	 * Set after a result from the drive-mode or timelapse screen so the next onResume skips
	 * reloading every config; onPause clears it again.
	 */
	private boolean			mComeFromDriveMode;
	/**
	 * Whether the record_mode request succeeded; the record_tl_interval reply shows its row only
	 * while this is true.
	 */
	private boolean			mRecordModeContainerShow;
	/**
	 * True from onPause until onResume or onActivityResult; both alerts and the local config
	 * updates return early while it is set.
	 */
	private boolean			mActivityPause;
	
	private View 	mViewContainer;
	private View 	mImageContainer;
	private View 	mGeneralContainer;
	private View 	mRecordModeLine;
	private View 	mRecordTlLine;
	
	@Override
	public void onBackPressed() {
		// Stops outstanding camera requests before the screen closes.
		mCameraController.cancelAllRequest();
		super.onBackPressed();
		AppActiveUtils.onBackKeyPress("CameraSettingActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;		
		// Applied before the content view is set, so the window starts in the fullscreen state
		// that matches the current orientation.
		updateSystemWindowStatus();
		
		ActionBar actionBar = getActionBar();		
		actionBar.setDisplayShowHomeEnabled(false);
		
		// Both key maps must exist before setupUi runs, because setupUiSubitem fills them.
		mConfigKeyTextviewMap = new HashMap<String, TextView>();
		mConfigKeyContainerMap = new HashMap<String, Integer>();
		setupUi();
	
		mCameraController = CameraController.getSharedCameraController();
		mProgressDialog = new ProgressDialog(CameraSettingActivity.this, R.style.AlertDialogCustom);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mConfigList = new ArrayList<CameraConfig>();
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSharePrefer = EagleSharedReference.getSharedReference(this);
		
		mDriveModeNewApiMinVersion = CameraFirmware.getVersion("0.10");
		mDriveModeOldApiMaxVersion = CameraFirmware.getVersion("0.09");
	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateSystemWindowStatus();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Landscape sets FLAG_FULLSCREEN. In portrait the mask is FLAG_FULLSCREEN while the value
	 * holds only FLAG_FORCE_NOT_FULLSCREEN, so setFlags clears the fullscreen bit and leaves the
	 * force-not-fullscreen bit unchanged.
	 */
	private void updateSystemWindowStatus() {
		int screenOrientation = getResources().getConfiguration().orientation;
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}		
	}
	
	private void setupUi(){
		
		
		// Runs before setContentView, so the replaced default typefaces are already in place when
		// the layout is inflated.
		setDefaultFont();
		setContentView(R.layout.activity_camera_setting);
	
		mRecordModeLine = findViewById(R.id.recordModeLine);
		mRecordTlLine = findViewById(R.id.recordTlLine);
		
		mImageContainer = findViewById(R.id.setImageContainer);
		// The image and general rows open their sub-screens directly and are not in the key maps,
		// so no config reply changes their state.
		mImageContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CameraSettingImageActivity.class);
				AppActiveUtils.startActivity(mContext, intent);
			}
		});
		
		mGeneralContainer = findViewById(R.id.setGeneralContainer);
		mGeneralContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CameraSettingGeneralActivity.class);
				AppActiveUtils.startActivity(mContext, intent);
			}
		});
		
		// Each call tags a row container with its camera key and gives it the shared click
		// listener. It also registers the key in both maps. A key not registered here can't be
		// shown, enabled or clicked by the config code.
		setupUiSubitem("movfmt", R.id.setMovieFormatContainer, R.id.setMovieFormatTv);
		setupUiSubitem("focus", R.id.setMethodContainer, R.id.setMethodTv);
		setupUiSubitem("af_mode", R.id.setAfModeContainer, R.id.setAfModeTv);
		setupUiSubitem("record_mode", R.id.setRecordModeContainer, R.id.setRecordModeTv);
		setupUiSubitem("record_tl_interval", R.id.setRecordTlIntervalContainer, R.id.setRecordTlIntervalTv);
		
		setupUiSubitem("caf", R.id.setContinueAfContainer, R.id.setContinueAfTv);
		setupUiSubitem("caf_range", R.id.setCafRangeContainer, R.id.setCafRangeTv);
		setupUiSubitem("caf_sens", R.id.setCafSensitivityContainer, R.id.setCafSensitivityTv);
		
		setupUiSubitem("shutter_angle", R.id.setShutterAngleContainer, R.id.setShutterAngleTv);
		setupUiSubitem("split_duration", R.id.setSplitContainer, R.id.setSplitTv);

		setupUiSubitem("photosize", R.id.setPhotoSizeConatiner, R.id.setPhotoSizeTv);
		setupUiSubitem("photo_q", R.id.setQualityContainer, R.id.setQutlityTv);
		
		setupUiSubitem("drive_mode", R.id.setDriveModeContainer, R.id.setDriveModeTv);
		setupUiSubitem("shutter_spd", R.id.setShutterSpeedContainer, R.id.setShutterSpeedTv);
		setupUiSubitem("lens_focus_spd", R.id.setFocusSpeedContainer, R.id.setFocusSpeedTv);
		setupUiSubitem("max_exp", R.id.setMaxExposureContainer, R.id.setMaxExposureTv);
		setupUiSubitem("burst_spd", R.id.setBurstSpeedContainer, R.id.setBurstSpeedTv);

	}
	
	/**
	 * The key stored as the view tag is what mConfigOnClickListener reads back, so the tag and the
	 * getConfig key must match exactly. Passing -1 as tvid registers the key with a null TextView.
	 * The mViewContainer field is overwritten on every call.
	 */
	private TextView setupUiSubitem(String key, int cid, int tvid){
		mViewContainer = findViewById(cid);
		mViewContainer.setTag(key);
		mViewContainer.setOnClickListener(mConfigOnClickListener);
		
		TextView textView = null;
		if(tvid != -1){
			textView = (TextView)findViewById(tvid);
		}
		mConfigKeyTextviewMap.put(key, textView);
		mConfigKeyContainerMap.put(key, cid);		
		return textView;
	}
	
	/**
	 * Loads the bundled Helvetica asset and writes it by reflection into the static
	 * Typeface.DEFAULT and Typeface.MONOSPACE fields. This affects every later read of those
	 * fields in the process. Any failure, such as a missing asset or an inaccessible field, is
	 * printed, and the platform fonts stay in place.
	 */
	private void setDefaultFont() {
		try {
			Typeface mTypeface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
			Field field = Typeface.class.getDeclaredField("DEFAULT");
			field.setAccessible(true);
			field.set(null, mTypeface);

			field = Typeface.class.getDeclaredField("MONOSPACE");
			field.setAccessible(true);
			field.set(null, mTypeface);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		AntAgent.onPause(this);
		// Marking the screen paused makes late callbacks skip dialogs and local updates. Clearing
		// mComeFromDriveMode means a normal return to this screen reloads the configs.
		mActivityPause = true;
		mComeFromDriveMode = false;
		
		AppActiveUtils.onActivityPause("CameraSettingActivity");
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		AntAgent.onResume(this);
		mActivityPause = false;
		
		Log.d(TAG, "onResume");
		
		// Returning from the drive-mode or timelapse screen with a result keeps the current list;
		// any other resume reopens the session and reloads all configs.
		if(!mComeFromDriveMode) {
			ensureCameraConnected();
		}
		AppActiveUtils.onActivityResume("CameraSettingActivity");
	}
	
    /**
     * Opens a camera session and continues with getZCameraVersion only on a successful reply (no
     * error, HTTP 200, non-null body). A failed open shows nothing and leaves the rows as they
     * were.
     */
    private void ensureCameraConnected(){
        mCameraController.openSession(new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					getZCameraVersion();
				}
			}
		});
    }
    
    /**
     * Reads the camera info, parses its software version into mCurrentFirmwareVersion, then starts
     * loading configs. The version must be known first because startLoadCameraConfigData chooses
     * the drive-mode request from it. Any failure opens the blocking error alert, whose OK button
     * closes this screen.
     */
    private void getZCameraVersion(){
    	mCameraController.getInfo(new CameraController.CameraRequestListener() {
			
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraInfo cameraInfo = (CameraInfo) obj;
					mZCameraVersion = cameraInfo.softwareVersion;
					mCurrentFirmwareVersion = CameraFirmware.getVersion(mZCameraVersion);
					startLoadCameraConfigData();
				}else{
					AlertError(errorCode, statusCode);
				}
			}
		});
    }
    
    private void showProgressDialog(int textId){
    	mProgressDialog.setMessage(getText(textId));
    	mProgressDialog.show();
    }
    
    private void hideProgressDialog(){
    	mProgressDialog.dismiss();
    }
    
	/**
	 * Issues one getConfig per key without waiting between them; each success appends its config
	 * and each failure disables that key's row. Only the burst_spd callback, the last request
	 * issued, ends loading. A reply for another key that arrives after it stays in mConfigList but
	 * is not drawn until the next refreshUi.
	 */
	private void startLoadCameraConfigData(){
		
		
		showProgressDialog(R.string.loading);
    	// Every reply appends, so clearing here keeps a reload from duplicating entries.
    	mConfigList.clear();
    	
    	getMovFormat(false);
    	
		mCameraController.getConfig("focus", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("focus");
				}
			}
		});
		
		mCameraController.getConfig("af_mode", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("af_mode");
				}
			}
		});
		// The record rows are looked up once here and captured by both record callbacks below.
		final RelativeLayout recordContainer = (RelativeLayout) findViewById(mConfigKeyContainerMap.get("record_mode"));
		final RelativeLayout recordTlContainer = (RelativeLayout) findViewById(mConfigKeyContainerMap.get("record_tl_interval"));
		
		// record_mode controls the whole record group. Success shows its row, the timelapse row
		// and both divider lines; failure hides all four rather than disabling them.
		mCameraController.getConfig("record_mode", 750, new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					
					mConfigList.add(config);
					
					
					recordContainer.setVisibility(View.VISIBLE);
					mRecordModeLine.setVisibility(View.VISIBLE);
					recordTlContainer.setVisibility(View.VISIBLE);
					mRecordTlLine.setVisibility(View.VISIBLE);
					
					mRecordModeContainerShow = true;
				}else{
					recordContainer.setVisibility(View.GONE);
					mRecordModeLine.setVisibility(View.GONE);
					recordTlContainer.setVisibility(View.GONE);
					mRecordTlLine.setVisibility(View.GONE);
					
					mRecordModeContainerShow = false;
				}
			}
		});
		
		// The timelapse row follows mRecordModeContainerShow as it stands when this reply arrives.
		// If record_mode succeeds afterwards, its callback shows this row again.
		mCameraController.getConfig("record_tl_interval", 750, new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
					if (mRecordModeContainerShow) {
						recordTlContainer.setVisibility(View.VISIBLE);
						mRecordTlLine.setVisibility(View.VISIBLE);
					}else {
						recordTlContainer.setVisibility(View.GONE);
						mRecordTlLine.setVisibility(View.GONE);
					}
				}else{
					recordTlContainer.setVisibility(View.GONE);
					mRecordTlLine.setVisibility(View.GONE);
				}
			}
		});
		
		mCameraController.getConfig("caf", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("caf");
				}
			}
		});
		
		mCameraController.getConfig("caf_range", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("caf_range");
				}
			}
		});
		
		mCameraController.getConfig("caf_sens", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("caf_sens");
				}
			}
		});
		
		mCameraController.getConfig("shutter_angle", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("shutter_angle");
				}
			}
		});
		
		mCameraController.getConfig("split_duration", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("split_duration");
				}
			}
		});
		
		mCameraController.getConfig("photosize", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("photosize");
				}
			}
		});
		
		mCameraController.getConfig("photo_q", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("photo_q");
				}
			}
		});
		
		//Drive Mode
		if(mCurrentFirmwareVersion <= mDriveModeOldApiMaxVersion){
			// Firmware at or below the "0.09" bound reads drive mode from photo_tl and burst.
			useOldApiGetDriveMode();
		}else if (mCurrentFirmwareVersion == mDriveModeNewApiMinVersion){
			// Firmware exactly at the "0.10" bound tries drive_mode first. A failed reply falls
			// back to the old pair, and useOldApiGetDriveMode then clears mUseNewApiGetDriveMode.
			mCameraController.getConfig("drive_mode", new CameraController.CameraRequestListener() {
				@Override
				public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
					if(errorCode == 0 && statusCode == 200 && obj != null){
						
						mUseNewApiGetDriveMode = true;
						
						CameraConfig config = (CameraConfig) obj;
						mConfigList.add(config);
					}else{
						useOldApiGetDriveMode();
					}
				}
			});
		}else if (mCurrentFirmwareVersion > mDriveModeNewApiMinVersion){
			// Newer firmware reads drive_mode only.
			useNewApiGetDriveMode();
		}
		
		mCameraController.getConfig("shutter_spd", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
					
				}else{
					disableLayoutReqFail("shutter_spd");
				}
			}
		});
		
		mCameraController.getConfig("lens_focus_spd", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("lens_focus_spd");
				}
			}
		});
		
		mCameraController.getConfig("max_exp", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("max_exp");
				}
			}
		});
		
		mCameraController.getConfig("burst_spd", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("burst_spd");
				}
				// This runs on both success and failure, so a failed burst_spd request still
				// closes the progress dialog and draws whatever has been collected.
				finishLoadCameraConfigData();
			}
		});
	}
	
	/**
	 * With removeOld true, a successful reply replaces the first existing movfmt entry and redraws
	 * its text before the new config is appended; if no entry exists, the config is only appended.
	 * startLoadCameraConfigData passes false because it has just cleared the list.
	 */
	private void getMovFormat(final boolean removeOld){
		mCameraController.getConfig("movfmt", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					if(removeOld){
						for(int i = 0; i < mConfigList.size(); i++){
							if(mConfigList.get(i).mKey.equals("movfmt")){
								mConfigList.remove(i);
								updateUiByConfig(config);
								break;
							}
						}
					}
					
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("movfmt");
				}
			}
		});
	}
	
	/**
	 * Builds drive mode from two older keys, renaming each reply to drive_mode. A photo_tl value
	 * other than "0" becomes time_lapse, and a burst value of "On" becomes continuous; any other
	 * value is dropped. If both qualify, two drive_mode entries exist, and the one later in the
	 * list sets the shown text.
	 */
	private void useOldApiGetDriveMode() {
		
		mUseNewApiGetDriveMode = false;
		
		mCameraController.getConfig("photo_tl", 750, new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					config.mKey = "drive_mode";
					if(!config.mCurrentValue.equals("0")){
						config.mCurrentValue = "time_lapse";
						mConfigList.add(config);
					}
					
				}else{
					// A failed read of either key disables the drive-mode row, even when the other
					// key succeeds.
					disableLayoutReqFail("drive_mode");
				}
			}
		});
		
		mCameraController.getConfig("burst", 750, new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					config.mKey = "drive_mode";
					if(config.mCurrentValue.equals("On")){
						config.mCurrentValue = "continuous";
						mConfigList.add(config);
					}
				}else{
					disableLayoutReqFail("drive_mode");
				}
			}
		});
	}
	
	/**
	 * Sets the flag before the request, so DriveModeActivity is told to use drive_mode even if
	 * this read fails and the row is disabled.
	 */
	private void useNewApiGetDriveMode() {
		
		mUseNewApiGetDriveMode = true;
		
		mCameraController.getConfig("drive_mode", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
				if(errorCode == 0 && statusCode == 200 && obj != null){
					CameraConfig config = (CameraConfig) obj;
					mConfigList.add(config);
				}else{
					disableLayoutReqFail("drive_mode");
				}
			}
		});
	}
	
	/**
	 * Disables a row container and its direct children when its config could not be read; keys
	 * with no registered container are ignored.
	 */
	private void disableLayoutReqFail(String key){
		Integer containerIdInteger = mConfigKeyContainerMap.get(key);
		if(containerIdInteger == null){
			return;
		}
		enableRelativeLayoutAndChilddren((RelativeLayout) findViewById(containerIdInteger), false);
	}
	
	/**
	 * Ends the load started by startLoadCameraConfigData: closes the progress dialog, then draws
	 * the collected configs.
	 */
	private void finishLoadCameraConfigData(){
		hideProgressDialog();
		refreshUi();
	}
	
	/**
	 * Redraws every row from mConfigList in list order, so a later entry can override an earlier
	 * entry's effect on the same view. With no drive_mode entry, a local config with value single
	 * is drawn instead. It is not added to the list, and clicking the row still opens
	 * DriveModeActivity because that key is handled before any lookup.
	 */
	private void refreshUi(){
		boolean hasDriveMode = false;
		for(int i = 0; i < mConfigList.size(); i++){
			CameraConfig config = mConfigList.get(i);
			if(config.mKey.equals("drive_mode")){
				hasDriveMode = true;
			}
			
			updateUiByConfig(config);
			updateEnableByConfig(config);
		}
		
		// No drive mode reported by the camera: show it as single
		if(!hasDriveMode){
			CameraConfig dummy = new CameraConfig();
			dummy.mKey = "drive_mode";
			dummy.mCurrentValue = "single";
			
			updateUiByConfig(dummy);
		}
	}
	
	/**
	 * Sets the enabled state on the container and its immediate children only; deeper descendants
	 * keep their own state.
	 */
	private void enableRelativeLayoutAndChilddren(RelativeLayout layout, boolean enable){
		layout.setEnabled(enable);
		for(int i = 0; i < layout.getChildCount(); i++){
			layout.getChildAt(i).setEnabled(enable);
		}
	}
	
	/**
	 * Chooses what to enable from the container id registered for the config's key; keys without a
	 * registered container, or with an unlisted one, change nothing.
	 */
	private void updateEnableByConfig(CameraConfig config){
		if(config == null){
			return;
		}
		
		Integer containerIdInteger = mConfigKeyContainerMap.get(config.mKey);
		if(containerIdInteger == null){
			return;
		}
		
		switch (containerIdInteger) {
		// Continuous AF: a current value of "0" disables the range and sensitivity rows, and any
		// other value enables them. Those two rows have no case of their own, so only this branch
		// changes their state after loading.
		case R.id.setContinueAfContainer:
			int cafRangeId = mConfigKeyContainerMap.get("caf_range");
			int cafSenId = mConfigKeyContainerMap.get("caf_sens");
			
			RelativeLayout cafRange = (RelativeLayout) findViewById(cafRangeId);
			RelativeLayout cafSen = (RelativeLayout) findViewById(cafSenId);
			
			if(config.mCurrentValue.equals("0")){
				enableRelativeLayoutAndChilddren(cafRange, false);
				enableRelativeLayoutAndChilddren(cafSen, false);
			}else{
				enableRelativeLayoutAndChilddren(cafRange, true);
				enableRelativeLayoutAndChilddren(cafSen, true);
			}
			// falls through to the read-only check of the container itself
		case R.id.setMovieFormatContainer:
		case R.id.setShutterAngleContainer:
		case R.id.setSplitContainer:
		case R.id.setPhotoSizeConatiner:
		case R.id.setQualityContainer:
		case R.id.setDriveModeContainer:
		case R.id.setBurstSpeedContainer:
		case R.id.setFocusSpeedContainer:
		case R.id.setRecordModeContainer:
		case R.id.setRecordTlIntervalContainer:
			// These rows, and the continuous AF row through the fall-through above, are enabled
			// unless the camera marks their config read-only.
			RelativeLayout containerView = (RelativeLayout) findViewById(containerIdInteger);
			if(config.mIsReadOnly){
				enableRelativeLayoutAndChilddren(containerView, false);
			}else{
				enableRelativeLayoutAndChilddren(containerView, true);
			}
			break;
		// Focus method: MF disables the AF mode row, and any other value enables it. Neither the
		// focus row nor the AF mode row gets a read-only check.
		case R.id.setMethodContainer:
			RelativeLayout afModeContainer = (RelativeLayout) findViewById(mConfigKeyContainerMap.get("af_mode"));
			if(config.mCurrentValue.equals("MF")){
				enableRelativeLayoutAndChilddren(afModeContainer, false);
			}else{
				enableRelativeLayoutAndChilddren(afModeContainer, true);
			}
			break;
		// Shutter speed: only "Auto" enables the maximum exposure row, and any other value
		// disables it. The max_exp row has no case here, so its own read-only flag does not change
		// its enabled state.
		case R.id.setShutterSpeedContainer:
			RelativeLayout maxExposureTimeContainer = (RelativeLayout) findViewById(mConfigKeyContainerMap.get("max_exp"));
			if(config.mCurrentValue.equals("Auto")){
				enableRelativeLayoutAndChilddren(maxExposureTimeContainer, true);
			}else{
				enableRelativeLayoutAndChilddren(maxExposureTimeContainer, false);
			}
			
			break;
		default:
			break;
		}
		
		
	}
	
	/**
	 * Picks a formatter by key and writes the localized value into the row's TextView. Keys
	 * without a formatter, such as photosize and lens_focus_spd, show the raw value. Keys without
	 * a TextView are skipped.
	 */
	private void updateUiByConfig(CameraConfig config){
		if(config == null){
			return;
		}
		
		TextView textView = mConfigKeyTextviewMap.get(config.mKey);
		if(textView != null){
			if(config.mKey.equals("movfmt")){
				textView.setText(formatLocalMovieFmt(config.mCurrentValue));
			} else if(config.mKey.equals("focus")){
				textView.setText(formatLocaleFocusMethod(config.mCurrentValue));
			}else if(config.mKey.equals("af_mode")){
				textView.setText(formatLocaleAfMode(config.mCurrentValue));
			}else if(config.mKey.equals("record_mode")){
				textView.setText(formatLocalRecordMode(config.mCurrentValue));
			}else if(config.mKey.equals("record_tl_interval")){
				textView.setText(formatLocalSeconds(config.mCurrentValue));
			}else if(config.mKey.equals("caf")){
				textView.setText(getEnableString(config.mCurrentValue));
			}else if(config.mKey.equals("caf_range")){
				textView.setText(formatLocaleCafRange(config.mCurrentValue));
			}else if(config.mKey.equals("caf_sens")){
				textView.setText(formatLocaleCafSensitivity(config.mCurrentValue));
			}else if(config.mKey.equals("shutter_angle")){
				textView.setText(formatLocaleAuto(config.mCurrentValue));
			}else if(config.mKey.equals("photo_q")){
				textView.setText(formatLocalePhotoQuality(config.mCurrentValue));
			}else if(config.mKey.equals("drive_mode")){
				textView.setText(formatLocaleStringForDriveMode(config.mCurrentValue));
			}else if(config.mKey.equals("shutter_spd")
					|| config.mKey.equals("max_exp")){
				textView.setText(formatLocalMaxExposureTime(config.mCurrentValue));
			}else if(config.mKey.equals("burst_spd")){
				textView.setText(formatLocalBurstSpd(config.mCurrentValue));
			}else if(config.mKey.equals("split_duration")){
				textView.setText(formatLocalSplitDuration(config.mCurrentValue));
			}else{
				textView.setText(config.mCurrentValue);
			}
        }
	}
	
	/**
	 * Every registered row shares this listener and identifies itself by the key set as its tag.
	 * drive_mode and record_tl_interval open their own screens for a result without consulting
	 * mConfigList. Other keys use the first matching list entry, so tapping a row whose config
	 * failed to load is only logged.
	 */
	private View.OnClickListener mConfigOnClickListener = new View.OnClickListener() {
	
		@Override
		public void onClick(View v) {
			String key = (String)v.getTag();
			if(key == null){
				return;
			}
			
			CameraConfig clickConfig = null;
			
			if(key.equals("drive_mode")){
				Intent intent = new Intent(mContext, DriveModeActivity.class);
				intent.putExtra(DriveModeActivity.KEY_INTENT_NEW_API, mUseNewApiGetDriveMode);
				AppActiveUtils.startActivityForResult(mContext, intent, KEY_INTENT_DRIVE_MODE_REQUEST_CODE);
			}else if(key.equals("record_tl_interval")){
				Intent intent = new Intent(mContext, RecordTimelapseActivity.class);
				AppActiveUtils.startActivityForResult(mContext, intent, KEY_INTENT_RECORD_TIMELAPSE_REQUEST_CODE);
			}else{
				for(int i = 0; i < mConfigList.size(); i++){
					if(key.equals(mConfigList.get(i).mKey)){
						clickConfig = mConfigList.get(i);
						break;
					}
				}
				
				if(clickConfig == null){
					Log.d(TAG, "config not found for key:" + key);
					return;
				}
				
				// mType 1 opens the in-place choice list; mType 2 hands the config to MainStatus
				// and closes this screen; any other type does nothing.
				if(clickConfig.mType == 1){
					showChoiceOptionDialog(clickConfig);
				}else if(clickConfig.mType == 2){
					MainStatus.getSharedMainStatus().setmConfigToBeShow(clickConfig);
					finish();
				}else{
					return;
				}
				
				Log.d(TAG, "key: " + key);
			}
		}
	};
	
	/**
	 * Used when the camera info can't be read, and skipped while paused. It cancels all pending
	 * requests, replaces any open alert and shows a non-cancelable dialog whose OK closes the
	 * activity. A non-zero errorCode selects the HttpError message; otherwise both branches show
	 * the generic request-failed text.
	 */
	private void AlertError(int errorCode, int statusCode){
		if(mActivityPause){
			return;
		}
		
		mCameraController.cancelAllRequest();
		
		if(mAlertDialog != null){
			mAlertDialog.dismiss();
		}
		
		if(errorCode != 0){
			Log.d(TAG, "alert error>>" + HttpError.getMsg(errorCode));
		}
		CustomDialogBuilder dialog = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
		dialog.setTitle(R.string.home_alert_title_error);
		if(errorCode != 0){
			dialog.setMessage(HttpError.getMsgResId(errorCode));
		}else{
			if(statusCode != 200){
				dialog.setMessage(R.string.home_alert_msg_request_failed);
			}else{
				dialog.setMessage(R.string.home_alert_msg_request_failed);
			}
		}
		
		dialog.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.setCancelable(false);
		mAlertDialog = dialog.show();
		
	}
	
	
	
    /**
     * Lists the choices of one config for the choice dialog. It holds the config's own mChoices
     * list, and a successful set changes that same config object through updateConfig, because the
     * clicked config was taken from mConfigList.
     */
    private class ConfigChoicesAdapter extends BaseAdapter {
    	ArrayList<String> mList;
    	CameraConfig mConfig;
    	
        public ConfigChoicesAdapter(Context context, CameraConfig config) {
            super();
            mConfig = config;
            mList = mConfig.mChoices;
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given and formats each choice with the same per-key
         * formatter as the row text. The checkmark image shows only on the choice that equals the
         * config's current value, by exact case-sensitive match.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	if(convertView == null){
        		convertView = mInflater.inflate(R.layout.setting_dialog_item, parent, false);
        	}
        	
        	TextView nameTextView = (TextView) convertView.findViewById(R.id.setingTvItemName);
        	ImageView valueTextView = (ImageView) convertView.findViewById(R.id.setingTvItemValue);
        	
        	String choiceValue = mList.get(position);
        	
        	if(mConfig.mKey.equals("movfmt")){
        		nameTextView.setText(formatLocalMovieFmt(choiceValue));
			}else if(mConfig.mKey.equals("focus")){
				nameTextView.setText(formatLocaleFocusMethod(choiceValue));
			}else if(mConfig.mKey.equals("af_mode")){
				nameTextView.setText(formatLocaleAfMode(choiceValue));
			}else if(mConfig.mKey.equals("record_mode")){
				nameTextView.setText(formatLocalRecordMode(choiceValue));
			}else if(mConfig.mKey.equals("caf")){
				nameTextView.setText(getEnableString(choiceValue));
			}else if(mConfig.mKey.equals("caf_range")){
				nameTextView.setText(formatLocaleCafRange(choiceValue));
			}else if(mConfig.mKey.equals("caf_sens")){
				nameTextView.setText(formatLocaleCafSensitivity(choiceValue));
			}else if(mConfig.mKey.equals("shutter_angle")){
				nameTextView.setText(formatLocaleAuto(choiceValue));
			}else if(mConfig.mKey.equals("photo_q")){
				nameTextView.setText(formatLocalePhotoQuality(choiceValue));
			}else if(mConfig.mKey.equals("shutter_spd")
					|| mConfig.mKey.equals("max_exp")){
				nameTextView.setText(formatLocalMaxExposureTime(choiceValue));
			}else if(mConfig.mKey.equals("burst_spd")){
				nameTextView.setText(formatLocalBurstSpd(choiceValue));
			}else if(mConfig.mKey.equals("split_duration")){
				nameTextView.setText(formatLocalSplitDuration(choiceValue));
			}else{
				nameTextView.setText(choiceValue);
			}
        	
        	String currentValue = mConfig.mCurrentValue;
        	if(currentValue.equals(choiceValue)){
        		valueTextView.setVisibility(View.VISIBLE);
        	}else{
        		valueTextView.setVisibility(View.INVISIBLE);
        	}
        	
        	// The raw choice is stored as the tag, so the click handler sends the camera value
        	// rather than the localized label.
        	convertView.setTag(choiceValue);
        	convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String value = (String) v.getTag();
					
					// A reply counts as success only when the request has no error, HTTP 200 and a
					// returned Integer of 0; the local value is then updated and the dialog closes
					// through updateConfig. Any other outcome shows the dismissable update alert
					// and closes the dialog.
					mCameraController.setConfig(mConfig.mKey, value, new CameraController.CameraRequestListener() {
						@Override
						public void OnRequestFinish(int errorCode, int statusCode, Object obj) {
							if(errorCode == 0 && statusCode == 200 && obj != null){
								int setResult = (Integer)obj;
								if(setResult == 0){
									updateConfig(mConfig.mKey, value);
									
									// A shutter speed change also updates max_exp's read-only
									// flag: "Auto" clears it and any other value sets it.
									if(mConfig.mKey.equals("shutter_spd")){
										if(value.equals("Auto")){
											updateConfigRO("max_exp", false);
										}else{
											updateConfigRO("max_exp", true);
										}
									}
									
								}else{
									AlertUpdateDialog(errorCode, statusCode, -1);
									hideOptionDialog();
								}
							}else{
								AlertUpdateDialog(errorCode, statusCode, -1);
								hideOptionDialog();
							}
						}
					});
				}
			});
        	
            return convertView;
        }
    }
    
    /**
     * Builds the choice dialog from the setting_dialog_config layout and titles it with the
     * localized key. It is kept in mOptionDialog so hideOptionDialog can close it after a set. The
     * dialog window gets FLAG_FULLSCREEN in either orientation.
     */
    private void showChoiceOptionDialog(CameraConfig config){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
    	View view = mInflater.inflate(R.layout.setting_dialog_config, null);
    	
    	builder.setView(view);
    	ListView listView = (ListView) view.findViewById(R.id.setingDialogList);
    	TextView titleView = (TextView) view.findViewById(R.id.setingDialogTvTitle);
    	titleView.setText(formatLocaleStringForConfigKey(config.mKey));
    	listView.setAdapter(new ConfigChoicesAdapter(this, config));
    	
    	mOptionDialog = builder.create();
    	mOptionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	mOptionDialog.show();
    }

    /**
     * Applies a value locally after the camera accepted it or a child screen returned one. Every
     * entry with the key is changed, covering the two drive_mode entries the old API can produce;
     * then all rows are redrawn and the choice dialog closes. While paused it returns before any
     * of this, leaving the dialog open.
     */
    private void updateConfig(String key, final String value){
    	if(mActivityPause){
    		return;
    	}
    	
    	if(mConfigList != null){
    		for(int i = 0; i < mConfigList.size(); i++){
    			CameraConfig config = mConfigList.get(i);
    			if(config.mKey.equals(key)){
    				config.mCurrentValue = value;
    			}
    		}
    		
    		refreshUi();
    	}		
		
		hideOptionDialog();
    }
    
    /**
     * Sets the read-only flag on every entry with the key and redraws all rows. It does not close
     * the choice dialog and does nothing while paused.
     */
    private void updateConfigRO(String key, final boolean readOnly){
    	if(mActivityPause){
    		return;
    	}
    	
    	if(mConfigList != null){
    		for(int i = 0; i < mConfigList.size(); i++){
    			CameraConfig config = mConfigList.get(i);
    			if(config.mKey.equals(key)){
    				config.mIsReadOnly = readOnly;
    			}
    		}
    		
    		refreshUi();
    	}
    }
    
    /**
     * Nulling the field after dismissing makes a second call do nothing.
     */
    private void hideOptionDialog(){
		if(mOptionDialog != null){
			mOptionDialog.dismiss();
			mOptionDialog = null;
		}
    }
    
	/**
	 * Shown when a setting change fails. Unlike AlertError, it leaves pending requests running,
	 * can be cancelled, and its OK only dismisses it. A drawableId other than -1 becomes the
	 * message resource with no title; both callers here pass -1, which gives the error title with
	 * an HttpError or request-failed message.
	 */
	private void AlertUpdateDialog(int errorCode, int statusCode, int drawableId){
		if(mActivityPause){
			return;
		}
		
		if(mAlertDialog != null){
			mAlertDialog.dismiss();
		}
		
		if(errorCode != 0){
			Log.d(TAG, "alert error>>" + HttpError.getMsg(errorCode));
		}
		CustomDialogBuilder dialog = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
		
		if(drawableId != -1){
			dialog.setMessage(drawableId);
		}else{
			dialog.setTitle(R.string.home_alert_title_error);	
			if(errorCode != 0){
				dialog.setMessage(HttpError.getMsgResId(errorCode));
			}else{
				if(statusCode != 200){
					dialog.setMessage(R.string.home_alert_msg_request_failed);
				}else{
					dialog.setMessage(R.string.home_alert_msg_request_failed);
				}
			}
		}

		dialog.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setCancelable(true);
		mAlertDialog = dialog.show();
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onActivityResult runs before onResume when returning from a child screen, so the pause
		// flag is cleared here first; otherwise updateConfig would return without applying the
		// value.
		mActivityPause = false;
		// A drive-mode result with a non-empty value is stored and redrawn; an empty or missing
		// value returns before setting mComeFromDriveMode, so the next resume reloads everything.
		// Cancelled results also leave the flag false.
		if(requestCode == KEY_INTENT_DRIVE_MODE_REQUEST_CODE && resultCode == RESULT_OK){
			String value = data.getStringExtra(DriveModeActivity.KEY_INTENT_SELECT_VALUE);
			if(value == null || value.equals("")){
				return;
			}
			updateConfig("drive_mode", value);
			
			mComeFromDriveMode = true;
		}else if(requestCode == KEY_INTENT_RECORD_TIMELAPSE_REQUEST_CODE && resultCode == RESULT_OK){
			// The interval arrives as an int and is stored as its string, e.g. 5 becomes "5" and
			// is shown through formatLocalSeconds. A missing value (-1) still sets the flag, so
			// the next resume skips the reload.
			int intValue = data.getIntExtra(RecordTimelapseActivity.INTENT_KEY_RECORD_TL_INTERVAL_CURRENT_VALUE, -1);
			if(intValue == -1){
				mComeFromDriveMode = true;
				return;
			}
			updateConfig("record_tl_interval", String.valueOf(intValue));
			mComeFromDriveMode = true;
		}
	}
		
	/**
	 * Title for the choice dialog, matched on the key case-insensitively; an unknown key returns
	 * the key itself and null returns null.
	 */
	private String formatLocaleStringForConfigKey(String key){
		if(key == null){
			return null;
		}else{
			if(key.equalsIgnoreCase("movfmt")){
				return getString(R.string.eagle_config_k_mov_format);
			}else if(key.equalsIgnoreCase("focus")){
				return getString(R.string.eagle_config_k_method);
			}else if(key.equalsIgnoreCase("af_mode")){
				return getString(R.string.eagle_config_k_af_mode);
			}else if(key.equalsIgnoreCase("record_mode")){
				return getString(R.string.eagle_config_k_record_mode);
			}else if(key.equalsIgnoreCase("caf")){
				return getString(R.string.eagle_config_k_continue_af);
			}else if(key.equalsIgnoreCase("caf_range")){
				return getString(R.string.eagle_caf_range);
			}else if(key.equalsIgnoreCase("caf_sens")){
				return getString(R.string.eagle_caf_sensitivity);
			}else if(key.equalsIgnoreCase("shutter_angle")){
				return getString(R.string.eagle_config_k_shutter_angle);
			}else if(key.equalsIgnoreCase("photosize")){
				return getString(R.string.eagle_config_k_photo_size);
			}else if(key.equalsIgnoreCase("photo_q")){
				return getString(R.string.eagle_config_k_qutlity);
			}else if(key.equalsIgnoreCase("shutter_spd")){
				return getString(R.string.eagle_config_k_shutter_speed);
			}
			else if(key.equalsIgnoreCase("max_exp")){
				return getString(R.string.eagle_config_k_max_exposure_time);
			}
			else if(key.equalsIgnoreCase("burst_spd")){
				return getString(R.string.eagle_config_k_burst_spd);
			}
			else if(key.equalsIgnoreCase("lens_focus_spd")){
				return getString(R.string.eagle_config_k_focus_spd);
			}else if(key.equalsIgnoreCase("split_duration")){
				return getString(R.string.eagle_config_k_split_duration);
			}else{
				return key;
			}
		}
		
	}
	
	/**
	 * Values containing "min" keep the text before the first "m" and add the localized minute
	 * unit, e.g. "10min" becomes "10" plus that unit. Other values are returned unchanged, and
	 * null or empty values show the unknown text.
	 */
	private String formatLocalSplitDuration(String value) {
		if (TextUtils.isEmpty(value)) {
			return getString(R.string.common_unknwon);
		} else {
			if (value.contains("min")) {
				return value.substring(0, value.indexOf("m")) + getString(R.string.setting_time_minute);
			}
		}

		return value;
	}
	
	/**
	 * Only WVGA, in any case, gets a localized label; other formats are shown as they are, and
	 * null or empty shows the unknown text.
	 */
	private String formatLocalMovieFmt(String movieFmt){
		if(movieFmt == null || movieFmt.equals("")){
			return getString(R.string.common_unknwon);
		}else{
			if(movieFmt.equalsIgnoreCase("WVGA")){
				return getString(R.string.eagle_config_movie_format_wvga_p30);
			}
			return movieFmt;
		}
	}
	
	/**
	 * Matches MF and AF case-insensitively; null or empty returns null, and other values pass
	 * through unchanged.
	 */
	private String formatLocaleFocusMethod(String focusMethod){
		if(focusMethod == null || focusMethod.equals("")){
			return null;
		}else{
			if(focusMethod.equalsIgnoreCase("MF")){
				return getString(R.string.eagle_config_focus_method_mf);
			}else if(focusMethod.equalsIgnoreCase("AF")){
				return getString(R.string.eagle_config_focus_method_af);
			}
			
			return focusMethod;
		}
	}
	
	/**
	 * Matches Normal, Selection and Face with exact case; any other value is returned as it is.
	 */
	private String formatLocaleAfMode(String afMode){
		if(afMode.equals("Normal")){
			return getString(R.string.eagle_config_af_mode_normal);
		}else if(afMode.equals("Selection")){
			return getString(R.string.eagle_config_af_mode_selection);
		}else if(afMode.equals("Face")){
			return getString(R.string.eagle_config_af_mode_face);
		}
		
		return afMode;
	}
	
	
	/**
	 * Matches Normal and Timelapse case-insensitively; other values are returned as they are.
	 */
	private String formatLocalRecordMode(String recordMode){
		if(recordMode.equalsIgnoreCase("Normal")){
			return getString(R.string.eagle_record_mode_normal);
		}else if(recordMode.equalsIgnoreCase("Timelapse")){
			return getString(R.string.eagle_record_mode_timelapse);
		}
		
		return recordMode;
	}
	
	/**
	 * Matches Far, Near and Normal with exact case; null or empty returns null.
	 */
	private String formatLocaleCafRange(String range){
		if(range == null || range.equals("")){
			return null;
		}else{
			if(range.equals("Far")){
				return getString(R.string.eagle_config_caf_range_far);
			}else if(range.equals("Near")){
				return getString(R.string.eagle_config_caf_range_near);
			}else if(range.equals("Normal")){
				return getString(R.string.eagle_config_caf_range_normal);
			}
			return range;
		}
	}
	
	/**
	 * Matches High, Middle and Low with exact case; null or empty returns null.
	 */
	private String formatLocaleCafSensitivity(String  sensitivity){
		if(sensitivity == null || sensitivity.equals("")){
			return null;
		}else{
			if(sensitivity.equals("High")){
				return getString(R.string.eagle_config_caf_sensitivity_high);
			}else if(sensitivity.equals("Middle")){
				return getString(R.string.eagle_config_caf_sensitivity_middle);
			}else if(sensitivity.equals("Low")){
				return getString(R.string.eagle_config_caf_sensitivity_low);
			}
			
			return sensitivity;
		}
	}
	
	/**
	 * Used for shutter angle: only Auto, in any case, is localized.
	 */
	private String formatLocaleAuto(String auto){
		if(auto == null || auto.equals("")){
			return null;
		}else{
			if(auto.equalsIgnoreCase("Auto")){
				return getString(R.string.eagle_config_auto);
			}
			return auto;
		}
	}
	
	/**
	 * Matches the four quality names case-insensitively, including the full string "JPEG + RAW"
	 * with its spaces; others pass through unchanged.
	 */
	private String formatLocalePhotoQuality(String quality){
		if(quality == null || quality.equals("")){
			return null;
		}else{
			if(quality.equalsIgnoreCase("Basic")){
				return getString(R.string.eagle_config_photo_quality_basic);
			}else if(quality.equalsIgnoreCase("Fine")){
				return getString(R.string.eagle_config_photo_quality_fine);
			}else if(quality.equalsIgnoreCase("S.Fine")){
				return getString(R.string.eagle_config_photo_quality_s_fine);
			}else if(quality.equalsIgnoreCase("JPEG + RAW")){
				return getString(R.string.eagle_config_photo_quality_jpeg_raw);
			}
			return quality;
		}
	}
	
	
	/**
	 * Matches single, continuous, time_lapse and self_timer case-insensitively, which covers the
	 * values made by useOldApiGetDriveMode and refreshUi's single fallback. Unlike the other
	 * formatters, any other value shows the unknown text rather than the raw value.
	 */
	private String formatLocaleStringForDriveMode (String key) {
		if (key == null) {
			return null;
		}

		if (key.equalsIgnoreCase("single")) {
			return getString(R.string.setting_drive_mode_single);
		} else if (key.equalsIgnoreCase("continuous")) {
			return getString(R.string.setting_drive_mode_continuous);
		} else if (key.equalsIgnoreCase("time_lapse")) {
			return getString(R.string.setting_drive_mode_time_lapse);
		} else if (key.equalsIgnoreCase("self_timer")) {
			return getString(R.string.eagle_config_k_drive_mode_self_timer);
		}
		return getString(R.string.common_unknwon);
	}
	
	/**
	 * "1" reads as enabled and "0" as disabled; any other value is shown unchanged.
	 */
	private String getEnableString(String value){
		if(value.equals("1")){
			return getString(R.string.eagle_config_enable);
		}else if(value.equals("0")){
			return getString(R.string.eagle_config_disable);
		}
		
		return value;
	}

	/**
	 * Appends the localized seconds unit, e.g. "5" becomes "5" plus that unit; null or empty shows
	 * the unknown text.
	 */
	private String formatLocalSeconds(String time){
		if(time == null || time.equals("")){
			return getString(R.string.common_unknwon);
		}else{
			return time + getString(R.string.setting_time_seconds);
		}
	}
	
	/**
	 * Shared by shutter_spd and max_exp. "Auto" in any case uses the eagle_v_wb_auto string, and
	 * other values are shown as they are.
	 */
	private String formatLocalMaxExposureTime(String key) {
		if (key == null || key.equals("")) {
			return getString(R.string.common_unknwon);
		}

		if (key.equalsIgnoreCase("Auto")) {
			return getString(R.string.eagle_v_wb_auto);
		}
		
		return key;
	}

	/**
	 * Matches L, L1, M and H case-insensitively against the whole value, so "L1" never takes the L
	 * branch.
	 */
	private String formatLocalBurstSpd(String key) {
		if (key == null || key.equals("")) {
			return getString(R.string.common_unknwon);
		}

		if (key.equalsIgnoreCase("L")) {
			return getString(R.string.eagle_config_burst_low);
		} else if (key.equalsIgnoreCase("L1")) {
			return getString(R.string.eagle_config_burst_low_1);
		} else if (key.equalsIgnoreCase("M")) {
			return getString(R.string.eagle_config_burst_middle);
		} else if (key.equalsIgnoreCase("H")) {
			return getString(R.string.eagle_config_burst_height);
		}
		
		return key;
	}
	
	/**
	 * Reached from the back key, the AlertError OK button and mType 2 clicks; AppActiveUtils is
	 * told before Activity.finish runs.
	 */
	@Override
	public void finish() {
		AppActiveUtils.finish("CameraSettingActivity");
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Empties both key maps built in setupUi before the activity is torn down.
		mConfigKeyTextviewMap.clear();
		mConfigKeyContainerMap.clear();
		super.onDestroy();
	}
}
