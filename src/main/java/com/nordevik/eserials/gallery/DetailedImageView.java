/*
 * An ImageView that sends every touch to a GestureDetector and, once the detector decides a tap
 * was not the first half of a double tap, hands the view to the listener set on it. With no
 * listener the detector consumes nothing, so touches fall through to ImageView's own handling.
 */
package com.nordevik.eserials.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * The detail viewer's image. A single tap (one that does not start a double tap) is reported to
 * its listener.
 */
public class DetailedImageView extends ImageView {

    public interface OnSingleTapConfirmListener {
        boolean onSingleTapConfirm(View v);
    }

    private OnSingleTapConfirmListener mOnSingleTapConfirmListener;
    private final GestureDetector mGestureDetector;

    public DetailedImageView(Context context) {
        this(context, null);
    }

    public DetailedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down only when a listener exists keeps the rest of the gesture
                // coming to this view; with no listener the down is left to ImageView.
                return mOnSingleTapConfirmListener != null;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mOnSingleTapConfirmListener != null
                        && mOnSingleTapConfirmListener.onSingleTapConfirm(DetailedImageView.this);
            }
        });
    }

    public void setOnSingleTapConfirmListener(OnSingleTapConfirmListener listener) {
        mOnSingleTapConfirmListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The || short-circuits, so an event the detector consumed never reaches ImageView's own
        // handler.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
