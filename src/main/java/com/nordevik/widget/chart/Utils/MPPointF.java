/*
 * A mutable pair of public floats that callers read and write directly, without accessors.
 */
package com.nordevik.widget.chart.Utils;

/**
 * A point in float coordinates; as a text anchor, fractions of the text's width and height.
 */
public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
