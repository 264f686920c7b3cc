/*
 * Registers one DNS-SD service named after the device model and can withdraw it again.
 * initializeNsd must run before registerService, since only it sets mNsdManager.
 * mRegistrationListener is the only state: it is set when a registration is asked for and cleared
 * by unregisterService or a failed registration, so registerService does nothing while it is set.
 */
package com.nordevik.zstream.ssp;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import com.nordevik.utils.NsdServicesManager;

/**
 * Advertises this phone as an SSP source on the local network, under the service type the
 * monitors discover cameras by, so a monitor lists it beside the cameras.
 */
public class NsdHelper {
    private static final String TAG = "NsdHelper";

    private final Context mContext;
    private NsdManager mNsdManager;
    /** Set while a registration is asked for or in place; null when none is. */
    private volatile NsdManager.RegistrationListener mRegistrationListener;

    public NsdHelper(Context context) {
        mContext = context;
    }

    public void initializeNsd() {
        mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
    }

    /** Advertises the SSP stream on port, once until unregisterService(). */
    public void registerService(int port) {
        // A second call while registered does nothing, even with a different port.
        if (mRegistrationListener != null) {
            return;
        }
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(Build.MODEL);
        serviceInfo.setServiceType(NsdServicesManager.TYPE_SERVICES);
        serviceInfo.setPort(port);
        mRegistrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo info) {
                Log.i(TAG, "registered " + info.getServiceName());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
                Log.e(TAG, "registration failed " + errorCode);
                // Clears the field only if this listener is still the current one, so a late
                // failure of a withdrawn request does not erase a newer registration.
                if (mRegistrationListener == this) {
                    mRegistrationListener = null;
                }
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
        mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
    }

    /** Withdraws the advertisement; nothing happens when none is in place. */
    public void unregisterService() {
        // Reads the volatile field once, so the check and the unregister use the same listener
        // even if a callback clears it meanwhile.
        NsdManager.RegistrationListener listener = mRegistrationListener;
        if (listener == null) {
            return;
        }
        // Cleared before unregistering, so registerService can ask again at once.
        mRegistrationListener = null;
        mNsdManager.unregisterService(listener);
    }
}
