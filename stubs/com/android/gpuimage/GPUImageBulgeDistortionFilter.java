// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Bulge distortion: keeps its centre, radius and scale; no colour matrix does this work, so the
// image comes back unchanged.
package com.android.gpuimage;

import android.graphics.PointF;

public class GPUImageBulgeDistortionFilter extends GPUImageFilter {
    private PointF mCenter = new PointF(0.5f, 0.5f);
    private float mRadius = 0.25f;
    private float mScale = 0.5f;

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

    public void setScale(float scale) {
        mScale = scale;
    }

    public float getScale() {
        return mScale;
    }
}
