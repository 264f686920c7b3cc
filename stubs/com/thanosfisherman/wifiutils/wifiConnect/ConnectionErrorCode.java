// Stand-in for the WifiUtils library's connection error codes (com.thanosfisherman.wifiutils),
// which is not served here.
package com.thanosfisherman.wifiutils.wifiConnect;

public enum ConnectionErrorCode {
    /** Wi-Fi is off or the network could not be added. */
    NOT_ADDED,
    /** The phone did not join the network in time. */
    TIMEOUT
}
