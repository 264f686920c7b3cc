// Stand-in for CameraView's gestures (com.otaliastudios.cameraview.gesture.Gesture): the ones the
// app reacts to.
package com.otaliastudios.cameraview.gesture;

/**
 * CameraView's Gesture also has PINCH, LONG_TAP and SCROLL_HORIZONTAL.
 */
public enum Gesture {
    TAP, SCROLL_VERTICAL
}
