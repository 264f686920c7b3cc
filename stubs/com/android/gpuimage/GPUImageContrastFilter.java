// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Contrast: scales each channel around mid grey; 1 leaves the image.
package com.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageContrastFilter extends GPUImageFilter {
    private float mContrast = 1f;

    public void setContrast(float contrast) {
        mContrast = contrast;
    }

    @Override
    public float getValue() {
        return mContrast;
    }

    @Override
    ColorMatrix getColorMatrix() {
        return scale(mContrast, (1f - mContrast) * 127.5f);
    }
}
