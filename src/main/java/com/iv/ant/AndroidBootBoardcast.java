/*
 * Starts AntCoreService whenever this receiver gets a broadcast, after logging the received intent
 * at debug, error and info level under the AntCoreService tag.
 */
package com.iv.ant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AndroidBootBoardcast extends BroadcastReceiver {

    private static final String TAG = "AntCoreService";

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentStr = "BootBoardcast.onReceive! ";
        if (intent != null) {
            intentStr += intent.toString();
        }
        Log.d(TAG, intentStr);
        Log.e(TAG, intentStr);
        Log.i(TAG, intentStr);

        // No intent action is checked, so any broadcast delivered to this receiver starts the
        // service.
        Intent serviceIntent = new Intent(context, AntCoreService.class);
        context.startService(serviceIntent);
    }
}
