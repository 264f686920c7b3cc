// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// The centre and radius that the glass sphere and the bulge share.
package com.android.gpuimage;

import android.graphics.PointF;

abstract class GPUImageCentredFilter extends GPUImageFilter {
    private PointF mCenter = new PointF(0.5f, 0.5f);
    private float mRadius;

    GPUImageCentredFilter(float radius) {
        mRadius = radius;
    }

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
}
