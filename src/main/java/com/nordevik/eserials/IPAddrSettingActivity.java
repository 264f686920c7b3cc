/*
 * Shows the current Wi-Fi network name and the stored camera IP address, and lets the user change
 * either. A broadcast receiver, registered in onResume and removed in onPause, keeps the network
 * label current from Wi-Fi broadcasts. Tapping the IP row opens a text dialog whose value is saved
 * to EagleSharedReference. Tapping the network row opens a network picker.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.wifi.WifiAccessPoint;
import com.nordevik.wifi.WifiActivity;

import java.util.Locale;

public class IPAddrSettingActivity extends Activity {
	private final static String TAG = "IPAddrActivity";
	private AlertDialog mAlertDialog;
	private TextView mIpAddr;
	private TextView mWifiName;
	private View mWifiContainer;
	private View mIpContainer;
	private EagleSharedReference mReference;

	/**
	 * Starts empty and is set only when a connected network state arrives. The label therefore
	 * shows the scan string until a connection is seen, and keeps the last SSID after that.
	 */
	private String mCurrentNetworkSSID = "";
	WifiManager mWifiManager;
	private WifiInfo mLastInfo;
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only a connected network state updates the SSID, which is stored without its
			// surrounding quotes. The label is refreshed for every registered action, including
			// connectivity and Wi-Fi state changes that update no field here.
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				mLastInfo = mWifiManager.getConnectionInfo();
				if (info.isConnected()) {
					mCurrentNetworkSSID = WifiAccessPoint.removeDoubleQuotes(mLastInfo.getSSID());
				}
			} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
				mLastInfo = mWifiManager.getConnectionInfo();
			}
			if (mWifiName != null) {
				if (mCurrentNetworkSSID.length() > 0) {
					mWifiName.setText(mCurrentNetworkSSID);
				} else {
					mWifiName.setText(R.string.scan);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowHomeEnabled(false);
		mReference = EagleSharedReference.getSharedReference(this);
		mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		setContentView(R.layout.wifi_ip_layout);
		mWifiName = (TextView) findViewById(R.id.wifi_ip_network_name);
		mIpAddr = (TextView) findViewById(R.id.wifi_ip_addr_text);
		// Shows the last saved IP from preferences when the screen opens.
		mIpAddr.setText(mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP));
		mWifiContainer = findViewById(R.id.wifi_ip_network_container);
		mWifiContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startWifiActivity();
			}
		});
        mIpContainer = findViewById(R.id.wifi_ip_addr_container);
        mIpContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSettingIpDlg();
            }
        });
		mWifiName.setText(R.string.scan);
		// The requested orientation is read from a stored preference int.
		setRequestedOrientation(EagleSharedReference.getSharedReference(this).getAppSharePreferenceInt(EagleSharedReference.REF_KEY_ORIENTATION));
	}

	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		// Registered on every resume and removed on every pause. The two calls must stay paired,
		// because unregistering a receiver that is not registered throws an
		// IllegalArgumentException.
		registerReceiver(mReceiver, intentFilter);
	}

	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

    private void showSettingIpDlg() {
        CustomDialogBuilder builder = new CustomDialogBuilder(IPAddrSettingActivity.this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.set_camera_ip_addr);
        final EditText input = new EditText(IPAddrSettingActivity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The dialog opens prefilled with the stored IP.
        input.setText(mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP));
        builder.setView(input);
        mAlertDialog = builder.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP);
                // The text is saved exactly as typed and then shown in the IP row; the dialog
                // closes after saving.
                mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP, input.getText().toString());
                mIpAddr.setText(input.getText());
                dialog.dismiss();
            }
        })
                .setCancelable(true)
                .show();
    }

    private void startWifiActivity() {
		// Lower-casing with Locale.US keeps the check independent of the device locale.
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
		Intent intent;
		// Devices whose manufacturer string contains "samsung" get the system pick-network action;
		// all others open the in-app WifiActivity.
		if (manufacturer.contains("samsung")) {
			intent = new Intent();
			intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
		} else {
			intent = new Intent(this, WifiActivity.class);
		}
		AppActiveUtils.startActivity(this, intent);
	}
}
