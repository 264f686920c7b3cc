/*
 * Copies the app's bundled LUT files to the LUT folder on first use. Success is recorded in the
 * app's shared preferences, so later calls return at once.
 */
package com.solsara.pip.usb.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PackageUtil {

    private static final String TAG = "PackageUtil";
    private static final String LUT_ASSETS = "lut";

    /**
     * Copies the .cube LUTs the app carries in its assets (folder "lut") into the LUT folder the
     * monitor lists, once: a copy that fails is tried again the next time.
     */
    public static void preloadLutsToFolder(Context context) {
        EagleSharedReference reference = EagleSharedReference.getSharedReference(context);
        // The flag is set only after every file was copied, so one failed copy makes the next call
        // repeat the whole set.
        if (reference.getAppSharePreferenceBoolDefaultF(EagleSharedReference.REF_KEY_LUT_PRELOAD_COPY_DONE)) {
            return;
        }
        AssetManager assets = context.getAssets();
        File dir = new File(Utils.getLutFileDir(context));
        try {
            for (String name : assets.list(LUT_ASSETS)) {
                // The match is case-sensitive, so a name ending in .CUBE is skipped.
                if (!name.endsWith(".cube")) {
                    continue;
                }
                // The folder is made only once a LUT is found, so no empty folder is created.
                dir.mkdirs();
                try (InputStream in = assets.open(LUT_ASSETS + "/" + name);
                     OutputStream out = new FileOutputStream(new File(dir, name))) {
                    byte[] buf = new byte[8192];
                    // read returns -1 at the end of the asset, which ends the loop.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
                Log.i(TAG, "preloaded " + name);
            }
            reference.setAppSharePreference(EagleSharedReference.REF_KEY_LUT_PRELOAD_COPY_DONE, true);
        } catch (IOException e) {
            Log.e(TAG, "LUTs not copied", e);
        }
    }
}
