// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Gaussian blur: keeps its blur size; no colour matrix does this work, so the image comes back
// unchanged.
package com.android.gpuimage;

public class GPUImageGaussianBlurFilter extends GPUImageFilter {
    private float mBlurSize = 0f;

    public void setBlurSize(float blurSize) {
        mBlurSize = blurSize;
    }

    @Override
    public float getValue() {
        return mBlurSize;
    }
}
