/*
 * Turns two-finger touch input into a pinch reading by feeding each event to an Android
 * ScaleGestureDetector whose listener updates shared fields: a status, the start focus point, the
 * focus offset and a scale factor. handleTouchEvent resets the notify flag on each ACTION_DOWN,
 * passes the event to the detector and, once onScaleBegin has set the flag, copies the pointer
 * positions into points 0 and 1. Callers then poll getFactor, the offsets, the start focus and
 * onScaleStatus, or map the factor into a range with getValue.
 */
package com.serenegiant.usb.gesture;

import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A {@link GestureFinder} that detects a two-finger pinch gesture and exposes
 * the scale factor, the start focus point, the focus offset and the pinch status.
 *
 * @see GestureFinder
 * @see GestureAction
 */
public class PinchGestureFinder extends GestureFinder {

    /**
     * Multiplier applied to the detector's per-event scale change, so a small pinch moves the
     * factor twice as much.
     */
    private static final float ADD_SENSITIVITY = 2f;

    private ScaleGestureDetector mDetector;
    private PinchStatus mScaleStatus;
    private float mStartX;
    private float mStartY;
    /**
     * Starts at 1 but, once scaling begins, holds a signed change around 0 rather than a ratio.
     */
    private float mFactor = 1f;
    private float mOffsetX;
    private float mOffsetY;
    // This holds whether to notify the callback or not
    private boolean mNotify;

    public PinchGestureFinder(Controller controller) {
        super(controller, 2);
        setGesture(Gesture.PINCH);
        mScaleStatus = PinchStatus.scaleEnd;
        mDetector = new ScaleGestureDetector(controller.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        mScaleStatus = PinchStatus.scaling;
                        // A detector scale factor of 1.05 gives (1.05 - 1) * 2 = 0.1, and 0.95
                        // gives -0.1, so the value is positive when spreading and negative when
                        // pinching in.
                        mFactor = (detector.getScaleFactor() - 1) * ADD_SENSITIVITY;
                        // Offset is start minus current focus, so a focus that moved 30 px right
                        // of its start gives -30.
                        mOffsetX = mStartX - detector.getFocusX();
                        mOffsetY = mStartY - detector.getFocusY();
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // Lets handleTouchEvent start copying pointer positions; the flag stays
                        // set after onScaleEnd until the next ACTION_DOWN clears it.
                        mNotify = true;
                        getPoint(0).set(detector.getFocusX(), detector.getFocusY());
                        mScaleStatus = PinchStatus.scaleBegin;
                        mStartX = detector.getFocusX();
                        mStartY = detector.getFocusY();
                        return super.onScaleBegin(detector);
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        mScaleStatus = PinchStatus.scaleEnd;
                        super.onScaleEnd(detector);
                    }
                }
        );
        // setQuickScaleEnabled exists from API 19; turning it off stops a double-tap-and-drag with
        // one finger from being read as a pinch.
        if (Build.VERSION.SDK_INT >= 19)
            mDetector.setQuickScaleEnabled(false);
    }

    @Override
    protected boolean handleTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Each new touch sequence starts with notification off, so positions are only copied after
        // a pinch has begun in that sequence.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mNotify = false;
        }
        mDetector.onTouchEvent(event);

        if(mNotify) {
            getPoint(0).x = event.getX(0);
            getPoint(0).y = event.getY(0);
            handled = true;
            // Point 1 is only refreshed while a second pointer is down, so it keeps its last value
            // after that finger lifts.
            if (event.getPointerCount() > 1) {
                getPoint(1).x = event.getX(1);
                getPoint(1).y = event.getY(1);
            }
        }
        return handled;
    }

    @Override
    public float getValue(float reference, float min, float max) {
        // Scales the factor by the range width, for example reference 0.5, min 0, max 1 and factor
        // 0.1 give 0.6; min and max do not clamp the result.
        return reference + getFactor()*(max-min);
    }

    @Override
    public float getOffsetOfHorizontal() {
        return mOffsetX;
    }

    @Override
    public float getOffsetOfVertical() {
        return mOffsetY;
    }

    @Override
    public float getFactor() {
        return mFactor;
    }

    public PinchStatus onScaleStatus() {
        return mScaleStatus;
    }

    public float getStartFocusX() {
        return mStartX;
    }

    public float getStartFocusY() {
        return mStartY;
    }

    public enum PinchStatus {
        /**
         * The pinch gesture just started and the focus point is placed in (startX, startY).
         */
        scaleBegin,
        /**
         * The pinch gesture is in progress.
         */
        scaling,
        /**
         * The pinch gesture just ended.
         */
        scaleEnd,
    }
}
