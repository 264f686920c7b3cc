/*
 * Shows and edits the settings for a live stream: video encoding options read from and written to
 * a camera through CameraController, the replay and published flags kept in EagleSharedReference,
 * and the Weibo account used for the stream. Each onResume reads the stored flags and token, then
 * opens a camera session, fetches camera info and calls loadCameraConfig, whose asynchronous
 * callbacks fill mConfigList. refreshUi draws every loaded entry into the row that setupUiSubitem
 * mapped to its key. Tapping a row opens a choice list built by ConfigChoicesAdapter. A chosen
 * value is sent with setConfig, and only after the camera accepts it does updateConfig store it
 * and redraw. In normal mode resolution and bitrate are merged into four quality presets, while
 * developer mode exposes the raw camera keys; Weibo login goes through SsoHandler, and the profile
 * avatar is downloaded and cached as a file named after the screen name.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraController.CameraRequestListener;
import com.nordevik.httplib.HttpError;
import com.nordevik.live.LiveErrorMsgUtils;
import com.nordevik.live.authorize.AccessTokenKeeper;
import com.nordevik.live.controller.LiveController;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.Utils;
import com.iv.ant.AntAgent;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveWbSettingActivity extends Activity implements OnClickListener {
	private static final String TAG = LiveWbSettingActivity.class.getName();
	
	/**
	 * Replay and published flags are stored as these strings in shared preferences. The published
	 * values run opposite to replay: "0" means public there, while "0" means no replay here.
	 */
	public static final String LIVE_WEIBO_REPLAY_YES = "1";
	public static final String LIVE_WEIBO_REPLAY_NO = "0";
	public static final String LIVE_WEIBO_PUBLISHED_PUBLIC = "0";
	public static final String LIVE_WEIBO_PUBLISHED_ONLY_ME = "1";
	
	/**
	 * Key of a local-only entry in mConfigList for the published visibility; it is never sent to
	 * the camera, and the row listener intercepts it before any config lookup.
	 */
	private static final String kConfigKeyPublished = "published";

	/** Quality config	 */
	// Extreme
	public static final String VIDEO_QUALITY_UHD = "UHD";
	/**
	 * Each quality preset pairs a sec_resolution value with a sec_bitrate value. HD, SD and SMOOTH
	 * all use WVGAP30 and differ only in bitrate, so initNormalBitrate tells them apart by bitrate
	 * alone.
	 */
	public static final String VIDEO_QUALITY_UHD_RESOLUTION = "720P30";
	public static final String VIDEO_QUALITY_UHD_BITRATE = "1000000";
	// high
	public static final String VIDEO_QUALITY_HD = "HD";
	public static final String VIDEO_QUALITY_HD_RESOLUTION = "WVGAP30";
	public static final String VIDEO_QUALITY_HD_BITRATE = "1000000";
	// standard
	public static final String VIDEO_QUALITY_SD = "SD";
	public static final String VIDEO_QUALITY_SD_RESOLUTION = "WVGAP30";
	public static final String VIDEO_QUALITY_SD_BITRATE = "800000";
	// smooth
	public static final String VIDEO_QUALITY_SMOOTH = "SMOOTH";
	public static final String VIDEO_QUALITY_SMOOTH_RESOLUTION = "WVGAP30";
	public static final String VIDEO_QUALITY_SMOOTH_BITRATE = "500000";
	
	
	
	/**
	 * Preference store for the replay and published flags, developer mode, and the cached Weibo
	 * screen name and avatar URL.
	 */
	private EagleSharedReference mReference;
	
	private Context mContext;
	private Dialog mDialog;
	private LayoutInflater mInflater;
	private ProgressDialog mProgressDialog;
	private AlertDialog mOptionDialog;
	/**
	 * Either LIVE_WEIBO_REPLAY_YES or LIVE_WEIBO_REPLAY_NO once toggled; isReplay treats any other
	 * stored value as no replay.
	 */
	private String mReplay;
	private LiveController mLiveController;
	private CameraController mCameraController;
	/**
	 * True between onPause and the next onResume. Dialog, toast and updateConfig code returns
	 * early while it is set, so callbacks that arrive while paused leave the views alone.
	 */
	private boolean mActivityPause;
	/**
	 * Loaded in loadCameraConfig rather than onResume, so it is filled in only after the camera
	 * session opens.
	 */
	private String mPublished;

	private ImageView mReplaySelectIv;
	/**
	 * Both maps are filled by setupUiSubitem and keyed by config key. refreshUi,
	 * updateEnableByConfig and disableLayoutReqFail find a row's text and container through them.
	 */
	private HashMap<String, TextView> mConfigKeyTextviewMap;
	private HashMap<String, Integer> mConfigKeyContainerMap;

	/**
	 * Configs loaded for this resume, with the published entry first and camera entries appended
	 * in the order their callbacks finish. loadCameraConfig clears the list on each resume.
	 */
	private ArrayList<CameraConfig> mConfigList;
	/**
	 * Used only by AlertErrorDialog for session failures; it is kept apart from mDialog, which the
	 * other dialogs share.
	 */
	private AlertDialog mAlertDialog;

	/** weibo **/
	private Oauth2AccessToken mAccessToken;
	private AccessTokenKeeper mAccessKeeper;
	private String mScreenName;
	/**
	 * The avatar URL and screen name come from preferences or getUserShow. The screen name also
	 * names the cached image file, so it must match between download and revoke.
	 */
	private String mUserImgDownloadUrl;
	private Bitmap mUserBitmap;
	private DownloadImgTask mDownloadImgTask;

	private View mDeveloperContainer;
	private View mAuthContainer;
	private View mReplayContainer;
	private ImageView mUserImgIv;
	private TextView mUserNameTv;
	private TextView mWeiboStatusTv;
	private WeiboAuth mWeiboAuth;
	private SsoHandler mSsoHandler;
	/**
	 * Read from preferences on every onResume; it decides which config requests loadCameraConfig
	 * makes and how resolution choices are handled.
	 */
	private boolean isDeveloperMode;

	/**
	 * Creates the shared controllers and the key maps before setUpUI, because setupUiSubitem
	 * writes into those maps while it binds the rows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		mInflater = getLayoutInflater();
		mAccessKeeper = AccessTokenKeeper.getInstance(mContext);
		getActionBar().setDisplayShowHomeEnabled(false);
		mReference = EagleSharedReference.getSharedReference(mContext);
		mLiveController = LiveController.getInstance();
		mCameraController = CameraController.getSharedCameraController();
		mProgressDialog = new ProgressDialog(this, R.style.AlertDialogCustom);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mConfigKeyTextviewMap = new HashMap<String, TextView>();
		mConfigKeyContainerMap = new HashMap<String, Integer>();
		mConfigList = new ArrayList<CameraConfig>();

		setUpUI();	
	}

	/**
	 * Binds the eight config rows to mConfigOnClickListener through their key tags. The replay and
	 * auth rows go to this activity's own onClick, and the developer rows start hidden or shown in
	 * onResume.
	 */
	private void setUpUI() {
		setContentView(R.layout.activity_live_weibo_setting);

		setupUiSubitem("sec_resolution", R.id.setResolutionContainer, R.id.setResolutionTv);
		setupUiSubitem("sec_rotate", R.id.setRotationContainer, R.id.setRotationTv);
		setupUiSubitem("sec_rate_control", R.id.setRateControlContainer, R.id.setRateControlTv);
		setupUiSubitem("movfmt", R.id.setFpsContainer, R.id.setFpsTv);
		setupUiSubitem("sec_bitrate", R.id.setBitrateContainer, R.id.setBitrateTv);
		setupUiSubitem("sec_gop_m", R.id.setGopMContainer, R.id.setGopMTv);
		setupUiSubitem("sec_gop_n", R.id.setGopNContainer, R.id.setGopNTv);
		setupUiSubitem(kConfigKeyPublished, R.id.setPublishContainer, R.id.setPublishedTv);
		mReplayContainer = findViewById(R.id.setReplayContainer);
		mReplayContainer.setOnClickListener(this);
		mReplaySelectIv = (ImageView)findViewById(R.id.replaySelectIv);
		mDeveloperContainer = findViewById(R.id.developerContainer);
		mAuthContainer = findViewById(R.id.weiboAuthContainer);
		mAuthContainer.setOnClickListener(this);
		mUserImgIv = (ImageView)findViewById(R.id.weiboUserImgIv);
		mUserNameTv = (TextView)findViewById(R.id.weiboUserNameTv);
		mWeiboStatusTv = (TextView)findViewById(R.id.weiboAuthTv);
	}

	/**
	 * Tags the container with the key so the shared listener can look up its config. A textviewId
	 * of -1 stores a null TextView, which updateUiByConfig then skips. The TextView is also
	 * returned to the caller.
	 */
	private TextView setupUiSubitem(String key, int containerId,
			int textviewId) {
		View container = findViewById(containerId);
		container.setTag(key);
		container.setOnClickListener(mConfigOnClickListener);
		TextView tv = null;
		if(textviewId != -1){
			tv = (TextView)findViewById(textviewId);
		}         
		mConfigKeyTextviewMap.put(key, tv);
		mConfigKeyContainerMap.put(key, containerId);

		return tv;
	}

	/**
	 * Finds the tapped row's config in mConfigList by its tag. A row whose config has not loaded
	 * yet only logs. Only type 1 configs, which are choice lists, open a dialog; range configs for
	 * bitrate and GOP are converted to type 1 while loading.
	 */
	private OnClickListener mConfigOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String key = (String)v.getTag();
			if(key == null) {
				return;
			}
			
			// The published row has no camera config, so it is handled before the list lookup.
			if(key.equals(kConfigKeyPublished)){
				showPublishedDialog();
				return;
			}

			CameraConfig targetConfig = null;
			for(int i = 0; i < mConfigList.size(); i++){
				if(key.equals(mConfigList.get(i).mKey)){
					targetConfig = mConfigList.get(i);
					break;
				}
			}
			if(targetConfig == null){
				Log.d(TAG, "config not found for key:" + key);
				return;
			}

			if(targetConfig.mType == 1){
				showChoiceOptionDialog(targetConfig);
				Log.d(TAG, "key: " + key);
			}
		}
	};

	/**
	 * Confirm action of the authorize prompt: start login or refresh the profile, then close the
	 * prompt.
	 */
	private View.OnClickListener mAuthListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			checkAuth();
			mDialog.dismiss();
		}
	};
	/**
	 * Confirm action of the revoke prompt. The prompt closes at once, while the progress dialog
	 * stays up until the revoke response is handled. The callback uses the subThread helpers,
	 * which post view work through runOnUiThread.
	 */
	private View.OnClickListener mCancelAuthListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showProgressDialog(R.string.live_weibo_auth_revoking);
			mLiveController.revokeAuth(mAccessToken.getToken(), new LiveController.OnLiveEventListener() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// getBoolean throws JSONException when "result" is missing or not a
						// boolean. That sends control to the catch branch, which clears the local
						// login as well.
						response.getBoolean("result");
						String result = response.getString("result");
						// The cached avatar file is removed once the response parses, before the
						// result is checked.
						String path = FileUtils.getWbStoragePath();
						File file = new File(path, mScreenName + ".JPG");
						if(file.exists()) {
							file.delete();
						}
						// On success the stored token and the cached name and URL are cleared, so
						// the next onResume shows the signed-out state and does not fetch a
						// profile.
						if(result.equals("true")){
							mAccessKeeper.clear();
							mAccessToken = null;
							mScreenName = "";
							mUserImgDownloadUrl = "";
							mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_USER_SHOW_SCREEN_NAME, "");
							mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_USER_SHOW_IMG_URL, "");
							subThreadRefreshUi();
						}else{
							subThreadShowToast("Revoke Authorization fail");
						}
					} catch (JSONException e) {
						// When the response cannot be parsed, the local login is still dropped,
						// and an error message built from the response is shown.
						e.printStackTrace();
						mAccessKeeper.clear();
						mAccessToken = null;
						mScreenName = "";
						mUserImgDownloadUrl = "";
						mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_USER_SHOW_SCREEN_NAME, "");
						mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_USER_SHOW_IMG_URL, "");
						subThreadRefreshUi();
						String responseMsg = getErrorMsg(response);
						subThreadShowToast(responseMsg);
					} finally {
						// Runs on both paths, so the revoking progress dialog is always hidden
						// once a response arrives.
						subThreadHideProgress();
					}
				}
			});

			mDialog.dismiss();
		}
	};

	/**
	 * Reloads stored state, then chooses how to show the user. With a cached name and URL but no
	 * bitmap in memory, DownloadImgTask runs; it reads the disk copy first. If either cached value
	 * is empty, the profile is fetched again. The camera configs are reloaded after that.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mActivityPause = false;

		mReplay = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_REPLAY);
		isDeveloperMode = mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_WEIBO_LIVE_DEVELOPER_MODE);
		mAccessToken = mAccessKeeper.readAccessToken();
		mDeveloperContainer.setVisibility(isDeveloperMode ? View.VISIBLE : View.GONE);
		if(mAccessToken != null && mAccessToken.isSessionValid()) {
			mScreenName = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_USER_SHOW_SCREEN_NAME);
			mUserImgDownloadUrl = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_USER_SHOW_IMG_URL);
			// Both cached strings must be non-empty. For example, a stored URL with an empty name
			// still goes through getUserShow.
			if(mUserImgDownloadUrl.length() >= 1 && mScreenName.length() >= 1) {
				if(mUserBitmap == null)
				{
					mDownloadImgTask = new DownloadImgTask();
	        		mDownloadImgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUserImgDownloadUrl, mScreenName);
				}
			}else{
				getUserShow();
			}
		}
		AntAgent.onResume(this);
		AppActiveUtils.onActivityResume(TAG);
		// Each resume reopens the camera session and rebuilds mConfigList. refreshUi then draws
		// whatever is already loaded, including the replay flag and auth state read above.
		ensureCameraConnected();
		refreshUi();
	}

	@Override
	protected void onPause() {
		super.onPause();

		AntAgent.onPause(this);
		AppActiveUtils.onActivityPause(TAG);
		// Set after the super call; callbacks that check it drop their dialog and toast work until
		// onResume clears it.
		mActivityPause = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppActiveUtils.onBackKeyPress(TAG);
		// Pending camera requests are cancelled after the back press has finished the activity.
		mCameraController.cancelAllRequest();
	}

	@Override
	public void finish() {
		AppActiveUtils.finish(TAG);
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setReplayContainer:
			// Toggles between the two replay values. Any value other than "1", null included,
			// becomes "1", and the result is saved to preferences before the icon is redrawn.
			String status = mReplay.equals(LIVE_WEIBO_REPLAY_YES) ? LIVE_WEIBO_REPLAY_NO : LIVE_WEIBO_REPLAY_YES;
			saveReplayStatus(status);
			if(isReplay(mReplay)){
				mReplaySelectIv.setImageResource(R.drawable.ic_live_select);
			}else{
				mReplaySelectIv.setImageResource(R.drawable.ic_live_unselected);
			}
			break;
		case R.id.weiboAuthContainer:
			// A valid session offers to revoke it, and no session offers to authorize. The same
			// dialog method is used with different text and confirm actions.
			if(mAccessToken != null && mAccessToken.isSessionValid()) {
				showAuthorizedDialog(R.string.common_tip, R.string.live_weibo_start_unauthorized_tip, mCancelAuthListener);
			}else{
				showAuthorizedDialog(R.string.common_tip, R.string.live_weibo_start_authorized_tip, mAuthListener);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Turns a failed JSON response into text. A null response gives the no-response string. An
	 * "error_code" field is mapped through LiveErrorMsgUtils. Without that field, the raw JSON is
	 * shown after "Error:".
	 */
	private String getErrorMsg(JSONObject response) {
		if(response == null) {
			return getString(R.string.live_msg_no_response_error);
		}
		String responseMsg = response.toString();
		try{
			final String errorCode = response.getString("error_code");
			responseMsg = LiveErrorMsgUtils.getMsg(mContext, errorCode);
		}catch(JSONException e){
			e.printStackTrace();
			hideProgressDialog();
			responseMsg = "Error:" + response.toString();
		}
		return responseMsg;
	}

	/**
	 * With a valid token, only the profile is refreshed. Otherwise SSO login starts, and its
	 * result comes back through onActivityResult, then authorizeCallBack, then AuthListener.
	 */
	private void checkAuth() {
		if (mAccessToken != null && mAccessToken.isSessionValid()) {
			getUserShow();
        } else {
        	mWeiboAuth = new WeiboAuth(mContext, "YOUR_WEIBO_APP_KEY",
        			"https://api.weibo.com/oauth2/default.html",
        			"email, direct_messages_read, direct_messages_write, friendships_groups_read, friendships_groups_write, statuses_to_me_read, follow_app_official_microblog, invitation_write");
        	mSsoHandler = new SsoHandler(this, mWeiboAuth);
        	mSsoHandler.authorize(new AuthListener());
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SSO flow finishes only when the activity result is passed on. mSsoHandler stays null
		// until the first login attempt, so other results are ignored.
		if(mSsoHandler != null){
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Requests the profile for the token's uid. It saves screen_name and avatar_large to
	 * preferences so later resumes can skip this call, then starts the avatar download. The
	 * finally block redraws even when a field is missing.
	 */
	private void getUserShow() {
		mLiveController.getUserInfoByUid(mAccessToken.getToken(), mAccessToken.getUid(), new LiveController.OnLiveEventListener() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					mScreenName = response.getString("screen_name");
					mUserImgDownloadUrl = response.getString("avatar_large");
					mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_USER_SHOW_SCREEN_NAME, mScreenName);
					mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_USER_SHOW_IMG_URL, mUserImgDownloadUrl);
					mDownloadImgTask = new DownloadImgTask();
	        		mDownloadImgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUserImgDownloadUrl, mScreenName);
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					subThreadRefreshUi();
				}
			}
		});
	}

	/**
	 * These four helpers wrap view work in runOnUiThread so they can be called from controller and
	 * auth callbacks whatever thread those arrive on.
	 */
	private void subThreadShowToast(final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(msg);
			}
		});
	}

	private void subThreadShowToast(final int resId){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(resId);
			}
		});
	}

	private void subThreadRefreshUi(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshUi();
			}
		});
	}

	private void subThreadHideProgress(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
			}
		});
	}

	/**
	 * Builds a two-button dialog in the shared mDialog field and dismisses any dialog already held
	 * there. Cancel just dismisses. The supplied confirm listener must dismiss mDialog itself, as
	 * mAuthListener and mCancelAuthListener both do.
	 */
	private void showAuthorizedDialog(int titleId, int msgId, View.OnClickListener confirmListener) {
		if(mActivityPause){
			return;
		}
		if(mDialog != null){
			mDialog.dismiss();
		}
		mDialog = new Dialog(LiveWbSettingActivity.this, R.style.TransDialogCustom);
		View dialog = mInflater.inflate(R.layout.dialog_alert_two_button, null);
		TextView titleTv = (TextView)dialog.findViewById(R.id.titleTv);
		titleTv.setText(titleId);
		TextView msgTv = (TextView)dialog.findViewById(R.id.msgTv);
		msgTv.setText(msgId);
		Button cancelBtn = (Button)dialog.findViewById(R.id.cancelBtn);
		cancelBtn.setText(R.string.dialog_confirm_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		Button confirmBtn = (Button)dialog.findViewById(R.id.confirmBtn);
		confirmBtn.setText(R.string.dialog_confirm_ok);
		confirmBtn.setOnClickListener(confirmListener);
		mDialog.setContentView(dialog);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}

	/**
	 * Only the exact string "1" counts as replay; "0", null and any other value give false.
	 */
	private boolean isReplay(String res) {
		if(LIVE_WEIBO_REPLAY_YES.equals(res) ) {
			return true;
		}
		if(LIVE_WEIBO_REPLAY_NO.equals(res)) {
			return false;
		}
		return false;
	}

	/**
	 * The field and the stored preference are updated together so refreshUi and the next onResume
	 * agree.
	 */
	private void saveReplayStatus(String res) {
		mReplay = res;
		mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_REPLAY, res);
	}
	
	private void savePublishedStatus(String res) {
		mPublished = res;
		mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_PUBLISHED, res);
	}

	/**
	 * Preselects a radio button from mPublished. When nothing is stored, neither button is
	 * checked, and confirm then saves public because only the only-me button is tested. Confirm
	 * saves, closes and redraws; cancel closes without saving.
	 */
	private void showPublishedDialog()  {
		if(mActivityPause){
			return;
		}
		if(mOptionDialog != null && mOptionDialog.isShowing()){
			mOptionDialog.dismiss();
		}		
		AlertDialog.Builder builder = new AlertDialog.Builder(LiveWbSettingActivity.this, R.style.AlertDialogCustom);
		View vDialog = mInflater.inflate(R.layout.dialog_live_weibo_published_select, null);
		final RadioButton publicRadioBtn = (RadioButton)vDialog.findViewById(R.id.publicRadioBtn);
		final RadioButton onlyMeRadioBtn = (RadioButton)vDialog.findViewById(R.id.onlyMeRadioBtn);
		if(LIVE_WEIBO_PUBLISHED_PUBLIC.equals(mPublished)){
			publicRadioBtn.setChecked(true);
		}else if(LIVE_WEIBO_PUBLISHED_ONLY_ME.equals(mPublished)){
			onlyMeRadioBtn.setChecked(true);
		}
		Button cancelBtn = (Button)vDialog.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOptionDialog.dismiss();
			}
		});
		Button confirmBtn = (Button)vDialog.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onlyMeRadioBtn.isChecked()){
					savePublishedStatus(LIVE_WEIBO_PUBLISHED_ONLY_ME);
				}else{
					savePublishedStatus(LIVE_WEIBO_PUBLISHED_PUBLIC);
				}
				mOptionDialog.dismiss();
				refreshUi();
			}
		});
		builder.setView(vDialog);
		mOptionDialog = builder.create();
		// The full-screen flag is set on the dialog window before show, the same way
		// showChoiceOptionDialog does.
		mOptionDialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
		mOptionDialog.show();
	}
	
	@SuppressWarnings("unused")
	private void checkCancelAuth() {
		if(mAccessToken != null && mAccessToken.isSessionValid()) {
			showCancelAuthDialog();
		}else{
			showToast(R.string.live_weibo_setting_auth_cancel);
		}
	}
	
	private void showCancelAuthDialog() {
		if(mActivityPause){
			return;
		}
		if(mDialog != null){
			mDialog.dismiss();
		}
		mDialog = new Dialog(LiveWbSettingActivity.this, R.style.TransDialogCustom);
		View dialog = mInflater.inflate(R.layout.dialog_alert_two_button, null);
		TextView titleTv = (TextView)dialog.findViewById(R.id.titleTv);
		titleTv.setText(R.string.common_tip);
		TextView msgTv = (TextView)dialog.findViewById(R.id.msgTv);
		msgTv.setText(R.string.live_weibo_setting_auth_cancel_tip);
		Button cancelBtn = (Button)dialog.findViewById(R.id.cancelBtn);
		cancelBtn.setText(R.string.dialog_confirm_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		Button confirmBtn = (Button)dialog.findViewById(R.id.confirmBtn);
		confirmBtn.setText(R.string.dialog_confirm_ok);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				mAccessToken = null;
				mAccessKeeper.clear();
				refreshUi();
			}
		});
		mDialog.setContentView(dialog);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}

	/**
	 * Titles the dialog from the key and lists the config's choices. A row tap in
	 * ConfigChoicesAdapter sends the value, and updateConfig or hideOptionDialog closes this
	 * dialog when the request finishes.
	 */
	private void showChoiceOptionDialog(CameraConfig config)  {
		AlertDialog.Builder builder = new AlertDialog.Builder(LiveWbSettingActivity.this, R.style.AlertDialogCustom);
		View vDialog = mInflater.inflate(R.layout.setting_dialog_config, null);

		builder.setView(vDialog);

		ListView listView = (ListView) vDialog.findViewById(R.id.setingDialogList);
		TextView tvTitle = (TextView) vDialog.findViewById(R.id.setingDialogTvTitle);
		String titleStr = formatLocaleStringForConfigKey(config.mKey);
		tvTitle.setText(titleStr);
		listView.setAdapter(new ConfigChoicesAdapter(this, config));

		mOptionDialog = builder.create();
		mOptionDialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
		mOptionDialog.show();
	}

	/**
	 * Gives the dialog title for a camera key. A null key returns null, and keys not listed get
	 * the unknown string.
	 */
	private String formatLocaleStringForConfigKey(String key){
		if(key == null) {
			return null;
		}
		if(key.equals("sec_resolution")){
			return getString(R.string.live_weibo_setting_video_quality);
		}else if(key.equals("sec_rotate")){
			return getString(R.string.live_weibo_setting_video_rotation);
		}else if(key.equals("movfmt")){
			return getString(R.string.live_weibo_setting_fps);
		}else if(key.equals("sec_bitrate")){
			return getString(R.string.live_weibo_setting_bitrate);
		}else if(key.equals("sec_gop_m")){
			return getString(R.string.live_weibo_setting_m);
		}else if(key.equals("sec_gop_n")){
			return getString(R.string.live_weibo_setting_n);
		}else if(key.equals("sec_rate_control")){
			return getString(R.string.live_weibo_setting_rate_control);
		}else{
			return getString(R.string.common_unknwon);
		}
	}

	/**
	 * Applies a normal-mode preset as two requests in sequence. For example, "SD" sends
	 * sec_resolution WVGAP30, and after the camera accepts it sends sec_bitrate 800000. Only when
	 * both succeed does the row's value become "SD". An unrecognised choice returns without any
	 * request.
	 */
	private void setSecResolution(String choice) {
		String choiceResolution = "";
		String secBitrateChoice = "";
		if(choice.equals(VIDEO_QUALITY_UHD)) {
			choiceResolution = VIDEO_QUALITY_UHD_RESOLUTION;
			secBitrateChoice = VIDEO_QUALITY_UHD_BITRATE;
		}else if(choice.equals(VIDEO_QUALITY_HD)){
			choiceResolution = VIDEO_QUALITY_HD_RESOLUTION;
			secBitrateChoice = VIDEO_QUALITY_HD_BITRATE;
		}else if(choice.equals(VIDEO_QUALITY_SD)){
			choiceResolution = VIDEO_QUALITY_SD_RESOLUTION;
			secBitrateChoice = VIDEO_QUALITY_SD_BITRATE;
		}else if(choice.equals(VIDEO_QUALITY_SMOOTH)){
			choiceResolution = VIDEO_QUALITY_SMOOTH_RESOLUTION;
			secBitrateChoice = VIDEO_QUALITY_SMOOTH_BITRATE;
		}else{
			return;
		}
		// Copied into final locals so the nested callbacks can use them.
		final String kVideoQuality = choice;
		final String kBitrate = secBitrateChoice;
		mCameraController.setConfig("sec_resolution", choiceResolution, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int err, int httpCode, Object result) {
				if(err == 0 && httpCode == 200 && result != null){

					// For setConfig the result is the camera's own error code as an Integer, where
					// 0 means accepted. A rejection reaches alertErrorDialog with err 0 and HTTP
					// 200, so the generic request-failed text is shown.
					int cameraErrorCode = (Integer) result;
					if(cameraErrorCode != 0) {
						alertErrorDialog(err, httpCode, -1);
						hideOptionDialog();
					}else{
						mCameraController.setConfig("sec_bitrate", kBitrate, new CameraRequestListener() {
							@Override
							public void OnRequestFinish(int err, int httpCode, Object result) {
								if(err == 0 && httpCode == 200 && result != null){

									int cameraErrorCode = (Integer) result;
									if(cameraErrorCode != 0) {
										alertErrorDialog(err, httpCode, -1);
										hideOptionDialog();
									}else{
										updateConfig("sec_resolution", kVideoQuality);
									}
								}else{
									alertErrorDialog(err, httpCode, -1);
									hideOptionDialog();
								}
							}
						});
					}
				}else{
					alertErrorDialog(err, httpCode, -1);
					hideOptionDialog();
				}
			}
		});
	}

	/**
	 * Sends a bitrate and stores it on success. In developer mode it is used to send the current
	 * bitrate again after a resolution change.
	 */
	private void setBitrate(final String res) {
		mCameraController.setConfig("sec_bitrate", res, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int err, int httpCode, Object result) {
				if(err == 0 && httpCode == 200 && result != null){
					updateConfig("sec_bitrate", res);
				}else{
					alertErrorDialog(err, httpCode, -1);
					hideOptionDialog();
				}
			}
		});
	}
	
	/**
	 * The frame format has to match a video system, so that system is set first. 1080P30 and
	 * 1080P24 use NTSC, and 1080P25 uses PAL; movfmt is sent only if the camera accepts the
	 * system. Only these three values start a request.
	 */
	private void setMainMovFmt(final String res) {
		showProgressDialog(R.string.setting);
		
		// video system
		String choiceVideoSystem = "";
		if(res.equals("1080P30") || res.equals("1080P24")) {
			choiceVideoSystem = "NTSC";
			mCameraController.setConfig("video_system",
					choiceVideoSystem, new CameraRequestListener() {
						@Override
						public void OnRequestFinish(int err, int httpCode,
								Object result) {
							if (err == 0 && httpCode == 200 && result != null) { // set videoSystem ok
								int cameraErrorCode = (Integer) result;
								if (cameraErrorCode == 0) { // cameraErrorCode ok
									mCameraController.setConfig("movfmt",
											res, new CameraRequestListener() {
												@Override
												public void OnRequestFinish(int err,
														int httpCode, Object result) {
													if (err == 0 && httpCode == 200
															&& result != null) {
														int cameraErrorCode = (Integer) result;
														if (cameraErrorCode == 0) {
															updateConfig("movfmt",res);
														}else{
															showToast(R.string.live_weibo_setting_fps_fail);
														}
													}else {
														showToast(R.string.live_weibo_setting_fps_fail);
													}
													// The progress dialog is hidden here once the movfmt
													// request has finished, or when the video system fails.
													hideProgressDialog();
												}
											});
								}else{
									showToast(R.string.live_weibo_setting_fps_fail);
									hideProgressDialog();
								}
							}else{
								showToast(R.string.live_weibo_setting_fps_fail);
								hideProgressDialog();
							}
						}
					});
		}else if(res.equals("1080P25")){
			// Same chain as the NTSC branch, with PAL as the video system.
			choiceVideoSystem = "PAL";
			mCameraController.setConfig("video_system",
					choiceVideoSystem, new CameraRequestListener() {
						@Override
						public void OnRequestFinish(int err, int httpCode,
								Object result) {
							if (err == 0 && httpCode == 200 && result != null) { // set videoSystem ok
								int cameraErrorCode = (Integer) result;
								if (cameraErrorCode == 0) { // cameraErrorCode ok
									mCameraController.setConfig("movfmt",
											res, new CameraRequestListener() {
												@Override
												public void OnRequestFinish(int err,
														int httpCode, Object result) {
													if (err == 0 && httpCode == 200
															&& result != null) {
														int cameraErrorCode = (Integer) result;
														if (cameraErrorCode == 0) {
															updateConfig("movfmt",res);
														}else{
															showToast(R.string.live_weibo_setting_fps_fail);
														}
													}else {
														showToast(R.string.live_weibo_setting_fps_fail);
													}
													hideProgressDialog();
												}
											});
								}else{
									showToast(R.string.live_weibo_setting_fps_fail);
									hideProgressDialog();
								}
							}else{
								showToast(R.string.live_weibo_setting_fps_fail);
								hideProgressDialog();
							}
						}
					});
		}
	}

	/**
	 * Both toast overloads stay silent while the activity is paused.
	 */
	private void showToast(String msg) {
		if(!mActivityPause) {
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
	}

	private void showToast(int resId) {
		if(!mActivityPause) {
			Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
		}
	}

	private void removeConfig(String key) {
		if(key == null || key.length() < 1) {
			return;
		}
		for(int i=0; i<mConfigList.size(); i++){
			if(mConfigList.get(i).mKey.equals(key)){
				mConfigList.remove(i);
				break;
			}
		}
	}
	
	
	/**
	 * Returns the current value of the first entry with this key. It returns null for an empty key
	 * or a config that has not loaded, and the GOP check in the adapter relies on that null to
	 * skip its comparison.
	 */
	private String getConfigCurrentValue(String key) {
		if(key == null || key.length() < 1) {
			return null;
		}
		for(int i=0; i<mConfigList.size(); i++){
			CameraConfig config = mConfigList.get(i);
			if(config.mKey.equals(key)){
				return config.mCurrentValue;
			}
		}

		return null;
	}

	/**
	 * Stores the accepted value in every entry with this key, redraws, and closes the option
	 * dialog. While paused it returns before touching the list, so the row keeps its old value
	 * until the next resume reloads it from the camera.
	 */
	private void updateConfig(String key, String val) {
		if(mActivityPause){
			return;
		}
		if(mConfigList != null){//prevent null pointer exception
			for(int i = 0; i < mConfigList.size(); i++){
				CameraConfig config = mConfigList.get(i);
				if(config.mKey.equals(key)){
					config.mCurrentValue = val;
				}
			}
			refreshUi();		}
		hideOptionDialog();
	}

	/**
	 * Replaces any visible mDialog with a one-button error dialog. The message is chosen in this
	 * order: resId when not -1, then the HttpError text for a non-zero err, then the generic
	 * request-failed text.
	 */
	private void alertErrorDialog(final int err, int httpCode, int resId) {
		if(mActivityPause){
			return;
		}
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		if(err != 0) {
			Log.d(TAG, "alert error>>" + HttpError.getMsg(err));
		}
		mDialog = new Dialog(LiveWbSettingActivity.this, R.style.TransDialogCustom);
		View dialog = mInflater.inflate(R.layout.dialog_alert_one_button, null, false);
		mDialog.setCanceledOnTouchOutside(false);

		TextView titleTv = (TextView)dialog.findViewById(R.id.titleTv);
		titleTv.setText(R.string.home_alert_title_error);

		TextView msgTv = (TextView) dialog.findViewById(R.id.msgTv);
		if(resId != -1) {
			msgTv.setText(resId);
		}else if(err != 0){
			msgTv.setText(HttpError.getMsgResId(err));
		}else{
			if(httpCode != 200) {
				msgTv.setText(R.string.home_alert_msg_request_failed);
			}else{
				msgTv.setText(R.string.home_alert_msg_request_failed);
			}
		}

		Button confirmBtn = (Button)dialog.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.setContentView(dialog);
		mDialog.show();
	}

	/**
	 * Outside touches are ignored; OK closes the dialog and finishes the activity, so a lost
	 * connection always leads back out of this screen.
	 */
	private void alertDisconnectedDialog(int titleId, int msgId) {
		if(mActivityPause){
			return;
		}
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog = new Dialog(LiveWbSettingActivity.this, R.style.TransDialogCustom);
		View dialog = mInflater.inflate(R.layout.dialog_alert_one_button, null, false);
		mDialog.setCanceledOnTouchOutside(false);

		TextView titleTv = (TextView)dialog.findViewById(R.id.titleTv);
		titleTv.setText(titleId);
		TextView msgTv = (TextView) dialog.findViewById(R.id.msgTv);
		msgTv.setText(msgId);
		Button confirmBtn = (Button)dialog.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				finish();
			}
		});
		mDialog.setContentView(dialog);
		mDialog.show();
	}

	/**
	 * Clearing the field makes later calls harmless when no option dialog is open.
	 */
	private void hideOptionDialog() {
		if(mOptionDialog != null){
			mOptionDialog.dismiss();
			mOptionDialog = null;
		}
	}

	/**
	 * The single progress dialog from onCreate is reused, with only its message changing.
	 */
	private void showProgressDialog(int resId) {
		mProgressDialog.setMessage(getText(resId));
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		mProgressDialog.dismiss();
	}

	/**
	 * Opens the session, then reads camera info, then loads the configs. The progress dialog shown
	 * here stays up until finishLoadCameraConfigData or the info-failure branch hides it. A
	 * session failure goes to AlertErrorDialog, and an info failure goes to the disconnected
	 * dialog; both finish the activity on OK.
	 */
	private void ensureCameraConnected() {
		showProgressDialog(R.string.loading);
		mCameraController.openSession(new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int err, int httpCode, Object result) {
				if(err == 0 && httpCode == 200 && result != null){
					mCameraController.getInfo(new CameraRequestListener() {
						@Override
						public void OnRequestFinish(int err, int httpCode, Object result) {
							if(err == 0 && httpCode == 200 && result != null){
								loadCameraConfig();
							}else{
								hideProgressDialog();
								alertDisconnectedDialog(R.string.ble_disconnected, R.string.live_weibo_setting_start_wifi_sta_tip);
							}
						}
					});
				}else{
					AlertErrorDialog(err, httpCode);
				}
			}
		});
	}

	/**
	 * Dialog for a failed session open. A non-zero err shows the HttpError text, HTTP 409 shows
	 * the camera-occupied text, and any other status shows the generic text. It cannot be
	 * cancelled, and OK finishes the activity.
	 */
	private void AlertErrorDialog(int err, int httpCode) {
		if(mActivityPause){
			return;
		}
		if(mAlertDialog != null){
			mAlertDialog.dismiss();
		}
		if(err != 0) {
			Log.d(TAG, "alert error>>" + HttpError.getMsg(err));
		}

		CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
		builder.setTitle(R.string.home_alert_title_error);
		if(err != 0) {
			builder.setMessage(HttpError.getMsgResId(err));
		}else{
			if(httpCode != 200) {
				switch (httpCode) {
				case 409: {
					builder.setMessage(R.string.dialog_msg_camera_is_occupied);
				}
				break;
				default: {
					builder.setMessage(R.string.home_alert_msg_request_failed);
				}
				}
			}else{
				builder.setMessage(R.string.home_alert_msg_request_failed);
			}
		}
		mAlertDialog = builder.setPositiveButton(
				getString(R.string.dialog_confirm_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
						finish();
					}
		}).setCancelable(false).show();
	}

	/**
	 * Rebuilds mConfigList from scratch. The published entry goes in first, with no camera value;
	 * its text comes from mPublished. Normal mode then runs the resolution and bitrate chain only.
	 * Developer mode sends seven getConfig requests at once, and each success appends its entry
	 * while each failure disables its row.
	 */
	private void loadCameraConfig() {
		mConfigList.clear();
		mPublished = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_PUBLISHED);
		CameraConfig publishedConfig = new CameraConfig();
		publishedConfig.mKey = kConfigKeyPublished;
		mConfigList.add(publishedConfig);
		if(!isDeveloperMode){
			initNormalResolution();
		}else{
			// sec resolution
			mCameraController.getConfig("sec_resolution", new CameraRequestListener() {
				@Override
				public void OnRequestFinish(int err, int httpCode, Object result) {
					if(err == 0 && httpCode == 200 && result != null){
						CameraConfig config = (CameraConfig)result;
						mConfigList.add(config);
					}else{
						disableLayoutReqFail("sec_resolution");
					}
				}
			});

			// sec bitrate
			mCameraController.getConfig("sec_bitrate", new CameraRequestListener() {
				@Override
				public void OnRequestFinish(int err, int httpCode, Object result) {
					if(err == 0 && httpCode == 200 && result != null){
						CameraConfig tempConfig = (CameraConfig)result;
						// Bitrate may arrive as a range, so it is turned into a choice list first
						// and then trimmed by formatBitrateForDeveloper.
						CameraConfig formatedConfig = formatCameraConfig2Choice(tempConfig);
						CameraConfig config = formatBitrateForDeveloper(formatedConfig);
						mConfigList.add(config);
					}else{
						disableLayoutReqFail("sec_bitrate");
					}
				}
			});

			// sec rate control
			mCameraController.getConfig("sec_rate_control", new CameraRequestListener() {
				@Override
				public void OnRequestFinish(int err, int httpCode, Object result) {
					if(err == 0 && httpCode == 200 && result != null){
						CameraConfig config = (CameraConfig)result;
						mConfigList.add(config);
					}else{
						disableLayoutReqFail("sec_rate_control");
					}
				}
			});

			// sec rotate
			mCameraController.getConfig("sec_rotate", new CameraRequestListener() {
				@Override
				public void OnRequestFinish(int err, int httpCode, Object result) {
					if(err == 0 && httpCode == 200 && result != null){
						CameraConfig config = (CameraConfig)result;
						mConfigList.add(config);
					}else{
						disableLayoutReqFail("sec_rotate");
					}
				}
			});

			// movfmt
			mCameraController.getConfig("movfmt", new CameraRequestListener() {
				@Override
				public void OnRequestFinish(int err, int httpCode, Object result) {
					if(err == 0 && httpCode == 200 && result != null){
						CameraConfig tempConfig = (CameraConfig)result;
						// The frame format choices are replaced by 24, 25 and 30, which the
						// adapter maps back to 1080P values.
						CameraConfig config = formatMovFmtConfig(tempConfig);
						mConfigList.add(config);
					}else {
						disableLayoutReqFail("movfmt");
						}
				}
			});

			// sec gop m
			mCameraController.getConfig("sec_gop_m", new CameraRequestListener() {
				@Override
				public void OnRequestFinish(int err, int httpCode, Object result) {
					if(err == 0 && httpCode == 200 && result != null){
						CameraConfig tempConfig = (CameraConfig)result;
						// GOP values arrive as ranges and are expanded into choice lists so the
						// row opens as a type 1 dialog.
						CameraConfig config = formatCameraConfig2Choice(tempConfig);
						mConfigList.add(config);
					}else{
						disableLayoutReqFail("sec_gop_m");
					}
				}
			});

			// sec gop n
			mCameraController.getConfig("sec_gop_n", new CameraRequestListener() {
				@Override
				public void OnRequestFinish(int err, int httpCode, Object result) {
					if(err == 0 && httpCode == 200 && result != null){
						CameraConfig tempConfig = (CameraConfig)result;
						CameraConfig config = formatCameraConfig2Choice(tempConfig);
						mConfigList.add(config);
					}else{
						disableLayoutReqFail("sec_gop_n");
					}
					// Loading ends in the sec_gop_n callback, so configs whose callbacks arrive
					// after it are drawn only on a later refreshUi.
					finishLoadCameraConfigData();
				}
			});
		}
	}
	
	/**
	 * Reads the camera resolution and builds a local type 1 entry whose choices are the four
	 * preset names in place of the camera's own list. The resolution is then paired with the
	 * bitrate in initNormalBitrate.
	 */
	private void initNormalResolution() {
		/**
		 * 1080P30 -> wvgap30
		 */
		mCameraController.getConfig("sec_resolution", new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int err, int httpCode, Object result) {
				if(err == 0 && httpCode == 200 && result != null){
					CameraConfig tempConfig = (CameraConfig)result;
					String secResolution = tempConfig.mCurrentValue;
					final CameraConfig cameraConfig = new CameraConfig();
					cameraConfig.mKey = "sec_resolution";
					cameraConfig.mType = 1;
					ArrayList<String> choices = new ArrayList<String>();
					choices.add(VIDEO_QUALITY_UHD);
					choices.add(VIDEO_QUALITY_HD);
					choices.add(VIDEO_QUALITY_SD);
					choices.add(VIDEO_QUALITY_SMOOTH);
					cameraConfig.mChoices = choices;
					// For now this holds the raw camera resolution; initNormalBitrate replaces it
					// with a preset name when it can.
					cameraConfig.mCurrentValue = secResolution;
					if(secResolution.equals("1080P30")){
						// A camera at 1080P30 is first moved to the HD resolution, because no
						// preset uses 1080P30.
						mCameraController.setConfig("sec_resolution", VIDEO_QUALITY_HD_RESOLUTION, new CameraRequestListener() {
							@Override
							public void OnRequestFinish(int errorCode, int httpCode, Object result) {
								if(errorCode == 0 && httpCode == 200 && result != null){
									cameraConfig.mCurrentValue = VIDEO_QUALITY_HD_RESOLUTION;
									initNormalBitrate(cameraConfig);
								}else{
									// The entry is still added with its raw resolution, which
									// formatLocalResolution can show, and loading ends here.
									disableLayoutReqFail("sec_resolution");
									mConfigList.add(cameraConfig);
									finishLoadCameraConfigData();
								}
							}
						});
					}else{
						initNormalBitrate(cameraConfig);
					}
				}else{
					// No entry is added, so the row stays disabled and taps on it only log.
					disableLayoutReqFail("sec_resolution");
					finishLoadCameraConfigData();
				}
			}
		});
		
	}
	/**
	 * Maps the camera's bitrate to a preset name. 720P30 with 1000000 becomes UHD. WVGAP30 with
	 * 800000 becomes SD, and with 500000 becomes SMOOTH. Any resolution other than 720P30 is
	 * treated as the WVGA group; for example, WVGAP30 with 1200000 has no match, so bitrate 500000
	 * is sent and SMOOTH is shown.
	 */
	private void initNormalBitrate(final CameraConfig config) {
		final String secResolution = config.mCurrentValue;
		mCameraController.getConfig("sec_bitrate", new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int err, int httpCode, Object result) {
				if(err == 0 && httpCode == 200 && result != null){
					CameraConfig tempConfig = (CameraConfig)result;
					String secBitrate = tempConfig.mCurrentValue;
					CameraConfig cameraConfig = config;
					// A 720P30 camera with any other bitrate gets the UHD bitrate written, so the
					// preset shown matches the camera.
					if(secResolution.equals(VIDEO_QUALITY_UHD_RESOLUTION)){ // 720P30
						if(secBitrate.equals(VIDEO_QUALITY_UHD_BITRATE)){
							cameraConfig.mCurrentValue = VIDEO_QUALITY_UHD;
							mConfigList.add(cameraConfig);
							finishLoadCameraConfigData();
						}else{
							setNormalBitrate(cameraConfig, VIDEO_QUALITY_UHD_BITRATE, VIDEO_QUALITY_UHD);
						}
					} else {
						if (secBitrate.equals(VIDEO_QUALITY_HD_BITRATE)) {
							cameraConfig.mCurrentValue = VIDEO_QUALITY_HD;
							mConfigList.add(cameraConfig);
							finishLoadCameraConfigData();
						} else if (secBitrate.equals(VIDEO_QUALITY_SD_BITRATE)) {
							cameraConfig.mCurrentValue = VIDEO_QUALITY_SD;
							mConfigList.add(cameraConfig);
							finishLoadCameraConfigData();
						} else if (secBitrate.equals(VIDEO_QUALITY_SMOOTH_BITRATE)) {
							cameraConfig.mCurrentValue = VIDEO_QUALITY_SMOOTH;
							mConfigList.add(cameraConfig);
							finishLoadCameraConfigData();
						}else{
							setNormalBitrate(cameraConfig, VIDEO_QUALITY_SMOOTH_BITRATE, VIDEO_QUALITY_SMOOTH);
						}
					}
				} else {
					// The bitrate could not be read, so the entry keeps its raw resolution value
					// and the resolution row is disabled.
					disableLayoutReqFail("sec_resolution");
					mConfigList.add(config);
					finishLoadCameraConfigData();
				}
			}
		});
	}
	
	/**
	 * Writes the preset bitrate, then shows the preset name. On failure the entry is still added
	 * with its raw resolution. Every path ends loading.
	 */
	private void setNormalBitrate(final CameraConfig config, String bitrate, final String showBitrate){
		mCameraController.setConfig("sec_bitrate", bitrate, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int err, int httpCode, Object result) {
				if(err == 0 && httpCode == 200 && result != null){
					CameraConfig cameraConfig = config;
					cameraConfig.mCurrentValue = showBitrate;
					mConfigList.add(cameraConfig);
				}else{
					disableLayoutReqFail("sec_resolution");
					mConfigList.add(config);
				}
				finishLoadCameraConfigData();
			}
		});
	}
	
	/**
	 * Applies only to a type 1 sec_bitrate entry. It keeps the first half of the choices and, from
	 * those, only multiples of 500000 no larger than 20000000. For example, the choices 500000,
	 * 750000, 1000000 and 1500000 keep only 500000. A non-numeric choice makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	private CameraConfig formatBitrateForDeveloper(CameraConfig config) {
		if(config != null
				&& config.mKey.equals("sec_bitrate")
				&& config.mType == 1) {
			int max = 20000000;
			int step = 500000;
			ArrayList<String> choiceBitrateList = new ArrayList<String>();
			for(int i = 0 ; i < config.mChoices.size() / 2 ; i++ ) {
				int currentIntValue = Integer.valueOf(config.mChoices.get(i));
				if (currentIntValue % step == 0 && currentIntValue <= max) {
					choiceBitrateList.add(String.valueOf(currentIntValue));
				}
			}
			config.mChoices = choiceBitrateList;
		}
		return   config;
	}

	/**
	 * A non-empty frame format list is replaced by the three rates 24, 25 and 30. A null or empty
	 * list is returned unchanged, and other keys pass through as they are.
	 */
	private CameraConfig formatMovFmtConfig(CameraConfig config) {
		if(config.mKey.equals("movfmt")){
			if(config.mChoices == null || config.mChoices.size() == 0){
				return config;
			}
			ArrayList<String> choiceFpsList = new ArrayList<String>();
			choiceFpsList.add("24");
			choiceFpsList.add("25");
			choiceFpsList.add("30");
			config.mChoices = choiceFpsList;
		}
		return config;
	}

	/**
	 * Turns a range config (type 2) into a choice list (type 1) with values from mMin up to mMax
	 * in mStep increments, mMax included when the steps land on it. For example, min 1, max 10,
	 * step 3 gives 1, 4, 7 and 10.
	 * mStep must be positive or the loop never ends. Any other type is returned unchanged.
	 */
	private CameraConfig formatCameraConfig2Choice(CameraConfig config){
		if(config.mType != 2){
			return config;
		}

		CameraConfig choiceConfig = new CameraConfig();
		choiceConfig.mKey = config.mKey;
		choiceConfig.mType = 1;
		choiceConfig.mIsReadOnly = config.mIsReadOnly;
		choiceConfig.mCurrentValue = config.mCurrentValue;

		int start = config.mMin;
		int i = start;
		choiceConfig.mChoices = new ArrayList<String>();
		for(i = start; i < config.mMax; i += config.mStep ){
			if(choiceConfig.mChoices == null) {
				choiceConfig.mChoices = new ArrayList<String>();
			}
			choiceConfig.mChoices.add(String.valueOf(i));
		}
		if(i == config.mMax) {
			choiceConfig.mChoices.add(String.valueOf(config.mMax));
		}
		return choiceConfig;
	}

	/**
	 * Shared end point of every loading path: it hides the loading dialog and draws the configs
	 * collected so far.
	 */
	private void finishLoadCameraConfigData(){
		hideProgressDialog();
		refreshUi();
	}

	/**
	 * Redraws each loaded row's text and enabled state, then the replay icon and the account area.
	 * It touches views, so calls from background callbacks go through subThreadRefreshUi.
	 */
	private void refreshUi(){
		for(int i=0; i<mConfigList.size(); i++){
			CameraConfig config = mConfigList.get(i);
			updateUiByConfig(config);
			updateEnableByConfig(config);
		}
		if(isReplay(mReplay)){
			mReplaySelectIv.setImageResource(R.drawable.ic_live_select);
		}else{
			mReplaySelectIv.setImageResource(R.drawable.ic_live_unselected);
		}
		if(mAccessToken != null && mAccessToken.isSessionValid()) {
			// A signed-in user without a downloaded bitmap shows the default image until
			// DownloadImgTask finishes and calls this again.
			if(mUserBitmap == null) {
				mUserImgIv.setImageResource(R.drawable.live_weibo_user_img_default);
			}else{
				mUserImgIv.setImageBitmap(mUserBitmap);
			}
			mUserNameTv.setText(mScreenName);
			mWeiboStatusTv.setText(R.string.live_weibo_setting_auth_finished);
		}else{
			mUserImgIv.setImageResource(R.drawable.live_weibo_user_img_default);
			mUserNameTv.setText(R.string.live_sign_out);
			mWeiboStatusTv.setText(R.string.live_weibo_setting_auth_no);
		}
	}

	/**
	 * Enables or disables one of the seven camera rows from mIsReadOnly; the published row falls
	 * to the default case and is left alone. Because refreshUi calls this for every loaded entry,
	 * a row disabled by disableLayoutReqFail is enabled again whenever its entry is in the list
	 * and not read-only.
	 */
	private void updateEnableByConfig(CameraConfig config){
		if(config == null) {
			return;
		}
		Integer containerId = mConfigKeyContainerMap.get(config.mKey);
		if(containerId == null){
			return;
		}

		RelativeLayout container;
		
		switch (containerId) {
		case R.id.setResolutionContainer:
		case R.id.setRotationContainer:
		case R.id.setRateControlContainer:
		case R.id.setFpsContainer:
		case R.id.setBitrateContainer:
		case R.id.setGopMContainer:
		case R.id.setGopNContainer:
			container = (RelativeLayout) findViewById(containerId);
			if(config.mIsReadOnly){
				enableRelativeLayoutAndChilddren(container, false);
			}else{
				enableRelativeLayoutAndChilddren(container, true);
			}
			break;
		default:
			break;
		}
		
		
	}

	/**
	 * Formats the current value for the row's text by key: resolution, rotation, frame rate and
	 * bitrate get readable forms. GOP values are shown as they are, and the published entry reads
	 * mPublished in place of mCurrentValue.
	 */
	private void updateUiByConfig(CameraConfig config){
		if(config == null) {
			return;
		}

		TextView tv = mConfigKeyTextviewMap.get(config.mKey);
		if(tv == null){
			return;
		}

		if(config.mKey.equals("sec_resolution")){
			tv.setText(formatLocalResolution(config.mCurrentValue));
		}else if(config.mKey.equals("sec_rotate") ){
			tv.setText(formatLocalRotation(config.mCurrentValue));
		}else if(config.mKey.equals("movfmt")){
			tv.setText(formatLocalFps(config.mCurrentValue));
		}else if(config.mKey.equals("sec_bitrate")){
			tv.setText(formatLocalBitrate(config.mCurrentValue));
		}else if(config.mKey.equals("sec_gop_m")){
			tv.setText(config.mCurrentValue);
		}else if(config.mKey.equals("sec_gop_n")){
			tv.setText(config.mCurrentValue);
		}else if(config.mKey.equals(kConfigKeyPublished)){
			tv.setText(formatPublished());
		}else{
			tv.setText(config.mCurrentValue);
		}
	}
	
	/**
	 * Returns an empty string when no visibility has been saved yet.
	 */
	private String formatPublished() {
		if(LIVE_WEIBO_PUBLISHED_PUBLIC.equals(mPublished)){
			return getString(R.string.live_weibo_setting_published_status_public);
		}else if(LIVE_WEIBO_PUBLISHED_ONLY_ME.equals(mPublished)){
			return getString(R.string.live_weibo_setting_published_status_only_me);
		}
		return "";
	}
	
	@SuppressWarnings("unused")
	private int formatAuth() {
		if(mAccessToken != null && mAccessToken.isSessionValid()) {
			return R.string.live_weibo_setting_auth_finished;
		}else{
			return R.string.live_weibo_setting_auth_no;
		}
	}

	/**
	 * Returns the text after the first "P", so "1080P30" gives "30". A value without "P" gives an
	 * empty string, and a null or empty value gives the unknown string.
	 */
	private String formatLocalFps(String val) {
		if(val == null || val.equals("")){
			return getString(R.string.common_unknwon);
		}

		if(val.contains("P")){
			int fpsPosition = val.indexOf("P");
			return val.substring(fpsPosition+1);
		}

		return "";
	}

	/**
	 * Shows a numeric bitrate in millions with one decimal, so "800000" gives "0.8M" and "1000000"
	 * gives "1.0M". String.format uses the default locale, so the decimal mark can differ;
	 * non-numeric text is returned as it is.
	 */
	private String formatLocalBitrate(String val) {
		if(val == null || val.equals("")){
			return getString(R.string.common_unknwon);
		}
		if(Utils.isNumber(val)){
			int intVal = Integer.valueOf(val);
			float floatVal = intVal*1.0f / 1000000;
			return (String.format("%.1f", floatVal)) + "M";
		}
		return val;
	}

	/**
	 * Adds a degree sign, so "90" becomes "90°".
	 */
	private String formatLocalRotation(String res) {
		if(res == null || res.equals("")){
			return getString(R.string.common_unknwon);
		}
		return res + "°";
	}

	/**
	 * Handles both raw camera resolutions and preset names, ignoring case. WVGAP30 is the HD, SD
	 * and SMOOTH resolution alike, so it always gets the WVGA label. Unmatched values are returned
	 * as they are.
	 */
	private String formatLocalResolution(String val) {
		if(val == null || val.equals("")){
			return getString(R.string.common_unknwon);
		}
		
		if (val.equalsIgnoreCase(VIDEO_QUALITY_HD_RESOLUTION)) {
			return getString(R.string.live_weibo_setting_resolution_wvga_developer);
		}else if (val.equalsIgnoreCase(VIDEO_QUALITY_UHD_RESOLUTION)) {
			return getString(R.string.live_weibo_setting_resolution_hd_developer);
		}else if (val.equalsIgnoreCase("1080P30")) {
			return getString(R.string.live_weibo_setting_resolution_uitra_hd_developer);
		}else if (val.equalsIgnoreCase(VIDEO_QUALITY_UHD)) {
			return getString(R.string.live_weibo_setting_resolution_uitra_hd);
		}else if (val.equalsIgnoreCase(VIDEO_QUALITY_HD)) {
			return getString(R.string.live_weibo_setting_resolution_hd);
		}else if (val.equalsIgnoreCase(VIDEO_QUALITY_SD)) {
			return getString(R.string.live_weibo_setting_resolution_sd);
		}else if (val.equalsIgnoreCase(VIDEO_QUALITY_SMOOTH)) {
			return getString(R.string.live_weibo_setting_resolution_smooth);
		}else{
			return val;
		}
	}

	/**
	 * Turns a row grey when its config request failed; keys without a mapped row are ignored.
	 */
	private void disableLayoutReqFail(String key) {
		Integer containerId = mConfigKeyContainerMap.get(key);
		if(containerId == null){
			return;
		}
		RelativeLayout layout = (RelativeLayout)findViewById(containerId);
		enableRelativeLayoutAndChilddren(layout, false);
	}

	/**
	 * Only direct children are changed; views nested deeper keep their own state.
	 */
	private void enableRelativeLayoutAndChilddren(RelativeLayout layout, boolean enabled){
		layout.setEnabled(enabled);
		for(int i = 0 ; i < layout.getChildCount(); i ++ ){
			View child = layout.getChildAt(i);
			child.setEnabled(enabled);
		}
	}
	/**
	 * Receives the SSO result. The parsed token is written to mAccessKeeper before its validity is
	 * checked. A valid token leads to the profile fetch. Otherwise a toast is shown and the log
	 * records only whether a code came back.
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			mAccessKeeper.writeAccessToken(mAccessToken);
			if (mAccessToken != null && mAccessToken.isSessionValid()) {
				getUserShow();
			} else {
				subThreadShowToast(R.string.live_weibo_auth_error);
				String code = values.getString("code");
	            String message = "false";
	            if (!TextUtils.isEmpty(code)) {
	                // the authorization code itself is not logged
	                message = message + "\nObtained the code";
	            }
	            Log.i(TAG, "->result->auth fail:" + message);
			}
		}

		@Override
		public void onCancel() {
			Log.i(TAG, "->result->auth cancel");
			subThreadShowToast("Cancel Authorized!");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.i(TAG, "->result->auth exception:" + e.getMessage());
			subThreadShowToast("Occur the exception!");
		}
	}

	/**
	 * Loads the avatar for a URL and screen name. If <screenName>.JPG already exists in the Weibo
	 * storage folder, it is decoded from disk with no network use. Otherwise the image is streamed
	 * to that file in 1 KB chunks with a 5 second connect timeout and then decoded. Any missing
	 * input or failure gives null.
	 */
	class DownloadImgTask extends AsyncTask<String, Void, Bitmap> {
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}

		@Override
		protected Bitmap doInBackground(String... arg) {
			BufferedInputStream bis = null;
	        FileOutputStream fos = null;
	        Bitmap imgBitmp = null;
			String imgUrl = arg[0];
			// The suffix is added before the empty check, so an empty screen name still gives
			// ".JPG" and passes.
			String screenName = arg[1] + ".JPG";
			if(imgUrl == null || screenName == null || imgUrl.length() == 0 || screenName.length() == 0){
	        	return null;
	        }
			String path = FileUtils.getWbStoragePath();
	        if(path == null || path.length() == 0) {
	        	return null;
	        }
	        File file = new File(path);
	        if(!file.exists()) {
	        	// The storage folder is created when absent; if that fails, no download is
	        	// attempted.
	        	if(!file.mkdirs()){
					return null;
				}
	        }
	        File imgFile = new File(path, screenName);
	        if(imgFile.exists()) {
	        	return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	        }
	        try{
	        	HttpURLConnection conn = (HttpURLConnection) (new URL(imgUrl)).openConnection();
	        	conn.setConnectTimeout(5000);
	        	conn.setRequestMethod("GET");
	        	conn.setDoInput(true);
	        	fos = new FileOutputStream(imgFile);
	        	bis = new BufferedInputStream(conn.getInputStream());
		        byte[] buffer = new byte[1024];
		        int len = 0;
		        while( (len = bis.read(buffer)) != -1 ) {
		        	fos.write(buffer, 0, len);
		        }
		        fos.flush();
		        imgBitmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	        } catch(MalformedURLException e) {
	        	e.printStackTrace();
	        } catch(IOException e) {
	        	e.printStackTrace();
	        } finally {
	            try {
	            	if(bis != null) {
	            		bis.close();
	            	}
            		if(fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
			return imgBitmp;
		}
		
		@Override
    	protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null bitmap leaves the default image in place when refreshUi redraws.
			mUserBitmap = result;
			refreshUi();
    	}
	}

	/**
	 * Lists one config's choices and marks the current one. Each row's tag holds the value to
	 * send, and its click listener checks the value and then dispatches it to the right setter.
	 */
	private class ConfigChoicesAdapter extends BaseAdapter {

		ArrayList<String> mList;
		CameraConfig mConfig;

		public ConfigChoicesAdapter(Context context, CameraConfig config) {
			mConfig = config;
			mList = config.mChoices;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.setting_dialog_item, parent, false);
			}

			TextView tvName = (TextView)convertView.findViewById(R.id.setingTvItemName);
			ImageView ivValue = (ImageView)convertView.findViewById(R.id.setingTvItemValue);

			String value = mList.get(position);
			String key = mConfig.mKey;
			// Frame format choices were cut down to bare rates, so they are mapped back to full
			// camera values. The caption, the current-value match and the row tag then all use
			// strings like "1080P25".
			if(mConfig.mKey.equalsIgnoreCase("movfmt")){
				if(value.equals("24")) {
					value = "1080P24";
				}else if(value.equals("25")) {
					value = "1080P25";
				}else if(value.equals("30")) {
					value = "1080P30";
				}
			}
			String caption = value;
			if(key.equals("sec_resolution")){
				caption = formatLocalResolution(caption);
				tvName.setText(caption);
			}else if(key.equals("sec_rotate")){
				caption = formatLocalRotation(caption);
				tvName.setText(caption);
			}else if(key.equals("movfmt")){
				caption = formatLocalFps(caption);
				tvName.setText(caption);
			}else if(key.equals("sec_bitrate")){
				caption = formatLocalBitrate(caption);
				tvName.setText(caption);
			}else if(key.equals("sec_gop_m")){
				tvName.setText(caption);
			}else if(key.equals("sec_gop_n")){
				tvName.setText(caption);
			} else {
				tvName.setText(caption);
			}
			// In normal mode the current resolution holds a preset name such as "HD", which
			// matches the preset choices, so the check mark still lines up.
			String currenValue = mConfig.mCurrentValue;
			if(currenValue.equals(value)){
				ivValue.setVisibility(View.VISIBLE);
			}else{
				ivValue.setVisibility(View.INVISIBLE);
			}

			convertView.setTag(value);
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is the mapped value. For example, a frame format row yields
					// "1080P30", not "30".
					final String targetValue = (String)v.getTag();
					// GOP M must stay strictly below GOP N. With M at 3, choosing N as 3 or lower
					// is refused. The check is skipped when the other GOP value was not loaded.
					if(mConfig.mKey.equals("sec_gop_n")){
						int newN = Integer.valueOf(targetValue);
						String oldMValue = getConfigCurrentValue("sec_gop_m");
						if(oldMValue != null && Integer.valueOf(oldMValue) >= newN){
							showToast(R.string.live_weibo_setting_invalid_m_or_n);
							return;
						}
					}else if(mConfig.mKey.equals("sec_gop_m")){
						int newM = Integer.valueOf(targetValue);
						String oldNValue = getConfigCurrentValue("sec_gop_n");
						if(oldNValue != null && newM >= Integer.valueOf(oldNValue)){
							showToast(R.string.live_weibo_setting_invalid_m_or_n);
							return;
						}
					}else if(mConfig.mKey.equals("sec_resolution") 
							&& !isDeveloperMode){ 
						// normal mode: the quality choice sets both resolution and bitrate
						setSecResolution(targetValue);
						return;
					}
					// The frame format path sets the video system first inside setMainMovFmt.
					// Every other key is sent directly, and its row is updated only after the
					// camera reports error code 0.
					if(mConfig.mKey.equals("movfmt")){
						setMainMovFmt(targetValue);
					}else{
						mCameraController.setConfig(mConfig.mKey, targetValue, new CameraRequestListener() {
							@Override
							public void OnRequestFinish(int err, int httpCode, Object result) {
								if(err == 0 && httpCode == 200 && result != null){
									int cameraErrorCode = (Integer)result;
									if(cameraErrorCode != 0){
										alertErrorDialog(err, httpCode, -1);
										hideOptionDialog();
									}else{
										updateConfig(mConfig.mKey, targetValue);
										if(mConfig.mKey.equals("sec_resolution") 
												&& isDeveloperMode){ // reapply the current bitrate after a resolution change
											String bitrateValue = getConfigCurrentValue("sec_bitrate");
											setBitrate(bitrateValue);
										}
									}
								}else{
									alertErrorDialog(err, httpCode, -1);
									hideOptionDialog();
								}
							}
						});
					}
				}
			});

			return convertView;
		}
	}

}
