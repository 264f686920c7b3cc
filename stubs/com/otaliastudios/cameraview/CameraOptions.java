// Stand-in for CameraView's camera options (com.otaliastudios.cameraview.CameraOptions): what the
// opened phone camera can do.
package com.otaliastudios.cameraview;

public class CameraOptions {
    private final float mMaxFps;

    CameraOptions(float maxFps) {
        mMaxFps = maxFps;
    }

    public float getPreviewFrameRateMaxValue() {
        return mMaxFps;
    }
}
