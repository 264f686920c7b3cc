/*
 * Shares one lazily created instance that holds a change flag plus a source and a result bitmap.
 * getInstance creates it on first call without locking, and every later call returns that same
 * object.
 */
package com.nordevik.imageedit;

import android.graphics.Bitmap;

public class CommonStatus {
    private static final String TAG = CommonStatus.class.getName();
    public boolean change;
    public Bitmap vHandlerSrcBp;
    public Bitmap vHandlerResBp;
    private static CommonStatus mCommonStatus;

    private CommonStatus() {
    }

    public static CommonStatus getInstance() {
        if (mCommonStatus == null) {
            mCommonStatus = new CommonStatus();
        }
        return mCommonStatus;
    }

}
