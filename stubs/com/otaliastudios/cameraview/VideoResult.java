// Stand-in for CameraView's video result (com.otaliastudios.cameraview.VideoResult): a recording
// of the stand-in camera has ended.
package com.otaliastudios.cameraview;

/**
 * Unlike CameraView's VideoResult, it has no file, size or other getters.
 */
public class VideoResult {
    VideoResult() {
    }
}
