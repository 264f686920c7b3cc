/*
 * One lazily created instance reads and writes files named after their keys in the cache folder.
 * The getters return null when no file is there, the add methods overwrite any earlier file for
 * the key, and clearCache deletes every file in the folder. Writes and clearing are synchronized
 * on the instance; reads are not.
 */
package com.nordevik.eserials.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.nordevik.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk cache of detail images, one JPEG a key (a camera URL path or a local file path), in the
 * storage root's .cache folder. Shared by the gallery screens.
 */
public class DetailImageDiskCache {
    private static final String TAG = "DetailImageDiskCache";
    private static DetailImageDiskCache sCache;

    public static synchronized DetailImageDiskCache getDetailImageDiskCache() {
        if (sCache == null) {
            sCache = new DetailImageDiskCache();
        }
        return sCache;
    }

    private File folder() {
        // Recomputed on every call from FileUtils.getStorageRoot(), so the cache follows a changed
        // storage folder. mkdirs creates the folder on first use.
        File dir = new File(FileUtils.getStorageRoot(), FileUtils.CACHE_FILE_PADDING);
        dir.mkdirs();
        return dir;
    }

    private File fileFor(String key) {
        // Path separators become underscores, so a key such as a URL path maps to one flat file
        // name; for example, "/DCIM/a.jpg" becomes "_DCIM_a.jpg".
        return new File(folder(), key.replace(File.separatorChar, '_'));
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        File file = fileFor(key);
        // Only a regular file is decoded; a missing one gives null without a decode attempt.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public InputStream getInputStreamFromDiskCache(String key) {
        try {
            // The caller owns the returned stream and must close it. A missing file gives null.
            return new FileInputStream(fileFor(key));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Stores the bitmap as a JPEG; a null bitmap (a failed decode) stores nothing.
     */
    public synchronized void addBitmapDataToCache(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(fileFor(key))) {
            // Re-encoded at JPEG quality 90, so the stored file is not the original bytes.
            // try-with-resources closes the stream even if compress fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "addBitmapDataToCache " + key, e);
        }
    }

    /**
     * Stores the first len bytes of a downloaded JPEG as they are.
     */
    public synchronized void addJpegDataToCache(String key, byte[] data, int len) {
        try (OutputStream out = new FileOutputStream(fileFor(key))) {
            // Only the first len bytes are written, so a buffer larger than the image can be
            // passed.
            out.write(data, 0, len);
        } catch (IOException e) {
            Log.w(TAG, "addJpegDataToCache " + key, e);
        }
    }

    public synchronized void clearCache() {
        File[] files = folder().listFiles();
        // listFiles gives null when the folder cannot be listed, and nothing is deleted then.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
