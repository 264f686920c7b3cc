// Stand-in for CameraView's listener (com.otaliastudios.cameraview.CameraListener): what the
// stand-in CameraView reports, each call empty unless overridden.
package com.otaliastudios.cameraview;

import android.graphics.PointF;

public abstract class CameraListener {
    public void onCameraOpened(CameraOptions options) {
    }

    public void onCameraError(CameraException exception) {
    }

    public void onPictureTaken(PictureResult result) {
    }

    public void onVideoTaken(VideoResult result) {
    }

    public void onVideoRecordingStart() {
    }

    public void onVideoRecordingEnd() {
    }

    public void onExposureCorrectionChanged(float value, float[] bounds, PointF[] fingers) {
    }

    public void onZoomChanged(float value, float[] bounds, PointF[] fingers) {
    }
}
