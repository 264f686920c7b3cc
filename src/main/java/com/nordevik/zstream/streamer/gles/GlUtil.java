/*
 * Builds shader programs, logs GL errors and makes plain RGBA 2D textures for the rest of the GL
 * code. createProgram calls loadShader twice and links the results, deleting every intermediate
 * object on each failure path, so a 0 return leaves nothing behind. createTexture2D chains the
 * parameter helper and the storage helper. All calls act on the context current on the calling
 * thread, and the texture helpers change the GL_TEXTURE_2D binding of the active unit.
 */
package com.nordevik.zstream.streamer.gles;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GL helpers shared by the drawers, the statistics thread and the encoders: program building,
 * error logging and plain 2D textures. Every call needs a current GL context on the calling
 * thread.
 */
public class GlUtil {
    private static final String TAG = "GlUtil";

    private GlUtil() {
    }

    /**
     * Logs and returns the pending GL error, or GL_NO_ERROR.
     */
    public static int checkGlError(String op) {
        // glGetError reports one error flag per call and clears it, so further errors may still be
        // pending after this returns.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
        return error;
    }

    /**
     * Compiles both shaders and links them. Returns 0 when either fails to compile or the link
     * fails; the reason is logged.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        // loadShader has already deleted the failed vertex shader, so there is nothing to clean up
        // here.
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // The vertex shader compiled, so it is deleted here to avoid leaking it when the
            // fragment shader fails.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        if (program == 0) {
            Log.e(TAG, "could not create program");
        } else {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // The info log is read before glDeleteProgram because it belongs to the program
            // object.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Once linked (or failed) the shader objects are no longer needed.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    /**
     * Returns the shader handle, or 0 when it does not compile.
     */
    public static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        // The error is only logged; the method carries on and relies on the compile status check
        // below.
        checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // GL_COMPILE_STATUS is 0 on failure; the info log is fetched before the shader is deleted.
        if (compiled[0] == 0) {
            Log.e(TAG, "could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Linear filtering and edge clamping for a 2D texture. Leaves the texture bound.
     */
    public static void setCommonParasTexture2D(int textureId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The MIN filter uses no mipmap mode, because only level 0 is ever allocated and a mipmap
        // filter would make the texture incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping on both axes, with no mipmaps, is what lets GL ES 2 sample non-power-of-two
        // sizes.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("setCommonParasTexture2D");
    }

    /**
     * (Re)allocates the texture's storage as width x height RGBA bytes; the old content is lost.
     */
    public static void setWidthHeightTexture2D(int textureId, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // A null pixel pointer allocates uninitialized storage; 1280x720, for example, reserves
        // 1280 * 720 * 4 = 3,686,400 bytes at level 0.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Unbinds so that later texture calls on the active unit do not change this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        checkGlError("setWidthHeightTexture2D");
    }

    /**
     * A new RGBA texture of the given size with linear filtering and edge clamping.
     */
    public static int createTexture2D(int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // Parameters go first and storage second; setWidthHeightTexture2D binds the texture again,
        // so the call ends with GL_TEXTURE_2D unbound.
        setCommonParasTexture2D(textures[0]);
        setWidthHeightTexture2D(textures[0], width, height);
        return textures[0];
    }
}
