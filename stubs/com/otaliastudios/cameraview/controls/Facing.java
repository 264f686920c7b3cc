// Stand-in for CameraView's facing control (com.otaliastudios.cameraview.controls.Facing): the
// phone's back and front cameras.
package com.otaliastudios.cameraview.controls;

public enum Facing {
    BACK, FRONT
}
