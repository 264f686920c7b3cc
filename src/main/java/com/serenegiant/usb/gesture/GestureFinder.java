/*
 * Base for detecting one gesture from MotionEvents. onTouchEvent passes every event straight to
 * the subclass's handleTouchEvent, which tracks the touch points and reports the gesture through
 * getValue and the offset and factor getters.
 */
package com.serenegiant.usb.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Finds one kind of gesture in the touch events a view hands it, and tells its value.
 */
public abstract class GestureFinder {

    /**
     * What hosts the finder: the view its events come from.
     */
    public interface Controller {
        Context getContext();
    }

    /**
     * Sized by the points argument and filled once with PointF objects. getPoint returns these
     * same instances rather than copies, and i must be below that count or an
     * ArrayIndexOutOfBoundsException follows.
     */
    private final PointF[] mPoints;
    protected Gesture mGesture;

    public GestureFinder(Controller controller, int points) {
        mPoints = new PointF[points];
        for (int i = 0; i < points; i++) {
            mPoints[i] = new PointF();
        }
    }

    protected void setGesture(Gesture gesture) {
        mGesture = gesture;
    }

    /**
     * The gesture's i-th touch point.
     */
    public PointF getPoint(int i) {
        return mPoints[i];
    }

    /**
     * Whether the event belongs to the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouchEvent(event);
    }

    protected abstract boolean handleTouchEvent(MotionEvent event);

    /**
     * The value the gesture moves reference to, within min and max.
     */
    public abstract float getValue(float reference, float min, float max);

    public abstract float getOffsetOfHorizontal();

    public abstract float getOffsetOfVertical();

    public abstract float getFactor();
}
