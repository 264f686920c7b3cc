/*
 * Converts between dp and pixels using the screen density, hands out view ids, and decodes
 * down-sampled bitmaps from image files and video frames. Each dp/px pair comes in two forms: one
 * reads the density from a Context and the other takes it ready-made. Below API 17 id generation
 * uses its own counter, shared by every caller in the process; otherwise it defers to the
 * platform.
 */
package com.nordevik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.view.View;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class DisplayUtils {

    private static final String TAG = "DisplayUtils";

    public static int dp2px(int dp, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 1.5, 5 dp gives 7.5 +
        // 0.5, truncated to 8 px.
        return (int) (dp * scale + 0.5f);
    }

    public static int px2dp(int px, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    /**
     * Starts at 1, so the first id handed out is 1; only the pre-17 path reads or changes it.
     */
    private final static AtomicInteger mNextGeneratedId = new AtomicInteger(1);

    public static int generateId() {
        if (Build.VERSION.SDK_INT < 17) {
            for (; ; ) {
                final int result = mNextGeneratedId.get();
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF)
                    newValue = 1;
                // If another thread moved the counter since get(), the swap fails and the loop
                // retries, so no two callers get the same id; values past 0x00FFFFFF wrap back to
                // 1, which keeps the top byte zero.
                if (mNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    public static Bitmap decodeBitmapForImg(String imgPath, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        int sampleSize = Utils.computeSampleSizeFromFile(imgPath, width, height);
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imgPath, options);
    }

    public static Bitmap decodeBitmapForVideo(String videoPath, int width, int height, boolean orig) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime();
            if (orig == false) {
                final int videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                final int videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                // Integer division by the target size, never below 1: a 1920x1080 video for
                // 200x200 gives max(9, 5) = 9, so the thumbnail becomes 213x120, close to the
                // video's shape. Missing metadata makes Integer.valueOf throw, and the
                // RuntimeException handler turns that into null.
                final int sampleSize = Math.max(1, Math.max(videoWidth / width, videoHeight / height));
                width = videoWidth / sampleSize;
                height = videoHeight / sampleSize;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // a failed release hands back the raw frame
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                ex.printStackTrace();
                return bitmap;
            }
        }
        if (bitmap == null) {
            return null;
        }
        // Scales and centre-crops the frame to width x height; with orig true these stay as the
        // caller passed them.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        return bitmap;
    }

    /**
     * Same rounding as the Context overloads, for callers that already hold the density.
     */
    public static int dp2px(int dp, float scale) {
        return (int) (dp * scale + 0.5f);
    }

    public static int px2dp(int px, float scale) {
        return (int) (px / scale + 0.5f);
    }

}
