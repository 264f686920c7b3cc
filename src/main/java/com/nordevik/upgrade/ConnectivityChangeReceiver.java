/*
 * Translates each connectivity broadcast into one of three network-type codes and hands it to the
 * UpgradeManager singleton through setNetworkState.
 */
package com.nordevik.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private final static String TAG = "ConnectivityChangeReceiver";

    public static int NETWORK_TYPE_NO_CONNECTIVITY = 0;
    public static int NETWORK_TYPE_MOBILE = 1;
    public static int NETWORK_TYPE_WIFI = 2;

    private static UpgradeManager mUpgradeManager;

    @Override
    public void onReceive(Context context, Intent intent) {
	// Looked up on every broadcast and kept in a static field, so the receiver instance itself
	// holds nothing between calls.
	mUpgradeManager = UpgradeManager.getInstance(context);
	Bundle extras = intent.getExtras();

	// Broadcasts without extras are ignored and leave the last reported state unchanged.
	if (null != extras) {
   	ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

   	NetworkInfo activeNetwork = conn.getActiveNetworkInfo();

   	if (null == activeNetwork || !activeNetwork.isAvailable()) {
   	    mUpgradeManager.setNetworkState(NETWORK_TYPE_NO_CONNECTIVITY);
   	    Log.d(TAG, "Network Type[No Connectivity]");
   	} else {
   	    // An active network of any other type, such as Ethernet, reports nothing, so the previous
   	    // state stays.
   	    if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
   		mUpgradeManager.setNetworkState(NETWORK_TYPE_MOBILE);
   		Log.d(TAG, "Network Type[Mobile]");
   	    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
   		mUpgradeManager.setNetworkState(NETWORK_TYPE_WIFI);
   		Log.d(TAG, "Network Type[Wi-Fi]");
   	    }
   	}
	}
    }
}
