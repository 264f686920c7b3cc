/*
 * Singleton that makes an attached USB accessory the transport for ChanManager. start opens the
 * accessory, wraps it in a UsbAccessoryStream and hands it to ChanManager, and stop tears this
 * down in reverse. A receiver registered on the first start calls stop on detach and start again
 * when permission is granted. mConnected, guarded by the synchronized methods, keeps either from
 * running twice.
 */
package com.solsara.aoa;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

/**
 * Opens the camera's USB accessory and carries the app's loopback connections over it: while
 * connected, ChanManager listens on 127.0.0.1:8080, 8081 and 9999. Callbacks come on the main
 * thread.
 */
public class AoaProxy {

    private static final String TAG = "AoaProxy";
    /**
     * Broadcast action carried by the permission PendingIntent; the receiver matches it to resume
     * start once the user answers.
     */
    private static final String ACTION_USB_PERMISSION = "com.nordevik.eserials.USB_PERMISSION";

    public interface ConnectionCallback {
        void onAoaConnected();

        void onAaoDisconnected();
    }

    private static AoaProxy sInstance;

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ConnectionCallback mCallback;
    private UsbAccessoryStream mStream;
    private boolean mConnected;
    private boolean mReceiverRegistered;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "usb event " + action);
            // The receiver is registered without a handler, so this runs on the main thread and
            // may wait on the synchronized start or stop.
            if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                stop();
            } else if (ACTION_USB_PERMISSION.equals(action)
                    && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                start();
            }
        }
    };

    private AoaProxy(Context context) {
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Only the first caller's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static synchronized AoaProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AoaProxy(context);
        }
        return sInstance;
    }

    public void setupCallback(ConnectionCallback callback) {
        mCallback = callback;
    }

    public boolean isConnceted() {
        return mConnected;
    }

    /**
     * Opens the first attached accessory, asking for permission first when the app has none. With
     * no accessory it stays disconnected and nothing listens.
     */
    public synchronized void start() {
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            filter.addAction(ACTION_USB_PERMISSION);
            mContext.registerReceiver(mUsbReceiver, filter);
            mReceiverRegistered = true;
        }
        // Registration comes before this check, so a later detach or permission grant is still
        // heard even when start returns early.
        if (mConnected || mUsbManager == null) {
            return;
        }
        UsbAccessory[] accessories = mUsbManager.getAccessoryList();
        if (accessories == null || accessories.length == 0) {
            Log.d(TAG, "no usb accessory");
            return;
        }
        // Only the first accessory is used; any others attached are ignored.
        UsbAccessory accessory = accessories[0];
        if (!mUsbManager.hasPermission(accessory)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
            // Without permission, start ends here. The system answers with ACTION_USB_PERMISSION,
            // and on a grant the receiver calls start again, which then reaches openAccessory.
            mUsbManager.requestPermission(accessory, PendingIntent.getBroadcast(mContext, 0, intent, 0));
            return;
        }
        ParcelFileDescriptor fd = mUsbManager.openAccessory(accessory);
        if (fd == null) {
            Log.e(TAG, "open accessory failed");
            return;
        }
        mStream = new UsbAccessoryStream(fd, mContext);
        // The stream is set on ChanManager before listening and the session start. mConnected is
        // set only after these return, so an exception here leaves start able to retry.
        ChanManager chanManager = ChanManager.getInstance();
        chanManager.setmUsbStream(mStream);
        chanManager.startLocalListening();
        chanManager.startSession();
        mConnected = true;
        Log.d(TAG, "aoa connected");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onAoaConnected();
                }
            }
        });
    }

    public synchronized void stop() {
        if (!mConnected) {
            return;
        }
        // Session and local listeners stop before the stream stops reading and is finalized.
        // ChanManager's reference is then cleared so that nothing reuses the finished stream.
        ChanManager chanManager = ChanManager.getInstance();
        chanManager.stopSession();
        chanManager.stopLocalListening();
        mStream.setStopReading();
        mStream.finalize();
        chanManager.setmUsbStream(null);
        mStream = null;
        mConnected = false;
        Log.d(TAG, "aoa disconnected");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onAaoDisconnected();
                }
            }
        });
    }

    /**
     * Only unregisters the receiver; it does not call stop, so an open connection stays open.
     */
    public synchronized void deInit() {
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mUsbReceiver);
            mReceiverRegistered = false;
        }
    }
}
