/*
 * Drives a remote camera through the shared CameraController so the user can start and stop an
 * RTMP live push from this screen. On each resume it runs a chain of asynchronous requests: open a
 * session, read info, check the WIFI_MODE and main movie format, and switch video_system or movfmt
 * if needed. The start button runs a second chain: ensure record mode, set secondary stream size
 * and audio, then rotation, then startLive with the typed URL or a fixed test URL. Each step goes
 * on only when errorCode is 0, status is 200 and data is non-null. mDialog is one shared dialog
 * slot, and mActivityPause silences dialogs and toasts while the activity is paused.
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
import android.util.Log;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.httplib.HttpError;
import com.iv.ant.AntAgent;

public class LiveYzbActivity extends Activity implements View.OnClickListener{

	/**
	 * Full class name, used both as the log tag and as the key handed to every AppActiveUtils
	 * lifecycle call.
	 */
	private static final String TAG = LiveYzbActivity.class.getName();

	private Context mContext;
	private LayoutInflater mInflater;

	private View mRootView;

	private Button mLiveStartBtn;
	private Button mLiveStopBtn;
	
	private CheckBox mPushLocalCb;
	private EditText mRtmpUrlEt;

	/**
	 * Created once in onCreate and reused; showProgressDialog only swaps its message, so repeated
	 * shows never stack extra dialogs.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Holds whichever custom dialog was shown last; each dialog method dismisses the old one
	 * before replacing it, and button listeners dismiss whatever mDialog refers to when clicked.
	 */
	private Dialog mDialog;
	/**
	 * Separate slot for the builder-made error dialog from AlertErrorDialog, so it never replaces
	 * or is replaced by mDialog.
	 */
	private AlertDialog mAlertDialog;

	private CameraController mCameraController;

	/**
	 * True between onPause and onResume; the dialog and toast helpers return early while it is
	 * set, because camera callbacks can arrive after the activity has gone to the background.
	 */
	private boolean mActivityPause;

	/**
	 * Written into the URL field on every resume and used when the field is left blank.
	 */
	public static final String YIZHIBO_RTMP_URL="rtmp://r05.xiaoka.tv/live/test_155?wsHost=r05.xiaoka.tv";
	/**
	 * Pushed to instead of the field's URL whenever the checkbox is checked.
	 */
	private static final String YIZHIBO_TEST_RTMP_URL="rtmp://192.168.9.100/cam/alex_test";

	/**
	 * Sent as strings: rotation goes to sec_rotate, and width and height go to setSecStreamSize in
	 * width-then-height order.
	 */
	private static final String YZB_VIDEO_ROTATION="90";
	private static final String YZB_VIDEO_HEIGHT="360";
	private static final String YZB_VIDEO_WIDTH="640";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext=this;

		mInflater=getLayoutInflater();
		
		// The controller is a shared instance, so its session outlives this activity and every
		// camera request below goes through it.
		mCameraController=CameraController.getSharedCameraController();
		
		getActionBar().setDisplayShowHomeEnabled(false);

		// Cannot be dismissed by an outside touch, so it stays up until hideProgressDialog is
		// called.
		mProgressDialog=new ProgressDialog(this, R.style.AlertDialogCustom);
		mProgressDialog.setCanceledOnTouchOutside(false);

		setUpUI();
	}

	private void setUpUI(){
		setContentView(mRootView=mInflater.inflate(R.layout.activity_live_yizhibo, null));
		mLiveStartBtn=(Button)findViewById(R.id.startLiveBtn);
		mLiveStartBtn.setOnClickListener(this);
		mLiveStopBtn=(Button)findViewById(R.id.stopLiveBtn);
		mLiveStopBtn.setOnClickListener(this);
		mPushLocalCb=(CheckBox)findViewById(R.id.developerCb);
		// Each toggle reruns refreshUI so the URL field's enabled state always follows the
		// checkbox.
		mPushLocalCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshUI();
			}
		});
		mRtmpUrlEt=(EditText)findViewById(R.id.rmtpUrlEt);
	}
	
	/**
	 * The field is disabled while the checkbox is checked because prepareCameraStart then ignores
	 * its text.
	 */
	private void refreshUI(){
		if(mPushLocalCb.isChecked()){
			mRtmpUrlEt.setEnabled(false);
		}else{
			mRtmpUrlEt.setEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.live_yizhibo_setting_menu, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Only the two live buttons are handled; clicks from any other view id fall through and do
		// nothing.
		switch(v.getId()){
		case R.id.startLiveBtn:
			showStartLiveDialog();
			break;
		case R.id.stopLiveBtn:
			showStopLiveDialog();
			break;
		}
	}

	private void showStartLiveDialog(){
		// Ignored while paused; otherwise any previous mDialog is dismissed without checking
		// whether it is showing.
		if(mActivityPause){
			return;
		}
		if(mDialog!=null){
			mDialog.dismiss();
		}
		mDialog=new Dialog(this,R.style.TransDialogCustom);
		View v=mInflater.inflate(R.layout.dialog_alert_two_button, null);
		((TextView)v.findViewById(R.id.titleTv)).setText(R.string.live);
		((TextView)v.findViewById(R.id.msgTv)).setText(R.string.live_yizhibo_start_tip);
		Button cancelBtn=(Button)v.findViewById(R.id.cancelBtn);
		cancelBtn.setText(R.string.dialog_confirm_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		Button confirmBtn=(Button)v.findViewById(R.id.confirmBtn);
		confirmBtn.setText(R.string.live);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses the confirmation and shows the initializing progress before starting
				// the record-mode and start-live chain.
				mDialog.dismiss();
				showProgressDialog(R.string.initializing);
				initCameraMode();
			}
		});
		mDialog.setContentView(v);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}
	
	/**
	 * Reads the mode as a String, normalises it with CameraHelper, and switches to record mode
	 * only when needed; both paths end in prepareCameraStart. If getMode itself fails, only a
	 * toast is shown.
	 */
	private void initCameraMode(){
		mCameraController.getMode(new CameraController.CameraRequestListener() {
			
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object data) {
				if(errorCode ==0 && statusCode==200 && data!=null){
					String curMode=(String)data;
					if(!CameraHelper.isRecordMode(CameraHelper.toStdCameraMode(curMode))){
						mCameraController.toRecMode(new CameraController.CameraRequestListener() {
							
							@Override
							public void OnRequestFinish(int errorCode, int statusCode, Object data) {
								if(errorCode==0 && statusCode==200 && data!=null){
									prepareCameraStart();
								}else{
									alertErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_setting_init_to_rec_error);
									hideProgressDialog();
								}
							}
						});
					}else{
						prepareCameraStart();
					}
				}else{
					showToast(R.string.live_weibo_setting_init_get_rec_error);
				}
			}
		});
	}

	private void prepareCameraStart(){
		// set media param
		initCameraConfig();
		// set rotation at last
		mCameraController.setConfig("sec_rotate", YZB_VIDEO_ROTATION, new CameraController.CameraRequestListener() {

			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object data) {
				// Success here also requires the reply data to be the Integer 0; only this
				// rotation reply, not the stream-size or audio replies, decides whether the push
				// starts.
				if(errorCode==0 && statusCode==200 && data!=null && ((Integer)data)==0){
					if(mPushLocalCb.isChecked()){
						startCameraRtmp(YIZHIBO_TEST_RTMP_URL);
					}else{
						// A field that is blank after trimming falls back to the default URL, e.g.
						// "   " becomes the default.
						String rtmpUrl=mRtmpUrlEt.getText().toString().trim();
						if(rtmpUrl==null || rtmpUrl.length()<1){
							rtmpUrl = YIZHIBO_RTMP_URL;
						}
						startCameraRtmp(rtmpUrl);
					}
				}else{
					alertErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_setting_init_error);
				}
			}
		});
	}

	/**
	 * The progress dialog is hidden after either outcome; success shows an informational dialog
	 * and failure the severe dialog, and neither closes the activity.
	 */
	private void startCameraRtmp(String rtmpUrl){
		Log.i(TAG, "->camera rtmp:"+rtmpUrl);
		mCameraController.startLive(rtmpUrl, new CameraController.CameraRequestListener() {

			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object data) {
				if(errorCode==0 && statusCode==200 && data!=null && ((Integer)data)==0){
					alertLiveStartDialog(R.string.live, R.string.live_yizhibo_start_success);
				}else{
					alertSevereErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_start_camera_error);
				}
				hideProgressDialog();
			}
		});
	}

	/**
	 * Unlike alertErrorDialog, its OK button only dismisses the dialog and leaves the activity
	 * open; an outside touch does not close it.
	 */
	private void alertSevereErrorDialog(int title, int msg){
		if(mActivityPause){
			return;
		}
		if(mDialog!=null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog=new Dialog(this,R.style.TransDialogCustom);
		View view=mInflater.inflate(R.layout.dialog_alert_one_button, null,false);
		mDialog.setCanceledOnTouchOutside(false);
		((TextView)view.findViewById(R.id.titleTv)).setText(title);
		((TextView)view.findViewById(R.id.msgTv)).setText(msg);
		Button confirmBtn=(Button)view.findViewById(R.id.confirmBtn);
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
	 * Mirrors showStartLiveDialog with the stop text; confirming calls stopLiveCamera and no
	 * progress dialog is shown for stopping.
	 */
	private void showStopLiveDialog(){
		if(mActivityPause){
			return;
		}
		if(mDialog!=null){
			mDialog.dismiss();
		}
		mDialog=new Dialog(this,R.style.TransDialogCustom);
		View v=mInflater.inflate(R.layout.dialog_alert_two_button, null);
		((TextView)v.findViewById(R.id.titleTv)).setText(R.string.live);
		((TextView)v.findViewById(R.id.msgTv)).setText(R.string.live_weibo_stop_tip);
		Button cancelBtn=(Button)v.findViewById(R.id.cancelBtn);
		cancelBtn.setText(R.string.dialog_confirm_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		Button confirmBtn=(Button)v.findViewById(R.id.confirmBtn);
		confirmBtn.setText(R.string.live_stop);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				stopLiveCamera();
			}
		});
		mDialog.setContentView(v);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}

	/**
	 * Success is silent; any failed check, including non-zero Integer data, shows a toast.
	 */
	private void stopLiveCamera(){
		mCameraController.stopLive(new CameraController.CameraRequestListener() {

			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object data) {
				if(errorCode==0 && statusCode==200 && data!=null && ((Integer)data)==0){
				}else{
					showToast(R.string.live_weibo_stop_error);
				}
			}
		});
	}

	/**
	 * Both overloads show nothing while paused, since callbacks may land after onPause.
	 */
	private void showToast(String s){
		if(!mActivityPause){
			Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
		}
	}

	private void showToast(int res){
		if(!mActivityPause){
			Toast.makeText(mContext, res, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cleared first so dialogs raised by the connection chain below can appear.
		mActivityPause=false;

		AntAgent.onResume(this);
		AppActiveUtils.onActivityResume(TAG);

		// Restarts the connection chain on every resume, then resets the URL field to the default,
		// so an edit made before leaving is lost; refreshUI reapplies the checkbox state.
		ensureCameraConnected();
		mRtmpUrlEt.setText(YIZHIBO_RTMP_URL);
		refreshUI();
	}

	/**
	 * Chain order: openSession, getInfo, getWifiMode, getMainResolution, then initMainResolution
	 * and setMovFmt only if the format needs changing. An openSession failure goes to
	 * AlertErrorDialog with the raw codes, a getInfo failure to alertErrorDialog; both finish the
	 * activity on OK.
	 */
	private void ensureCameraConnected(){
		showProgressDialog(R.string.connecting);
		mCameraController.openSession(new CameraController.CameraRequestListener() {

			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object data) {
				if(errorCode == 0 && statusCode == 200 && data!=null){
					mCameraController.getInfo(new CameraController.CameraRequestListener() {

						@Override
						public void OnRequestFinish(int errorCode, int statusCode, Object data) {
							if(errorCode == 0 && statusCode == 200 && data!=null){
								getWifiMode();
							}else{
								hideProgressDialog();
								alertErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_setting_disconnected);
							}
						}
					});
				}else{
					AlertErrorDialog(errorCode,statusCode);
				}
			}
		});
	}

	/**
	 * Picks the message: a non-zero errorCode maps through HttpError to a string resource and is
	 * logged; otherwise 409 gives the camera-occupied text and any other status, including 200
	 * with null data, the generic failure text. For example errorCode 0 and status 409 shows the
	 * occupied message. Not cancelable; OK finishes the activity.
	 */
	private void AlertErrorDialog(int errorCode, int statusCode){
		if(mActivityPause){
			return;
		}
		if(mAlertDialog!=null){
			mAlertDialog.dismiss();
		}
		if(errorCode!=0){
			Log.d(TAG, "alert error>>"+HttpError.getMsg(errorCode));
		}
		CustomDialogBuilder builder=new CustomDialogBuilder(this,R.style.AlertDialogCustom);
		builder.setTitle(R.string.home_alert_title_error);
		if(errorCode!=0){
			builder.setMessage(HttpError.getMsgResId(errorCode));
		}else{
			if(statusCode!=200){
				switch(statusCode){
				case 409:
					builder.setMessage(R.string.dialog_msg_camera_is_occupied);
					break;
				default:
					builder.setMessage(R.string.home_alert_msg_request_failed);
					break;
				}
			}else{
				builder.setMessage(R.string.home_alert_msg_request_failed);
			}
		}
		mAlertDialog=builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		}).setCancelable(false).show();
	}

	/**
	 * Fatal variant: OK dismisses and then finishes the activity. The button text is not set here,
	 * so it keeps the layout's own label.
	 */
	private void alertErrorDialog(int title, int msg){
		if(mActivityPause){
			return;
		}
		if(mDialog!=null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog=new Dialog(this,R.style.TransDialogCustom);
		View view=mInflater.inflate(R.layout.dialog_alert_one_button, null,false);
		mDialog.setCanceledOnTouchOutside(false);
		((TextView)view.findViewById(R.id.titleTv)).setText(title);
		((TextView)view.findViewById(R.id.msgTv)).setText(msg);
		Button confirmBtn=(Button)view.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				finish();
			}
		});
		mDialog.setContentView(view);
		mDialog.show();
	}

	/**
	 * Informational variant shown after a successful start; OK only dismisses.
	 */
	private void alertLiveStartDialog(int title, int msg){
		if(mActivityPause){
			return;
		}
		if(mDialog!=null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog=new Dialog(this,R.style.TransDialogCustom);
		View view=mInflater.inflate(R.layout.dialog_alert_one_button, null,false);
		mDialog.setCanceledOnTouchOutside(false);
		((TextView)view.findViewById(R.id.titleTv)).setText(title);
		((TextView)view.findViewById(R.id.msgTv)).setText(msg);
		Button confirmBtn=(Button)view.findViewById(R.id.confirmBtn);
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

	private void getWifiMode(){
		showProgressDialog(R.string.initializing);
		mCameraController.getConfig("WIFI_MODE", new CameraController.CameraRequestListener() {

			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object data) {
				if(errorCode==0 && statusCode==200 && data!=null){
					CameraConfig config=(CameraConfig)data;
					// "ap" hides the progress and shows a tip whose OK finishes the activity;
					// "sta" continues the chain; any other value sends no further request.
					if(config.mCurrentValue.equals("ap")){
						hideProgressDialog();
						alertErrorDialog(R.string.common_tip,R.string.live_weibo_setting_start_wifi_sta_tip);
					}else if(config.mCurrentValue.equals("sta")){
						getMainResolution();
					}
				}else{
					alertErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_setting_init_error);
					hideProgressDialog();
				}
			}
		});
	}
	
	private void getMainResolution(){
		mCameraController.getConfig("movfmt", new CameraController.CameraRequestListener() {
			
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object data) {
				if(errorCode==0 && statusCode==200 && data!=null){
					CameraConfig config=(CameraConfig)data;
					// Only these three 1080P variants count as ready, e.g. "1080P25" stops here,
					// while any other value goes on to initMainResolution.
					if(config.mCurrentValue.equals("1080P24") || config.mCurrentValue.equals("1080P25") || config.mCurrentValue.equals("1080P30")){
						hideProgressDialog();
					}else{
						initMainResolution();
					}
				}else{
					alertErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_setting_init_error);
					hideProgressDialog();
				}
			}
		});
	}
	
	/**
	 * Compared case-insensitively: NTSC is first set to PAL and then movfmt is set to 1080P25 once
	 * that succeeds; PAL sets movfmt directly; any other value sends nothing.
	 */
	private void initMainResolution(){
		mCameraController.getConfig("video_system", new CameraController.CameraRequestListener() {
			
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object data) {
				if(errorCode==0 && statusCode==200 && data!=null){
					CameraConfig config=(CameraConfig)data;
					if(config.mCurrentValue.equalsIgnoreCase("NTSC")){
						mCameraController.setConfig("video_system", "PAL", new CameraController.CameraRequestListener() {
							
							@Override
							public void OnRequestFinish(int errorCode, int statusCode, Object data) {
								if(errorCode==0 && statusCode==200 && data!=null){
									setMovFmt("1080P25");
								}else{
									alertErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_setting_init_error);
								}
								hideProgressDialog();
							}
						});
					}else if(config.mCurrentValue.equalsIgnoreCase("PAL")){
						setMovFmt("1080P25");
						// Hidden right after setMovFmt is issued, not after its reply arrives.
						hideProgressDialog();
					}
				}else{
					alertErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_setting_init_error);
					hideProgressDialog();
				}
			}
		});
	}
	
	/**
	 * Sends the given value as movfmt; success is silent and failure shows the fatal dialog.
	 */
	private void setMovFmt(String vsType){
		mCameraController.setConfig("movfmt", vsType, new CameraController.CameraRequestListener() {
			
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object data) {
				if(errorCode==0 && statusCode==200 && data!=null){
				}else{
					alertErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_setting_init_error);
				}
			}
		});
	}
	
	/**
	 * Issues both requests back to back without waiting; each reports its own failure through the
	 * fatal dialog.
	 */
	private void initCameraConfig(){
		setYzbVideoFormat();
		setSecAudio();
	}
	
	private void setYzbVideoFormat(){
		mCameraController.setSecStreamSize(YZB_VIDEO_WIDTH, YZB_VIDEO_HEIGHT, new CameraController.CameraRequestListener() {

			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object data) {
				// Success requires the reply data to be the Integer 0, as for the other
				// secondary-stream settings.
				if(errorCode==0 && statusCode==200 && data!=null && ((Integer)data)==0){
				}else{
					alertErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_setting_init_error);
				}
			}
		});
	}
	
	private void setSecAudio(){
		// Sets the secondary stream's audio to "Aac"; failures are reported through the fatal
		// dialog.
		mCameraController.setConfig("sec_audio", "Aac", new CameraController.CameraRequestListener() {
			
			@Override
			public void OnRequestFinish(int errorCode, int statusCode, Object data) {
				if(errorCode==0 && statusCode==200 && data!=null && ((Integer)data)==0){
					
				}else{
					alertErrorDialog(R.string.dialog_msg_title_error, R.string.live_weibo_setting_init_error);
				}
			}
		});
	}

	/**
	 * Calling this while already showing only updates the message text.
	 */
	private void showProgressDialog(int res) {
		mProgressDialog.setMessage(getText(res));
		mProgressDialog.show();
	}

	private void hideProgressDialog(){
		mProgressDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The flag is set last, after super and the reporting calls, and from then on the UI
		// helpers stay silent.
		AntAgent.onPause(this);
		AppActiveUtils.onActivityPause(TAG);

		mActivityPause=true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reported after super.onBackPressed has run its default handling.
		AppActiveUtils.onBackKeyPress(TAG);
	}

	@Override
	public void finish() {
		// Every finish path, including the OK buttons in the error dialogs, reports through
		// AppActiveUtils before the real finish.
		AppActiveUtils.finish(TAG);
		super.finish();
	}

	/**
	 * Supplies a custom action view for a menu item: an image button that opens
	 * LiveYzbSettingActivity through AppActiveUtils.
	 */
	public static class LiveYzbSettingsActionProvider extends ActionProvider{

		private final Context mContext;

		public LiveYzbSettingsActionProvider(Context context) {
			super(context);
			mContext=context;
		}

		@Override
		public View onCreateActionView() {
			// Inflates with the context given at construction, which is also used to start the
			// settings activity.
			LayoutInflater inflater=LayoutInflater.from(mContext);
			View view=inflater.inflate(R.layout.settings_action_provider,null);
			ImageButton menuBtn=(ImageButton)view.findViewById(R.id.menu_button);
			menuBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSettingActivity();
				}
			});
			return view;
		}

		private void startSettingActivity(){
			Intent intent=new Intent(mContext,LiveYzbSettingActivity.class);
			AppActiveUtils.startActivity(mContext, intent);
		}

		@Override
		public boolean onPerformDefaultAction() {
			// Returning true reports the default action as handled, so only the button in the
			// action view opens the settings screen.
			return true;
		}
	}
}
