/*
 * Compiles and links one of four shader pairs chosen by ProgramType, caches the attribute and
 * matrix uniform locations, and draws a caller-supplied quad with up to three bound textures. The
 * constructor needs a current GL context and throws when the program can't be built. draw sets up
 * samplers, matrices and attributes, draws the strip, then restores unit 0, the unbound texture
 * and program 0 so the next user starts from a known state. The STAT vertex shader declares no
 * matrix uniforms, so their locations come back -1 and draw skips uploading them.
 */
package com.nordevik.zstream.streamer.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A program that copies its input textures over a quad. TEXTURE_2D draws a 2D texture through
 * the texture matrix; the STAT kinds copy a frame for the statistics readback as it is, from a 2D
 * texture, an external texture or three Y, U and V planes (BT.601).
 */
public class Texture2dProgram {
    private static final String TAG = "Texture2dProgram";

    /**
     * Only TEXTURE_2D uses the matrix vertex shader; the three STAT kinds differ in sampler type
     * and count.
     */
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_2D_STAT, TEXTURE_2D_STAT_EXT, TEXTURE_2D_STAT_YUV
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * Passes positions and coordinates through untouched, so a STAT draw copies the whole source
     * without rotation or flipping.
     */
    private static final String VERTEX_SHADER_STAT =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = aTextureCoord.xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Chroma texels are stored 0..1 and centred at 0.5. For example, y = 0.5 with u and v texels
     * of 0.5 gives u = v = 0 and grey (0.5, 0.5, 0.5), while a v texel of 1.0 gives v = 0.5 and
     * red = y + 0.701. Only the red channel of each plane is read, so each plane's samples must
     * sit in that channel.
     */
    private static final String FRAGMENT_SHADER_YUV =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D yTexture;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D vTexture;\n" +
            "void main() {\n" +
            "    float y = texture2D(yTexture, vTextureCoord).r;\n" +
            "    float u = texture2D(uTexture, vTextureCoord).r - 0.5;\n" +
            "    float v = texture2D(vTexture, vTextureCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}\n";

    private final ProgramType mProgramType;
    private final int mTextureTarget;
    /**
     * Uniform names that draw binds, in the same order as the textures and units arrays passed to
     * it.
     */
    private final String[] mSamplerNames;
    private int mProgramHandle;
    /**
     * Stay -1 for the STAT kinds, whose vertex shader declares neither matrix; draw checks for
     * that.
     */
    private final int muMVPMatrixLoc;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;

    public Texture2dProgram(ProgramType programType) {
        mProgramType = programType;
        // TEXTURE_2D_STAT gets the plain vertex shader here but falls through to the default
        // branch below for the 2D fragment shader.
        String vs = programType == ProgramType.TEXTURE_2D ? VERTEX_SHADER : VERTEX_SHADER_STAT;
        String fs;
        switch (programType) {
            case TEXTURE_2D_STAT_EXT:
                fs = FRAGMENT_SHADER_EXT;
                // Samplers of type samplerExternalOES read only textures bound to this target, not
                // to GL_TEXTURE_2D.
                mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                mSamplerNames = new String[]{"sTexture"};
                break;
            case TEXTURE_2D_STAT_YUV:
                fs = FRAGMENT_SHADER_YUV;
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                mSamplerNames = new String[]{"yTexture", "uTexture", "vTexture"};
                break;
            default:
                fs = FRAGMENT_SHADER_2D;
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                mSamplerNames = new String[]{"sTexture"};
                break;
        }
        mProgramHandle = GlUtil.createProgram(vs, fs);
        if (mProgramHandle == 0) {
            // createProgram has already logged the reason; throwing here means no half-built
            // object is left behind.
            throw new RuntimeException("unable to create program " + programType);
        }
        // Looked up once, because the locations stay fixed for the life of the linked program.
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
    }

    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    /**
     * Draws the quad with textures[i] bound on texture unit units[i] (an index, not GL_TEXTUREn).
     * The STAT kinds use neither matrix.
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, FloatBuffer texBuffer, int vertexCount,
                     int[] textures, float[] texMatrix, int[] units) {
        GLES20.glUseProgram(mProgramHandle);
        // Binds min(sampler count, textures.length) textures; units must hold at least that many
        // entries.
        for (int i = 0; i < mSamplerNames.length && i < textures.length; i++) {
            // units[i] is an index, so unit 2 becomes GL_TEXTURE2.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + units[i]);
            GLES20.glBindTexture(mTextureTarget, textures[i]);
            // The sampler location is looked up on every draw rather than cached, and it is given
            // the unit index, not the GL_TEXTUREn enum.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgramHandle, mSamplerNames[i]), units[i]);
        }
        if (muMVPMatrixLoc >= 0) {
            GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        }
        if (muTexMatrixLoc >= 0) {
            GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        }
        // glVertexAttribPointer reads from the buffer's current position, so the buffer is rewound
        // first.
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // Two floats per vertex with an 8-byte stride, matching the packed quad arrays.
        GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        texBuffer.position(0);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
        // vertexCount must not exceed the float count of either buffer divided by two.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GlUtil.checkGlError(TAG + " draw " + mProgramType);
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        // Unbinds the texture on the last unit the loop activated, then makes unit 0 active again.
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUseProgram(0);
    }
}
