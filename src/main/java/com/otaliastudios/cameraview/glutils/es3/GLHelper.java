/*
 * Thin ES3 helpers: error checks and program building forward to GlUtil, while buffer objects are
 * created and deleted through GLES30.
 */
package com.otaliastudios.cameraview.glutils.es3;

import android.opengl.GLES30;

import com.nordevik.zstream.streamer.gles.GlUtil;

import java.nio.FloatBuffer;

/**
 * GL ES 3 helpers: programs and buffer objects. Every call needs a current GL context.
 */
public class GLHelper {
    private GLHelper() {
    }

    public static void checkGlError(String op) {
        GlUtil.checkGlError(op);
    }

    /**
     * Builds a program from the two sources; 0 when it does not compile or link.
     */
    public static int loadShader(String vs, String fs) {
        return GlUtil.createProgram(vs, fs);
    }

    /**
     * A new buffer object bound to target and filled with the floats from the buffer's position
     * to its limit. The target is left bound.
     */
    public static int createBuffer(int target, FloatBuffer data, int usage) {
        int[] ids = new int[1];
        GLES30.glGenBuffers(1, ids, 0);
        GLES30.glBindBuffer(target, ids[0]);
        // glBufferData takes bytes, so a full 8-float quad uploads 8 * 4 = 32 bytes.
        GLES30.glBufferData(target, data.remaining() * 4, data, usage);
        checkGlError("createBuffer");
        return ids[0];
    }

    public static void deleteBuffer(int id) {
        // GL silently ignores deleting 0 or an id that names no buffer.
        GLES30.glDeleteBuffers(1, new int[]{id}, 0);
    }
}
