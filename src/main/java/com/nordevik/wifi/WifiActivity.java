/*
 * Shows nearby networks in a list that is rebuilt whenever the platform broadcasts new scan
 * results, listening only between onResume and onPause. Tapping an open network starts a join at
 * once; tapping a secured one asks for a passphrase, checks it, then starts the join. The join
 * runs through WifiUtils and reports by toast, and success finishes the screen. mActivityPause,
 * set in onPause, stops dialogs and toasts while the screen is not in front.
 */
package com.nordevik.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.AppActiveUtils;
import com.nordevik.eserials.R;
import com.nordevik.utils.Utils;
import com.iv.ant.AntAgent;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

/**
 * Lists the Wi-Fi networks the phone sees and joins the one tapped, asking for its password when
 * it has one. The screen closes once the phone has joined.
 */
public class WifiActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = "WifiActivity";
	/**
	 * The time in milliseconds that WifiUtils gets to join a network.
	 */
	private static final long CONNECT_TIMEOUT_MS = 30 * 1000;

	private WifiManager mWifiManager;
	private ArrayAdapter<WifiAccessPoint> mAdapter;
	/**
	 * Kept so that a second tap closes the password dialog still showing before a new one opens.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * True from onPause to the next onResume. A join can report after the user has left, so
	 * dialogs and toasts check this first.
	 */
	private boolean mActivityPause;

	private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayShowHomeEnabled(false);
		// Uses the application context, so the manager is not tied to this activity.
		mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		setContentView(R.layout.activity_wifi);
		ListView list = (ListView) findViewById(R.id.wifiLv);
		list.setEmptyView(findViewById(R.id.emptyView));
		// Each row shows WifiAccessPoint.toString(), the bare network name.
		mAdapter = new ArrayAdapter<WifiAccessPoint>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActivityPause = false;
		// Registered here and removed in onPause. refreshList shows the last known results before
		// the new scan ends.
		registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		refreshList();
		// New results arrive through mScanReceiver, which rebuilds the list.
		mWifiManager.startScan();
		AntAgent.onResume(this);
		AppActiveUtils.onActivityResume(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivityPause = true;
		unregisterReceiver(mScanReceiver);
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
		// Runs on every finish, including the one after a successful join.
		AppActiveUtils.finish(TAG);
		super.finish();
	}

	private void refreshList() {
		// Replaces the whole list with the deduplicated, sorted results of the latest scan.
		mAdapter.clear();
		mAdapter.addAll(WifiAccessPoint.fromScanResults(mWifiManager.getScanResults()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		WifiAccessPoint point = mAdapter.getItem(position);
		// The choice rests on the capability markers read in WifiAccessPoint.
		if (point.isSecured()) {
			showPasswordDialog(point.getSsid());
		} else {
			connect(point.getSsid(), "");
		}
	}

	private void showPasswordDialog(final String ssid) {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
		builder.setTitle(ssid);
		final EditText input = new EditText(this);
		// Masks the typed characters as a password.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setHint(R.string.wifi_password_hint);
		builder.setView(input);
		mAlertDialog = builder.setPositiveButton(R.string.wifi_connect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String password = input.getText().toString();
				// A WPA passphrase is 8 to 63 characters; the platform takes no other.
				if (Utils.isSSIDPassCode(password)) {
					connect(ssid, password);
				} else {
					showToast(R.string.wifi_password_invalid);
				}
			}
		})
				.setNegativeButton(R.string.dialog_confirm_cancel, null)
				.setCancelable(true)
				.show();
	}

	private void connect(final String ssid, String password) {
		// An open network arrives here with an empty passphrase.
		showToast(getString(R.string.wifi_connecting, ssid));
		WifiUtils.withContext(this)
				.connectWith(ssid, password)
				.setTimeout(CONNECT_TIMEOUT_MS)
				.onConnectionResult(new ConnectionSuccessListener() {
					@Override
					public void success() {
						showToast(getString(R.string.wifi_connected_to, ssid));
						// Closes the screen once joined; a failure leaves it open for another try.
						finish();
					}

					@Override
					public void failed(ConnectionErrorCode errorCode) {
						showToast(getString(R.string.wifi_connect_failed, ssid));
					}
				})
				.start();
	}

	private void showToast(int msgId) {
		showToast(getString(msgId));
	}

	private void showToast(String msg) {
		// Toasts are dropped while paused, including the outcome of a join that ends after the
		// user left.
		if (!mActivityPause) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
