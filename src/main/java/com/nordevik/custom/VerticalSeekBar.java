/*
 * Runs the stock horizontal SeekBar on swapped axes: measuring and size changes pass the height as
 * the width, drawing rotates the canvas, and touches become progress from the vertical position.
 */
package com.nordevik.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn upright: the minimum at the bottom, the maximum at the top.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measured as a horizontal bar turned on its side
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Swaps the result back so the view itself is tall: a bar measured 300 wide and 40 high
        // becomes 40 wide and 300 high.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After the rotation by -90 and the translation, a point (x, y) of the bar lands at (y,
        // height - x), so x = 0, the minimum, sits at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // the thumb is placed for the turned size
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int range = getHeight() - getPaddingTop() - getPaddingBottom();
                if (range > 0) {
                    // With height 400 and 20 padding on each side, the range is 360. A touch at y
                    // 200 is 180 above the bottom padding, half the range, so progress becomes
                    // half of getMax().
                    float fromBottom = getHeight() - getPaddingBottom() - event.getY();
                    setProgress(Math.round(getMax() * Math.max(0f, Math.min(1f, fromBottom / range))));
                }
                break;
            default:
                break;
        }
        return true;
    }
}
