// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Glass sphere: keeps its centre, radius and refractive index (starting at the middle of the ranges
// the editor offers); no colour matrix does this work, so the image comes back unchanged.
package com.android.gpuimage;

import android.graphics.PointF;

public class GPUImageGlassSphereFilter extends GPUImageFilter {
    private PointF mCenter = new PointF(0.5f, 0.5f);
    private float mRadius = 0.225f;
    private float mRefractiveIndex = 0.5f;

    public void setCenter(PointF center) {
        mCenter = center;
    }

    public PointF getCenter() {
        return mCenter;
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    public float getRadius() {
        return mRadius;
    }

    public void setRefractiveIndex(float refractiveIndex) {
        mRefractiveIndex = refractiveIndex;
    }

    public float getRefractiveIndex() {
        return mRefractiveIndex;
    }
}
