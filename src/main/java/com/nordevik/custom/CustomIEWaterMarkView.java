/*
 * Tracks two rectangles in view pixels: where the content is fitted (mImageBound, set by
 * setImgPosition) and where the watermark sits (mMarkBound). The mark starts at its intrinsic size
 * and moves with drags and with changes to the image bound. addWaterMark scales the mark's offset
 * from the image corner by output width over bound width and draws it into mOutput.
 */
package com.nordevik.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Draws the content bitmap where the image view under it shows its image, and the chosen watermark
 * on top, at the image's centre at first; a finger drags the watermark. addWaterMark draws it into
 * the full-size output bitmap at the same place and scale.
 */
public class CustomIEWaterMarkView extends View {
    private static final String TAG = "CusWaterMarkView";

    private Bitmap mContent;
    private Bitmap mOutput;
    private Drawable mWaterMark;
    /**
     * The image's bound in this view, and the watermark's, both in view pixels.
     */
    private final RectF mImageBound = new RectF();
    private final RectF mMarkBound = new RectF();
    private float mLastX, mLastY;
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CustomIEWaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentBitmap(Bitmap src) {
        mContent = src;
        // Dropping the output means the next getWaterMarkBitmap copies the new content, with no
        // marks added yet.
        mOutput = null;
        invalidate();
    }

    public void setWaterMarkBitmap(int drawableResId) {
        mWaterMark = ContextCompat.getDrawable(getContext(), drawableResId);
        float w = mWaterMark.getIntrinsicWidth();
        float h = mWaterMark.getIntrinsicHeight();
        // Before setImgPosition has run, mImageBound is empty and the mark is centred at 0,0; the
        // next setImgPosition centres it on the image.
        mMarkBound.set(mImageBound.centerX() - w / 2f, mImageBound.centerY() - h / 2f,
                mImageBound.centerX() + w / 2f, mImageBound.centerY() + h / 2f);
        invalidate();
    }

    /**
     * Fits a drawableW x drawableH image into imageViewRect (centred, aspect kept), as the image
     * view under this one shows it. A watermark already placed keeps its place in the image.
     */
    public void setImgPosition(int drawableW, int drawableH, Rect imageViewRect) {
        // Example: a 4000x3000 image in a 1080x1920 rect at the origin gets scale 0.27 and a
        // 1080x810 bound running from y 555 to 1365.
        float scale = Math.min(imageViewRect.width() * 1f / drawableW, imageViewRect.height() * 1f / drawableH);
        float w = drawableW * scale;
        float h = drawableH * scale;
        RectF old = new RectF(mImageBound);
        mImageBound.set(imageViewRect.centerX() - w / 2f, imageViewRect.centerY() - h / 2f,
                imageViewRect.centerX() + w / 2f, imageViewRect.centerY() + h / 2f);
        if (mWaterMark != null && old.width() > 0) {
            // The mark keeps its place relative to the image's top-left corner, scaled by the
            // width ratio. When the bound shrinks from 1080 to 540 wide, a mark 200 pixels in
            // moves to 100.
            float k = mImageBound.width() / old.width();
            mMarkBound.set(mImageBound.left + (mMarkBound.left - old.left) * k,
                    mImageBound.top + (mMarkBound.top - old.top) * k,
                    mImageBound.left + (mMarkBound.right - old.left) * k,
                    mImageBound.top + (mMarkBound.bottom - old.top) * k);
        } else if (mWaterMark != null) {
            mMarkBound.offsetTo(mImageBound.centerX() - mMarkBound.width() / 2f,
                    mImageBound.centerY() - mMarkBound.height() / 2f);
        }
        invalidate();
    }

    /**
     * The output bitmap: a full-size copy of the content that addWaterMark draws into.
     */
    public Bitmap getWaterMarkBitmap() {
        if (mOutput == null && mContent != null) {
            // The copy is made only when first needed, and it is mutable, so the content bitmap
            // itself is never drawn on.
            mOutput = mContent.copy(Bitmap.Config.ARGB_8888, true);
        }
        return mOutput;
    }

    /**
     * @return false when no watermark is chosen or the image has no place yet
     */
    public boolean addWaterMark() {
        Bitmap out = getWaterMarkBitmap();
        if (out == null || mWaterMark == null || mImageBound.width() <= 0) {
            return false;
        }
        // With 4000 output pixels over a 1080-pixel bound, k is about 3.7, so a mark 200 view
        // pixels in from the image's left lands about 741 pixels in.
        float k = out.getWidth() / mImageBound.width();
        mWaterMark.setBounds(Math.round((mMarkBound.left - mImageBound.left) * k),
                Math.round((mMarkBound.top - mImageBound.top) * k),
                Math.round((mMarkBound.right - mImageBound.left) * k),
                Math.round((mMarkBound.bottom - mImageBound.top) * k));
        // Each call draws onto the same output, so calling twice stamps the mark twice, until
        // setContentBitmap clears the output.
        mWaterMark.draw(new Canvas(out));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mContent != null) {
            canvas.drawBitmap(mContent, null, mImageBound, mBitmapPaint);
        }
        if (mWaterMark != null) {
            Rect r = new Rect();
            mMarkBound.round(r);
            // The bounds are set back to view pixels on every draw, because addWaterMark leaves
            // them in output pixels.
            mWaterMark.setBounds(r);
            mWaterMark.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mWaterMark == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                // A down outside the mark returns false, so the rest of that gesture is not
                // delivered and the mark stays where it is.
                return mMarkBound.contains(mLastX, mLastY);
            case MotionEvent.ACTION_MOVE:
                // Moves by the finger's change since the last event; nothing keeps the mark inside
                // the image.
                mMarkBound.offset(event.getX() - mLastX, event.getY() - mLastY);
                mLastX = event.getX();
                mLastY = event.getY();
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
