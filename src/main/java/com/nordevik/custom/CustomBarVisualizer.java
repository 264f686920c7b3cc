/*
 * Holds default settings for a bar visualization in protected fields for subclasses: green color,
 * stroke width 20, density 10 and visualization turned on; it draws nothing itself.
 */
package com.nordevik.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/*
 * This class is to draw a bar visualization.
 */
public class CustomBarVisualizer extends View {
    protected int mColor;
    protected float mStrokeWidth;
    protected float mDensity;
    protected boolean isVisualizationEnabled;

    public CustomBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColor = Color.GREEN;
        mStrokeWidth = 20f;
        mDensity = 10f;
        isVisualizationEnabled = true;
    }
}
