// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Exposure: multiplies each channel by 2 to the power of the value; 0 leaves the image.
package com.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageExposureFilter extends GPUImageFilter {
    private float mExposure = 0f;

    public void setExposure(float exposure) {
        mExposure = exposure;
    }

    @Override
    public float getValue() {
        return mExposure;
    }

    @Override
    ColorMatrix getColorMatrix() {
        return scale((float) Math.pow(2, mExposure), 0f);
    }
}
