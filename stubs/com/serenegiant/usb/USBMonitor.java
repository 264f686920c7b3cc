/*
 * Stand-in for the UVC camera library's USBMonitor (saki4510t UVCCamera with its native driver,
 * which can't be had here): what the opened camera streams, as UVCCameraHelper set it.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;

public class USBMonitor {
    private final Size mSize;
    private final float mFps;

    /**
     * It is built from a fixed size and fps, while the library's takes a Context and a listener.
     */
    public USBMonitor(Size size, float fps) {
        mSize = size;
        mFps = fps;
    }

    public float getDeviceFps(UsbDevice device) {
        return mFps;
    }

    public int getDeviceWidth(UsbDevice device) {
        return mSize.width;
    }

    public int getDeviceHeight(UsbDevice device) {
        return mSize.height;
    }
}
