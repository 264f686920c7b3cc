/*
 * Owns one shader program plus a quad's vertex and texture coordinate buffers, and draws a single
 * texture through them, on unit 0 by default. The constructor builds the program at once through
 * resetShader, which goes through updateShader, releaseShader, loadShader and init. The shader can
 * later be swapped the same way; init re-uploads the current model-view-projection matrix and
 * resets the texture matrix to identity. A draw runs a fixed sequence: use the program, upload the
 * matrices, bind the texture, set the attributes, draw the strip, unbind. The protected steps let
 * a subclass replace any one of them.
 */
package com.otaliastudios.cameraview.glutils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.nordevik.zstream.streamer.gles.GLShader;
import com.nordevik.zstream.streamer.gles.GlUtil;
import com.otaliastudios.cameraview.utils.BufferHelper;

import java.nio.FloatBuffer;

/**
 * Draws one texture (2D or external OES) over a quad with one program. The model-view-projection
 * matrix carries the mirror and rotation; the texture matrix is given with each draw. Every call
 * that reaches GL needs a current context, including creation.
 */
public class GLDrawer2D {
    private static final String TAG = "GLDrawer2D";

    /**
     * A full-viewport quad as a triangle strip: bottom left, bottom right, top left, top right.
     */
    private static final float[] FULL_QUAD = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Texture coordinates paired one to one with FULL_QUAD, so the bottom left vertex samples
     * (0,0).
     */
    private static final float[] FULL_QUAD_TEX = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Chooses between the ES3 and ES2 shader sources in resetShader and updateShader(String).
     */
    public final boolean isGLES3;
    private final boolean mIsOES;
    private final int mTexTarget;
    private final int mVertexCount;
    private final FloatBuffer pVertex;
    private final FloatBuffer pTexCoord;
    private final float[] mMvpMatrix = new float[16];
    /**
     * Scratch array reused by validateProgram, so the query allocates nothing.
     */
    private final int[] mStatus = new int[1];

    /**
     * 0 means no program; releaseShader only deletes handles above 0.
     */
    private int hProgram;
    private int maPositionLoc;
    private int maTextureCoordLoc;
    private int muMVPMatrixLoc;
    private int muTexMatrixLoc;
    private int muTextureLoc;
    private int mMirror;
    private int mRotation;

    public static GLDrawer2D create(boolean isOES, boolean isGLES3) {
        return new GLDrawer2D(isOES, FULL_QUAD, FULL_QUAD_TEX, isGLES3);
    }

    public static GLDrawer2D create(boolean isOES, float[] vertices, float[] texcoord, boolean isGLES3) {
        return new GLDrawer2D(isOES, vertices, texcoord, isGLES3);
    }

    protected GLDrawer2D(boolean isOES, float[] vertices, float[] texcoord, boolean isGLES3) {
        this.isGLES3 = isGLES3;
        mIsOES = isOES;
        mTexTarget = isOES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        // two floats a vertex; the shorter array decides how many are drawn
        mVertexCount = Math.min(vertices.length, texcoord.length) / 2;
        // For example, 12 position floats with 8 coordinate floats give min(12, 8) / 2 = 4 drawn
        // vertices.
        pVertex = BufferHelper.createFloatBuffer(vertices);
        pTexCoord = BufferHelper.createFloatBuffer(texcoord);
        // Must be identity before resetShader, because init uploads mMvpMatrix as the program's
        // starting matrix.
        Matrix.setIdentityM(mMvpMatrix, 0);
        // The program is built here, so a drawer can only be created on a thread with a current GL
        // context.
        resetShader();
    }

    public boolean isOES() {
        return mIsOES;
    }

    /**
     * Returns the live array, not a copy; writes to it take effect at the next draw that uses the
     * drawer's own matrix.
     */
    public float[] getMvpMatrix() {
        return mMvpMatrix;
    }

    public void setMvpMatrix(float[] matrix, int offset) {
        // The source must hold offset + 16 floats; a later setMirror or setRotation replaces this
        // matrix.
        System.arraycopy(matrix, offset, mMvpMatrix, 0, 16);
    }

    public void copyMvpMatrix(float[] matrix, int offset) {
        System.arraycopy(mMvpMatrix, 0, matrix, offset, 16);
    }

    /**
     * 0 none, 1 horizontal, 2 vertical, 3 both.
     */
    public void setMirror(int mirror) {
        mMirror = mirror;
        updateModelMatrix();
    }

    /**
     * Rotation of the picture in degrees, counter-clockwise.
     */
    public void setRotation(int rotation) {
        mRotation = rotation;
        updateModelMatrix();
    }

    private void updateModelMatrix() {
        // Starts from identity each time, so mirror and rotation never accumulate and any matrix
        // set through setMvpMatrix is lost.
        Matrix.setIdentityM(mMvpMatrix, 0);
        if (mRotation != 0) {
            // The product is rotation times scale, so the mirror acts on the quad first and the
            // mirrored picture is then turned; mirror 1 with 90 degrees flips left-right, then
            // rotates.
            Matrix.rotateM(mMvpMatrix, 0, mRotation, 0, 0, 1);
        }
        // Mirror 1 or 3 negates x, and 2 or 3 negates y. Mirror 3 gives scale (-1, -1), the same
        // as a 180-degree turn; any other value leaves both at 1.
        float sx = (mMirror == 1 || mMirror == 3) ? -1 : 1;
        float sy = (mMirror == 2 || mMirror == 3) ? -1 : 1;
        Matrix.scaleM(mMvpMatrix, 0, sx, sy, 1);
    }

    public void draw(IGLSurface target) {
        // Uses unit 0, texture matrix offset 0 and the drawer's own mvp matrix.
        draw(target.getTexId(), target.getTexMatrix(), 0);
    }

    /**
     * Draws the texture on unit 0 with the given texture matrix and the drawer's own mirror and
     * rotation.
     */
    public void draw(int textureId, float[] texMatrix, int offset) {
        draw(GLES20.GL_TEXTURE0, textureId, mMvpMatrix, 0, texMatrix, offset);
    }

    /**
     * A null matrix keeps the value the program already has.
     */
    public void draw(int texUnit, int textureId, float[] mvpMatrix, int mvpMatrixOffset,
                     float[] texMatrix, int texMatrixOffset) {
        glUseProgram();
        // When skipped, the uniform keeps its last value, which init starts as identity.
        if (texMatrix != null) {
            updateTexMatrix(texMatrix, texMatrixOffset);
        }
        if (mvpMatrix != null) {
            updateMvpMatrix(mvpMatrix, mvpMatrixOffset);
        }
        // Comes after glUseProgram because the sampler uniform is set on the current program.
        bindTexture(texUnit, textureId);
        updateVertices();
        drawVertices();
        finishDraw();
    }

    protected void updateTexMatrix(float[] texMatrix, int offset) {
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, offset);
    }

    protected void updateMvpMatrix(float[] mvpMatrix, int offset) {
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, offset);
    }

    /**
     * Binds the texture on the unit (GL_TEXTUREn) and points the sampler at that unit.
     */
    protected void bindTexture(int texUnit, int textureId) {
        GLES20.glActiveTexture(texUnit);
        GLES20.glBindTexture(mTexTarget, textureId);
        // texUnit must be a GL_TEXTUREn enum, not an index; GL_TEXTURE3 becomes sampler value 3.
        GLES20.glUniform1i(muTextureLoc, texUnit - GLES20.GL_TEXTURE0);
    }

    /**
     * Points the program's position and texture coordinate attributes at the quad.
     */
    protected void updateVertices() {
        // glVertexAttribPointer reads from the buffer's position, so both buffers are rewound
        // first.
        pVertex.position(0);
        GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, pVertex);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        pTexCoord.position(0);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, pTexCoord);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
    }

    protected void drawVertices() {
        // As a strip, vertices 0-1-2 and 1-2-3 form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);
    }

    protected void finishDraw() {
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        // Unbinds on the unit that bindTexture activated, which stays active afterwards.
        GLES20.glBindTexture(mTexTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * A new texture of the drawer's kind, with linear filtering and edge clamping.
     */
    public int initTex() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        // Only parameters are set; no image storage is allocated for either target.
        GLES20.glBindTexture(mTexTarget, tex[0]);
        GLES20.glTexParameteri(mTexTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTexTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTexTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTexTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(mTexTarget, 0);
        return tex[0];
    }

    /**
     * A new RGBA 2D texture of the given size.
     */
    public int initTex(int width, int height) {
        // Always a 2D texture, whatever the drawer's kind.
        return GlUtil.createTexture2D(width, height);
    }

    public void deleteTex(int hTex) {
        GLES20.glDeleteTextures(1, new int[]{hTex}, 0);
    }

    /**
     * Replaces the program with one built from the two sources.
     */
    public synchronized void updateShader(String vs, String fs) {
        // The old program is deleted before the new one is built, so a drawer never holds two.
        releaseShader();
        hProgram = loadShader(vs, fs);
        // Locations are looked up again because a new program may place its attributes and
        // uniforms differently.
        init();
    }

    /**
     * Replaces the fragment shader, keeping the drawer's vertex shader.
     */
    public void updateShader(String fs) {
        // A replacement fragment shader needs a sampler named sTexture for bindTexture to feed it.
        updateShader(isGLES3 ? GLShader.VERTEX_SHADER_ES3 : GLShader.VERTEX_SHADER_ES2, fs);
    }

    /**
     * Back to the plain texture program.
     */
    public void resetShader() {
        String fs;
        if (isGLES3) {
            fs = mIsOES ? GLShader.FRAGMENT_SHADER_EXT_ES3 : GLShader.FRAGMENT_SHADER_ES3;
        } else {
            fs = mIsOES ? GLShader.FRAGMENT_SHADER_EXT_ES2 : GLShader.FRAGMENT_SHADER_ES2;
        }
        updateShader(fs);
    }

    protected void releaseShader() {
        // Handles of 0 or below are never passed to glDeleteProgram.
        if (hProgram > 0) {
            internalReleaseShader(hProgram);
        }
        hProgram = 0;
    }

    protected int loadShader(String vs, String fs) {
        return GlUtil.createProgram(vs, fs);
    }

    protected void internalReleaseShader(int program) {
        GLES20.glDeleteProgram(program);
    }

    public int glGetAttribLocation(String name) {
        return GLES20.glGetAttribLocation(hProgram, name);
    }

    public int glGetUniformLocation(String name) {
        return GLES20.glGetUniformLocation(hProgram, name);
    }

    public void glUseProgram() {
        GLES20.glUseProgram(hProgram);
    }

    public int getCurrentProgramShader() {
        return hProgram;
    }

    /**
     * Looks up the locations the draws use and starts both matrices as identity.
     */
    protected void init() {
        // The program must be in use for the matrix uniforms below to reach it.
        glUseProgram();
        maPositionLoc = glGetAttribLocation("aPosition");
        maTextureCoordLoc = glGetAttribLocation("aTextureCoord");
        muMVPMatrixLoc = glGetUniformLocation("uMVPMatrix");
        muTexMatrixLoc = glGetUniformLocation("uTexMatrix");
        // -1 when the shader has no sTexture; GL ignores glUniform1i on location -1.
        muTextureLoc = glGetUniformLocation("sTexture");
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        // Re-uploading mMvpMatrix keeps a mirror or rotation set before a shader swap, while the
        // texture matrix starts over at identity.
        updateMvpMatrix(mMvpMatrix, 0);
        updateTexMatrix(identity, 0);
        GlUtil.checkGlError(TAG + " init");
    }

    protected boolean validateProgram(int program) {
        // Validation is checked against the current GL state, so the result can change with what
        // is bound.
        GLES20.glValidateProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, mStatus, 0);
        return mStatus[0] == GLES20.GL_TRUE;
    }

    public void release() {
        // Only the program is deleted; textures from initTex stay with the caller, to be freed
        // with deleteTex.
        releaseShader();
    }
}
