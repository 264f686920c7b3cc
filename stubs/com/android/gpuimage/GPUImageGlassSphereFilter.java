// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Glass sphere: keeps its centre, radius and refractive index (starting at the middle of the ranges
// the editor offers); no colour matrix does this work, so the image comes back unchanged.
package com.android.gpuimage;

public class GPUImageGlassSphereFilter extends GPUImageCentredFilter {
    private float mRefractiveIndex = 0.5f;

    public GPUImageGlassSphereFilter() {
        super(0.225f);
    }

    public void setRefractiveIndex(float refractiveIndex) {
        mRefractiveIndex = refractiveIndex;
    }

    public float getRefractiveIndex() {
        return mRefractiveIndex;
    }
}
