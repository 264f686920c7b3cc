// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Vignette: keeps its centre, colour, start and end; no colour matrix does this work, so the image
// comes back unchanged.
package com.android.gpuimage;

import android.graphics.PointF;

public class GPUImageVignetteFilter extends GPUImageFilter {
    private final PointF mCenter;
    private final float[] mColor;
    private float mStart;
    private final float mEnd;

    public GPUImageVignetteFilter(PointF center, float[] color, float start, float end) {
        mCenter = center;
        mColor = color;
        mStart = start;
        mEnd = end;
    }

    public void setVignetteStart(float start) {
        mStart = start;
    }
}
