// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Saturation: 0 is grey, 1 leaves the image, above 1 strengthens colour.
package com.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageSaturationFilter extends GPUImageFilter {
    private float mSaturation = 1f;

    public void setSaturation(float saturation) {
        mSaturation = saturation;
    }

    @Override
    public float getValue() {
        return mSaturation;
    }

    @Override
    ColorMatrix getColorMatrix() {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(mSaturation);
        return m;
    }
}
