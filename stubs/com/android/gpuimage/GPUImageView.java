// Stand-in for the GPUImage renderer (com.android.gpuimage), a GL library not served here.
// The view shows its image through the filter's colour matrix (android.graphics, no GL); a capture
// renders the image at the asked size the same way and hands it back on the main thread.
package com.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GPUImageView extends ImageView {

    public interface OnPictureSavedListener {
        /** uri: the written file, null when none was written; failed: whether rendering failed. */
        void onPictureSaved(Uri uri, Bitmap bitmap, boolean failed);
    }

    private Bitmap mImage;
    private GPUImageFilter mFilter;

    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The scale type passed in is ignored, so the image is always fitted whole and centred;
     * GPUImageView applies the type it is given.
     */
    public void setScaleType(GPUImage.ScaleType scaleType) {
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public void setImage(Bitmap bitmap) {
        mImage = bitmap;
        setImageBitmap(bitmap);
        requestRender();
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
        requestRender();
    }

    public void requestRender() {
        ColorMatrix m = mFilter == null ? null : mFilter.getColorMatrix();
        setColorFilter(m == null ? null : new ColorMatrixColorFilter(m));
    }

    /**
     * This is empty here, and so is onPause; GPUImageView passes both calls on to its GL surface,
     * so rendering pauses and resumes with the screen.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Renders the image through the filter at width x height. Nothing is written: folder and file
     * name are not used, and the uri handed back is null.
     */
    public void saveToPictures(String folderName, String fileName, final int width, final int height,
                               boolean unused, final OnPictureSavedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                ColorMatrix m = mFilter == null ? null : mFilter.getColorMatrix();
                if (m != null) {
                    paint.setColorFilter(new ColorMatrixColorFilter(m));
                }
                if (mImage != null) {
                    new Canvas(out).drawBitmap(mImage, null, new Rect(0, 0, width, height), paint);
                }
                listener.onPictureSaved(null, out, mImage == null);
            }
        });
    }
}
