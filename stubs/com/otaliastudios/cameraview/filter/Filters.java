// Stand-in for CameraView's list of filters (com.otaliastudios.cameraview.filter.Filters): the
// ones the app cycles through, NONE first.
package com.otaliastudios.cameraview.filter;

public enum Filters {
    NONE, AUTO_FIX, BLACK_AND_WHITE, DOCUMENTARY, LOMOISH, POSTERIZE;

    /**
     * Unlike CameraView's, it gives a shaderless Filter whose toString is the constant's name.
     */
    public Filter newInstance() {
        return new Filter() {
            @Override
            public String toString() {
                return name();
            }
        };
    }
}
