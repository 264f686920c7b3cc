// Stand-in for CameraView's gesture finder (com.otaliastudios.cameraview.gesture.GestureFinder):
// the gesture the stand-in CameraView found in a touch.
package com.otaliastudios.cameraview.gesture;

public class GestureFinder {
    private final Gesture mGesture;

    /**
     * The gesture is fixed at construction here; CameraView's finder detects it from touches.
     */
    public GestureFinder(Gesture gesture) {
        mGesture = gesture;
    }

    public Gesture getGesture() {
        return mGesture;
    }
}
