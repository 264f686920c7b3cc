// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Sharpen: keeps its sharpness; no colour matrix does this work, so the image comes back unchanged.
package com.android.gpuimage;

public class GPUImageSharpenFilter extends GPUImageFilter {
    private float mSharpness = 0f;

    public void setSharpness(float sharpness) {
        mSharpness = sharpness;
    }

    @Override
    public float getValue() {
        return mSharpness;
    }
}
