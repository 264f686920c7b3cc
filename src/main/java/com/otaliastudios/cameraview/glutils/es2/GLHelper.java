/*
 * Forwards GL error checks to GlUtil, so ES2 callers log under GlUtil's tag.
 */
package com.otaliastudios.cameraview.glutils.es2;

import com.nordevik.zstream.streamer.gles.GlUtil;

/**
 * GL ES 2 helpers.
 */
public class GLHelper {
    private GLHelper() {
    }

    /**
     * Logs the pending GL error, if any, with the name of the operation that raised it.
     */
    public static void checkGlError(String op) {
        GlUtil.checkGlError(op);
    }
}
