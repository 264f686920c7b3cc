// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Bulge distortion: keeps its centre, radius and scale; no colour matrix does this work, so the
// image comes back unchanged.
package com.android.gpuimage;

public class GPUImageBulgeDistortionFilter extends GPUImageCentredFilter {
    private float mScale = 0.5f;

    public GPUImageBulgeDistortionFilter() {
        super(0.25f);
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public float getScale() {
        return mScale;
    }
}
