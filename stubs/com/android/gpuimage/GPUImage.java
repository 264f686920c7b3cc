// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Holds the scale type that GPUImageView takes.
package com.android.gpuimage;

public class GPUImage {

    public enum ScaleType { CENTER_INSIDE }
}
