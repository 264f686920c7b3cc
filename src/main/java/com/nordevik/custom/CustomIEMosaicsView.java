/*
 * Keeps three bitmaps: the source, the texture, and a mutable ARGB_8888 copy that strokes draw
 * into. fitImage maps view pixels to source pixels, so each touch is converted to source
 * coordinates. The stroke's whole path is then drawn again onto the copy, using a BitmapShader of
 * the source or of the texture. onDraw only scales the copy back into the fitted rectangle.
 */
package com.nordevik.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nordevik.imageedit.MosaicUtil;
import com.nordevik.utils.DisplayUtils;

/**
 * Shows the source fitted into the view and lets a finger paint over it. In MOSAIC mode a stroke
 * reveals the texture set by setMosaicResource (a bitmap of the source's size) under the brush; in
 * ERASER mode it paints the source back. Strokes are kept in source pixels, so the result has the
 * source's resolution.
 */
public class CustomIEMosaicsView extends View {
    private static final String TAG = "CusMosaicsView";

    private Bitmap mSrc;
    private Bitmap mTexture;
    private Bitmap mResult;
    private MosaicUtil.MosaicType mType = MosaicUtil.MosaicType.MOSAIC;
    private int mBrushWidthDp;
    private CustomIEMosaicsPath mStroke;
    private final Paint mStrokePaint = new Paint();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Where the source is drawn in the view (fit centre) and the view-to-source mapping.
     */
    private final RectF mImageRect = new RectF();
    private final Matrix mViewToImage = new Matrix();

    public CustomIEMosaicsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        // SRC: pixels under the brush are replaced, so redrawing a stroke changes nothing more.
        mStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void setMosaicBackgroundResource(Bitmap src) {
        mSrc = src;
        // A fresh copy drops any earlier strokes. It must be mutable for a Canvas to draw on it,
        // and it leaves mSrc untouched so the eraser can paint from it.
        mResult = src.copy(Bitmap.Config.ARGB_8888, true);
        fitImage();
        invalidate();
    }

    /**
     * The texture later strokes reveal; this also leaves eraser mode.
     */
    public void setMosaicResource(Bitmap texture) {
        mTexture = texture;
        mType = MosaicUtil.MosaicType.MOSAIC;
    }

    public void setMosaicType(MosaicUtil.MosaicType type) {
        mType = type;
    }

    /**
     * Brush width in dp on screen.
     */
    public void setMosaicBrushWidth(int widthDp) {
        mBrushWidthDp = widthDp;
    }

    /**
     * The painted image at the source's size.
     */
    public Bitmap getMosaicBitmap() {
        return mResult;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        // Before the view has a size this does nothing; onSizeChanged calls it again later.
        if (mSrc == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Fit centre: a 4000x3000 source in a 1080x1440 view gets scale min(0.27, 0.48) = 0.27, so
        // it is drawn at 1080x810 with 315 pixels above and below.
        float scale = Math.min(getWidth() * 1f / mSrc.getWidth(), getHeight() * 1f / mSrc.getHeight());
        float w = mSrc.getWidth() * scale;
        float h = mSrc.getHeight() * scale;
        mImageRect.set((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f);
        // The inverse mapping: in that case a view point moves up by 315 and is scaled by
        // 4000/1080, about 3.7.
        mViewToImage.setRectToRect(mImageRect, new RectF(0, 0, mSrc.getWidth(), mSrc.getHeight()),
                Matrix.ScaleToFit.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mResult != null) {
            canvas.drawBitmap(mResult, null, mImageRect, mBitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ERASER paints from the untouched source and any other type from the texture; with
        // nothing to paint from, the gesture is refused.
        Bitmap paintFrom = mType == MosaicUtil.MosaicType.ERASER ? mSrc : mTexture;
        if (mResult == null || paintFrom == null) {
            return false;
        }
        float[] p = {event.getX(), event.getY()};
        mViewToImage.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStroke = new CustomIEMosaicsPath();
                mStroke.drawPath = new Path();
                mStroke.drawPath.moveTo(p[0], p[1]);
                // The brush keeps its on-screen width, so it is wider in source pixels when the
                // image is shrunk to fit.
                mStroke.paintWidth = Math.round(mViewToImage.mapRadius(DisplayUtils.dp2px(mBrushWidthDp, getContext())));
                // The shader's bitmap lies in source coordinates, the same as the canvas over
                // mResult, so each pixel under the brush takes the pixel at the same place in the
                // texture or the source.
                mStrokePaint.setShader(new BitmapShader(paintFrom, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                mStrokePaint.setStrokeWidth(mStroke.paintWidth);
                // A tap paints one dab.
                mStroke.drawPath.lineTo(p[0] + 0.1f, p[1]);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move that comes before any accepted down has no stroke to extend.
                if (mStroke == null) {
                    return false;
                }
                mStroke.drawPath.lineTo(p[0], p[1]);
                break;
            default:
                // Other actions, such as cancel or extra pointers, draw nothing.
                return true;
        }
        // The whole path so far is drawn again on each event, while mResult keeps the painted
        // result between events.
        new Canvas(mResult).drawPath(mStroke.drawPath, mStrokePaint);
        invalidate();
        return true;
    }
}
