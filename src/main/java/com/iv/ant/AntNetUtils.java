/*
 * Answers whether the camera or the internet can be reached. The camera URL helper and the ping
 * pass straight through to CameraNetUtils, while the internet test asks Android's
 * ConnectivityManager about the active network.
 */
package com.iv.ant;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.nordevik.upgrade.CameraNetUtils;

/**
 * Reachability checks of the camera and of the internet. The camera checks are those of
 * CameraNetUtils.
 */
public final class AntNetUtils {

	/** "http://host:port" followed by cgi, which starts with "/". */
	public static String buildHttpCgi(String host, int port, String cgi) {
		return CameraNetUtils.buildHttpCgi(host, port, cgi);
	}

	/** True when one of the URLs answers 200. */
	public static boolean Ping(String[] urls) {
		return CameraNetUtils.pingServer(urls);
	}

	/** True when the active network has been found to reach the internet. */
	public static boolean pingInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a ConnectivityManager there is nothing to ask, and that is taken as offline.
		if (cm == null) {
			return false;
		}
		// From API 23 the active network must carry the validated capability, which the system
		// sets once it has confirmed internet access; older releases only report a connection,
		// which may have no internet behind it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Network network = cm.getActiveNetwork();
			NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
			return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
