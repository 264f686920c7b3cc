/*
 * Draws a horizontal axis: a one-pixel white line along the top edge and evenly spaced white
 * fraction labels from 0 to 1 beneath it, one per step plus the closing 1. Every constructor calls
 * init to build the paints once, and onDraw recomputes all positions from the canvas width on each
 * pass.
 */
package com.nordevik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.nordevik.widget.chart.Utils.MPPointF;
import com.nordevik.widget.chart.Utils.Utils;

import java.text.DecimalFormat;

public class AxisBar extends View {
    public static final String TAG = "AxisBar";

    Paint mAxisLinePaint;
    Paint mAxisLabelPaint;

    /**
     * Number of equal steps; onDraw draws mEntryCount + 1 labels and divides by this value, so
     * zero makes the integer division in onDraw throw ArithmeticException.
     */
    int mEntryCount = 7;

    public AxisBar(Context context) {
        super(context, null);
        init();
    }

    public AxisBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public AxisBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init() {
        mAxisLinePaint = new Paint();
        mAxisLinePaint.setColor(0xffffffff);
        mAxisLinePaint.setStrokeWidth(1f);
        mAxisLinePaint.setStyle(Paint.Style.STROKE);
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisLabelPaint.setColor(0xffffffff);
        mAxisLabelPaint.setTextSize(32f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w  = canvas.getWidth() ;
        int h = canvas.getHeight() / 2 ;

        Log.i(TAG, String.format(" w %d, h %d ", w, h));
        canvas.drawLine(0, 0, w, 0, mAxisLinePaint);

        MPPointF anchor = new MPPointF(0, 0);
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        for(int i = 0; i <= mEntryCount; ++ i) {
            // With 7 steps, i = 1 gives 0.142857..., printed as "0.14" with at most two fraction
            // digits; i = 7 gives "1".
            String label = String.valueOf(df.format(i * 1f / mEntryCount));
            // Integer division truncates the step before multiplying: a 1000-pixel width gives
            // 1000 / 7 = 142, so labels sit at 0, 142, 284 and so on.
            float x = w / mEntryCount * i;
            float y = 10;
            Log.i(TAG, String.format("%d lable ,%f %f ", i, x, y) + label);
            if (i == mEntryCount) {
                // keep the last label inside the view
                Rect bound = new Rect();
                mAxisLabelPaint.getTextBounds(label, 0, label.length(), bound);
                // Moves the text left by its measured width so its right edge lines up with the
                // view's right edge.
                x = w - bound.width();
            }
            Utils.drawXAxisValue(canvas, label, x, y, mAxisLabelPaint, anchor, 0.f);
        }
    }
}
