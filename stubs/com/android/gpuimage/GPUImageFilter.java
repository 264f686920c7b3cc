// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// A filter keeps its values; where a colour matrix does the filter's work GPUImageView renders it
// through android.graphics, otherwise the image comes back unchanged.
package com.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageFilter {

    /** The filter's main parameter; 0 for a filter without one. */
    public float getValue() {
        return 0f;
    }

    /** The colour matrix doing this filter's work, or null where none does. */
    ColorMatrix getColorMatrix() {
        return null;
    }

    static ColorMatrix scale(float k, float offset) {
        return new ColorMatrix(new float[]{
                k, 0, 0, 0, offset,
                0, k, 0, 0, offset,
                0, 0, k, 0, offset,
                0, 0, 0, 1, 0});
    }
}
