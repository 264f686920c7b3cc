// Stand-in for CameraView's picture result (com.otaliastudios.cameraview.PictureResult). The app
// takes no pictures, so none is made.
package com.otaliastudios.cameraview;

/**
 * Unlike CameraView's PictureResult, it has no data, size or format getters.
 */
public class PictureResult {
    private PictureResult() {
    }
}
