/*
 * Stand-in for the UVC camera library's CameraViewInterface (AndroidUSBCamera; the library can't
 * be had here): a view that shows the camera and tells its host about its surface.
 */
package com.serenegiant.usb.widget;

import android.view.Surface;

public interface CameraViewInterface {

    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);

        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }

    /**
     * The library's interface also has onPause, onResume, getSurface, hasSurface and more; only
     * setCallback is here.
     */
    void setCallback(Callback callback);
}
