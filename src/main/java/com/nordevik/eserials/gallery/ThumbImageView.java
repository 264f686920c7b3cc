/*
 * Image view for thumbnails that paints its drawable scaled to cover the whole view and, while
 * checked, outlines itself with a thick rectangle. setChecked and toggle store the state in
 * mChecked and invalidate, so onDraw repaints with or without the border.
 */
package com.nordevik.eserials.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.nordevik.eserials.R;

public class ThumbImageView extends ImageView implements Checkable {

    /**
     * Reused on every draw to hold the uniform cover scale.
     */
    private Matrix mMatrix;
    private Paint mPaint;
    private boolean mChecked;

    public ThumbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mMatrix = new Matrix();
        mPaint = new Paint();
        // The 10 px stroke is centred on the view's edges, so half of it lies beyond the bounds.
        mPaint.setStrokeWidth(10);
        mPaint.setColor(context.getResources().getColor(R.color.OrangeRed));
        mPaint.setStyle(Paint.Style.STROKE);
        mChecked = false;
        setScaleType(ScaleType.CENTER_CROP);
    }

    public ThumbImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbImageView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        float scale;
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // A drawable wider in aspect than the view scales to fit the height, otherwise the
            // width, so it always covers. For a 200x100 drawable in a 100x100 view, 2.0 > 1.0
            // gives scale 1, and the overflow extends past the right edge because the scale is
            // anchored at the origin.
            if (drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight() > getWidth()
                    / (float) getHeight()) {
                scale = getHeight() / (float) drawable.getIntrinsicHeight();
            } else {
                scale = getWidth() / (float) drawable.getIntrinsicWidth();
            }
            mMatrix.setScale(scale, scale);
            canvas.concat(mMatrix);
            drawable.draw(canvas);
        }
        // Restoring first keeps the scale matrix off the border, so the rectangle matches the
        // view's own size.
        canvas.restoreToCount(saveCount);
        if (isChecked()) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    @Override
    public void toggle() {
        mChecked = !mChecked;
        invalidate();
    }
}
