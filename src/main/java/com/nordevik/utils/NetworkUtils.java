/*
 * Reports the active connection type through ConnectivityManager and whether Wi-Fi is enabled. It
 * combines that connection type with two UpgradeManager settings into a numeric state code. It
 * also builds a Wi-Fi password string from a camera controller serial number by mapping the
 * serial's leading digits through a lookup table. All methods are static and keep no state, and
 * each query reads the system services afresh.
 */
package com.nordevik.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.nordevik.upgrade.UpgradeManager;

public class NetworkUtils {
    public static boolean isConnectWiFi(Context context) {
        return getConnectType(context) == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectMobile(Context context){
        return getConnectType(context) == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifiOpen(Context context){
        return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * Returns -1 when no network is active. That value equals neither TYPE_WIFI nor TYPE_MOBILE,
     * so both isConnect checks then give false.
     */
    public static int getConnectType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.
                CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return -1;
        }
        return networkInfo.getType();
    }

    /**
     * Codes 0, 1 and 3 belong to auto download on, and 4, 5 and 7 to auto download off. Within
     * each group, Wi-Fi gives the base value, mobile with cellular use allowed adds 1, and mobile
     * without it adds 3. Any other connection type, or none, leaves the initial 0. Example: auto
     * download off, on mobile with cellular data allowed, returns 5.
     */
    public static int getNetWorkStateCode(Context context) {
        UpgradeManager manager = UpgradeManager.getInstance(context);
        int code = 0;
        if (manager.getAutoDownloadStatus()) {
            if (isConnectWiFi(context)) {
                code = 0;
            } else if (isConnectMobile(context)) {
                if (manager.getUseCellularDataStatus()){
                    code = 1;
                }else{
                    code = 3;
                }

            }
        } else {
            if (isConnectWiFi(context)) {
                code = 4;
            } else if (isConnectMobile(context)) {
                if (manager.getUseCellularDataStatus()){
                    code = 5;
                } else {
                    code = 7;
                }
            }
        }

        return code;
    }

    final static String PASSWD_HEADER = "wlm";
    final static int AP_ERP_OFFSET = 7;
    final static int PASSWD_LEN = 5;

    // Digit substitution table used to derive the password from the serial number
    static final char[] passwd_array = new char[] {
            '0','1','2','3','4',
            '5','6','7','8','9'
    };

    /**
     * Only the first PASSWD_LEN characters of sn are read, so a shorter serial makes charAt throw.
     * Each of those characters must be a digit; its value indexes passwd_array, and the character
     * found there is appended after PASSWD_HEADER. Any non-digit, such as 'A' in the third
     * position, logs an error and returns an empty string instead.
     */
    public static String imvt_cam_controller_sn_to_wifi_passwd(String sn) {
        String output_password=PASSWD_HEADER;

        Log.d("IPMAN ", "input " + sn);

        for(int i=0; i<PASSWD_LEN; i++) {
            char c = sn.charAt(i);

            int index = imvt_cam_controller_sn_to_array_index(c);
            if( index < 0 ) {
                Log.i("IPMAN ", "password error ");
                return "";
            }
            char x = passwd_array[index];
            output_password += x;
        }

        return output_password;
    }

    /**
     * Maps '0'..'9' to 0..9 by subtracting '0', so '7' gives 7. Any other character gives -1,
     * which the caller treats as a bad serial.
     */
    static int imvt_cam_controller_sn_to_array_index(char c) {
        if( c >= '0' && c <= '9')
            return c-'0';
        else
            return -1;
    }
}
