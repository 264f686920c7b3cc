// Stand-in for CameraView's logger (com.otaliastudios.cameraview.CameraLogger): the stand-in
// CameraView logs what it does at or above the level set here.
package com.otaliastudios.cameraview;

import android.util.Log;

public final class CameraLogger {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_INFO = 1;

    /**
     * The level starts at info, so opening and closing are logged by default; CameraView's logger
     * starts at its error level and also has warning and error levels.
     */
    private static int sLevel = LEVEL_INFO;

    private CameraLogger() {
    }

    public static void setLogLevel(int level) {
        sLevel = level;
    }

    static void log(int level, String message) {
        if (level >= sLevel) {
            Log.println(level == LEVEL_VERBOSE ? Log.VERBOSE : Log.INFO, "CameraView", message);
        }
    }
}
