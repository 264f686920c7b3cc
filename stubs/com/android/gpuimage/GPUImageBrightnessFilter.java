// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Brightness: adds the value (-1..1 of full scale) to each colour channel; 0 leaves the image.
package com.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageBrightnessFilter extends GPUImageFilter {
    private float mBrightness = 0f;

    public void setBrightness(float brightness) {
        mBrightness = brightness;
    }

    @Override
    public float getValue() {
        return mBrightness;
    }

    @Override
    ColorMatrix getColorMatrix() {
        return scale(1f, mBrightness * 255f);
    }
}
