/*
 * Holds a context and an original bitmap. Each combineFrame call copies the original into a
 * mutable ARGB_8888 bitmap and draws the frame drawable stretched across all of it.
 */
package com.nordevik.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Lays a frame drawable over a copy of the original bitmap. The original is never changed, so each
 * frame starts again from it.
 */
public class ImageFrame {
    private final Context mContext;
    private final Bitmap mSrc;

    public ImageFrame(Context context, Bitmap src) {
        mContext = context;
        mSrc = src;
    }

    /**
     * @return a new bitmap of the original's size: the original with the frame stretched over it
     */
    public Bitmap combineFrame(int frameResId) {
        // The copy must be mutable for a Canvas to draw on it.
        Bitmap result = mSrc.copy(Bitmap.Config.ARGB_8888, true);
        Drawable frame = ContextCompat.getDrawable(mContext, frameResId);
        frame.setBounds(0, 0, result.getWidth(), result.getHeight());
        frame.draw(new Canvas(result));
        return result;
    }
}
