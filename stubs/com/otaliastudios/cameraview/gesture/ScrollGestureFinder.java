// Stand-in for CameraView's scroll finder (com.otaliastudios.cameraview.gesture.ScrollGestureFinder):
// a vertical scroll with the point where it started and where the finger is now.
package com.otaliastudios.cameraview.gesture;

import android.graphics.PointF;

public class ScrollGestureFinder extends GestureFinder {
    private final PointF[] mPoints;

    public ScrollGestureFinder(PointF start, PointF now) {
        // Always vertical here; CameraView's scroll finder also reports SCROLL_HORIZONTAL.
        super(Gesture.SCROLL_VERTICAL);
        mPoints = new PointF[]{start, now};
    }

    public PointF[] getPoints() {
        return mPoints;
    }
}
