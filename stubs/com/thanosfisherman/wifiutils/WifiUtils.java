// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils), which is not served here:
// joins a Wi-Fi network through the platform's WifiManager / ConnectivityManager and reports the
// outcome on the main thread.
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

public final class WifiUtils {
    private static final String TAG = "WifiUtils";
    private static final long POLL_MS = 500;
    private static boolean sLog;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mSsid;
    private String mPassword;
    private long mTimeoutMs = 30000;
    private ConnectionSuccessListener mListener;
    private boolean mDone;

    private WifiUtils(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void enableLog(boolean enabled) {
        sLog = enabled;
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    public WifiUtils connectWith(String ssid, String password) {
        mSsid = ssid;
        mPassword = password;
        return this;
    }

    public WifiUtils setTimeout(long timeoutMillis) {
        mTimeoutMs = timeoutMillis;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * No scan is made before joining, unlike the library, which first scans for the SSID and fails
     * when it is not found; here the join is asked for at once, after the timeout is posted.
     */
    public void start() {
        log("connect to " + mSsid);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(null);
            }
        }, mTimeoutMs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestNetwork();
        } else {
            addAndEnable();
        }
    }

    private void requestNetwork() {
        WifiNetworkSpecifier.Builder spec = new WifiNetworkSpecifier.Builder().setSsid(mSsid);
        if (mPassword != null && mPassword.length() > 0) {
            spec.setWpa2Passphrase(mPassword);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(spec.build())
                .build();
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                finish(true);
            }

            @Override
            public void onUnavailable() {
                finish(false);
            }
        }, mHandler);
    }

    @SuppressWarnings("deprecation")
    private void addAndEnable() {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + mSsid + "\"";
        if (mPassword == null || mPassword.length() == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + mPassword + "\"";
        }
        int id = wm.isWifiEnabled() ? wm.addNetwork(config) : -1;
        if (id < 0 || !wm.enableNetwork(id, true)) {
            finish(false);
            return;
        }
        pollConnected(wm);
    }

    @SuppressWarnings("deprecation")
    private void pollConnected(final WifiManager wm) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WifiInfo info = wm.getConnectionInfo();
                if (info != null && ("\"" + mSsid + "\"").equals(info.getSSID())) {
                    finish(true);
                } else if (!mDone) {
                    mHandler.postDelayed(this, POLL_MS);
                }
            }
        }, POLL_MS);
    }

    /** connected: true joined, false refused, null timed out. Reported once. */
    private void finish(Boolean connected) {
        if (mDone) {
            return;
        }
        mDone = true;
        mHandler.removeCallbacksAndMessages(null);
        log("result for " + mSsid + ": " + connected);
        if (mListener == null) {
            return;
        }
        if (Boolean.TRUE.equals(connected)) {
            mListener.success();
        } else {
            mListener.failed(connected == null ? ConnectionErrorCode.TIMEOUT : ConnectionErrorCode.NOT_ADDED);
        }
    }

    private static void log(String msg) {
        if (sLog) {
            Log.d(TAG, msg);
        }
    }
}
