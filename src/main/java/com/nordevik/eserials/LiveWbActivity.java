/*
 * Drives a live broadcast from the connected camera to a Weibo live entry through one screen with
 * a start and a stop button. Each resume reloads the saved token and live settings, then chains
 * camera requests: open a session, read info, then query the stream state, check the Wi-Fi mode,
 * load rate control and run the resolution setup that fills mSecResolutionValue. Starting goes
 * through a confirm dialog, a switch to record mode, prepareLive, authorization when the token is
 * not valid, creation of the live entry, and finally the camera stream to the returned RTMP URL.
 * Stopping stops the camera stream first, then marks the live entry finished. The flags
 * isEagleRtmping and isWeiboLiving, with the live ID kept in shared preferences, decide which
 * button refreshUI enables.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.httplib.HttpError;
import com.nordevik.live.LiveErrorMsgUtils;
import com.nordevik.live.authorize.AccessTokenKeeper;
import com.nordevik.live.controller.LiveController;
import com.iv.ant.AntAgent;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveWbActivity extends Activity implements View.OnClickListener {
    private static final String TAG = LiveWbActivity.class.getName();
    /**
     * Cover image URL sent both when the live entry is created and when it is updated to end it.
     */
    private static final String LIVE_TITLE_PAGE_IMG_URL = "http://cdn.example/live_cover.png";
    private Context mContext;
    private LayoutInflater mInflater;
    private CameraController mCameraController;
    private View mRootView;

    /**
     * True from onPause until the next onResume; the dialog and toast helpers return early while
     * it is set, but showProgressDialog does not check it.
     */
    private boolean mActivityPause;

    /**
     * Single slot shared by every custom dialog on this screen; each helper dismisses the dialog
     * held here before storing a new one, so only the latest is tracked.
     */
    private Dialog mDialog;
    /**
     * Used only by AlertErrorDialog, separate from mDialog, so that dialog can be shown while a
     * custom dialog is open.
     */
    private AlertDialog mAlertDialog;

    /**
     * Bound to the thread that constructs the activity; stopLiveWeibo posts its success UI work
     * through it.
     */
    private Handler mHandler = new Handler();

    /**
     * True while the camera reports it is streaming; set by queryRtmpStatus and by the start and
     * stop replies.
     */
    private boolean isEagleRtmping;
    /**
     * True while a live entry exists on the server side; derived from the saved live ID in
     * onResume and changed by the create and update replies.
     */
    private boolean isWeiboLiving;
    /**
     * Read on each resume; when true, the VBR switch and the secondary resolution downgrade are
     * skipped and the settings button stays enabled.
     */
    private boolean isDeveloperMode;

    private ProgressDialog mProgressDialog;

    /**
     * Static, written by LiveSettingsActionProvider when the action bar view is built, so it stays
     * null until the menu exists; refreshUI checks for null before each use.
     */
    private static View mSettingView;

    private Button mLiveStartBtn;
    private Button mLiveStopBtn;
    private EditText mLiveTitleEt;
    private EditText mLiveSummaryEt;

    /**
     * Title and summary are taken from the text fields in prepareLive; replay and published flags
     * come from preferences on resume.
     */
    private String mSummary;
    private String mTitle;
    private String mReplay;
    private String mPublished;
    private String mLiveID;
    private String mRtmpUrl;
    /**
     * Width and height are strings derived in prepareLive from mSecResolutionValue and passed to
     * createLive.
     */
    private String mWidth;
    private String mHeight;
    /**
     * Null until the secondary resolution reply arrives; prepareLive refuses to start while it is
     * null.
     */
    private String mSecResolutionValue;

    /**
     * Rate control setting loaded by loadCameraConfig; stays null if that request failed or has
     * not answered, and then startCameraRtmp leaves rate control untouched.
     */
    private CameraConfig mRateControlConfig;

    private AccessTokenKeeper mAccessKeeper;
    private WeiboAuth mWeiboAuth;
    /**
     * Re-read from the keeper on each resume and replaced after authorization; both startLiveWeibo
     * and stopLiveWeibo read the token from it.
     */
    private Oauth2AccessToken mAccessToken;
    private LiveController mLiveController;

    /**
     * Kept so onActivityResult can hand the authorization result back to the handler.
     */
    private SsoHandler mSsoHandler;

    private EagleSharedReference mReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mInflater = getLayoutInflater();
        // Camera controller, preference store, token keeper and live controller are all obtained
        // as shared instances rather than created here.
        mCameraController = CameraController.getSharedCameraController();
        mReference = EagleSharedReference.getSharedReference(this);
        mAccessKeeper = AccessTokenKeeper.getInstance(mContext);
        mLiveController = LiveController.getInstance();
        getActionBar().setDisplayShowHomeEnabled(false);

        // One progress dialog is created here and reused by every step; it cannot be closed by an
        // outside touch.
        mProgressDialog = new ProgressDialog(this, R.style.AlertDialogCustom);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Live ID is loaded only here; a non-empty value left by an earlier session lets
        // stopLiveWeibo end that entry.
        mLiveID = mReference.getAppSharePreferenceString(EagleSharedReference
                .REF_KEY_WEIBO_LIVE_ID);
        setUpUI();
    }

    private void setUpUI() {
        // Inflated with no parent and set as the content view; the buttons below are looked up in
        // it.
        mRootView = mInflater.inflate(R.layout.activity_live_weibo, null);
        setContentView(mRootView);
        mLiveTitleEt = (EditText) findViewById(R.id.liveTitle);
        mLiveSummaryEt = (EditText) findViewById(R.id.liveSummary);
        mLiveStartBtn = (Button) findViewById(R.id.startLiveBtn);
        // Both buttons route to this activity's onClick, which tells them apart by view ID.
        mLiveStartBtn.setOnClickListener(this);
        mLiveStopBtn = (Button) findViewById(R.id.stopLiveBtn);
        mLiveStopBtn.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.live_weibo_setting_menu, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Any view ID other than the two buttons is ignored.
            case R.id.startLiveBtn:
                showStartLiveDialog();
                break;
            case R.id.stopLiveBtn:
                showStopLiveDialog();
                break;
            default:
                break;
        }
    }

    private void showStartLiveDialog() {
        // Nothing is shown while paused, so a click arriving during pause is dropped.
        if (mActivityPause)
            return;
        // The previous dialog is dismissed first so only one confirm dialog is on screen.
        if (mDialog != null)
            mDialog.dismiss();
        mDialog = new Dialog(this, R.style.TransDialogCustom);
        View contentView = mInflater.inflate(R.layout.dialog_alert_two_button, null);
        TextView titleTv = (TextView) contentView.findViewById(R.id.titleTv);
        titleTv.setText(R.string.live);
        TextView msgTv = (TextView) contentView.findViewById(R.id.msgTv);
        msgTv.setText(R.string.live_weibo_start_tip);

        Button cancelBtn = (Button) contentView.findViewById(R.id.cancelBtn);
        cancelBtn.setText(R.string.dialog_confirm_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        Button liveBtn = (Button) contentView.findViewById(R.id.confirmBtn);
        liveBtn.setText(R.string.live);
        liveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming dismisses, shows the progress dialog and starts the camera mode
                // check; the progress dialog stays up until a later step in the chain hides it.
                mDialog.dismiss();
                showProgressDialog(R.string.initializing);
                initCameraMode();
            }
        });
        mDialog.setContentView(contentView);
        // Touching outside cancels the start without any request.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    /**
     * mSecResolutionValue is set by initSecResolution during the resume chain. While it is unset,
     * the start is abandoned with an error dialog.
     */
    private void prepareLive() {
        // Progress message changes to the prepare step; the same progress dialog remains showing.
        showProgressDialog(R.string.prepare_live);
        // Title and summary are trimmed, so text of only spaces is sent as an empty string.
        mTitle = mLiveTitleEt.getText().toString().trim();
        mSummary = mLiveSummaryEt.getText().toString().trim();
        if (mSecResolutionValue == null) {
            hideProgressDialog();
            alertSevereErrorDialog(R.string.dialog_msg_title_error,
                    R.string.live_weibo_setting_init_error);
            return;
        }
        // Width and height follow the secondary resolution text: "1080P30" contains "1080" and
        // gives 1280x720; "WVGAP30" gives 848x480. A value matching none of the three checks
        // leaves mWidth and mHeight at their previous values, null on the first start.
        if (mSecResolutionValue.contains("1080")) {
            mWidth = "1280";
            mHeight = "720";
        } else if (mSecResolutionValue.contains("720")) {
            mWidth = "1280";
            mHeight = "720";
        } else if (mSecResolutionValue.contains("WVGA")) {
            mWidth = "848";
            mHeight = "480";
        }

        checkAuthAndStartLive();
    }

    private void checkAuthAndStartLive() {
        // When authorization had to be started, the start resumes later from
        // AuthListener.onComplete instead of here.
        boolean need = authAction();
        if (need)
            return;

        startLiveWeibo();
    }

    private void startLiveWeibo() {
        // The token is assumed non-null here: authAction returns false only for a valid token, and
        // AuthListener calls this only after parsing one.
        final String accessToken = mAccessToken.getToken();
        mLiveController.createLive(accessToken, mTitle, mWidth, mHeight, mSummary, mPublished,
                LIVE_TITLE_PAGE_IMG_URL, mReplay, new LiveController.OnLiveEventListener() {
                    @Override
                    public void onResponse(final JSONObject jsonObject) {
                        // The reply must carry both "url" and "id"; if either is missing,
                        // getString throws and the error branch runs.
                        try {
                            mRtmpUrl = jsonObject.getString("url");
                            mLiveID = jsonObject.getString("id");
                            isWeiboLiving = true;
                            // UI work goes through runOnUiThread, which runs it at once when
                            // already on the main thread and otherwise queues it there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshUI();
                                    // The live ID is saved so that a later resume sees the live
                                    // entry as running.
                                    mReference.setAppSharePreferenceString(EagleSharedReference
                                            .REF_KEY_WEIBO_LIVE_ID, mLiveID);
                                    startCameraRtmp(mRtmpUrl);
                                }
                            });

                        } catch (JSONException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    // getErrorMsg maps the reply's error_code to a readable
                                    // message.
                                    String errorMsg = getErrorMsg(jsonObject);
                                    hideProgressDialog();
                                    alertSevereErrorDialog(R.string.dialog_msg_title_error,
                                            errorMsg);
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Returns the no-response message for a null object, the message mapped from "error_code" when
     * present, or the generic request-failed message when the code is missing.
     */
    private String getErrorMsg(JSONObject jo) {
        if (jo == null)
            return getString(R.string.live_msg_no_response_error);
        String errorMsg = null;
        try {
            String code = jo.getString("error_code");
            errorMsg = LiveErrorMsgUtils.getMsg(mContext, code);
        } catch (JSONException e) {
            e.printStackTrace();
            hideProgressDialog();
            errorMsg = mContext.getString(R.string.home_alert_msg_request_failed);
        }
        return errorMsg;
    }

    private void startCameraRtmp(String rtmp) {
        Log.i(TAG, "->camera rtmp:" + rtmp);
        // Outside developer mode, a loaded rate control value other than "VBR" is switched to VBR;
        // the start request below is sent at once without waiting for that reply.
        if (!isDeveloperMode && mRateControlConfig != null && !mRateControlConfig.mCurrentValue
                .equals("VBR")) {
            mCameraController.setConfig("sec_rate_control", "VBR",
                    new CameraController.CameraRequestListener() {

                        @Override
                        public void OnRequestFinish(int status, int code, Object object) {
                            if (status == 0 && code == 200 && object !=
                                    null) {
                                // The cached value is updated only on success, so a failed switch
                                // is tried again at the next start.
                                mRateControlConfig.mCurrentValue = "VBR";
                            }
                        }
                    }
            );
        }
        // Success needs status 0, HTTP 200 and an Integer result of 0; any other outcome counts as
        // failure.
        mCameraController
                .startLive(rtmp, new CameraController.CameraRequestListener() {

                    @Override
                    public void OnRequestFinish(int status, int code, final Object object) {
                        if (status == 0 && code == 200 && object != null &&
                                ((Integer) object).intValue() == 0) {
                            // On success, a two-button dialog offers to open the Weibo client
                            // through startWeiboListener.
                            isEagleRtmping = true;
                            alertTwoBtnDialog(R.string.live, R.string.live_weibo_start_success,
                                    R.string.setting_live_weibo,
                                    startWeiboListener);
                        } else {
                            // On failure, the live entry just created is ended with stopLiveWeibo
                            // and the saved live ID is cleared, so the screen returns to idle.
                            stopLiveWeibo();
                            isEagleRtmping = false;
                            String errorMsg = HttpError.getErrorMsg(mContext, status, code);
                            alertSevereErrorDialog(R.string.dialog_msg_title_error, errorMsg);
                            mReference.setAppSharePreferenceString(EagleSharedReference
                                    .REF_KEY_WEIBO_LIVE_ID, "");
                        }
                        // Both outcomes refresh the buttons and hide the progress dialog.
                        refreshUI();
                        hideProgressDialog();
                    }
                }
        );
    }

    /**
     * Supplies the action bar view for the settings item: it inflates a button, stores it in the
     * activity's static mSettingView so refreshUI can enable or disable it, and opens
     * LiveWbSettingActivity when tapped.
     */
    public static class LiveSettingsActionProvider extends ActionProvider {
        private final Context mContext;

        public LiveSettingsActionProvider(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() {
            // Inflate the action view to be shown on the action bar.
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.settings_action_provider, null);
            // Written into the outer class's static field so every instance of the activity sees
            // the latest button.
            mSettingView = view.findViewById(R.id.menu_button);
            mSettingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSettingActivity();
                }
            });

            return view;
        }

        private void startSettingActivity() {
            Intent intent = new Intent(mContext, LiveWbSettingActivity.class);
            AppActiveUtils.startActivity(mContext, intent);
        }

        @Override
        public boolean onPerformDefaultAction() {
            // Returning true marks the default action as handled; taps go through the custom
            // view's own listener instead.
            return true;
        }
    }

    private void showStopLiveDialog() {
        // Same pattern as the start dialog: skipped while paused, the previous dialog dismissed,
        // and touching outside cancels.
        if (mActivityPause)
            return;
        if (mDialog != null)
            mDialog.dismiss();
        mDialog = new Dialog(this, R.style.TransDialogCustom);
        View contentView = mInflater.inflate(R.layout.dialog_alert_two_button, null);
        TextView titleTv = (TextView) contentView.findViewById(R.id.titleTv);
        titleTv.setText(R.string.live);
        TextView msgTv = (TextView) contentView.findViewById(R.id.msgTv);
        msgTv.setText(R.string.live_weibo_stop_tip);

        Button cancelBtn = (Button) contentView.findViewById(R.id.cancelBtn);
        cancelBtn.setText(R.string.dialog_confirm_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        Button liveBtn = (Button) contentView.findViewById(R.id.confirmBtn);
        liveBtn.setText(R.string.live_stop);
        liveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming stops the camera stream first; stopLiveCamera then ends the live
                // entry whatever the camera answers.
                mDialog.dismiss();
                showProgressDialog(R.string.prepare_live_stop);
                stopLiveCamera();
            }
        });
        mDialog.setContentView(contentView);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    private void stopLiveWeibo() {
        // An empty live ID means there is no entry to end, so the state is reset locally with a
        // toast and no request is sent.
        if (mLiveID.length() == 0) {
            showToast(R.string.live_weibo_have_finished);
            isWeiboLiving = false;
            refreshUI();
            hideProgressDialog();
            return;
        }
        // The token must be non-null here, as in startLiveWeibo.
        String token = mAccessToken.getToken();
        // Updates the entry with the stored ID, title and summary; the remaining fixed arguments
        // are passed as given.
        mLiveController.updateLive(token, mLiveID, mTitle, mSummary, "2", LIVE_TITLE_PAGE_IMG_URL,
                "1", null, new LiveController.OnLiveEventListener() {
                    @Override
                    public void onResponse(final JSONObject jsonObject) {
                        Log.i(TAG, "->result->update rsp[JSON]:" + jsonObject.toString());
                        try {
                            // The flag is cleared before the reply is checked, so both branches
                            // end with isWeiboLiving false.
                            isWeiboLiving = false;
                            // Only the presence of "id" is checked and its value is discarded; a
                            // reply without it goes to the catch branch.
                            jsonObject.getString("id");
                            mLiveID = "";
                            // UI work is posted to the thread that built mHandler.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshUI();
                                    hideProgressDialog();
                                    mReference.setAppSharePreferenceString
                                            (EagleSharedReference.REF_KEY_WEIBO_LIVE_ID, "");
                                }
                            });
                        } catch (JSONException e) {
                            // The failure branch still clears the live ID and the saved
                            // preference, so the screen returns to idle even when the reply has no
                            // id, and then shows the mapped error.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    isWeiboLiving = false;
                                    mLiveID = "";
                                    mReference.setAppSharePreferenceString
                                            (EagleSharedReference.REF_KEY_WEIBO_LIVE_ID, "");
                                    refreshUI();
                                    hideProgressDialog();
                                    String errorMsg = getErrorMsg(jsonObject);
                                    alertSevereErrorDialog(R.string.dialog_msg_title_error,
                                            errorMsg);
                                }
                            });

                            e.printStackTrace();
                        }
                    }
                });
    }

    private void stopLiveCamera() {
        // The URL is cleared before the stop request, whatever its outcome.
        mRtmpUrl = null;
        mCameraController.stopLive(new CameraController.CameraRequestListener() {

            @Override
            public void OnRequestFinish(int status, int code, Object object) {
                // Only a confirmed stop clears isEagleRtmping; on failure the flag keeps its value
                // and a toast shows the mapped error.
                if (status == 0 && code == 200 && object != null && ((Integer) object).intValue() == 0) {
                    isEagleRtmping = false;
                } else {
                    String errorMsg = HttpError.getErrorMsg(mContext, status, code);
                    showToast(errorMsg);
                }
                // Runs in both cases, so once the camera answers, the live entry is always ended.
                stopLiveWeibo();
            }
        });
    }

    /**
     * Both toast helpers drop the message while the activity is paused.
     */
    private void showToast(final String msg) {
        if (mActivityPause) {
            return;
        }
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    private void showToast(final int resId) {
        if (mActivityPause) {
            return;
        }
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * 简单的 {@link WeiboAuthListener} 实现，用于登录授权。
     */
    class AuthListener implements WeiboAuthListener {

        /**
         * The token is written to the keeper before its validity is checked, so an invalid token
         * is stored as well. A valid token goes straight to startLiveWeibo, which posts its own UI
         * work; an invalid one shows an auth error and logs any code found in the bundle. The
         * progress dialog is hidden on both branches.
         */
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // 保存 Token 到 SharedPreferences
            mAccessKeeper.writeAccessToken(mAccessToken);
            if (mAccessToken.isSessionValid()) {
                startLiveWeibo();
            }
            else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        alertSevereErrorDialog(R.string.dialog_msg_title_error,
                                R.string.live_weibo_auth_error);

                    }
                });
                // The bundle may carry a "code" value instead of a token; it is appended to the
                // log line only when non-empty.
                String code = values.getString("code");
                String message = "false";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Log.i(TAG, "->result->auth fail:" + message);
            }
            hideProgressDialog();
        }

        @Override
        public void onCancel() {
            // Cancelling only hides the progress dialog; the token stays as it was and the start
            // is dropped.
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
            // An SDK exception shows the auth error dialog, which only dismisses and leaves the
            // activity open.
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

    /**
     * Starts Weibo SSO authorization when no valid token is present.
     *
     * @return true if authorization was started, false if the current token is valid
     */
    private boolean authAction() {
        // A stored, still valid token skips authorization entirely.
        if (mAccessToken != null && mAccessToken.isSessionValid()) {
            return false;
        }

        // Builds the auth object from the app key, redirect URL and requested scope string; the
        // SsoHandler below keeps it.
        mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html",
                "email, direct_messages_read, direct_messages_write, friendships_groups_read, friendships_groups_write, statuses_to_me_read, follow_app_official_microblog, invitation_write");
        mSsoHandler = new SsoHandler(this, mWeiboAuth);
        // The result comes back through onActivityResult, then authorizeCallBack, and reaches
        // AuthListener.
        mSsoHandler.authorize(new AuthListener());

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pause flag is cleared first so dialogs raised by the connection chain below can
        // show.
        mActivityPause = false;
        // The token is re-read on every resume, so one saved by another screen is picked up here.
        mAccessToken = mAccessKeeper.readAccessToken();
        String liveID = mReference.getAppSharePreferenceString(EagleSharedReference
                .REF_KEY_WEIBO_LIVE_ID);
        // A non-empty saved live ID gives true; a null or empty one gives false. mLiveID itself is
        // not updated here.
        isWeiboLiving = (liveID != null && liveID.length() >= 1 ? true : false);
        mReplay = mReference.getAppSharePreferenceString(EagleSharedReference
                .REF_KEY_WEIBO_LIVE_REPLAY);
        mPublished = mReference.getAppSharePreferenceString(EagleSharedReference
                .REF_KEY_WEIBO_LIVE_PUBLISHED);
        isDeveloperMode = mReference.getAppSharePreferenceBool(EagleSharedReference
                .REF_KEY_WEIBO_LIVE_DEVELOPER_MODE);
        AntAgent.onResume(this);
        AppActiveUtils.onActivityResume(TAG);
        // Starts the asynchronous camera setup chain; its replies later change the flags and the
        // resolution value.
        ensureCameraConnected();
        // Buttons are first drawn from the preference-based state; queryRtmpStatus refreshes them
        // again once the camera answers.
        refreshUI();
    }

    private void refreshUI() {
        // Start is enabled only when neither the camera stream nor the live entry is active; if
        // either is active, only stop is enabled.
        if (!isEagleRtmping && !isWeiboLiving) {
            mLiveStartBtn.setEnabled(true);
            mLiveStopBtn.setEnabled(false);
        } else {
            mLiveStartBtn.setEnabled(false);
            mLiveStopBtn.setEnabled(true);
        }

        // The settings button is disabled while the camera streams, so settings cannot change
        // mid-stream.
        if (isEagleRtmping) {
            if (mSettingView != null) {
                mSettingView.setEnabled(false);
            }
        } else {
            if (mSettingView != null) {
                mSettingView.setEnabled(true);
            }
        }

        // Developer mode overrides the rule above and always leaves the settings button enabled.
        if (isDeveloperMode) {
            if (mSettingView != null) {
                mSettingView.setEnabled(true);
            }
        }
    }

    private void ensureCameraConnected() {
        // The progress dialog shown here is hidden by a later step of the chain or by an error
        // path.
        showProgressDialog(R.string.connecting);
        mCameraController.openSession(
                new CameraController.CameraRequestListener() {

                    @Override
                    public void OnRequestFinish(int status, int code, Object object) {
                        // After the session opens and info is read, three requests are sent
                        // together: stream state, Wi-Fi mode and rate control. Their replies can
                        // arrive in any order.
                        if (status == 0 && code == 200 && object != null) {
                            mCameraController.getInfo(new CameraController.CameraRequestListener() {

                                @Override
                                public void OnRequestFinish(int status, int code, Object object) {
                                    if (status == 0 && code == 200 && object != null) {
                                        queryRtmpStatus();
                                        getWifiMode();
                                        loadCameraConfig();
                                    } else {
                                        hideProgressDialog();
                                        // A failed info read ends the screen, since
                                        // alertErrorDialog finishes the activity on confirm.
                                        alertErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_setting_disconnected);
                                    }
                                }
                            });
                        } else
                            AlertErrorDialog(status, code);
                    }
                }
        );
    }

    private void loadCameraConfig() {
        // On failure only a toast is shown, and mRateControlConfig keeps its earlier value.
        mCameraController.getConfig("sec_rate_control", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int status, int code, Object object) {
                if (status == 0 && code == 200 && object != null) {
                    mRateControlConfig = (CameraConfig) object;
                } else {
                    showToast(R.string.live_weibo_setting_init_get_rate_control_error);
                }
            }
        });
    }

    /**
     * A nonzero status takes its message from HttpError by status; with status 0, code 409 shows
     * the camera-occupied message and any other code the generic failure. For example, status 0
     * with code 409 reports the camera as occupied. OK finishes the activity, and
     * setCancelable(false) blocks the back key.
     */
    private void AlertErrorDialog(int status, int code) {
        if (mActivityPause)
            return;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (status != 0) {
            Log.d(TAG, "alert error>>" + HttpError.getMsg(status));
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style
                .AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        if (status != 0) {
            builder.setMessage(HttpError.getMsgResId(status));
        } else {
            if (code == 200) {
                builder.setMessage(R.string.home_alert_msg_request_failed);
            } else if (code == 409) {
                builder.setMessage(R.string.dialog_msg_camera_is_occupied);
            } else {
                builder.setMessage(R.string.home_alert_msg_request_failed);
            }
        }
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    private void initCameraMode() {
        // The camera's mode string is converted to a standard mode; a non-record mode is switched
        // to record before prepareLive, otherwise prepareLive runs directly.
        mCameraController.getMode(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int status, int code, Object object) {
                if (status == 0 && code == 200 && object != null) {
                    int mode = CameraHelper.toStdCameraMode((String) object);
                    if (!CameraHelper.isRecordMode(mode)) {
                        mCameraController.toRecMode(new CameraController.CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int status, int code, Object object) {
                                if (status == 0 && code == 200 && object != null) {
                                    prepareLive();
                                } else {
                                    alertErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_setting_init_to_rec_error);
                                    hideProgressDialog();
                                }
                            }
                        });
                    } else {
                        prepareLive();
                    }
                } else {
                    // A failed mode read shows only a toast; no further step runs.
                    showToast(R.string.live_weibo_setting_init_get_rec_error);
                }
            }
        });
    }

    private void queryRtmpStatus() {
        mCameraController.queryRtmp(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int status, int code, Object object) {
                if (status == 0 && code == 200 && object != null) {
                    // "rtmp_ing" sets the flag, "idle" clears it, and any other string leaves it
                    // unchanged; a failed request clears it.
                    String rtmpStatus = (String) object;
                    if (rtmpStatus.equals("rtmp_ing")) {
                        isEagleRtmping = true;
                    } else if (rtmpStatus.equals("idle")) {
                        isEagleRtmping = false;
                    }
                } else {
                    isEagleRtmping = false;
                }
                refreshUI();
            }
        });
    }

    /**
     * One-button dialog whose confirm dismisses and then finishes the activity; it is used for
     * setup failures, so those end the screen.
     */
    private void alertErrorDialog(int titleResId, int msgResId) {
        if (mActivityPause)
            return;
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = new Dialog(this, R.style.TransDialogCustom);
        View contentView = mInflater.inflate(R.layout.dialog_alert_one_button, null, false);
        mDialog.setCanceledOnTouchOutside(false);

        TextView titleTV = (TextView) contentView
                .findViewById(R.id.titleTv);
        titleTV.setText(titleResId);

        TextView msgTV = (TextView) contentView
                .findViewById(R.id.msgTv);
        msgTV.setText(msgResId);

        Button confirmBtn = (Button) contentView
                .findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                finish();
            }
        });
        mDialog.setContentView(contentView);
        mDialog.show();
    }

    private void alertSevereErrorDialog(int titleResId, int msgResId) {
        // Resolves the resource to a string and delegates to the string overload.
        alertSevereErrorDialog(titleResId, mContext.getString(msgResId));
    }

    /**
     * Unlike alertErrorDialog, confirming here only dismisses, so the activity stays open after
     * the error.
     */
    private void alertSevereErrorDialog(int titleResId, String msg) {
        if (mActivityPause)
            return;
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        mDialog = new Dialog(this, R.style.TransDialogCustom);
        View contentView = mInflater.inflate(R.layout.dialog_alert_one_button, null, false);
        mDialog.setCanceledOnTouchOutside(false);

        TextView titleTV = (TextView) contentView
                .findViewById(R.id.titleTv);
        titleTV.setText(titleResId);

        TextView msgTV = (TextView) contentView.findViewById(R.id.msgTv);
        msgTV.setText(msg);

        Button confirmBtn = (Button) contentView
                .findViewById(R.id.confirmBtn);
        confirmBtn.setText(R.string.dialog_confirm_ok);
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();

            }
        });
        mDialog.setContentView(contentView);
        mDialog.show();

    }

    /**
     * The cancel button only dismisses; the caller's confirm listener must dismiss mDialog itself,
     * as startWeiboListener does.
     */
    private void alertTwoBtnDialog(int titleRes, int msgRes, int confirmBtnRes,
                                   View.OnClickListener confirmListener) {
        if (mActivityPause)
            return;
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        mDialog = new Dialog(this, R.style.TransDialogCustom);
        View contentView = mInflater.inflate(R.layout.dialog_alert_two_button, null, false);
        mDialog.setCanceledOnTouchOutside(false);

        TextView titleTV = (TextView) contentView
                .findViewById(R.id.titleTv);
        titleTV.setText(titleRes);

        TextView msgTV = (TextView) contentView.findViewById(R.id.msgTv);
        msgTV.setText(msgRes);

        Button cancelBtn = (Button) contentView.findViewById(R.id.cancelBtn);
        cancelBtn.setText(R.string.dialog_confirm_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        Button confirmBtn = (Button) contentView
                .findViewById(R.id.confirmBtn);
        confirmBtn.setText(confirmBtnRes);
        confirmBtn.setOnClickListener(confirmListener);
        mDialog.setContentView(contentView);
        mDialog.show();
    }

    /**
     * One-button notice with an OK label that only dismisses; the message is given as a resource
     * ID.
     */
    private void alertLiveStartDialog(int titleResId, int msgResId) {
        if (mActivityPause)
            return;
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        mDialog = new Dialog(this, R.style.TransDialogCustom);
        View contentView = mInflater.inflate(R.layout.dialog_alert_one_button, null, false);
        mDialog.setCanceledOnTouchOutside(false);

        TextView titleTV = (TextView) contentView
                .findViewById(R.id.titleTv);
        titleTV.setText(titleResId);

        TextView msgTV = (TextView) contentView.findViewById(R.id.msgTv);
        msgTV.setText(msgResId);

        Button confirmBtn = (Button) contentView
                .findViewById(R.id.confirmBtn);
        confirmBtn.setText(R.string.dialog_confirm_ok);
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();

            }
        });
        mDialog.setContentView(contentView);
        mDialog.show();

    }

    /**
     * Builds an intent from a URI that carries the token's user ID; if parsing fails or no
     * installed activity can handle it, a toast is shown instead.
     */
    private View.OnClickListener startWeiboListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mDialog != null)
                mDialog.dismiss();
            Intent intent = null;
            try {
                intent = Intent.parseUri("sinaweibo://userinfo?uid=" + mAccessToken.getUid(),
                        Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {

                e.printStackTrace();
            }
            if (intent != null && (intent.resolveActivity(getPackageManager()) != null)) {
                AppActiveUtils.startActivity(mContext, intent);
            } else {
                showToast(R.string.live_msg_start_weibo_client_error);
            }
        }
    };

    private void getWifiMode() {
        // Progress is shown again with the initializing message, replacing the connecting text.
        showProgressDialog(R.string.initializing);
        mCameraController.getConfig("WIFI_MODE", new CameraController.CameraRequestListener() {

            @Override
            public void OnRequestFinish(int status, int code, Object obj) {
                if (status == 0 && code == 200 && obj != null) {
                    CameraConfig config = (CameraConfig) obj;
                    // "ap" ends the screen with a tip dialog; "sta" continues to the main
                    // resolution check. Any other value does nothing further and leaves the
                    // progress dialog showing.
                    if (config.mCurrentValue.equals("ap")) {
                        hideProgressDialog();
                        alertErrorDialog(R.string.common_tip, R.string
                                .live_weibo_setting_start_wifi_sta_tip);
                    } else if (config.mCurrentValue.equals("sta")) {
                        getMainResolution();
                    }
                } else {
                    alertErrorDialog(R.string.dialog_msg_title_error, R.string
                            .live_weibo_setting_init_error);
                    hideProgressDialog();
                }
            }
        });
    }

    private void getMainResolution() {
        // "1080P25" and "1080P30" are accepted as they are and go straight to the secondary
        // resolution and audio setup; any other main format is reset through initMainResolution.
        mCameraController.getConfig("movfmt", new CameraController.CameraRequestListener() {

            @Override
            public void OnRequestFinish(int status, int code, Object obj) {
                if (status == 0 && code == 200 && obj != null) {
                    CameraConfig config = (CameraConfig) obj;
                    String mainResolution = config.mCurrentValue;
                    if (mainResolution.equals("1080P25") || mainResolution.equals("1080P30")) {
                        initSecResolution();
                        setSecAudio();

                    } else {
                        initMainResolution();
                    }
                } else {
                    alertErrorDialog(R.string.dialog_msg_title_error, R.string
                            .live_weibo_setting_init_error);
                    hideProgressDialog();
                }
            }
        });
    }

    private void initMainResolution() {
        // The format follows the video system, compared ignoring case: NTSC gives "1080P30" and
        // PAL gives "1080P25"; any other value sends no request.
        mCameraController.getConfig("video_system", new CameraController.CameraRequestListener() {

            @Override
            public void OnRequestFinish(int status, int code, Object obj) {
                if (status == 0 && code == 200 && obj != null) {
                    CameraConfig config = (CameraConfig) obj;
                    String videoSystem = config.mCurrentValue;
                    if (videoSystem.equalsIgnoreCase("NTSC")) {
                        initCameraConfig("1080P30");
                    } else if (videoSystem.equalsIgnoreCase("PAL")) {
                        initCameraConfig("1080P25");
                    }
                } else {

                    alertErrorDialog(R.string.dialog_msg_title_error, R.string
                            .live_weibo_setting_init_error);
                    hideProgressDialog();
                }
            }
        });
    }

    private void initCameraConfig(String value) {
        // The success branch is empty; only a failure reacts, with a dialog that ends the screen.
        mCameraController.setConfig("movfmt", value, new CameraController.CameraRequestListener
                () {

            @Override
            public void OnRequestFinish(int status, int code, Object obj) {
                if (status == 0 && code == 200 && obj != null
                        && ((Integer) obj).intValue() == 0) {
                } else {
                    alertErrorDialog(R.string.dialog_msg_title_error, R.string
                            .live_weibo_setting_init_error);
                }
            }

        });
        // Secondary resolution and audio requests are sent right after the format request, without
        // waiting for its reply.
        initSecResolution();
        setSecAudio();
    }

    private void initSecResolution() {
        mCameraController.getConfig("sec_resolution", new CameraController.CameraRequestListener
                () {

            @Override
            public void OnRequestFinish(int status, int code, Object obj) {
                if (status == 0 && code == 200 && obj != null) {
                    CameraConfig config = (CameraConfig) obj;
                    // Outside developer mode, a secondary resolution containing "1080" is changed
                    // to "WVGAP30", and mSecResolutionValue is set only once the camera confirms.
                    // For example, a current "1080P30" becomes "WVGAP30", which prepareLive maps
                    // to 848x480; in developer mode "1080P30" is kept and maps to 1280x720.
                    if (!isDeveloperMode && config.mCurrentValue.contains("1080")) {
                        mCameraController.setConfig("sec_resolution", "WVGAP30", new
                                CameraController.CameraRequestListener() {

                                    @Override
                                    public void OnRequestFinish(int status, int code, Object obj) {
                                        if (status == 0 && code == 200 &&
                                                obj != null) {
                                            // This is the only path here that hides the progress
                                            // dialog; on the other path setSecAudio hides it.
                                            hideProgressDialog();
                                            mSecResolutionValue = "WVGAP30";
                                        } else {
                                            alertErrorDialog(R.string.dialog_msg_title_error, R.string
                                                    .live_weibo_setting_init_error);
                                        }
                                    }
                                });
                    } else {
                        // Any other value is kept as reported, so prepareLive's checks decide the
                        // width and height.
                        mSecResolutionValue = config.mCurrentValue;
                    }
                } else {
                    alertErrorDialog(R.string.dialog_msg_title_error, R.string
                            .live_weibo_setting_init_error);
                }
            }
        });
    }

    private void setSecAudio() {
        // Sets the secondary audio to "Aac"; success needs an Integer result of 0 and hides the
        // progress dialog, and failure ends the screen through alertErrorDialog.
        mCameraController.setConfig("sec_audio", "Aac", new CameraController
                .CameraRequestListener() {

            @Override
            public void OnRequestFinish(int status, int code, Object obj) {
                if (status == 0 && code == 200 && obj != null
                        && ((Integer) obj).intValue() == 0) {
                    hideProgressDialog();
                } else {
                    alertErrorDialog(R.string.dialog_msg_title_error, R.string
                            .live_weibo_setting_init_error);
                }
            }

        });

    }

    private void showProgressDialog(int reosuceId) {
        // The single progress dialog is reused, so repeated calls replace the message instead of
        // stacking dialogs.
        mProgressDialog.setMessage(getText(reosuceId));
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // Dismisses only when showing, so the extra calls on several error paths are harmless.
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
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
        // The flag is set after the trackers are told, and from here on the dialog and toast
        // helpers do nothing.
        mActivityPause = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppActiveUtils.onBackKeyPress(TAG);
    }

    @Override
    public void finish() {
        // Reports the finish to AppActiveUtils with the tag before the activity finishes; dialog
        // buttons that call finish() also pass through here.
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (mSsoHandler != null) {
            // mSsoHandler stays null until authAction first runs, so no result is forwarded before
            // an authorization has been started.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
