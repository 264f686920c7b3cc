/*
 * Starts AoaProxy at launch, keeps a WifiManager, and defines a scan-result receiver that moves
 * the device onto a chosen Wi-Fi network. On each scan the receiver does nothing while AoaProxy
 * reports a connection, or while the device is already on the SSID stored in EagleSharedReference.
 * Otherwise it prefers the stored network if the scan lists it, and falls back to the first
 * scanned SSID containing the tag string. It joins through a matching saved configuration or adds
 * a new WPA one, then unregisters itself so later scans can't switch networks again. onCreate must
 * run first, since the receiver reads mReference and mainWifi.
 */
package com.nordevik.eserials;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.util.Log;

import com.solsara.aoa.AoaProxy;

import java.util.ArrayList;
import java.util.List;

public class EagleApplication extends Application {

    final String TAG = "EagleApplication";

    private EagleSharedReference mReference;

    WifiManager mainWifi;
    WifiReceiver receiverWifi;
    /**
     * Candidate SSIDs from the latest scan, cleared and rebuilt on every broadcast; only the first
     * entry is ever joined.
     */
    ArrayList<String> connections = new ArrayList<String>();
    /**
     * Quoted SSID of the last network seen fully associated; it keeps its old value whenever the
     * supplicant state isn't COMPLETED.
     */
    String cur_ssid = "";

    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            if (AoaProxy.getInstance(c).isConnceted()) {
                return;
            }
            ArrayList<String> detailedConnections = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            List<ScanResult> wifiList;
            wifiList = mainWifi.getScanResults();
            Log.d(TAG, "wifi result onReceive ... " + wifiList.size());
            connections.clear();
            String last_connected_ssid = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LAST_WIFI_SSID);
            WifiInfo info = mainWifi.getConnectionInfo();
            if (info.getSupplicantState() == SupplicantState.COMPLETED) {
                cur_ssid = info.getSSID();
            }
            // The state test is repeated here so that a stale cur_ssid left by an earlier scan
            // can't cause an early return.
            if (info.getSupplicantState() == SupplicantState.COMPLETED && cur_ssid.contentEquals(last_connected_ssid)) {
                Log.d(TAG, "current is last connected wifi");
                return;
            }
            for(int i = 0; i < wifiList.size(); i++){
                String wifi_ssid = wifiList.get(i).SSID;
                Log.d(TAG, "wifi result.. " + wifi_ssid);

                // the stored SSID is quoted, the scan result SSID is not
                if (last_connected_ssid.length() > 0 &&
                    wifi_ssid.contentEquals(last_connected_ssid.substring(1, last_connected_ssid.length() - 1))) {
                    // The stored network was found, so candidates gathered earlier are dropped and
                    // it wins. For example, a stored "Home" with quotes gives substring(1, 5) =
                    // Home, which equals the unquoted scan SSID.
                    connections.clear();
                    Log.d(TAG, "find last connection ssid " + last_connected_ssid);
                    // A tagged SSID goes through the candidate path below. Any other stored
                    // network is joined only if a saved config carries its quoted SSID; otherwise
                    // nothing is joined.
                    if (wifi_ssid.contains("ZCAM-")) {
                        connections.add(wifi_ssid);
                    }
                    else {
                        List<WifiConfiguration> list = mainWifi.getConfiguredNetworks();
                        for( WifiConfiguration config : list ) {
                            if(config.SSID != null && config.SSID.contentEquals(String.format("\"%s\"", wifi_ssid))) {
                                mainWifi.disconnect();
                                mainWifi.enableNetwork(config.networkId, true);
                                mainWifi.reconnect();
                                unregisterReceiver(receiverWifi);
                                break;
                            }
                        }

                    }
                    // Ends the scan loop once the stored network is handled, so tagged SSIDs later
                    // in the list are never added.
                    break;

                }
                if(wifi_ssid.contains("ZCAM-")){
                    Log.d(TAG, "add zcam wifi");
                    connections.add(wifi_ssid);
                }
            }
            if (connections.size() > 0) {
                String camera_ssid = connections.get(0);

                List<WifiConfiguration> list = mainWifi.getConfiguredNetworks();
                for( WifiConfiguration i : list ) {
                    Log.d(TAG, "iterate existing configs ... " + i.SSID + " " + camera_ssid);
                    if(i.SSID != null && i.SSID.contentEquals(String.format("\"%s\"", camera_ssid))) {
                        Log.d(TAG, "connect to zcam wifi with existing config ");

                        // disconnect, enableNetwork with true (which disables every other saved
                        // network), then reconnect forces the switch. Unregistering stops later
                        // scans from switching again.
                        mainWifi.disconnect();
                        mainWifi.enableNetwork(i.networkId, true);
                        mainWifi.reconnect();
                        unregisterReceiver(receiverWifi);
                        return;
                    }

                }

                // No saved config matched, so a new WPA-PSK config is built; the SSID and the key
                // both carry the surrounding quotes the framework expects for text values.
                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = String.format("\"%s\"", camera_ssid);
                conf.preSharedKey = String.format("\"%s\"", "12345678");
                int id = mainWifi.addNetwork(conf);

                Log.d(TAG, "connect to zcam wifi "+ camera_ssid + " " + id);
                mainWifi.disconnect();
                mainWifi.enableNetwork(id, true);
                mainWifi.reconnect();
                unregisterReceiver(receiverWifi);

            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Installs an empty VM policy, which replaces any VM-level StrictMode checks with none.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        mReference = EagleSharedReference.getSharedReference(this);

        try {
            // Class.forName initializes AsyncTask's class here, on the thread running onCreate.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        AoaProxy.getInstance(this).start();
        // Must be set before any scan broadcast reaches WifiReceiver, which dereferences it.
        mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Stops AoaProxy before deInit, the reverse of the start in onCreate.
        AoaProxy.getInstance(this).stop();
        AoaProxy.getInstance(this).deInit();
    }
}
