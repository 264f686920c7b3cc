/*
 * Process-wide thumbnail cache. getBitmapCache creates the single instance on first call, sized
 * from the device's memory class, and later calls return that instance whatever context they pass.
 */
package com.nordevik.eserials.gallery;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.nordevik.utils.Utils;

/**
 * Memory cache of camera thumbnails, keyed by file name, shared by the gallery screens. It holds
 * up to an eighth of the app's memory class; the least recently used thumbnails go first.
 */
public class BitmapCache {
    private static BitmapCache sBitmapCache;
    private final LruCache<String, Bitmap> mCache;

    private BitmapCache(int maxBytes) {
        mCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are weighed in bytes through Utils.getBitmapSize, which matches the
                // byte-based maximum given to the LruCache.
                return Utils.getBitmapSize(value);
            }
        };
    }

    public static synchronized BitmapCache getBitmapCache(Context context) {
        if (sBitmapCache == null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The memory class is in megabytes. For example, a class of 64 gives 64 * 1024 * 1024
            // / 8 = 8388608 bytes.
            sBitmapCache = new BitmapCache(am.getMemoryClass() * 1024 * 1024 / 8);
        }
        return sBitmapCache;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        // A null key returns null instead of reaching LruCache, which rejects null keys.
        return key == null ? null : mCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mCache.put(key, bitmap);
        }
    }

    public void clearCaches() {
        mCache.evictAll();
    }
}
