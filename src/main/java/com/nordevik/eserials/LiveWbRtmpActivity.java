/*
 * Creates and ends a live broadcast through LiveController with a Weibo OAuth token, and keeps the
 * current live ID in shared preferences so the live state survives a restart. Start goes through a
 * confirm dialog, prepareLive, checkAuthAndStartLive and then startLiveWeibo, or through SSO
 * authorization and AuthListener.onComplete when no valid token is stored. Stop goes through a
 * confirm dialog and stopLiveWeibo, which sends updateLive for the stored ID. onResume rebuilds
 * isLiving from the stored ID, and the mActivityPause flag set in onPause makes dialogs and toasts
 * return early while the activity is paused.
 */
package com.nordevik.eserials;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.live.authorize.AccessTokenKeeper;
import com.nordevik.live.controller.LiveController;
import com.nordevik.live.controller.LiveController.OnLiveEventListener;
import com.iv.ant.AntAgent;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveWbRtmpActivity extends Activity implements OnClickListener {

	private static final String TAG = LiveWbRtmpActivity.class.getName();
	/**
	 * Cover image address sent with both createLive and updateLive.
	 */
	private static final String LIVE_TITLE_PAGE_IMG_URL = "http://images.example/cover.png";

	private View mRootView;
	private RadioButton mRsl480RadioBtn;
	private RadioButton mRsl720RadioBtn;
	private EditText mLiveTitleEt;
	private EditText mLiveSummaryEt;
	private Button mLiveStartBtn;
	private Button mLiveStopBtn;
	private LayoutInflater mInflater;
	private Context mContext;
	private Dialog mDialog;
	private ProgressDialog mProgressDialog;
	private Oauth2AccessToken mAccessToken;
	private WeiboAuth mWeiboAuth;
	private AccessTokenKeeper mAccessKeeper;
	private SsoHandler mSsoHandler;
	private EagleSharedReference mReference;
	private String mWidth;
	private String mHeight;
	private String mTitle;
	private String mLiveID;
	private String mSummary;
	private String mRtmpUrl;
	/**
	 * True from onPause until the next onResume; the dialog and toast helpers return early while
	 * it is set, so nothing is shown over a paused activity.
	 */
	private boolean mActivityPause;
	/**
	 * Set from the stored live ID in onResume, set to true when createLive returns an ID and URL,
	 * and cleared only when updateLive returns an "id"; it decides which of the start or stop
	 * dialogs a click may open.
	 */
	private boolean isLiving;
	private LiveController mLiveController;
	/**
	 * Both strings are reset in onResume ("0" and "1") and are used only as createLive arguments.
	 */
	private String mPublished;
	private String mReplay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = LiveWbRtmpActivity.this;
		mInflater = getLayoutInflater();
		mReference=EagleSharedReference.getSharedReference(this);
		mAccessKeeper = AccessTokenKeeper.getInstance(mContext);
		mLiveController = LiveController.getInstance();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);

		mAccessToken = mAccessKeeper.readAccessToken();

		mProgressDialog = new ProgressDialog(this,
				R.style.AlertDialogCustom);
		mProgressDialog.setCanceledOnTouchOutside(false);

		// Reading the stored ID here lets a stop request reach a live created in an earlier
		// session of this activity.
		mLiveID = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_ID_DEVELOPER);

		setUpUI();

	}

	private void setUpUI() {
		mRootView = mInflater.inflate(R.layout.activity_live_weibo_rtmp, null);
		setContentView(mRootView);
		mRsl480RadioBtn = (RadioButton) findViewById(R.id.rsl480RadioBtn);
		mRsl720RadioBtn = (RadioButton) findViewById(R.id.rsl720RadioBtn);
		mLiveTitleEt = (EditText) findViewById(R.id.liveTitle);
		mLiveSummaryEt = (EditText) findViewById(R.id.liveSummary);
		mLiveStartBtn = (Button) findViewById(R.id.startLiveBtn);
		mLiveStartBtn.setOnClickListener(this);
		mLiveStopBtn = (Button) findViewById(R.id.stopLiveBtn);
		mLiveStopBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The start button refuses while a live is running, and the stop button refuses while none
		// is, each with a toast instead of a dialog.
		switch (v.getId()) {
		case R.id.startLiveBtn:
			if(isLiving){
				showToast(R.string.live_start_repeat_tip);
			}else{
				showStartLiveDialog();
			}
			
			break;
		case R.id.stopLiveBtn:
			if (isLiving) {
				showStopLiveDialog();
			}else{
				showToast(R.string.live_stop_no_start_tip);
			}
			
			break;
		default:
			break;
		}
	}

	private void showStartLiveDialog() {
		if (mActivityPause)
			return;

		// Any earlier dialog is dismissed first because mDialog holds only one dialog, and the
		// cancel and confirm handlers dismiss whatever mDialog refers to.
		if (mDialog != null)
			mDialog.dismiss();

		mDialog = new Dialog(this, R.style.TransDialogCustom);
		View view = mInflater.inflate(R.layout.dialog_alert_two_button, null);

		TextView dialogTitle = (TextView) view.findViewById(R.id.titleTv);
		dialogTitle.setText(R.string.live);

		TextView dialogMsg = (TextView) view.findViewById(R.id.msgTv);
		dialogMsg.setText(R.string.live_weibo_start_tip);

		Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
		cancelBtn.setText(R.string.dialog_confirm_cancel);
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		Button confirmBtn = (Button) view.findViewById(R.id.confirmBtn);
		confirmBtn.setText(R.string.live);
		confirmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				prepareLive();
			}
		});

		mDialog.setContentView(view);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}

	/**
	 * Shows the progress dialog before authorization or the network call starts; the success,
	 * JSON-error and auth-failure paths hide it later.
	 */
	private void prepareLive() {
		showProgressDialog(R.string.prepare_live);

		mTitle = mLiveTitleEt.getText().toString().trim();
		mSummary = mLiveSummaryEt.getText().toString().trim();

		// The 720 option gives "1280" by "720"; the 480 option and the case where neither radio
		// button is checked both give "848" by "480".
		if (mRsl480RadioBtn.isChecked()) {
			mWidth = "848";
			mHeight = "480";
		} else if (mRsl720RadioBtn.isChecked()) {
			mWidth = "1280";
			mHeight = "720";
		} else {
			mWidth = "848";
			mHeight = "480";
		}

		checkAuthAndStartLive();
	}

	private void checkAuthAndStartLive() {
		// authAction returns true after it launches SSO authorization; in that case the live is
		// started later from AuthListener.onComplete, not here.
		if (authAction()) {
			return;
		} else {
			startLiveWeibo();
		}
	}

	/**
	 * Needs a non-null mAccessToken, which authAction or AuthListener provides before this is
	 * called, and uses mTitle, mWidth, mHeight and mSummary as set in prepareLive.
	 */
	private void startLiveWeibo() {
		String accessToken = mAccessToken.getToken();
		OnLiveEventListener listener = new OnLiveEventListener() {

			@Override
			public void onResponse(JSONObject response) {
				// Both "url" and "id" must be present; if either is missing, getString throws and
				// the error dialog is shown with isLiving left unchanged.
				try {
					mRtmpUrl = response.getString("url");
					mLiveID = response.getString("id");
					isLiving = true;
					// The fields are set on the callback thread, while the preference write and
					// view updates run on the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_ID_DEVELOPER, mLiveID);
							// The returned RTMP URL replaces the summary text so the user can see
							// where to push the stream.
							mLiveSummaryEt.setText(mRtmpUrl);
							alertLiveStartDialog(R.string.live, R.string.live_weibo_start_success);
							hideProgressDialog();
						}
					});

				} catch (JSONException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							hideProgressDialog();
							alertSevereErrorDialog(
									R.string.dialog_msg_title_error,
									R.string.live_weibo_start_weibo_error);
						}
					});

					e.printStackTrace();
				}

			}
		};

		// mPublished and mReplay come from onResume, and the listener above receives the result.
		mLiveController.createLive(accessToken, mTitle, mWidth, mHeight, mSummary,
				mPublished, LIVE_TITLE_PAGE_IMG_URL, mReplay, listener);
	}

	private void showStopLiveDialog() {
		if (mActivityPause)
			return;

		if (mDialog != null)
			mDialog.dismiss();

		mDialog = new Dialog(this, R.style.TransDialogCustom);
		View view = mInflater.inflate(R.layout.dialog_alert_two_button, null);

		TextView dialogTitle = (TextView) view.findViewById(R.id.titleTv);
		dialogTitle.setText(R.string.live);

		TextView dialogMsg = (TextView) view.findViewById(R.id.msgTv);
		dialogMsg.setText(R.string.live_weibo_stop_tip);

		Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
		cancelBtn.setText(R.string.dialog_confirm_cancel);
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		Button confirmBtn = (Button) view.findViewById(R.id.confirmBtn);
		confirmBtn.setText(R.string.live_stop);
		confirmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				stopLiveWeibo();
			}
		});

		mDialog.setContentView(view);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}

	private void stopLiveWeibo() {

		// An empty ID means the live was already ended (the ID is set to "" on success), so a
		// toast is shown and no request is sent.
		if (mLiveID.length() == 0) {
			showToast(R.string.live_weibo_have_finished);
			return;
		}

		String accessToken = mAccessToken.getToken();
		// Fixed argument values sent to updateLive in the order that updateLive takes them; the
		// password argument is null.
		String finished = "2";
		String onlyFans = "1";
		String password = null;
		OnLiveEventListener listener = new OnLiveEventListener() {

			@Override
			public void onResponse(JSONObject response) {
				Log.i(TAG, "->result->update rsp[JSON]:" + response.toString());
				try {
					String id = "";
					// "id" is parsed before isLiving is cleared. If the response lacks "id",
					// isLiving, mLiveID and the stored ID are all kept.
					id = response.getString("id");
					isLiving = false;
					mLiveID = "";
					Log.i(TAG, "->result->update rsp[ID]:" + id);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Clearing the stored ID makes the next onResume compute isLiving as
							// false.
							mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_ID_DEVELOPER, "");
						}
					});
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showToast(R.string.live_weibo_stop_error);
						}
					});
					e.printStackTrace();
				}

			}

		};
		// mTitle and mSummary hold the values from the last prepareLive in this instance, and are
		// null if no live was started since the activity was created.
		mLiveController.updateLive(accessToken, mLiveID, mTitle, mSummary,
				finished, LIVE_TITLE_PAGE_IMG_URL, onlyFans, password, listener);
	}

	/**
	 * Toasts, like dialogs, are dropped while the activity is paused.
	 */
	private void showToast(String message) {
		if (mActivityPause)
			return;

		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	private void showToast(int messageResId) {
		if (mActivityPause)
			return;

		Toast.makeText(mContext, messageResId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns false when the stored token exists and is valid. Otherwise it starts SSO
	 * authorization and returns true, and the outcome arrives in AuthListener by way of
	 * onActivityResult.
	 */
	private boolean authAction() {
		if (mAccessToken == null || !mAccessToken.isSessionValid()) {
			// Builds the authorization request with the app key, redirect URL and comma-separated
			// permission scopes given here.
			mWeiboAuth = new WeiboAuth(
					mContext,
					"YOUR_WEIBO_APP_KEY",
					"https://api.weibo.com/oauth2/default.html",
					"email, direct_messages_read, direct_messages_write, friendships_groups_read, friendships_groups_write, statuses_to_me_read, follow_app_official_microblog, invitation_write");

			mSsoHandler = new SsoHandler(this, mWeiboAuth);
			mSsoHandler.authorize(new AuthListener());
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds isLiving from the stored ID on every resume, for example "" or null gives false and
	 * any non-empty ID gives true, so the preference overrides the in-memory flag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mActivityPause = false;
		
		String liveId = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_ID_DEVELOPER);
		if (liveId != null && liveId.length() >= 1) {
			isLiving = true;
		}else{
			isLiving = false;
		}
		mReplay = "1";
		mPublished = "0";

		AntAgent.onResume(this);
		AppActiveUtils.onActivityResume(TAG);
	}

	/**
	 * Unlike the other one-button dialogs, this one finishes the activity when it is confirmed.
	 */
	private void alertErrorDialog(int title, int msg) {

		if (mActivityPause)
			return;

		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();

		mDialog = new Dialog(this, R.style.TransDialogCustom);
		View view = mInflater.inflate(R.layout.dialog_alert_one_button, null,
				false);
		mDialog.setCanceledOnTouchOutside(false);

		TextView dialogTitle = (TextView) view.findViewById(R.id.titleTv);
		dialogTitle.setText(title);

		TextView dialogMsg = (TextView) view.findViewById(R.id.msgTv);
		dialogMsg.setText(msg);

		Button confirmBtn = (Button) view.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				LiveWbRtmpActivity.this.finish();
			}
		});

		mDialog.setContentView(view);
		mDialog.show();
	}

	/**
	 * One-button error dialog that cannot be dismissed by touching outside it; confirming only
	 * closes it, so the user stays on this screen.
	 */
	private void alertSevereErrorDialog(int title, int msg) {

		if (mActivityPause)
			return;

		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();

		mDialog = new Dialog(this, R.style.TransDialogCustom);
		View view = mInflater.inflate(R.layout.dialog_alert_one_button, null,
				false);
		mDialog.setCanceledOnTouchOutside(false);

		TextView dialogTitle = (TextView) view.findViewById(R.id.titleTv);
		dialogTitle.setText(title);

		TextView dialogMsg = (TextView) view.findViewById(R.id.msgTv);
		dialogMsg.setText(msg);

		Button confirmBtn = (Button) view.findViewById(R.id.confirmBtn);
		confirmBtn.setText(R.string.dialog_confirm_ok);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog.setContentView(view);
		mDialog.show();
	}

	/**
	 * Same one-button layout, shown after createLive succeeds; confirming only closes it.
	 */
	private void alertLiveStartDialog(int title, int msg) {

		if (mActivityPause)
			return;

		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();

		mDialog = new Dialog(this, R.style.TransDialogCustom);
		View view = mInflater.inflate(R.layout.dialog_alert_one_button, null,
				false);
		mDialog.setCanceledOnTouchOutside(false);

		TextView dialogTitle = (TextView) view.findViewById(R.id.titleTv);
		dialogTitle.setText(title);

		TextView dialogMsg = (TextView) view.findViewById(R.id.msgTv);
		dialogMsg.setText(msg);

		Button confirmBtn = (Button) view.findViewById(R.id.confirmBtn);
		confirmBtn.setText(R.string.dialog_confirm_ok);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog.setContentView(view);
		mDialog.show();
	}

	private void showProgressDialog(int msgId) {
		mProgressDialog.setMessage(this.getText(msgId));
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		mProgressDialog.dismiss();
	}

	/**
	 * Gets the SSO result. onComplete saves the parsed token even when it is invalid, then starts
	 * the live if the token is valid or shows an auth error if not.
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			mAccessKeeper.writeAccessToken(mAccessToken);

			if (mAccessToken.isSessionValid()) {
				startLiveWeibo();
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						hideProgressDialog();
						alertSevereErrorDialog(
								R.string.dialog_msg_title_error,
								R.string.live_weibo_auth_error);
					}
				});

				// Only whether the bundle held a non-empty "code" is logged; the code itself is
				// not.
				String code = values.getString("code");
				String message = "false";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained a code";
				}
				Log.i(TAG, "->result->auth fail:" + message);
			}

			// Runs on both branches, so the progress dialog is hidden here once onComplete has
			// finished, whatever the token's validity.
			hideProgressDialog();

		}

		@Override
		public void onCancel() {
			Log.i(TAG, "->result->auth cancel");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideProgressDialog();
				}
			});

		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.i(TAG, "->result->auth exception:" + e.getMessage());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alertSevereErrorDialog(R.string.dialog_msg_title_error,
							R.string.live_weibo_auth_error);
					hideProgressDialog();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AntAgent.onPause(this);
		AppActiveUtils.onActivityPause(TAG);
		mActivityPause = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppActiveUtils.onBackKeyPress(TAG);
	}

	/**
	 * The AppActiveUtils notice goes out before super.finish() so that it is sent while the
	 * activity is still finishing.
	 */
	@Override
	public void finish() {
		AppActiveUtils.finish(TAG);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SSO 授权回调
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

}
