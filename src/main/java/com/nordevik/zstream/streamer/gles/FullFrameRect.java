/*
 * Wraps one Texture2dProgram with a fixed full-viewport quad and an identity model-view-projection
 * matrix, so each draw only needs textures, a texture matrix and units. drawFrame may only be
 * called before release, which drops the program.
 */
package com.nordevik.zstream.streamer.gles;

import android.opengl.Matrix;

import com.otaliastudios.cameraview.utils.BufferHelper;

import java.nio.FloatBuffer;

/**
 * Draws textures over the whole viewport with a Texture2dProgram.
 */
public class FullFrameRect {
    /**
     * Four vertices in triangle-strip order (bottom left, bottom right, top left, top right); the
     * texture coordinates below pair with them one to one, so (-1,-1) samples (0,0).
     */
    private static final float[] FULL_RECTANGLE_COORDS = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    private final FloatBuffer mVertexBuffer = BufferHelper.createFloatBuffer(FULL_RECTANGLE_COORDS);
    private final FloatBuffer mTexBuffer = BufferHelper.createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);
    /**
     * Stays identity, so positions reach clip space unchanged and only the texture matrix varies
     * between draws.
     */
    private final float[] mMvpMatrix = new float[16];
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
        Matrix.setIdentityM(mMvpMatrix, 0);
    }

    /**
     * doEglCleanup: the GL context is still current, so the program is deleted too.
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null && doEglCleanup) {
            mProgram.release();
        }
        // Cleared either way, so a second release never deletes the program twice.
        mProgram = null;
    }

    /**
     * textures[i] is sampled from texture unit units[i].
     */
    public void drawFrame(int[] textures, float[] texMatrix, int[] units) {
        // Four vertices, matching the two-float pairs in both quad buffers; the program draws them
        // as a triangle strip.
        mProgram.draw(mMvpMatrix, mVertexBuffer, mTexBuffer, 4, textures, texMatrix, units);
    }
}
