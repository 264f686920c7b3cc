/*
 * Turns GestureDetector scrolls into vertical or horizontal callbacks for one listener. Each
 * scroll step is sent one way only.
 */
package com.solsara.pip.usb.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells a scroll as vertical or horizontal, whichever way it moved more.
 */
public class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {

    public interface Listener {
        /**
         * @param distanceY how far it moved up since the last call (down is negative)
         * @param posY      where the finger is now
         */
        void onScrollVertical(float distanceY, int posY);

        /**
         * @param distanceX how far it moved left since the last call
         */
        void onScrollHorizontal(float distanceX);
    }

    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mListener == null) {
            // Without a listener, the scroll is not consumed.
            return false;
        }
        // A tie, such as a diagonal step of 5 by 5, counts as horizontal.
        if (Math.abs(distanceY) > Math.abs(distanceX)) {
            // Only the vertical distance is passed on; the horizontal part of the step is dropped.
            mListener.onScrollVertical(distanceY, (int) e2.getY());
        } else {
            mListener.onScrollHorizontal(distanceX);
        }
        return true;
    }
}
