// Stand-in for the beauty-face effect SDK's file helper (a licence-checked outside SDK, not served
// here): the folder the app keeps its .cube LUT files in.
package com.otaliastudios.cameraview.preview.beautyface;

import android.content.Context;

import com.nordevik.utils.Utils;

public class FileUtils {

    public static String getLutFileDir(Context context) {
        return Utils.getLutFileDir(context);
    }
}
