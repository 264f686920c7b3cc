// Stand-in for CameraView's real-time filter (com.otaliastudios.cameraview.filter.Filter), a GL
// shader of the renderer, which is not here: a filter only names its kind.
package com.otaliastudios.cameraview.filter;

/**
 * CameraView's Filter declares shader, draw and copy methods; this one declares none.
 */
public interface Filter {
}
