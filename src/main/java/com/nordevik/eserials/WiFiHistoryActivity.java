/*
 * Shows a history of Wi-Fi SSIDs and passwords kept in app preferences, and lets the user switch a
 * camera between AP and STA Wi-Fi mode. On resume the saved history is parsed into an
 * SSID-to-password map and an ordered SSID list that backs the list adapter. A camera session is
 * then opened and WIFI_MODE is read to label the mode row. Row taps, the slide menu, the add menu
 * and the mode row each open a chain of dialogs that share one dialog field. Confirming a STA
 * choice sends SSID, key and mode to the camera and then offers to reconnect. History edits stay
 * in memory until onPause writes them back.
 */
package com.nordevik.eserials;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraController.CameraRequestListener;
import com.nordevik.eserials.gallery.custom.SlideMenu;
import com.nordevik.eserials.gallery.custom.SlideMenuCreator;
import com.nordevik.eserials.gallery.custom.SlideMenuItem;
import com.nordevik.eserials.gallery.custom.SlideMenuListView;
import com.nordevik.eserials.gallery.custom.SlideMenuListView.OnMenuItemClickListener;
import com.nordevik.httplib.HttpError;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.Utils;
import com.nordevik.wifi.WifiActivity;
import com.iv.ant.AntAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WiFiHistoryActivity extends Activity implements OnItemClickListener, OnClickListener {

	private Context mContext;

	/**
	 * Class name, used as the log tag and as the key passed to every AppActiveUtils lifecycle call
	 * below.
	 */
	private static final String TAG = WiFiHistoryActivity.class.getName();
	private LayoutInflater mInflater;
	/**
	 * The one dialog on screen; every show method dismisses it if showing and then replaces it, so
	 * cancel listeners always dismiss whichever dialog is current at click time.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * True between onPause and onResume; dialogs and toasts are suppressed while set, since camera
	 * callbacks can arrive after the screen has gone to the background.
	 */
	private boolean mActivityPause;
	private CameraController mCameraController;
	/**
	 * Stays null until the WIFI_MODE read succeeds, and onClick ignores the mode row until then.
	 */
	private CameraConfig mWifiModeConfig;
	private SlideMenuListView mWiFiHistoryList;
	private View mSwitchWiFiModeView;
	private TextView mWifiModeTv;

	private WifiHistoryAdapter mWifiAdapter;
	/**
	 * SSID to password; the persisted source of truth, written out whole by saveData.
	 */
	private Map<String, String> mWifiMap;
	/**
	 * Created once in onCreate, so it survives pause and resume; the adapter wraps this same list,
	 * so adapter edits change it directly.
	 */
	private List<String> mSsidList;
	private EagleSharedReference mReference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action bar is assumed present; getActionBar returns null for themes without one.
		super.onCreate(savedInstanceState);
		// hide home icon
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);

		mContext = this;
		mInflater = getLayoutInflater();
		mWifiMap = new HashMap<String, String>();
		mSsidList = new ArrayList<String>();
		mReference = EagleSharedReference.getSharedReference(mContext);
		mCameraController = CameraController.getSharedCameraController();

		setUpUI();
	}

	private void setUpUI() {
		setContentView(R.layout.activity_wifi_history);

		mWiFiHistoryList = (SlideMenuListView) findViewById(R.id.wifiHistoryList);
		mWiFiHistoryList.setEmptyView(findViewById(R.id.emptyView));

		// Builds the two swipe buttons per row; their order gives the index seen in
		// onMenuItemClick: 0 is edit, 1 is delete.
		SlideMenuCreator creator = new SlideMenuCreator() {

			@Override
			public void create(SlideMenu menu) {
				// create "edit" item
				SlideMenuItem editItem = new SlideMenuItem(getApplicationContext());
				editItem.setBackgroundResId(R.color.WhiteWithAlpha3);
				editItem.setWidth(DisplayUtils.dp2px(70, mContext));
				editItem.setTitle(R.string.edit);
				editItem.setTitleSize(15);
				editItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(editItem);

				// create "delete" item
				SlideMenuItem deleteItem = new SlideMenuItem(getApplicationContext());
				deleteItem.setBackgroundResId(R.color.OrangeRed);
				deleteItem.setWidth(DisplayUtils.dp2px(70, mContext));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		mWiFiHistoryList.setMenuCreator(creator);

		mWiFiHistoryList.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SlideMenu menu, int index) {
				// Index follows the order the creator added items: edit first, then delete.
				switch (index) {
				case 0:
					// Edit passes false as the last argument, so the edit dialog checks input and
					// asks before changing the entry instead of jumping to the camera
					// confirmation.
					String ssid = (String) mWifiAdapter.getItem(position);
					String password = mWifiMap.get(ssid);
					showStaEditDialog(ssid, password, false);
					break;
				case 1:
					ssid = (String) mWifiAdapter.getItem(position);
					// Delete only changes memory; the preference string is rewritten on the next
					// onPause.
					mWifiAdapter.deleteItem(ssid);
					mWifiMap.remove(ssid);
					break;
				}
			}
		});

		mWiFiHistoryList.setOnItemClickListener(this);

		mSwitchWiFiModeView = findViewById(R.id.setWifiModeContainer);
		mSwitchWiFiModeView.setOnClickListener(this);
		mWifiModeTv = (TextView) findViewById(R.id.setWifiModeTv);
	}

	@Override
	public void onClick(View v) {
		if (mWifiModeConfig == null) {
			return;
		}
		final int id = v.getId();
		switch (id) {
		case R.id.setWifiModeContainer:
			// Current mode "ap" asks for STA credentials; any other value, including "sta", offers
			// a switch back to AP.
			if (mWifiModeConfig.mCurrentValue.equals("ap")) {
				showModeStaInputDialog();
			} else {
				showModeApConfirmDialog();
			}
			break;
		}
	}

	private void showModeStaInputDialog() {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		Builder builder = new Builder(this, R.style.AlertDialogCustom);
		View view = mInflater.inflate(R.layout.dialog_wifi_mode_change, null);
		final EditText ssidEt = (EditText) view.findViewById(R.id.wifiModeSsidEt);
		final EditText pwdEt = (EditText) view.findViewById(R.id.wifiModePwdEt);
		final TextView tipTv = (TextView) view.findViewById(R.id.wifiModeTipTv);

		view.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});
		final Button confirm = (Button) view.findViewById(R.id.confirmBtn);
		// Starts disabled; the text watchers below enable it only when both fields pass the
		// checks.
		confirm.setEnabled(false);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String ssid = ssidEt.getText().toString().trim();
				String password = pwdEt.getText().toString().trim();
				hideInput(ssidEt);
				hideInput(pwdEt);
				// trim can empty an SSID that passed the watcher, for example "   ", so emptiness
				// is checked again here.
				if (ssid == null || ssid.length() == 0) {
					showToast(R.string.setting_input_too_short);
				} else {
					showModeStaConfirmDialog(ssid, password);
				}
			}
		});
		ssidEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String ssidStr = ssidEt.getText().toString();
				String pwdStr = pwdEt.getText().toString();
				// Warns at 32 characters or more; such input also fails the range test below, so
				// confirm stays disabled.
				if (ssidStr.length() >= 32) {
					showToast(R.string.setting_input_too_long);
				}
				// Confirm is enabled only for an SSID of 1 to 31 characters that passes
				// Utils.isSSID while the password passes Utils.isSSIDPassCode; otherwise the tip
				// is shown.
				if (ssidStr.length() > 0 && ssidStr.length() < 32 && Utils.isSSID(ssidStr)
						&& Utils.isSSIDPassCode(pwdStr)) {
					confirm.setEnabled(true);
					tipTv.setVisibility(View.INVISIBLE);
				} else {
					confirm.setEnabled(false);
					tipTv.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Same rule as the SSID watcher, so editing either field reevaluates both values.
		pwdEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String ssidStr = ssidEt.getText().toString();
				String pwdStr = pwdEt.getText().toString();
				if (ssidStr.length() >= 32) {
					showToast(R.string.setting_input_too_long);
				}
				if (ssidStr.length() > 0 && ssidStr.length() < 32 && Utils.isSSID(ssidStr)
						&& Utils.isSSIDPassCode(pwdStr)) {
					confirm.setEnabled(true);
					tipTv.setVisibility(View.INVISIBLE);
				} else {
					confirm.setEnabled(false);
					tipTv.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		builder.setView(view);

		mAlertDialog = builder.create();
		// Every dialog in this class is made fullscreen this way just before show.
		mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mAlertDialog.show();
	}

	private void showModeApConfirmDialog() {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		Builder builder = new Builder(this, R.style.AlertDialogCustom);
		View view = mInflater.inflate(R.layout.dialog_alert_two_button, null);
		builder.setView(view);
		((TextView) view.findViewById(R.id.titleTv)).setText(R.string.setting_wifi_mode);
		((TextView) view.findViewById(R.id.msgTv)).setText(R.string.wifi_mode_switch_to_ap);
		view.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});
		Button confirm = (Button) view.findViewById(R.id.confirmBtn);
		confirm.setText(R.string.dialog_confirm_ok);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissed before setWifiMode, which opens the reconnect dialog in its place.
				mAlertDialog.dismiss();
				setWifiMode("ap");
			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mAlertDialog.show();
	}

	private void showModeStaConfirmDialog(final String ssid, final String pwd) {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		Builder builder = new Builder(this, R.style.AlertDialogCustom);
		View view = mInflater.inflate(R.layout.dialog_alert_two_button, null);
		builder.setView(view);
		((TextView) view.findViewById(R.id.titleTv)).setText(R.string.setting_wifi_mode);
		((TextView) view.findViewById(R.id.msgTv)).setText(R.string.wifi_mode_switch_to_sta);
		view.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});
		Button confirm = (Button) view.findViewById(R.id.confirmBtn);
		confirm.setText(R.string.dialog_confirm_ok);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adds the entry to history first; appendData skips SSIDs already present, so a
				// repeated SSID keeps its old saved password.
				appendData(ssid, pwd);
				// No dismiss here: setWifiMode opens the reconnect dialog, which dismisses this
				// one because it is still showing.
				setStaAction(ssid, pwd);
			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mAlertDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Closes any swiped-open row before the dialog opens.
		mWiFiHistoryList.closeMenuView();
		String ssid = (String) mWifiAdapter.getItem(position);
		String password = mWifiMap.get(ssid);
		showStaConfirmEditDialog(ssid, password);
	}

	/**
	 * Shows a saved network's SSID and password; confirm applies them to the camera, while edit
	 * reopens them in the edit dialog with true as the last argument, which loops back here with
	 * the new values.
	 */
	private void showStaConfirmEditDialog(final String ssid, final String password) {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		Builder builder = new Builder(this, R.style.AlertDialogCustom);
		View view = mInflater.inflate(R.layout.dialog_alert_confirm_wifi_ssid_pwd, null);
		builder.setView(view);
		((TextView) view.findViewById(R.id.titleTv)).setText(ssid);
		((TextView) view.findViewById(R.id.ssidTv)).setText(String.format(
				getString(R.string.wifi_mode_switch_to_sta_ssid_format), ssid));
		((TextView) view.findViewById(R.id.pwdTv)).setText(String.format(
				getString(R.string.wifi_mode_switch_to_sta_pwd_format), password));

		view.findViewById(R.id.edit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
				showStaEditDialog(ssid, password, true);
			}
		});

		view.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});

		Button confirm = (Button) view.findViewById(R.id.confirmBtn);
		confirm.setText(R.string.dialog_confirm_ok);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
				setStaAction(ssid, password);
			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mAlertDialog.show();
	}

	private void setStaAction(String ssid, String password) {
		// SSID and key are URI-encoded before sending; the three requests are issued one after
		// another without waiting, so errors arrive as toasts after the reconnect dialog is
		// already up.
		mCameraController.setConfig("sta_ssid", android.net.Uri.encode(ssid), new CameraController.CameraRequestListener() {

			@Override
			public void OnRequestFinish(int errorID, int statusCode, Object result) {
				// Any transport error, non-200 status, missing result or nonzero integer result
				// counts as failure.
				if (errorID != 0 || statusCode != 200 || result == null || (Integer) result != 0) {
					showToast(R.string.wifi_mode_switch_to_sta_ssid_error);
				}
			}
		});
		mCameraController.setConfig("sta_key", android.net.Uri.encode(password), new CameraController.CameraRequestListener() {

			@Override
			public void OnRequestFinish(int errorID, int statusCode, Object result) {
				if (errorID != 0 || statusCode != 200 || result == null || (Integer) result != 0) {
					showToast(R.string.wifi_mode_switch_to_sta_password_error);
				}
			}
		});
		// The mode is set last and its result is ignored; the reconnect dialog follows at once.
		setWifiMode("sta");
	}

	private void setWifiMode(String para) {
		// Null listener: the outcome of the mode change is not reported.
		mCameraController.setConfig("WIFI_MODE", para, null);
		showReconnectDialog(R.string.wifi_mode_reconnection_message);
	}

	/**
	 * Offered after any mode change; both buttons close this screen, and reconnect first opens a
	 * Wi-Fi picker.
	 */
	private void showReconnectDialog(int messageID) {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		Builder builder = new Builder(this, R.style.AlertDialogCustom);
		View view = mInflater.inflate(R.layout.dialog_alert_two_button, null);
		builder.setView(view);
		((TextView) view.findViewById(R.id.titleTv)).setText(R.string.wifi_mode_reconnection_title);
		((TextView) view.findViewById(R.id.msgTv)).setText(messageID);
		Button cancel = (Button) view.findViewById(R.id.cancelBtn);
		cancel.setText(R.string.dialog_confirm_back);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
				finish();
			}
		});
		Button confirm = (Button) view.findViewById(R.id.confirmBtn);
		confirm.setText(R.string.dialog_confirm_reconnect);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker is started before finish so the user lands on it rather than on the
				// previous screen.
				startWifiActivity();
				mAlertDialog.dismiss();
				finish();
			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mAlertDialog.show();
	}

	private void startWifiActivity() {
		Intent intent;
		// On devices whose manufacturer contains "samsung", in any case, the system network picker
		// action is used; all others get the in-app WifiActivity.
		if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung")) {
			intent = new Intent();
			intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
		} else {
			intent = new Intent(this, WifiActivity.class);
		}
		AppActiveUtils.startActivity(this, intent);
	}

	private void rebootCamera() {
		mCameraController.rebootCamera(new CameraController.CameraRequestListener() {

			@Override
			public void OnRequestFinish(int errorID, int statusCode, Object result) {
				if (errorID == 0 && statusCode == 200 && result != null) {
					finish();
				} else {
					showToast(R.string.live_reboot_camera_error);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActivityPause = false;
		AntAgent.onResume(this);
		AppActiveUtils.onActivityResume(TAG);
		// initData merges preferences into the existing map and list, then a new adapter wraps
		// that same list.
		initData();
		mWifiAdapter = new WifiHistoryAdapter(mSsidList);
		mWiFiHistoryList.setAdapter(mWifiAdapter);
		// Runs on every resume, so the mode label is refreshed each time the screen returns.
		ensureCameraConnected();
	}

	private void ensureCameraConnected() {
		mCameraController.openSession(new CameraRequestListener() {

			@Override
			public void OnRequestFinish(int errorID, int statusCode, Object result) {
				// Success needs no transport error, status 200 and a non-null result; only then is
				// the mode read.
				if (errorID == 0 && statusCode == 200 && result != null) {
					getWiFiMode();
				} else {
					AlertErrorDialog(errorID, statusCode);
				}
			}
		});
	}

	private void getWiFiMode() {
		mCameraController.getConfig("WIFI_MODE", new CameraRequestListener() {

			@Override
			public void OnRequestFinish(int errorID, int statusCode, Object result) {
				if (errorID == 0 && statusCode == 200 && result != null) {
					// The result is cast to CameraConfig; its mCurrentValue drives both the label
					// and onClick.
					mWifiModeConfig = (CameraConfig) result;
				} else {
					mWifiModeConfig = null;
					AlertErrorDialog(errorID, statusCode);
				}
				// Runs on failure too, so the label falls back to the unknown text.
				refreshUI();
			}
		});
	}

	private void refreshUI() {
		if (mWifiModeConfig != null) {
			if (mWifiModeConfig.mCurrentValue.equals("ap")) {
				mWifiModeTv.setText(R.string.wifi_mode_ap);
			} else {
				mWifiModeTv.setText(R.string.wifi_mode_sta);
			}
		} else {
			mWifiModeTv.setText(R.string.common_unknwon);
		}
	}

	/**
	 * Picks the message from errorID first, then from the HTTP status. Example: a session with
	 * errorID 0, status 200 and a null result arrives here with 200 and shows the generic
	 * request-failed text, while status 409 shows the camera-occupied text.
	 */
	private void AlertErrorDialog(int errorID, int statusCode) {
		if (mActivityPause) {
			return;
		}
		// Unlike the other dialogs, this dismisses the current dialog even if it is not showing.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (errorID != 0) {
			Log.d(TAG, "alert error>>" + HttpError.getMsg(errorID));
		}
		CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
		builder.setTitle(R.string.home_alert_title_error);
		if (errorID != 0) {
			builder.setMessage(HttpError.getMsgResId(errorID));
		} else {
			switch (statusCode) {
			case 200:
				builder.setMessage(R.string.home_alert_msg_request_failed);
				break;
			case 409:
				builder.setMessage(R.string.dialog_msg_camera_is_occupied);
				break;
			default:
				builder.setMessage(R.string.home_alert_msg_request_failed);
				break;
			}
		}
		// Not cancellable, so only OK closes it.
		mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Stored form is "ssid=password" entries joined by tabs. Example: "home=abc\tlab=xyz\t" splits
	 * into two entries, giving home→abc and lab→xyz. Entries that do not split into exactly two
	 * parts are skipped, such as a value that itself holds "=", or "home=" with an empty password,
	 * because split drops trailing empty strings.
	 */
	private void initData() {
		String histroy = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_CONNECTED_WIFI_HISTORY);
		if (histroy != null) {
			String[] wifiHistory = histroy.split("\t");
			for (String wifiInfo : wifiHistory) {
				String[] ssidAndPwd = wifiInfo.split("=");
				if (ssidAndPwd.length == 2) {
					// Put runs even for SSIDs already listed, so the stored password replaces the
					// in-memory one.
					mWifiMap.put(ssidAndPwd[0], ssidAndPwd[1]);
					// the list survives pause/resume, so skip entries already shown
					if (!mSsidList.contains(ssidAndPwd[0])) {
						mSsidList.add(ssidAndPwd[0]);
					}
				}
			}
		}
	}

	private void appendData(String ssid, String pwd) {
		if (mWifiMap.containsKey(ssid)) {
			return;
		}
		// Map first, then adapter; the adapter also skips duplicates and redraws the list.
		mWifiMap.put(ssid, pwd);
		mWifiAdapter.appendData(ssid);
	}

	/**
	 * Replaces an entry under a possibly new SSID; the row is removed and re-added, so an edited
	 * entry moves to the end of the list. Does nothing if the old SSID is not in the map.
	 */
	private void updateData(String ssid, String newSsid, String newPwd) {
		if (!mWifiMap.containsKey(ssid)) {
			return;
		}
		mWifiMap.remove(ssid);
		// If newSsid is already another entry, that entry's password is replaced and the adapter
		// keeps its single row.
		mWifiMap.put(newSsid, newPwd);
		mWifiAdapter.deleteItem(ssid);
		mWifiAdapter.appendData(newSsid);
	}

	private void saveData() {
		// Rewrites the whole history from the map, so deletes and edits persist only through this
		// call in onPause.
		String historyStr = getWifiHistoryStr(mWifiMap);
		mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_CONNECTED_WIFI_HISTORY, historyStr);
	}

	private String getWifiHistoryStr(Map<String, String> wifiMap) {
		StringBuilder historyStr = new StringBuilder();
		// Entries are written in HashMap order with a trailing tab after each. Example: home→abc
		// gives "home=abc\t". The next initData therefore lists them in that order, which can
		// differ from the on-screen order.
		for (String ssid : mWifiMap.keySet()) {
			String password = mWifiMap.get(ssid);
			historyStr.append(ssid);
			historyStr.append("=");
			historyStr.append(password);
			historyStr.append("\t");
		}
		return new String(historyStr);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu holds the add action that opens the same STA input dialog as the mode row.
		getMenuInflater().inflate(R.menu.add_wifi_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.addWifi) {
			showModeStaInputDialog();
		}
		// Returns true for every item, so no item is passed on to the default handling.
		return true;
	}

	private void hideInput(EditText ssid) {
		// Uses the field's window token to close the soft keyboard before the next dialog opens.
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(ssid.getWindowToken(), 0);
	}

	/**
	 * Edit dialog prefilled with an entry. When the last argument is true (from the confirm
	 * dialog), the change is saved at once and the confirm dialog reopens with the new values.
	 * When false (from the slide menu), the change is confirmed first and never sent to the
	 * camera.
	 */
	private void showStaEditDialog(final String ssid, final String password, final boolean isReboot) {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		Builder builder = new Builder(this, R.style.AlertDialogCustom);
		View view = mInflater.inflate(R.layout.dialog_wifi_mode_change, null);
		((TextView) view.findViewById(R.id.titleTv)).setText(R.string.wifi_mode_change_confirm_dialog_title);
		final EditText ssidEt = (EditText) view.findViewById(R.id.wifiModeSsidEt);
		ssidEt.setText(ssid);
		// Places the cursor at the end of the prefilled text.
		ssidEt.setSelection(ssid.length());
		final EditText pwdEt = (EditText) view.findViewById(R.id.wifiModePwdEt);
		pwdEt.setText(password);
		pwdEt.setSelection(password.length());
		final TextView tipTv = (TextView) view.findViewById(R.id.wifiModeTipTv);

		view.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});
		// Not disabled up front, so unchanged prefilled values can be confirmed before any watcher
		// runs.
		final Button confirm = (Button) view.findViewById(R.id.confirmBtn);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String newSsid = ssidEt.getText().toString().trim();
				String newPassword = pwdEt.getText().toString().trim();
				hideInput(ssidEt);
				hideInput(pwdEt);
				// Dismissed before any branch, so when the SSID and password are both unchanged
				// the click just closes the dialog.
				mAlertDialog.dismiss();
				if (isReboot) {
					// This path does not check for an empty SSID before saving.
					updateData(ssid, newSsid, newPassword);
					showStaConfirmEditDialog(newSsid, newPassword);
				} else {
					if (newSsid == null || newSsid.length() == 0) {
						showToast(R.string.setting_input_too_short);
					} else {
						// The message depends on what changed. Example: ssid "home", password
						// "abc", edited to "home" and "xyz" takes the third branch, which shows
						// the password-changed text.
						if (!ssid.equals(newSsid) && !password.equals(newPassword)) {
							showConfirmModifyDialog(ssid, newSsid, newPassword,
									R.string.wifi_mode_switch_to_sta_modify_ssid_pwd);
						} else if (!ssid.equals(newSsid) && password.equals(newPassword)) {
							showConfirmModifyDialog(ssid, newSsid, newPassword,
									R.string.wifi_mode_switch_to_sta_modify_ssid);
						} else if (ssid.equals(newSsid) && !password.equals(newPassword)) {
							showConfirmModifyDialog(ssid, newSsid, newPassword,
									R.string.wifi_mode_switch_to_sta_modify_pwd);
						}
					}
				}
			}
		});
		ssidEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String ssidStr = ssidEt.getText().toString();
				String pwdStr = pwdEt.getText().toString();
				if (ssidStr.length() >= 32) {
					showToast(R.string.setting_input_too_long);
				}
				if (ssidStr.length() > 0 && ssidStr.length() < 32 && Utils.isSSID(ssidStr)
						&& Utils.isSSIDPassCode(pwdStr)) {
					confirm.setEnabled(true);
					tipTv.setVisibility(View.INVISIBLE);
				} else {
					confirm.setEnabled(false);
					tipTv.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		pwdEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String ssidStr = ssidEt.getText().toString();
				String pwdStr = pwdEt.getText().toString();
				if (ssidStr.length() >= 32) {
					showToast(R.string.setting_input_too_long);
				}
				if (ssidStr.length() > 0 && ssidStr.length() < 32 && Utils.isSSID(ssidStr)
						&& Utils.isSSIDPassCode(pwdStr)) {
					confirm.setEnabled(true);
					tipTv.setVisibility(View.INVISIBLE);
				} else {
					confirm.setEnabled(false);
					tipTv.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		builder.setView(view);

		mAlertDialog = builder.create();
		mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mAlertDialog.show();
	}

	/**
	 * Confirms an edit from the slide menu; OK calls updateData with the old SSID as key and only
	 * changes the saved history.
	 */
	private void showConfirmModifyDialog(final String ssid, final String newSsid, final String pwd, int contentId) {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		Builder builder = new Builder(this, R.style.AlertDialogCustom);
		View view = mInflater.inflate(R.layout.dialog_alert_two_button, null);
		builder.setView(view);
		((TextView) view.findViewById(R.id.titleTv)).setText(R.string.common_tip);
		((TextView) view.findViewById(R.id.msgTv)).setText(contentId);
		view.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});
		Button confirm = (Button) view.findViewById(R.id.confirmBtn);
		confirm.setText(R.string.dialog_confirm_ok);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateData(ssid, newSsid, pwd);
				mAlertDialog.dismiss();
			}
		});

		mAlertDialog = builder.create();
		mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mAlertDialog.show();
	}

	private void showToast(String msg) {
		// Toasts are dropped while paused because camera callbacks may still fire then.
		if (!mActivityPause) {
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
	}

	private void showToast(int msgId) {
		if (!mActivityPause) {
			Toast.makeText(mContext, msgId, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves before the pause flag is set; the history is written on every pause, not just on
		// exit.
		saveData();
		mActivityPause = true;
		AntAgent.onPause(this);
		AppActiveUtils.onActivityPause(TAG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppActiveUtils.onBackKeyPress(TAG);
	}

	@Override
	public void finish() {
		// Reports the finish to AppActiveUtils before the activity finishes.
		AppActiveUtils.finish(TAG);
		super.finish();
	}

	/**
	 * Renders one row per SSID; its list is the activity's mSsidList, so appendData and deleteItem
	 * here also change that field.
	 */
	private class WifiHistoryAdapter extends BaseAdapter {

		List<String> lists;

		public WifiHistoryAdapter(List<String> lists) {
			this.lists = lists;
		}

		private void appendData(String ssid) {
			// Adds only new SSIDs and redraws only when something changed.
			if (lists != null && !lists.contains(ssid)) {
				lists.add(ssid);
				this.notifyDataSetChanged();
			}
		}

		private void deleteItem(String ssid) {
			if (lists != null && lists.contains(ssid)) {
				// Removes by value, not position; List.remove(Object) takes the first equal SSID.
				lists.remove(ssid);
				this.notifyDataSetChanged();
			}
		}

		private void clear() {
			if (lists != null) {
				lists.clear();
			}
		}

		@Override
		public int getCount() {
			return lists == null ? 0 : lists.size();
		}

		@Override
		public Object getItem(int position) {
			if (lists != null) {
				return lists.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, so ids are not stable across deletes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and its title is the SSID at that position.
			convertView = mInflater.inflate(R.layout.wifi_history_item, null, false);
			TextView tv = (TextView) convertView.findViewById(R.id.wifiTitleTv);
			tv.setText(lists == null ? "" : lists.get(position));
			return convertView;
		}
	}

}
