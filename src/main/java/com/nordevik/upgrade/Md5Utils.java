/*
 * Streams a file through MessageDigest in 8 KB chunks and formats the 16-byte digest as hex. Any
 * read or digest failure is logged and turns into null, and the stream is closed in every case.
 */
package com.nordevik.upgrade;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of downloaded firmware, to compare with the release list's value.
 */
public class Md5Utils {
    private static final String TAG = "Md5Utils";

    /** The file's MD5 as 32 lower-case hex digits, or null when it can't be read. */
    public static String getFileMD5String(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                // The & 0xff makes a byte of -1 read as 255, giving "ff"; %02x pads 10 to "0a", so
                // 16 bytes always give 32 digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.w(TAG, "md5 of " + file + " failed: " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // A failure to close is only printed and does not change the returned hash.
                    e.printStackTrace();
                }
            }
        }
    }
}
