// Stand-in for the MagicFilter GL filter library (com.seu.magicfilter), not served here. Plain: it
// keeps the image and the chosen filter type but renders nothing into the GL view; a commit hands
// back a copy of the image on the main thread.
package com.seu.magicfilter.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.seu.magicfilter.filter.helper.MagicFilterType;
import com.seu.magicfilter.utils.MagicSDK;

public class MagicImageDisplay {

    public interface OnCommitFilterListener {
        void onCommitted(Bitmap bitmap);
    }

    private final GLSurfaceView mGLSurfaceView;
    private Bitmap mBitmap;
    private MagicFilterType mFilterType = MagicFilterType.NONE;

    public MagicImageDisplay(Context context, GLSurfaceView glSurfaceView) {
        mGLSurfaceView = glSurfaceView;
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        MagicSDK.getInstance().setBitmap(bitmap);
    }

    public void setFilter(MagicFilterType type) {
        mFilterType = type;
    }

    public void commit(final OnCommitFilterListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCommitted(mBitmap == null ? null : mBitmap.copy(Bitmap.Config.ARGB_8888, true));
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
