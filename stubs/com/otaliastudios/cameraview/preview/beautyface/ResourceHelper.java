// Stand-in for the beauty-face effect SDK's resource locator (a licence-checked outside SDK, not
// served here). It names where the SDK's model, licence and effect folders would be under the
// app's files folder; nothing is unpacked there. It remembers for which app version the SDK's
// resources were unpacked.
package com.otaliastudios.cameraview.preview.beautyface;

import android.content.Context;

import java.io.File;

public class ResourceHelper {
    private static File sRoot = new File("effect");

    public static void init(Context context) {
        sRoot = new File(context.getFilesDir(), "effect");
    }

    public static boolean isResourceReady(Context context, int versionCode) {
        return context.getSharedPreferences("beautyface", Context.MODE_PRIVATE)
                .getInt("resource_version", -1) == versionCode;
    }

    public static void setResourceReady(Context context, boolean ready, int versionCode) {
        context.getSharedPreferences("beautyface", Context.MODE_PRIVATE).edit()
                .putInt("resource_version", ready ? versionCode : -1).apply();
    }

    public static String getModelDir() {
        return new File(sRoot, "model").getAbsolutePath();
    }

    public static String getLicensePath(String licenseName) {
        return new File(new File(sRoot, "license"), licenseName).getAbsolutePath();
    }

    /** The beauty effect folder, as the one beauty resource. */
    public static File[] getBeautyResources() {
        return new File[]{new File(sRoot, "beauty")};
    }

    /** The reshape effect folder, as the one reshape resource. */
    public static File[] getReshapeResource() {
        return new File[]{new File(sRoot, "reshape")};
    }
}
