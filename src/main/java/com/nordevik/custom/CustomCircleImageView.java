/*
 * Shows an ImageView's picture on a filled background circle. onDraw copies the bitmap onto a
 * square canvas whose side is the bitmap's longer edge, paints a circle there in the background
 * color, and draws the image centered over it. It then stretches that square to the view's full
 * width and height. setBgColor changes the shared paint's color and redraws; with no drawable, the
 * normal ImageView drawing runs.
 */
package com.nordevik.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/*
 * This class is to draw a circle view
 */
public class CustomCircleImageView extends ImageView {
    private static final String TAG = CustomCircleImageView.class.getName();

    private Paint paint = new Paint();
    private int bgColor = Color.WHITE;

    public CustomCircleImageView(Context context) {
        this(context, null);
    }

    public CustomCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bgColor);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable != null) {
            // The drawable must be a BitmapDrawable, since it is cast without a check; a fresh
            // square bitmap is built on every draw.
            Bitmap bitmap = getRoundBitmap(((BitmapDrawable)drawable).getBitmap(), 400);
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(0, 0, getWidth(), getHeight()), paint);
        } else {
            super.onDraw(canvas);
        }
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        paint.setColor(bgColor);

        invalidate();
        return;
    }

    private Bitmap getRoundBitmap(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int diameter = Math.max(w, h);
        Bitmap backBimap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backBimap);

        canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
        // Centers the image along its shorter side: for a 200x100 bitmap the square is 200 wide,
        // and the image is drawn at left 0 and top (200-100)/2 = 50.
        canvas.drawBitmap(bitmap, w >= h ? 0 : (h - w) / 2, h < w ? (w - h) / 2 : 0, paint);

        return backBimap;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        invalidate();
    }
}
