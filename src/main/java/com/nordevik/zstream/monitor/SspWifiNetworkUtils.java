/*
 * A process-wide singleton, built on the application context, that checks the phone's Wi-Fi state
 * and joins a camera's access point through WifiUtils. connectToWifi starts the join and returns.
 * The outcome arrives later through the library listener and goes to report. report passes it to
 * the callback set with setzCamWifiCallback only between init() and deinit(); outcomes arriving at
 * any other time are dropped.
 */
package com.nordevik.zstream.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.nordevik.utils.NetworkUtils;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

/**
 * The phone's Wi-Fi as the SSP monitor sees it: whether it is on a Wi-Fi network, which one, and
 * joining a camera's own access point. The outcome of a join is reported to the callback while
 * the helper is initialised (between init() and deinit()).
 */
public class SspWifiNetworkUtils {
    private static final String TAG = SspWifiNetworkUtils.class.getName();
    /**
     * Join timeout in milliseconds, passed to WifiUtils.
     */
    private static final int CONNECT_TIMEOUT = 40000;

    public interface ZCamWifiCallback {
        void ZCamWifiConnect(boolean connect);
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SspWifiNetworkUtils sInstance;

    private final Context mContext;
    private ZCamWifiCallback mCallback;
    /**
     * Gates report: a join started before deinit still reports nothing if it ends after.
     */
    private boolean mInited;

    private SspWifiNetworkUtils(Context context) {
        mContext = context;
    }

    public static SspWifiNetworkUtils getInstance(Context context) {
        if (sInstance == null) {
            // Keeps only the application context, so the singleton never holds an activity.
            sInstance = new SspWifiNetworkUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setzCamWifiCallback(ZCamWifiCallback callback) {
        mCallback = callback;
    }

    public void init() {
        mInited = true;
    }

    public void deinit() {
        mInited = false;
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False on mobile data or with no active network, and also while a Wi-Fi network is still
        // connecting.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The Wi-Fi network's name without the quotes the platform adds; "" when there is none. */
    public String getCurrentWifiSSID() {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // UNKNOWN_SSID is the platform's value when the network name is not known; it is treated
        // like no network.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // Strips the quotes the same way as WifiAccessPoint.removeDoubleQuotes.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Joins a camera's access point with its passphrase: a fixed one for "ZCAM-" networks, one
     * made from the serial in the name for "IPMANS-" networks.
     */
    public void connectToWifi(ScanResult scanResult) {
        // A network with neither prefix is joined with an empty passphrase.
        String password = "";
        if (scanResult.SSID.startsWith("ZCAM-")) {
            password = "12345678";
        } else if (scanResult.SSID.startsWith("IPMANS-")) {
            // The passphrase is made from the part of the name after the seven-character prefix,
            // passed to NetworkUtils.imvt_cam_controller_sn_to_wifi_passwd.
            password = NetworkUtils.imvt_cam_controller_sn_to_wifi_passwd(scanResult.SSID.substring(7));
        }
        Log.d(TAG, "connect to " + scanResult.SSID);
        WifiUtils.withContext(mContext)
                .connectWith(scanResult.SSID, password)
                .setTimeout(CONNECT_TIMEOUT)
                .onConnectionResult(new ConnectionSuccessListener() {
                    @Override
                    public void success() {
                        report(true);
                    }

                    @Override
                    public void failed(ConnectionErrorCode errorCode) {
                        // errorCode is only logged; the callback gets just true or false.
                        Log.i(TAG, "connect failed " + errorCode);
                        report(false);
                    }
                }).start();
    }

    private void report(boolean connected) {
        // Dropped when deinit has run or no callback is set.
        if (mInited && mCallback != null) {
            mCallback.ZCamWifiConnect(connected);
        }
    }
}
