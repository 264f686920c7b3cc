/*
 * Keeps bitmaps in one process-wide LruCache keyed by string, reached only through the
 * getBitmapCache singleton. Capacity is one eighth of the VM's maximum heap, and
 * Utils.getBitmapSize weighs each entry, so that size must use bytes like maxMemory.
 */
package com.nordevik.eserials.localgallery;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.nordevik.utils.Utils;

public class NativeBitmapCache {
    private static final String TAG = "NativeBitmapCache";
    private static LruCache<String, Bitmap> mCache;
    private static NativeBitmapCache        mBitmapCache;
    private static int mCacheSize;

    // use LruCache to store image
    private NativeBitmapCache(int cacheSize) {
        mCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Utils.getBitmapSize(value);
            }
        };
    }

    public static NativeBitmapCache getBitmapCache() {
        // Recomputed on every call, but only the first call's value sizes the LruCache; e.g. a 256
        // MB heap gives a 32 MB budget.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        mCacheSize = maxMemory / 8; //set the Max
        if (mBitmapCache == null) {
            mBitmapCache = new NativeBitmapCache(mCacheSize);
        }
        return mBitmapCache;
    }

    public void addToCache(String key, Bitmap value) {
        if ((key == null || value == null) || (key.equals("") || value.equals(""))) {
            Log.e(TAG, "[ADD]:add to bitmap cache key or value is invalid");
            return;
        }
        // An existing key is kept, not replaced, so the first bitmap stored under a key stays
        // until evicted.
        if (mCache != null && mCache.get(key) == null) { //当前缓存不存在
            mCache.put(key, value);
        } else {
            Log.e(TAG, "[ADD]:Bitmap cache is null or already exist");
        }
    }

    public Bitmap getFromCache(String key) {
        if (key == null || key.equals("")) {
            Log.e(TAG, "[GET]:key is null");
            return null;
        }

        if (mCache != null && mCache.get(key) != null) {
            return mCache.get(key);
        } else {
            Log.e(TAG, "[GET]:bitmap cache is null or not have is key");
            return null;
        }
    }

    /**
     * Empties the entries while the singleton and its capacity stay.
     */
    public void clearCache() {
        if (mCache != null) {
            mCache.evictAll();
        }
    }
}
