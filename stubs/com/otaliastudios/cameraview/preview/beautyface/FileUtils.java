// Stand-in for the beauty-face effect SDK's file helper (a licence-checked outside SDK, not served
// here): the folder the app keeps its .cube LUT files in, and unpacking a zip from the assets.
package com.otaliastudios.cameraview.preview.beautyface;

import android.content.Context;

import com.nordevik.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    public static String getLutFileDir(Context context) {
        return Utils.getLutFileDir(context);
    }

    /** Unpacks the asset zip into outputDir; false when it is missing or can't be written. */
    public static boolean unzipAssetFile(Context context, String assetName, File outputDir) {
        byte[] buffer = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(context.getAssets().open(assetName))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(outputDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
