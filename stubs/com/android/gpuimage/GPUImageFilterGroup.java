// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// Runs its filters in list order: their colour matrices are chained.
package com.android.gpuimage;

import android.graphics.ColorMatrix;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> mFilters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        mFilters = new ArrayList<>(filters);
    }

    @Override
    ColorMatrix getColorMatrix() {
        ColorMatrix result = null;
        for (GPUImageFilter filter : mFilters) {
            ColorMatrix m = filter.getColorMatrix();
            if (m == null) {
                continue;
            }
            if (result == null) {
                result = new ColorMatrix();
            }
            result.postConcat(m);
        }
        return result;
    }
}
