/*
 * One drawing helper that places a chart label by an anchor point and can rotate it.
 */
package com.nordevik.widget.chart.Utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Drawing helpers of the chart views.
 */
public class Utils {

    /**
     * Draws text so that the anchor point of its bounds (0,0 top left, 1,1 bottom right) lies at
     * x, y, turned by angleDegrees about that point.
     */
    public static void drawXAxisValue(Canvas c, String text, float x, float y, Paint paint,
                                      MPPointF anchor, float angleDegrees) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Offsets from the anchor point to the drawing origin. Subtracting bounds.left and
        // bounds.top moves from the glyph box to the pen position and baseline, so anchor 0.5, 0
        // centres the text with its top at y.
        float left = -bounds.width() * anchor.x - bounds.left;
        float baseline = -bounds.height() * anchor.y - bounds.top;
        Paint.Align align = paint.getTextAlign();
        // Left alignment is forced so the offsets above hold, and the caller's alignment is
        // restored at the end.
        paint.setTextAlign(Paint.Align.LEFT);
        // save and restore keep the translate and rotate to this one label.
        c.save();
        c.translate(x, y);
        if (angleDegrees != 0f) {
            c.rotate(angleDegrees);
        }
        c.drawText(text, left, baseline, paint);
        c.restore();
        paint.setTextAlign(align);
    }
}
