// Stand-in for CameraView's mode control (com.otaliastudios.cameraview.controls.Mode): the values
// the app picks.
package com.otaliastudios.cameraview.controls;

/**
 * Only VIDEO here; CameraView's Mode also has PICTURE.
 */
public enum Mode {
    VIDEO
}
