// Stand-in for the MagicFilter native beauty library (com.seu.magicfilter), not served here. Plain:
// it holds the image the display was given, smoothing and whitening leave it as it is and report
// their end, and getBitmap hands back a copy.
package com.seu.magicfilter.utils;

import android.graphics.Bitmap;

public class MagicSDK {

    public interface MagicSDKListener {
        void onEnd();
    }

    private static MagicSDK sInstance;
    private MagicSDKListener mListener;
    private Bitmap mBitmap;

    public static synchronized MagicSDK getInstance() {
        if (sInstance == null) {
            sInstance = new MagicSDK();
        }
        return sInstance;
    }

    public void setMagicSDKListener(MagicSDKListener listener) {
        mListener = listener;
    }

    /** The display hands its image here (the library shares it between the two). */
    public synchronized void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void initMagicBeauty() {
    }

    public synchronized void uninitMagicBeauty() {
        mBitmap = null;
        mListener = null;
    }

    public void onStartSkinSmooth(float level) {
        end();
    }

    public void onStartWhiteSkin(float level) {
        end();
    }

    public synchronized Bitmap getBitmap() {
        return mBitmap == null ? null : mBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    private void end() {
        MagicSDKListener listener = mListener;
        if (listener != null) {
            listener.onEnd();
        }
    }
}
