// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Grayscale: each pixel becomes its luminance.
package com.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageGrayscaleFilter extends GPUImageFilter {

    @Override
    ColorMatrix getColorMatrix() {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(0f);
        return m;
    }
}
