// Stand-in for the WifiUtils library's connection listener (com.thanosfisherman.wifiutils), which
// is not served here.
package com.thanosfisherman.wifiutils.wifiConnect;

public interface ConnectionSuccessListener {
    void success();

    void failed(ConnectionErrorCode errorCode);
}
