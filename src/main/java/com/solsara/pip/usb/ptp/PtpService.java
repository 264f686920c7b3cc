/*
 * Declares the app's single entry point for a USB still camera and hands out its one process-wide
 * implementation.
 */
package com.solsara.pip.usb.ptp;

import android.content.Context;
import android.content.Intent;

/**
 * Finds the still camera on the USB bus and keeps the connection to it, one for the process.
 */
public interface PtpService {

    /**
     * The listener gets the events of the camera connected now and of the ones connected later;
     * null stops them.
     */
    void setCameraListener(IPtpCamera.PtpCameraListener listener);

    /**
     * Connects to the camera the intent names (UsbManager.EXTRA_DEVICE) or else to the first
     * attached device with a still image interface, asking for the permission first when it is
     * not granted yet. With a camera already connected, the listener is told it is started.
     */
    void initialize(Context context, Intent intent);

    void shutdown();

    class Singleton {
        private static PtpService instance;

        /**
         * synchronized so that concurrent first calls build only one instance. The application
         * context is kept, so the service outlives the component that asked first, and the
         * contexts of later calls are ignored.
         */
        public static synchronized PtpService getInstance(Context context) {
            if (instance == null) {
                instance = new PtpUsbService(context.getApplicationContext());
            }
            return instance;
        }
    }
}
