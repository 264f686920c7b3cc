/*
 * Renders a texture with OpenGL ES 3.0 through one of five shader programs (2D sampler, external
 * OES, three-plane YUV, an assist/effect program and a two-input mix), chosen per call by
 * ProgramType. The constructor stores the vertex and texture coordinates, then resetShader
 * compiles every program, and init caches each program's attribute and uniform locations and
 * points its attributes at two shared vertex buffers. Each draw entry point first calls
 * switchMode, which copies the chosen program's handle and locations into the shared mu* fields,
 * and draw or drawMix then uses those fields to set matrices, bind textures, validate and issue a
 * triangle strip. A 3D LUT parsed through RenderManager is uploaded on texture unit 1 and enabled
 * through setLutParam and setLut, while setAssistParams writes the assist program's mode uniforms.
 * Every method issues GL calls, so it needs a current GL context on the calling thread.
 */
package com.nordevik.zstream.streamer.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import com.otaliastudios.cameraview.glutils.es3.GLHelper;
import com.otaliastudios.cameraview.preview.beautyface.RenderManager;
import com.otaliastudios.cameraview.utils.BufferHelper;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import static android.opengl.GLES30.GL_ARRAY_BUFFER;
import static android.opengl.GLES30.GL_FLOAT;
import static android.opengl.GLES30.GL_STATIC_DRAW;
import static android.opengl.GLES30.glGetAttribLocation;
import static android.opengl.GLES30.glGetUniformLocation;
import static android.opengl.GLES30.glUniform1fv;
import static android.opengl.GLES30.glUniform1i;
import static android.opengl.GLES30.glUniform1iv;
import static android.opengl.GLES30.glUniform2f;
import static android.opengl.GLES30.glUniformMatrix4fv;
import static com.otaliastudios.cameraview.glutils.es3.GLHelper.checkGlError;

/**
 * Helper class to draw to whole view using specific texture and texture matrix
 */
public class GLDrawer2DMulti {
    private static final boolean DEBUG = true;	// TODO set false on release
    private static final String TAG = GLDrawer2DMulti.class.getSimpleName();

    /**
     * Sampler index that setLut writes to the LUT uniform; it matches the GL_TEXTURE1 unit on
     * which setLutData binds the 3D LUT texture.
     */
    private static final int ACTIVE_TEXTURE_ID_LUT_TABLE = 1;

    /**
     * TEXTURE_NULL makes switchMode change nothing, and resetShader uses it as a sentinel to force
     * a full switch back to the previous type.
     */
    public enum ProgramType {
        TEXTURE_NULL,
        TEXTURE_2D,
        TEXTURE_OES,
        TEXTURE_YUV,
        TEXTURE_LUT,
        TEXTURE_MIX
    }

    /**
     * Starts as TEXTURE_NULL, so the first switchMode with a real type always copies handle and
     * locations.
     */
    private ProgramType mProgramType = ProgramType.TEXTURE_NULL;
    /**
     * shaders for drawing input texture(s) on GPU
     */
    private int hSamplerProgram;
    private int hOESProgram;
    private int hAssistProgram;
    private int hYUVProgram;
    private int hMixProgram;

    /**
     * Program picked by switchMode; draw and drawMix use it and return at once once release has
     * set it to -1.
     */
    private int mProgramHandle;
    /**
     * Target used by bindTexture and finishDraw; switchMode sets it to GL_TEXTURE_EXTERNAL_OES for
     * TEXTURE_OES and to GL_TEXTURE_2D for the other real types, regardless of mTexTarget.
     */
    protected int mCurrentTexTarget;
    /**
     * Sampler locations of the active program for the first and second input; switchMode sets
     * muTextureLoc2 only in the TEXTURE_MIX case.
     */
    protected int muTextureLoc;
    protected int muTextureLoc2;

    // for sampler2d
    private int mSampleruTextureLoc;
    private int mSampleraPositionLoc;
    private int mSampleraTextureCoordLoc;
    private int mSampleruTexMatrixLoc;
    private int mSampleruMVPMatrixLoc;
    private int mSamplerLutTableLoc;
    private int mSamplerNeedLutLoc;
    private int mSamplerLutPerLoc;

    // for OES
    private int mOESuTextureLoc;
    private int mOESaPositionLoc;
    private int mOESaTextureCoordLoc;
    private int mOESuTexMatrixLoc;
    private int mOESuMVPMatrixLoc;
    private int mOESLutTableLoc;
    private int mOESNeedLutLoc;
    private int mOESLutPerLoc;

    // for assist program
    private int mAssistaPositionLoc;
    private int mAssistaTextureCoordLoc;
    protected int mAssistStatus;
    private int mAssistuTextureLoc;
    private int mAssistuTexMatrixLoc;
    private int mAssistuMVPMatrixLoc;
    protected int mLutTextureLoc;
    protected int mNeedLutConversionLoc;
    protected int mLutPerLoc;
    private int mFullRangesLoc;
    protected int mColorsLoc;
    protected int mZebraParamLoc;
    protected int mPeakParamLoc;
    protected int mViewPortSizeLoc;
    protected int mSingleColorLoc; // 三色显示单一颜色的常量

    // for YUV
    private int mYUVuTextureLoc;
    private int mYUVuTexMatrixLoc;
    private int mYUVuMVPMatrixLoc;
    private int mYUVyTextureLoc;
    private int mYUVvTextureLoc;
    private int mYUVaPositionLoc;
    private int mYUVaTextureCoord0Loc;
    private int mYUVaTextureCoord1Loc;
    private int mYUVaTextureCoord2Loc;

    // for Mix
    private int mMixaPositionLoc;
    private int mMixaTextureCoordLoc;
    private int mMixMVPMatrixLoc;
    private int mMixTexMatrixLoc;
    private int mMixuTexMatrixLoc;
    private int mMixuMVPMatrixLoc;
    private int mMixsTexture1Loc;
    private int mMixsTexture2Loc;
    private int mMixNeedMixLoc;

    protected static final boolean USE_VBO = true;
    /**
     * Attribute locations that updateVertices points at the shared buffers; init sets them to each
     * program's locations in turn before each call.
     */
    private int maPositionLoc;
    private int maTextureCoordLoc;
    /**
     * Uniform locations of the program chosen by switchMode, written by updateTexMatrix and
     * updateMvpMatrix.
     */
    private int muTexMatrixLoc;
    private int muMVPMatrixLoc;

    /**
     * Buffer objects shared by all programs; 0 or less means not created yet, and
     * internalReleaseShader deletes them and sets them back to 0.
     */
    private int mBufVertex, mBufTexCoord;
    /**
     * Stays identity: init loads it into both matrices of every program, and every public draw
     * entry point passes it as the MVP matrix.
     */
    protected final float[] mMvpMatrix = new float[16];

    private int mSurfaceWidth;
    private int mSurfaceHeight;
    protected static int[] mZebraParam = {0, 50, 55, 100};
    protected static int[] mPeakParam = {0, 0, 0};
    protected final int mTexTarget;
    /**
     * Number of x,y pairs drawn; VERTEX_SZ is the matching float count.
     */
    protected final int VERTEX_NUM;
    protected final int VERTEX_SZ;

    protected final FloatBuffer pVertex;
    protected final FloatBuffer pTexCoord;

    protected static int mSingleColor = 3; // 三色显示单一颜色
    private int mLutOneDimSize;
    private ByteBuffer mLutDataBuffer;
    private int mLutTableTextureID;
    private RenderManager mRenderManager;
    private int mAssist = 0;
    /**
     * Kept so resetShader can replay the last assist mode into the newly compiled assist program.
     */
    private int[] mAssistParam;
    /**
     * Path of the LUT last parsed by setLut, used to skip parsing when the path is unchanged.
     */
    private String mLastLutUrl;
    /**
     * Values stored by setLutParam and read by setLut on the next draw2Buffer.
     */
    private boolean mCacheUse;
    private String mCacheUrl;
    private float mCacheLutper;
    /**
     * Reused output array for glGetProgramiv in validateProgram, avoiding an allocation per draw.
     */
    private final int[] status = new int[1];
    /**
     * Consecutive validation failures; only the first failure after a success logs and rebuilds
     * the shaders.
     */
    private int errCnt;

    /**
     * constructor
     *
     * @param vertices initial vertex coordinates
     * @param texcoord texture coordinates
     * @param oes      if true, use GL_TEXTURE_EXTERNAL_OES instead of GL_TEXTURE_2D for texture object as default
     */
    public GLDrawer2DMulti(final float[] vertices,
                           final float[] texcoord,
                           final boolean oes) {
        // mTexTarget only feeds isOES; the binding target for drawing comes from switchMode.
        mTexTarget = oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES30.GL_TEXTURE_2D;
        // Each vertex takes two floats, and the shorter array wins: 8 vertex floats and 8 texture
        // floats give 4 vertices, while a null array gives 0.
        VERTEX_NUM = Math.min(vertices != null ? vertices.length : 0, texcoord != null ? texcoord.length : 0) / 2;
        VERTEX_SZ = VERTEX_NUM * 2;
        pVertex = BufferHelper.createFloatBuffer(vertices);
        pTexCoord = BufferHelper.createFloatBuffer(texcoord);
        // initialize model matrix
        Matrix.setIdentityM(mMvpMatrix, 0);
        // mRenderManager has no initializer, so this is true in the constructor; the manager
        // parses LUT files for setLutData.
        if (mRenderManager == null) {
            mRenderManager = new RenderManager();
        }
        // load,compile shaders and get handles of attributes/uniforms
        resetShader();
    }

    /**
     * The buffers are deleted on the first call only, because they are zeroed; later calls in the
     * same releaseShader just delete their program.
     */
    protected void internalReleaseShader(int handle) {
        if (mBufVertex > 0) {
            GLHelper.deleteBuffer(mBufVertex);
            mBufVertex = 0;
        }
        if (mBufTexCoord > 0) {
            GLHelper.deleteBuffer(mBufTexCoord);
            mBufTexCoord = 0;
        }
        GLES30.glDeleteProgram(handle);
    }

    protected void releaseShader() {
        // On the first call from the constructor the handles are still 0, which passes the check;
        // glDeleteProgram ignores 0. Each handle is set to -1 so a second call deletes nothing.
        if (hSamplerProgram >= 0) {
            internalReleaseShader(hSamplerProgram);
        }
        hSamplerProgram = -1;
        if (hOESProgram >= 0) {
            internalReleaseShader(hOESProgram);
        }
        hOESProgram = -1;
        if (hYUVProgram >= 0) {
            internalReleaseShader(hYUVProgram);
        }
        hYUVProgram = -1;
        if (hMixProgram >= 0) {
            internalReleaseShader(hMixProgram);
        }
        hMixProgram = -1;
        if (hAssistProgram >= 0) {
            internalReleaseShader(hAssistProgram);
        }
        hAssistProgram = -1;
    }

    public void resetShader() {
        // Releasing first lets resetShader rebuild everything, including the shared buffers, which
        // updateVertices recreates inside init.
        releaseShader();
        // Vertex shader shared by the sampler, OES, mix and assist programs: position goes through
        // uMVPMatrix and the texture coordinate through uTexMatrix.
        final String EXT_OES_strVS_Normal =
                "#version 300 es\n" +
                        "uniform mat4 uMVPMatrix;\n"
                        + "uniform mat4 uTexMatrix;\n"
                        + "in highp vec4 aPosition;\n"
                        + "in highp vec4 aTextureCoord;\n"
                        + "out highp vec2 vTextureCoord;\n"
                        + "void main() {\n"
                        + "    gl_Position = uMVPMatrix * aPosition;\n"
                        + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                        + "}\n";

        final String RGBA_fragment = GLShader.FRAGMENT_SHADER_LUT_ES3;
        final String OES_fragment = GLShader.FRAGMENT_SHADER_EXT_LUT_ES3;

        hSamplerProgram = loadShader(EXT_OES_strVS_Normal, RGBA_fragment);
        hOESProgram = loadShader(EXT_OES_strVS_Normal, OES_fragment);

        // YUV vertex shader: all three coordinate sets pass through the same uTexMatrix, one per
        // plane sampler.
        final String YUV_vertext =
                "#version 300 es\n" +
                        "uniform mat4 uMVPMatrix;\n"
                        + "uniform mat4 uTexMatrix;\n"
                        + "in highp vec4 aPosition;\n"
                        + "in highp vec4 aTextureCoord0;\n"
                        + "in highp vec4 aTextureCoord1;\n"
                        + "in highp vec4 aTextureCoord2;\n"
                        + "out highp vec2 vTextureCoord0, vTextureCoord1, vTextureCoord2;\n"
                        + "void main() {\n"
                        + "  vTextureCoord0 = (uTexMatrix * aTextureCoord0).xy;\n"
                        + "  vTextureCoord1 = (uTexMatrix * aTextureCoord1).xy;\n"
                        + "  vTextureCoord2 = (uTexMatrix * aTextureCoord2).xy;\n"
                        + "  gl_Position = uMVPMatrix * aPosition;\n"
                        + "}\n";
        final String YUV_fragment = GLShader.FRAGMENT_SHADER_YUV_ES3;
        hYUVProgram = loadShader(YUV_vertext, YUV_fragment);

        final String VS_Mix = EXT_OES_strVS_Normal;
        final String FS_Mix = GLShader.FRAGMENT_SHADER_MIX_ES3;
        hMixProgram = loadShader(VS_Mix, FS_Mix);

        final String strVS_Assist = EXT_OES_strVS_Normal;
        final String Assist_fragment = GLShader.FRAGMENT_SHADER_EXT_EFFECT_ES3;
        hAssistProgram = loadShader(strVS_Assist, Assist_fragment);
        Log.i(TAG, "hSamplerProgram is " + hSamplerProgram);
        Log.i(TAG, "hOESProgram is " + hOESProgram);
        Log.i(TAG, "hYUVProgram is " + hYUVProgram);
        Log.i(TAG, "hMixProgram is " + hMixProgram);
        Log.i(TAG, "hAssistProgram is " + hAssistProgram);
        // init must follow all five loadShader calls because it queries locations in each program
        // and uses each one in turn.
        init();
        // Setting mProgramType to TEXTURE_NULL defeats switchMode's early return, so the saved
        // type re-copies locations from the new programs.
        ProgramType type = mProgramType;
        mProgramType = ProgramType.TEXTURE_NULL;
        switchMode(type);
        // mAssist = -1 differs from every stored mode, so setAssistParams rewrites the assist
        // uniforms even when the stored parameters are null.
        int assist = mAssist;
        mAssist = -1;
        setAssistParams(assist, mAssistParam);
    }

    /**
     * True only when the constructor was given oes = true.
     */
    public boolean isOES() {
        if (mTexTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
            return true;
        else
            return false;
    }

    /**
     * initialization
     */
    protected void init() {
        if (DEBUG) {
            Log.v(TAG, "init:");
        }
        //Sampler2D
        glUseProgram(hSamplerProgram);
        // Locations are per program, so each block queries its own program; the glUniform calls
        // that follow affect only the program made current just above.
        mSampleraPositionLoc = glGetAttribLocation(hSamplerProgram, "aPosition");
        mSampleraTextureCoordLoc = glGetAttribLocation(hSamplerProgram, "aTextureCoord");
        mSampleruTextureLoc = glGetUniformLocation(hSamplerProgram, "sTexture");
        mSamplerLutTableLoc = GLES30.glGetUniformLocation(hSamplerProgram, "devLutTable");
        mSamplerNeedLutLoc = GLES30.glGetUniformLocation(hSamplerProgram, "needLutConversion");
        mSamplerLutPerLoc = GLES30.glGetUniformLocation(hSamplerProgram, "lutPer");
        mSampleruMVPMatrixLoc = glGetUniformLocation(hSamplerProgram, "uMVPMatrix");
        mSampleruTexMatrixLoc = glGetUniformLocation(hSamplerProgram, "uTexMatrix");
        // Both matrices start as identity, since mMvpMatrix holds identity when init runs.
        GLES30.glUniformMatrix4fv(mSampleruMVPMatrixLoc, 1, false, mMvpMatrix, 0);
        GLES30.glUniformMatrix4fv(mSampleruTexMatrixLoc, 1, false, mMvpMatrix, 0);
        maPositionLoc = mSampleraPositionLoc;
        maTextureCoordLoc = mSampleraTextureCoordLoc;
        // The first call creates the two buffers; later calls in init only rebind them to the
        // current program's attribute locations.
        updateVertices();
        //Extern OES
        glUseProgram(hOESProgram);
        mOESaPositionLoc = glGetAttribLocation(hOESProgram, "aPosition");
        mOESaTextureCoordLoc = glGetAttribLocation(hOESProgram, "aTextureCoord");
        mOESuTextureLoc = glGetUniformLocation(hOESProgram, "sTexture");
        mOESLutTableLoc = GLES30.glGetUniformLocation(hOESProgram, "devLutTable");
        mOESNeedLutLoc = GLES30.glGetUniformLocation(hOESProgram, "needLutConversion");
        mOESLutPerLoc = GLES30.glGetUniformLocation(hOESProgram, "lutPer");
        mOESuMVPMatrixLoc = glGetUniformLocation(hOESProgram, "uMVPMatrix");
        mOESuTexMatrixLoc = glGetUniformLocation(hOESProgram, "uTexMatrix");
        GLES30.glUniformMatrix4fv(mOESuMVPMatrixLoc, 1, false, mMvpMatrix, 0);
        GLES30.glUniformMatrix4fv(mOESuTexMatrixLoc, 1, false, mMvpMatrix, 0);
        maPositionLoc = mOESaPositionLoc;
        maTextureCoordLoc = mOESaTextureCoordLoc;
        updateVertices();
        //YUV
        glUseProgram(hYUVProgram);
        mYUVaPositionLoc = GLES30.glGetAttribLocation(hYUVProgram, "aPosition");
        mYUVaTextureCoord0Loc = GLES30.glGetAttribLocation(hYUVProgram, "aTextureCoord0");
        mYUVaTextureCoord1Loc = GLES30.glGetAttribLocation(hYUVProgram, "aTextureCoord1");
        mYUVaTextureCoord2Loc = GLES30.glGetAttribLocation(hYUVProgram, "aTextureCoord2");
        mYUVuMVPMatrixLoc = GLES30.glGetUniformLocation(hYUVProgram, "uMVPMatrix");
        mYUVuTexMatrixLoc = GLES30.glGetUniformLocation(hYUVProgram, "uTexMatrix");
        mYUVyTextureLoc = GLES30.glGetUniformLocation(hYUVProgram, "yTexture");
        mYUVuTextureLoc = GLES30.glGetUniformLocation(hYUVProgram, "uTexture");
        mYUVvTextureLoc = GLES30.glGetUniformLocation(hYUVProgram, "vTexture");
        GLES30.glUniformMatrix4fv(mYUVuMVPMatrixLoc, 1, false, mMvpMatrix, 0);
        GLES30.glUniformMatrix4fv(mYUVuTexMatrixLoc, 1, false, mMvpMatrix, 0);
        maPositionLoc = mYUVaPositionLoc;
        // The YUV program receives the texture-coordinate buffer through aTextureCoord0.
        maTextureCoordLoc = mYUVaTextureCoord0Loc;
        updateVertices();
        //ASSIST
        glUseProgram(hAssistProgram);
        mAssistaPositionLoc = glGetAttribLocation(hAssistProgram, "aPosition");
        mAssistaTextureCoordLoc = glGetAttribLocation(hAssistProgram, "aTextureCoord");
        mAssistuTextureLoc = glGetUniformLocation(hAssistProgram, "sTexture");
        mAssistuMVPMatrixLoc = glGetUniformLocation(hAssistProgram, "uMVPMatrix");
        mAssistuTexMatrixLoc = glGetUniformLocation(hAssistProgram, "uTexMatrix");
        mLutTextureLoc = GLES30.glGetUniformLocation(hAssistProgram, "lutTexture");
        mNeedLutConversionLoc = GLES30.glGetUniformLocation(hAssistProgram, "needLutConversion");
        mLutPerLoc = GLES30.glGetUniformLocation(hAssistProgram, "lutPer");
        mAssistStatus = glGetUniformLocation(hAssistProgram, "assistStatus");
        mFullRangesLoc = glGetUniformLocation(hAssistProgram, "fullRanges");
        mColorsLoc = glGetUniformLocation(hAssistProgram, "colors");
        mZebraParamLoc = glGetUniformLocation(hAssistProgram, "zebraParam");
        mPeakParamLoc = glGetUniformLocation(hAssistProgram, "peakParam");
        mViewPortSizeLoc = glGetUniformLocation(hAssistProgram, "viewPortSize");
        mSingleColorLoc = glGetUniformLocation(hAssistProgram, "singleColorParam");
        // Loads 28 range values and 56 color values from GLShader into the assist program's
        // false-color arrays once per init; no draw rewrites them.
        glUniform1fv(mFullRangesLoc, 28, GLShader.FALSE_COLOR_RANGES_FULL, 0);
        glUniform1fv(mColorsLoc, 56, GLShader.FALSE_COLOR_VALUES, 0);
        glUniformMatrix4fv(mAssistuTexMatrixLoc, 1, false, mMvpMatrix, 0);
        glUniformMatrix4fv(mAssistuMVPMatrixLoc, 1, false, mMvpMatrix, 0);
        maPositionLoc = mAssistaPositionLoc;
        maTextureCoordLoc = mAssistaTextureCoordLoc;
        updateVertices();
        //Mix
        glUseProgram(hMixProgram);
        mMixaPositionLoc = glGetAttribLocation(hMixProgram, "aPosition");
        mMixaTextureCoordLoc = glGetAttribLocation(hMixProgram, "aTextureCoord");
        mMixMVPMatrixLoc = GLES30.glGetUniformLocation(hMixProgram, "uMVPMatrix");
        mMixTexMatrixLoc = GLES30.glGetUniformLocation(hMixProgram, "uTexMatrix");
        mMixsTexture1Loc = glGetUniformLocation(hMixProgram, "input1Texture");
        mMixsTexture2Loc = glGetUniformLocation(hMixProgram, "input2Texture");
        mMixuMVPMatrixLoc = glGetUniformLocation(hMixProgram, "uMVPMatrix");
        mMixuTexMatrixLoc = glGetUniformLocation(hMixProgram, "uTexMatrix");
        mMixNeedMixLoc = glGetUniformLocation(hMixProgram, "needMixConversion");
        glUniformMatrix4fv(mMixMVPMatrixLoc, 1, false, mMvpMatrix, 0);
        glUniformMatrix4fv(mMixTexMatrixLoc, 1, false, mMvpMatrix, 0);
        maPositionLoc = mMixaPositionLoc;
        maTextureCoordLoc = mMixaTextureCoordLoc;
        updateVertices();
        // A new LUT texture name is generated on every init, including each resetShader;
        // setLutData and uploadLutTexture write into it.
        int[] hTex = new int[1];
        GLES30.glGenTextures(1, hTex, 0);
        mLutTableTextureID = hTex[0];
    }

    protected int loadShader(final String vs, final String fs) {
        return GLHelper.loadShader(vs, fs);
    }

    protected void updateVertices() {
        // Buffers are built only when absent, so the vertex data is fixed after the first call.
        if (mBufVertex <= 0) {
            // clear() sets position to 0 and limit to capacity, so the whole coordinate array is
            // available for the upload.
            pVertex.clear();
            mBufVertex = GLHelper.createBuffer(GL_ARRAY_BUFFER, pVertex, GL_STATIC_DRAW);
            if (DEBUG) Log.v(TAG, "updateVertices:create buffer object for vertex," + mBufVertex);
        }
        if (mBufTexCoord <= 0) {
            pTexCoord.clear();
            mBufTexCoord = GLHelper.createBuffer(GL_ARRAY_BUFFER, pTexCoord, GL_STATIC_DRAW);
            if (DEBUG) Log.v(TAG, "updateVertices:create buffer object for tex coord," + mBufTexCoord);
        }
        GLES30.glBindBuffer(GL_ARRAY_BUFFER, mBufVertex);
        // Two floats per vertex, tightly packed, starting at offset 0 of the bound buffer; the
        // same layout is used for texture coordinates.
        GLES30.glVertexAttribPointer(maPositionLoc, 2, GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(maPositionLoc);
        GLES30.glBindBuffer(GL_ARRAY_BUFFER, mBufTexCoord);
        GLES30.glVertexAttribPointer(maTextureCoordLoc, 2, GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(maTextureCoordLoc);
    }

    /**
     * Deletes the programs and the LUT texture; mProgramHandle is set to -1 so later draw and
     * drawMix calls return at once.
     */
    public void release() {
        releaseShader();
        GLES30.glDeleteTextures(1, new int[]{mLutTableTextureID}, 0);
        mLutTableTextureID = -1;
        if (DEBUG) Log.d(TAG, "deleting program " + mProgramHandle);
        GLES30.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    public void setTexSize(int width, int height) {
        // Logs the previous size before storing the new one; setAssistParams mode 3 sends the
        // stored size as viewPortSize.
        Log.d(TAG, "mSurfaceWidth:" + mSurfaceWidth + " mSurfaceHeight:" + mSurfaceHeight);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    protected void finishDraw() {
        // Unbinds the current target on whichever unit is active, which after bindTexture is the
        // unit of the input texture, then leaves no program in use.
        GLES30.glBindTexture(mCurrentTexTarget, 0);
        checkGlError("GLES30::glBindTexture");
        GLES30.glUseProgram(0);
        checkGlError("GLES30::glUseProgram");
    }

    public void glUseProgram(final int program) {
        GLES30.glUseProgram(program);
        checkGlError("GLES30::glUseProgram");
    }

    /**
     * Activates the unit, binds the texture and points muTextureLoc at the unit's index, so
     * GL_TEXTURE1 gives sampler 1; the target program must already be in use.
     */
    protected void bindTexture(final int texUnit, final int texId) {
        GLES30.glActiveTexture(texUnit);
        checkGlError("GLES30::glActiveTexture");
        GLES30.glBindTexture(mCurrentTexTarget, texId);
        checkGlError("GLES30::glBindTexture");
        GLES30.glUniform1i(muTextureLoc, gLTextureUnit2Index(texUnit));
        checkGlError("GLES30::glUniform1i");
    }

    /**
     * Same as bindTexture but writes the second sampler, used by the mix program.
     */
    protected void bindTexture2(final int texUnit, final int texId) {
        GLES30.glActiveTexture(texUnit);
        checkGlError("GLES30::glActiveTexture");
        GLES30.glBindTexture(mCurrentTexTarget, texId);
        checkGlError("GLES30::glBindTexture");
        GLES30.glUniform1i(muTextureLoc2, gLTextureUnit2Index(texUnit));
        checkGlError("GLES30::glUniform1i");
    }

    /**
     * Writes to the program currently in use, so callers run glUseProgram first, as draw and
     * drawMix do.
     */
    protected void updateMvpMatrix(final float[] matrix, final int offset) {
        GLES30.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, matrix, offset);
        checkGlError("GLES30::updateMvpMatrix");
    }

    /**
     * A negative handle returns false without GL calls; otherwise the status is GL_TRUE (1) only
     * when the program can run against the current GL state.
     */
    protected boolean validateProgram(final int program) {
        if (program >= 0) {
            GLES30.glValidateProgram(program);
            GLES30.glGetProgramiv(program, GLES30.GL_VALIDATE_STATUS, status, 0);
            checkGlError("valid program");
            return status[0] == 1;
        }
        return false;
    }

    protected void drawVertices() {
        // With 4 vertices the strip forms two triangles, a quad.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, VERTEX_NUM);
        checkGlError("GLES30::drawVertices");
    }

    protected void updateTexMatrix(final float[] matrix, final int offset) {
        GLES30.glUniformMatrix4fv(muTexMatrixLoc, 1, false, matrix, offset);
        checkGlError("GLES30::updateTexMatrix");
    }

    /**
     * Returns at once when the type is unchanged, so the handle and locations stay as copied on
     * the last real switch. The YUV and MIX cases leave the LUT locations from whichever
     * earlier case set them, and TEXTURE_NULL leaves everything as it was.
     */
    private void switchMode(ProgramType type) {
        if (mProgramType == type) return;
        mProgramType = type;
        // Each real switch resets the target to GL_TEXTURE_2D; only the TEXTURE_OES case overrides
        // it.
        mCurrentTexTarget = GLES30.GL_TEXTURE_2D;
        switch (mProgramType) {
            case TEXTURE_2D:
                mProgramHandle = hSamplerProgram;
                muMVPMatrixLoc = mSampleruMVPMatrixLoc;
                muTexMatrixLoc = mSampleruTexMatrixLoc;
                muTextureLoc = mSampleruTextureLoc;
                mLutTextureLoc = mSamplerLutTableLoc;
                mNeedLutConversionLoc = mSamplerNeedLutLoc;
                mLutPerLoc = mSamplerLutPerLoc;
                break;
            case TEXTURE_OES:
                mProgramHandle = hOESProgram;
                muMVPMatrixLoc = mOESuMVPMatrixLoc;
                muTexMatrixLoc = mOESuTexMatrixLoc;
                muTextureLoc = mOESuTextureLoc;
                mLutTextureLoc = mOESLutTableLoc;
                mNeedLutConversionLoc = mOESNeedLutLoc;
                mLutPerLoc = mOESLutPerLoc;
                mCurrentTexTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                break;
            case TEXTURE_YUV:
                mProgramHandle = hYUVProgram;
                muMVPMatrixLoc = mYUVuMVPMatrixLoc;
                muTexMatrixLoc = mYUVuTexMatrixLoc;
                muTextureLoc = mYUVuTextureLoc;
                break;
            case TEXTURE_LUT:
                mProgramHandle = hAssistProgram;
                muMVPMatrixLoc = mAssistuMVPMatrixLoc;
                muTexMatrixLoc = mAssistuTexMatrixLoc;
                muTextureLoc = mAssistuTextureLoc;
                // Queried again because the TEXTURE_2D and TEXTURE_OES cases overwrite these
                // fields, which init first filled from the assist program.
                mLutTextureLoc = GLES30.glGetUniformLocation(hAssistProgram, "lutTexture");
                mNeedLutConversionLoc = GLES30.glGetUniformLocation(hAssistProgram, "needLutConversion");
                mLutPerLoc = GLES30.glGetUniformLocation(hAssistProgram, "lutPer");
                break;
            case TEXTURE_MIX:
                mProgramHandle = hMixProgram;
                muMVPMatrixLoc = mMixuMVPMatrixLoc;
                muTexMatrixLoc = mMixuTexMatrixLoc;
                muTextureLoc = mMixsTexture1Loc;
                muTextureLoc2 = mMixsTexture2Loc;
                break;
            case TEXTURE_NULL:
            default:
                break;
        }
    }

    /**
     * Renders into drawTexId by attaching it to color attachment 0 of readFbo; the framebuffer
     * stays bound after return, including on the early failure path.
     */
    public void draw2Buffer(int textureId, ProgramType type, int readFbo, int drawTexId, float[] texMatrix, int offset) {
        int checkStatus;
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, readFbo);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, drawTexId, 0);
        checkStatus = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
        // An incomplete framebuffer skips the draw entirely, leaving the target texture unchanged.
        if (checkStatus != GLES30.GL_FRAMEBUFFER_COMPLETE) {
            if (DEBUG) {
                Log.d(TAG, "check framebuffer status not ok, so return " + "checkStatus is " + checkStatus);
            }
            return;
        }
        // Clears the attached texture before drawing so no earlier content shows through.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        checkGlError("glviewport before outputtexturedrawer");
        // switchMode must precede setLut so the LUT uniforms are written to the new program's
        // locations.
        switchMode(type);
        setLut();
        // The input uses unit 0, and finishDraw then unbinds on unit 0, so the LUT's 3D binding on
        // unit 1 survives between frames.
        draw(GLES30.GL_TEXTURE0, textureId, texMatrix, offset, mMvpMatrix, 0);
    }

    /**
     * Writes no LUT uniforms, so the program keeps whatever values an earlier setLut left in it.
     */
    public void draw2Screen(int textureId, ProgramType type, float[] texMatrix, int offset) {
        switchMode(type);
        draw(GLES30.GL_TEXTURE0, textureId, texMatrix, offset, mMvpMatrix, 0);
    }

    public synchronized void drawWithEffect(int textureId, ProgramType type, float[] texMatrix, int offset) {
        switchMode(type);
        // The input is bound on GL_TEXTURE1 and its sampler set to 1.
        draw(GLES30.GL_TEXTURE1, textureId, texMatrix, offset, mMvpMatrix, 0);
    }

    // texMatrix: tex matrix (skipped if null), offset: tex matrix offset
    public void draw(int index, int textureId, float[] texMatrix, int offset,
                     float[] mMatrix, int mOffset) {
        // Returns while release has left the handle at -1.
        if (this.mProgramHandle < 0) return;
        glUseProgram(this.mProgramHandle);
        // A null matrix keeps the value already in the program's uniform, which init sets to
        // identity.
        if (texMatrix != null) {
            updateTexMatrix(texMatrix, offset);
        }
        if (mMatrix != null) {
            updateMvpMatrix(mMatrix, mOffset);
        }
        bindTexture(index, textureId);
        if (validateProgram(this.mProgramHandle)) {
            drawVertices();
            errCnt = 0;
        } else if (errCnt++ == 0) {
            Log.w(TAG, "draw:invalid program, errCnt:" + errCnt);
            // resetShader restores the previous program type, so mProgramHandle points at the
            // rebuilt program for the next draw.
            this.resetShader();
        }
        finishDraw();
    }


    /**
     * draw with Mix
     *
     * @param textureId1 GL_TEXTURE0(input1... GL_TEXTUREN)影像的id
     * @param textureId2 GL_TEXTURE1(input2... GL_TEXTUREn+1)影像的id
     */
    public void drawWithMix(int textureId1, int textureId2, ProgramType type, float[] texMatrix, int offset) {
        switchMode(type);
        // Input one goes to unit 0 and input two to unit 1, matching sampler indices 0 and 1.
        drawMix(GLES30.GL_TEXTURE0, textureId1, GLES30.GL_TEXTURE1, textureId2, texMatrix, offset, mMvpMatrix, 0);
    }

    public void drawMix(int index1, int textureId1,
                        int index2, int textureId2,
                        float[] texMatrix, int offset,
                        float[] mMatrix, int mOffset) {
        if (this.mProgramHandle < 0) return;
        glUseProgram(this.mProgramHandle);
        if (texMatrix != null) {
            updateTexMatrix(texMatrix, offset);
        }
        if (mMatrix != null) {
            updateMvpMatrix(mMatrix, mOffset);
        }
        bindTexture(index1, textureId1);
        bindTexture2(index2, textureId2);
        // needMixConversion is set on every call, using the location queried from the mix program.
        GLES30.glUniform1i(mMixNeedMixLoc, 1);
        if (validateProgram(this.mProgramHandle)) {
            drawVertices();
            errCnt = 0;
        } else if (errCnt++ == 0) {
            Log.w(TAG, "draw:invalid program, errCnt:" + errCnt);
            this.resetShader();
        }
        finishDraw();
    }

    /**
     * set image assist mode and its parameters
     *
     * @param assit      色彩辅助
     * @param assitParam 辅助参数
     */
    public void setAssistParams(int assit, int[] assitParam) {
        // Uniforms are written when the mode changes or when parameters are given, and resetShader
        // writes them again. Mode 2 reads 4 ints, mode 3 reads 3 ints, and mode 4 reads 1 int from
        // assitParam. Mode 3 takes the surface size from setTexSize, so that must be called first.
        // Any other value is stored but sets no uniform.
        if (mAssist != assit || assitParam != null) {
            mAssist = assit;
            mAssistParam = assitParam;
            // Uniform writes go to the program in use, so the assist program is made current; it
            // is still current on return.
            glUseProgram(hAssistProgram);
            switch (mAssist) {
                case 0:
                    GLES30.glUniform1i(mAssistStatus, 0);
                    break;
                case 1:
                    GLES30.glUniform1i(mAssistStatus, 1);
                    break;
                case 2:
                    GLES30.glUniform1i(mAssistStatus, 2);
                    glUniform1iv(mZebraParamLoc, 4, assitParam, 0);
                    break;
                case 3:
                    GLES30.glUniform1i(mAssistStatus, 3);
                    glUniform1iv(mPeakParamLoc, 3, assitParam, 0);
                    glUniform2f(mViewPortSizeLoc, mSurfaceWidth, mSurfaceHeight);
                    break;
                case 4:
                    GLES30.glUniform1i(mAssistStatus, 4);
                    // In mode 4 a null assitParam throws NullPointerException here.
                    glUniform1i(mSingleColorLoc, assitParam[0]);
                    break;
            }
        }
    }

    /**
     * 3D Lut setting.
     */
    public void setLutParam(boolean cacheUse, String cacheUrl, float cacheLutper) {
        // Only stores the values; they reach the shaders on the next draw2Buffer, through setLut.
        mCacheUse = cacheUse;
        mCacheUrl = cacheUrl;
        mCacheLutper = cacheLutper;
    }

    private void setLut() {
        boolean mLutUse = mCacheUse;
        // Compares String references, so a String object different from the last one stored
        // triggers a new parse even when the text is equal.
        if (mLutUse && mLastLutUrl != mCacheUrl) {
            String filePath = mCacheUrl;
            setLutData(filePath);
            mLastLutUrl = mCacheUrl;
        }
        // Makes the program chosen by switchMode current so the three LUT uniforms below land in
        // it.
        glUseProgram(mProgramHandle);
        // Sampler set to 1, matching the unit setLutData binds the 3D LUT to; needLutConversion
        // follows the stored flag, and lutPer the stored strength.
        GLES30.glUniform1i(mLutTextureLoc, ACTIVE_TEXTURE_ID_LUT_TABLE);
        GLES30.glUniform1i(mNeedLutConversionLoc, mLutUse ? 1 : 0);
        GLES30.glUniform1f(mLutPerLoc, mCacheLutper);
    }

    public void setLutData(String filePath) {
        // Edge length of the cubic LUT; 0 or less skips parsing and leaves retFlag at -1.
        int lutOneDimSize = mRenderManager.getExternalLutSize(filePath);
        int retFlag = -1;
        if (lutOneDimSize > 0) {
            mLutOneDimSize = lutOneDimSize;
            // Three 4-byte floats per entry: for an edge of 33 the buffer is 33*33*33*3*4 = 431244
            // bytes, reallocated only when this size changes.
            if (mLutDataBuffer == null ||
                    mLutDataBuffer.capacity() != lutOneDimSize * lutOneDimSize * lutOneDimSize * 3 * 4) {
                mLutDataBuffer = ByteBuffer.allocateDirect(lutOneDimSize * lutOneDimSize * lutOneDimSize * 3 * 4);
            }
            retFlag = mRenderManager.getLutData(false, mLutDataBuffer, -1, filePath);
        }
        // Only a result of 0 counts as success and uploads the data; any other value only logs.
        if (retFlag != 0) {
            Log.e(TAG, "parse lut file fail: " + filePath + "error: " + retFlag);
        } else {
            Log.d(TAG, "upload external lut data, lutOneDimSize:" + mLutOneDimSize);
            uploadLutTexture();
        }
        // Binds the LUT on unit 1 even when parsing failed, so the texture keeps its earlier
        // contents; unit 1 is left active.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, mLutTableTextureID);
    }

    private static final int GL_RGB32F = 34843;

    private void uploadLutTexture() {
        // Rewinds so the upload reads the data from the start of the buffer.
        mLutDataBuffer.rewind();
        GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, mLutTableTextureID);
        // An unpack alignment of 1 means rows are read with no padding, whatever the edge length.
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
        // Linear filtering in all three dimensions interpolates between LUT entries, and edge
        // clamping keeps lookups at 0 or 1 from wrapping.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_LINEAR);

        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_S,
                GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_T,
                GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_R,
                GLES30.GL_CLAMP_TO_EDGE);

        // Uploads n*n*n RGB texels from 32-bit floats into a 16-bit float texture; GL converts the
        // values during upload.
        GLES30.glTexImage3D(GLES30.GL_TEXTURE_3D, 0, GLES30.GL_RGB16F, mLutOneDimSize,
                mLutOneDimSize, mLutOneDimSize, 0, GLES30.GL_RGB, GLES30.GL_FLOAT,
                mLutDataBuffer);
        GlUtil.checkGlError("uploadLutTexture");
    }
    /**
     * Converts a unit enum to a sampler index: GL_TEXTURE1 gives 1, and any value outside
     * GL_TEXTURE0 to GL_TEXTURE31 gives 0.
     */
    protected static int gLTextureUnit2Index(final int gl_texture_unit) {
        if (gl_texture_unit >= GLES30.GL_TEXTURE0 && gl_texture_unit <= GLES30.GL_TEXTURE31) {
            return gl_texture_unit - GLES30.GL_TEXTURE0;
        } else {
            return 0;
        }
    }
}
