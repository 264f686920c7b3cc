// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Hue: turns the colours around the grey axis by the value in degrees; 0 leaves the image.
package com.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageHueFilter extends GPUImageFilter {
    private float mHue = 0f;

    public void setHue(float hue) {
        mHue = hue;
    }

    @Override
    public float getValue() {
        return mHue;
    }

    @Override
    ColorMatrix getColorMatrix() {
        // This matrix turns the colours about the luminance axis, whereas GPUImage's hue shader
        // turns them in YIQ space, so the same angle can give slightly different colours.
        double a = Math.toRadians(mHue);
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        return new ColorMatrix(new float[]{
                0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0, 0,
                0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0, 0,
                0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0, 0,
                0, 0, 0, 1, 0});
    }
}
