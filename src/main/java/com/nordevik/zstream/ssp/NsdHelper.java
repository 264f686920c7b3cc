package com.nordevik.zstream.ssp;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import com.nordevik.utils.NsdServicesManager;

/**
 * Announces the phone on the LAN as an SSP source, under the service type the monitors discover
 * cameras by, so that one can pick it like a camera.
 */
public class NsdHelper {

    private static final String TAG = "NsdHelper";

    private final Context mContext;
    private NsdManager mNsdManager;
    private NsdManager.RegistrationListener mRegistrationListener;
    private boolean mRegistered;

    public NsdHelper(Context context) {
        mContext = context;
    }

    public void initializeNsd() {
        mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
        mRegistrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo info) {
                Log.i(TAG, "registered " + info.getServiceName());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
                Log.e(TAG, "registration failed " + errorCode);
                mRegistered = false;
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo info) {
                Log.i(TAG, "unregistered " + info.getServiceName());
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
                Log.e(TAG, "unregistration failed " + errorCode);
            }
        };
    }

    /**
     * Announces the stream on port; a second call before unregisterService does nothing.
     */
    public void registerService(int port) {
        if (mRegistered) {
            return;
        }
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(Build.MODEL);
        info.setServiceType(NsdServicesManager.TYPE_SERVICES);
        info.setPort(port);
        mNsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
        mRegistered = true;
    }

    public void unregisterService() {
        if (mRegistered) {
            mRegistered = false;
            mNsdManager.unregisterService(mRegistrationListener);
        }
    }
}
