// Stand-in for CameraView's engine control (com.otaliastudios.cameraview.controls.Engine): the
// values the app picks.
package com.otaliastudios.cameraview.controls;

/**
 * Only CAMERA2 here; CameraView's Engine also has CAMERA1.
 */
public enum Engine {
    CAMERA2
}
