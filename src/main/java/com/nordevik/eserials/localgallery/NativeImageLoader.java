/*
 * Loads bitmaps for gallery items on one background thread and hands each finished item to a
 * listener on the main thread. loadBitmap first looks in the memory cache (thumbnail mode) or the
 * detail disk cache; a hit is delivered at once, otherwise the item joins a bounded queue. The
 * worker takes the oldest queued item, reads the cache or decodes the file at the requested size,
 * stores the result, posts it to the main thread, then removes the item from the queue.
 * destroyQueue stops the worker and clears the queue and memory cache.
 */
package com.nordevik.eserials.localgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nordevik.eserials.gallery.DetailImageDiskCache;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.FileUtils;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class NativeImageLoader {

    /***
     *  Load bitmap from cache(disk cache, memory cache), if none, decode the bitmap and notify the listener
     */
    private static final String TAG = "NativeImageLoader";
    /**
     * Default decode size; setDecodeBitmapMeasure replaces it for later decodes.
     */
    private static final int DECODE_BITMAP_STANDARD_WIDTH = 256;
    private static final int DECODE_BITMAP_STANDARD_HEIGHT = 256;
    private Context mContext;
    private int mImgWidth;
    private int mImgHeight;
    /**
     * Queue limit, default 10; addLoadReq trims the oldest entries against it.
     */
    private AtomicInteger mQueueSize;
    /**
     * Shared between callers and the worker; every access is synchronized on the list itself,
     * which is also the wait/notify monitor.
     */
    private LinkedList<ThumbnailItem> mLoadQueue;
    private Handler mMainHandler;
    private Thread mWorker;
    private NativeBitmapCache mBitmapCache;
    private DetailImageDiskCache mDetailImgCache;
    /**
     * Cleared by destroyQueue so the worker loop exits even after an interrupt has been consumed
     * by wait.
     */
    private boolean mLoading;
    /**
     * Selects the memory cache for thumbnails or the disk cache for detail images, both when
     * queueing and when decoding.
     */
    private boolean mLoadThumbnail;
    private OnNativeImageLoadListener mImageLoadListener;

    public NativeImageLoader(Context context) {
        mMainHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        mLoading = true;
        mBitmapCache = NativeBitmapCache.getBitmapCache();
        mDetailImgCache = DetailImageDiskCache.getDetailImageDiskCache();
        mImgWidth = DECODE_BITMAP_STANDARD_WIDTH;
        mImgHeight = DECODE_BITMAP_STANDARD_HEIGHT;
        mQueueSize = new AtomicInteger(10);
        mLoadQueue = new LinkedList<>();
        // The worker starts in the constructor, so each loader owns a thread until destroyQueue
        // runs.
        mWorker = new Thread(TAG) {
            @Override
            public void run() {
                super.run();
                while (!interrupted() && mLoading) {
                    final ThumbnailItem item;
                    synchronized (mLoadQueue) {
                        // Waits only while empty; a wake from clearLoadReq leaves the queue empty,
                        // so peekFirst returns null and the loop goes round again.
                        if (mLoadQueue.isEmpty()) {
                            try {
                                mLoadQueue.wait();
                            } catch (InterruptedException e) {
                                Log.e(TAG, "loadQueue wait Exception");
                            }
                        }
                        // The item is peeked, not removed, so it stays visible to the duplicate
                        // check in addLoadReq while it is being decoded.
                        item = mLoadQueue.peekFirst();
                    }

                    if (item != null) {
                        // load bitmap for thumbnail
                        if (mLoadThumbnail) {
                            if (FileUtils.getFileMime(item.path).equals("video/mp4")) {
                                if (mBitmapCache == null) {
                                    item.bitmap = DisplayUtils.decodeBitmapForVideo(item.path,
                                            mImgWidth, mImgHeight, true);
                                } else {
                                    item.bitmap = mBitmapCache.getFromCache(item.path);
                                    if (item.bitmap == null) {
                                        item.bitmap = DisplayUtils.decodeBitmapForVideo(item.path,
                                                mImgWidth, mImgHeight, true);
                                    }
                                }
                            } else {
                                if (mBitmapCache == null) {
                                    item.bitmap = DisplayUtils.decodeBitmapForImg(item.path,
                                            mImgWidth, mImgHeight);
                                } else {
                                    item.bitmap = mBitmapCache.getFromCache(item.path);
                                    if (item.bitmap == null) {
                                        item.bitmap = DisplayUtils.decodeBitmapForImg(item.path,
                                                mImgWidth, mImgHeight);
                                    }
                                }
                            }
                            // A failed decode gets a blank bitmap of the current decode size, so
                            // the listener never receives a null bitmap from the worker.
                            if (item.bitmap == null) { // if video cannot get bitmap, create a empty one
                                item.bitmap = Bitmap.createBitmap(mImgWidth, mImgHeight, Bitmap.Config.ARGB_8888);
                            }
                            if (mBitmapCache != null) {
                                mBitmapCache.addToCache(item.path, item.bitmap);
                            }
                        } else { //load bitmap for detail image
                            if (FileUtils.getFileMime(item.path).equals("video/mp4")) {
                                if (mDetailImgCache == null) { // for video
                                    item.bitmap = DisplayUtils.decodeBitmapForVideo(item.path,
                                            mImgWidth, mImgHeight, true);
                                } else {
                                    item.bitmap = mDetailImgCache.getBitmapFromDiskCache(item.path);
                                    if (item.bitmap == null) {
                                        item.bitmap = DisplayUtils.decodeBitmapForVideo(item.path,
                                                mImgWidth, mImgHeight, true);
                                    }
                                }
                            } else {
                                if (mDetailImgCache == null) {
                                    item.bitmap = DisplayUtils.decodeBitmapForImg(item.path,
                                            mImgWidth, mImgHeight); // for photo
                                } else {
                                    item.bitmap = mDetailImgCache.getBitmapFromDiskCache(item.path);
                                    if (item.bitmap == null) {
                                        item.bitmap = DisplayUtils.decodeBitmapForImg(item.path,
                                                mImgWidth, mImgHeight); // for photo
                                    }
                                }
                            }
                            if (item.bitmap == null) { // if video cannot get bitmap, create a empty one
                                item.bitmap = Bitmap.createBitmap(mImgWidth, mImgHeight, Bitmap.Config.ARGB_8888);
                            }
                            if (mDetailImgCache != null) {
                                mDetailImgCache.addBitmapDataToCache(item.path, item.bitmap);
                            }
                        }

                        // The listener is always called on the main thread when the worker
                        // finishes an item.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateBitmap(item);
                            }
                        });

                        if (item != null) {
                            synchronized (mLoadQueue) {
                                // Removed only after decoding; if the item was already trimmed or
                                // cleared from the queue, this does nothing.
                                mLoadQueue.remove(item);
                            }
                        }
                    }
                }
            }
        };
        mWorker.setPriority(Thread.NORM_PRIORITY);
        mWorker.start();
    }

    private void updateBitmap(ThumbnailItem item) {
        if (mImageLoadListener != null) {
            // The load flag is set only when a listener is registered.
            item.load = true;
            mImageLoadListener.onLoadFinish(item);
        }
    }

    private void addLoadReq(ThumbnailItem item) {
        if (mLoadThumbnail) {
            // This lookup runs on the caller's thread; a hit calls updateBitmap right away on that
            // thread without queueing.
            item.bitmap = mBitmapCache.getFromCache(item.path);
        } else {
            item.bitmap = mDetailImgCache.getBitmapFromDiskCache(item.path);
        }

        if (item.bitmap != null) {
            updateBitmap(item);
            return;
        }

        synchronized (mLoadQueue) {
            // An item already queued or being decoded is not added again.
            if (!mLoadQueue.contains(item)) {
                // With limit 10 and 11 queued, one oldest entry is dropped before adding, so the
                // queue holds at most limit plus one.
                while (mLoadQueue.size() > mQueueSize.get()) {
                    mLoadQueue.removeFirst();
                }
                mLoadQueue.addLast(item);
                // Wakes the worker if it is waiting on the empty queue.
                mLoadQueue.notify();
            }
        }
    }

    public void setDecodeBitmapMeasure(int width, int height) {
        mImgWidth = width;
        mImgHeight = height;
    }

    public void clearLoadReq() {
        if (mLoadQueue == null) {
            return;
        }
        synchronized (mLoadQueue) {
            // Drops pending requests, though an item already being decoded still finishes and is
            // delivered.
            mLoadQueue.clear();
            mLoadQueue.notify();
        }
    }

    public void destroyQueue() {
        // Set before the interrupt so the worker cannot loop back into wait after the interrupt is
        // consumed.
        mLoading = false;
        if (mWorker != null) {
            mWorker.interrupt();
            mWorker = null;
        }
        clearLoadReq();
        if (mBitmapCache != null) {
            // Only the memory cache is cleared; the detail disk cache is left as it is.
            mBitmapCache.clearCache();
        }
    }

    public void loadBitmap(final ThumbnailItem item) {
        if (item == null) {
            Log.e(TAG, "parameter is invalid:" + (item == null ? "null" : item.toString()));
            return;
        }
        addLoadReq(item);
    }

    public void setLoadQuenSize(int size) {
        // Zero or negative sizes are ignored, keeping the previous limit.
        if (size > 0) {
            mQueueSize.set(size);
        }
    }

    public void setLoadThumbnail(boolean isThumbnail) {
        mLoadThumbnail = isThumbnail;
    }

    public void setOnNativeImageLoadListener(OnNativeImageLoadListener loadListener) {
        mImageLoadListener = loadListener;
    }

    public interface OnNativeImageLoadListener {
        void onLoadFinish(ThumbnailItem item);
    }
}
