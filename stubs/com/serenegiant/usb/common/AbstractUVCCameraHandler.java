/*
 * Stand-in for the UVC camera library's AbstractUVCCameraHandler (the camera thread of
 * AndroidUSBCamera over saki4510t's native driver, which can't be had here): only its callback
 * types, which UVCCameraHelper calls.
 */
package com.serenegiant.usb.common;

/**
 * Unlike the library's handler, it is not a Handler and runs no camera thread.
 */
public abstract class AbstractUVCCameraHandler {

    public interface CameraCallback {
        void onOpen();

        void onClose();

        void onStartPreview();

        void onStopPreview();

        void onStartRecording();

        void onStopRecording();

        void onError(Exception e);
    }

    public interface OnEncodeResultListener {
        void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type);

        void onRecordResult(String videoPath);
    }

    public interface OnPreViewResultListener {
        void onPreviewResult(byte[] nv21Yuv);
    }
}
