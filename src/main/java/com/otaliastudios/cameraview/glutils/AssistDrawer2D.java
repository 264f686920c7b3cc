/*
 * Wraps a GLDrawer2D with a shader program for camera-preview assist modes (false color, zebra,
 * peaking, mono), a 3D lookup-table color conversion and an optional beauty-face pass.
 * Construction calls resetShader, which compiles the assist program through initExtras and caches
 * its uniform locations. setAssist, setAssistParams and setLut then write uniforms into that
 * program, while the draw and matrix methods pass straight through to the drawer. Beauty settings
 * are recorded under this object's lock by setBeautyFace, then applied on the render thread by
 * updateBeautyFace, which lazily initializes the RenderManager before drawBeautyFace runs it.
 * Every path that issues GL calls, the constructors included, needs a current GL context on the
 * calling thread.
 */
package com.otaliastudios.cameraview.glutils;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;
import android.util.SparseArray;

import com.nordevik.zstream.streamer.gles.GLShader;
import com.nordevik.zstream.streamer.gles.GlUtil;
import com.otaliastudios.cameraview.preview.beautyface.BytedEffectConstants;
import com.otaliastudios.cameraview.preview.beautyface.RenderManager;
import com.otaliastudios.cameraview.preview.beautyface.ResourceHelper;

import java.nio.ByteBuffer;
import java.util.Objects;

public class AssistDrawer2D {
    private static final boolean DEBUG = false;
    private static final String TAG = AssistDrawer2D.class.getSimpleName();

    private final GLDrawer2D mDrawer;
    private final EffectListener mEffectListener;

    /**
     * Uniform locations and the program handle are filled in by initExtras each time the assist
     * program is rebuilt; a location is -1 when the shader lacks that uniform, and GL ignores
     * uniform writes to -1.
     */
    protected int mAssistStatus;
    protected int mNeedLutConversionLoc;
    protected int hAssistPrograms;
    protected int mLutTextureLoc;
    protected int mLutPerLoc;
    private int mAssist;
    /**
     * Texture unit index for the LUT: setLut points the lutTexture sampler at unit 1, and
     * setLutData binds the 3D texture to GL_TEXTURE0 + 1.
     */
    private static final int ACTIVE_TEXTURE_ID_LUT_TABLE = 1;
    /**
     * Last LUT source passed to setLut with conversion on; it is recorded even when loading fails,
     * so the same url is not retried.
     */
    private String mLastLutUrl;

    protected int mTextureLoc;
    private int mLutOneDimSize;
    private int mLutTableTextureID;
    private ByteBuffer mLutDataBuffer;
    private RenderManager mRenderManager;
    private Context mContext;
    protected int mZebraParamLoc;
    protected int mPeakParamLoc;
    protected int mColorsLoc;
    protected int mFullRangesLoc;
    protected int mViewPortSizeLoc;
    protected int mSingleColorLoc;
    /**
     * Read only by setAssist in peak mode, so a later setviewPortSize call reaches the shader only
     * when the assist mode next changes to peak.
     */
    protected int mViewPortWidth;
    protected int mViewPortHeight;
    protected static int[] mZebraParam = {0, 50, 55, 100};
    protected static int[] mPeakParam = {0, 0, 0};
    protected static int mSingleColor = 3;

    //--------------------------------------------------------------------------------
    private boolean mEnableBeauty = false;
    private boolean mInitedRenderManager = false;
    private boolean mBeautyEnabled = false;
    /**
     * Dirty flag set by setBeautyFace under the lock and cleared by updateBeautyFace once the new
     * intensities are pushed to the RenderManager.
     */
    private boolean mNeedUpdateIntensity;
    private float mWhiteIntensity;
    private float mSmoothIntensity;
    private float mEyeIntensity;
    private float mCheekIntensity;

    /**
     * Must be called before beauty can initialize: initBeautyFace returns early until this sets
     * mEnableBeauty, and it supplies the Context used for resources.
     */
    public void setBeautyContext(Context ctx) {
        this.mContext = ctx;

        mEnableBeauty = true;
    }

    /**
     * Fourteen low/high pairs (28 floats) covering 0 to 1 without gaps, one pair for each of the
     * fourteen RGBA colors in FALSE_COLOR_VALUES (56 floats); both arrays are uploaded with their
     * full lengths as element counts.
     */
    public static final float[] FALSE_COLOR_RANGES_FULL = new float[]{
            0.0000f, 0.0100f,
            0.0100f, 0.0150f,
            0.0150f, 0.2500f,
            0.2500f, 0.2900f,
            0.2900f, 0.3700f,
            0.3700f, 0.4100f,
            0.4100f, 0.4700f,
            0.4700f, 0.5100f,
            0.5100f, 0.5910f,
            0.5910f, 0.6860f,
            0.6860f, 0.7900f,
            0.7900f, 0.8900f,
            0.8900f, 0.9970f,
            0.9970f, 1.0000f,
    };

    public static final float[] FALSE_COLOR_VALUES = new float[]{
            0.5019608f, 0f, 0.5019608f, 1f,
            1f, 0f, 0f, 1f,
            0.4117647f, 0.4117647f, 0.4117647f, 1f,
            0.6784314f, 0.84705883f, 0.9019608f, 1f,
            0.5019608f, 0.5019608f, 0.5019608f, 1f,
            0f, 1f, 0f, 1f,
            0.6627451f, 0.6627451f, 0.6627451f, 1f,
            1f, 0.7529412f, 0.79607844f, 1f,
            0.6f, 0.6f, 0f, 1f,
            0.827451f, 0.827451f, 0.827451f, 1f,
            1f, 1f, 0f, 1f,
            1f, 1f, 0.8f, 1f,
            1f, 0.64705884f, 0f, 1f,
            1f, 0f, 0f, 1f,
    };

    public void setBeautyFace(boolean beautyEnabled, float eyeIntensity, float cheekIntensity, float whiteIntensity, float smoothIntensity) {
        // Locks on this, the same monitor the synchronized draw overloads use, so settings from
        // another thread are published before the render thread reads the flag.
        synchronized (this) {
            this.mBeautyEnabled = beautyEnabled;
            // Intensities are stored only while enabling; disabling keeps the last values, so
            // re-enabling with identical numbers does not mark them dirty.
            if (beautyEnabled) {
                // Exact float comparison: any change in one of the four values, e.g. white from
                // 0.5 to 0.6, marks all four for upload.
                if (whiteIntensity != mWhiteIntensity || smoothIntensity != mSmoothIntensity || cheekIntensity != mCheekIntensity || eyeIntensity != mEyeIntensity) {
                    mWhiteIntensity = whiteIntensity;
                    mSmoothIntensity = smoothIntensity;
                    mCheekIntensity = cheekIntensity;
                    mEyeIntensity = eyeIntensity;
                    mNeedUpdateIntensity = true;
                }
            }
        }
    }

    public void drawBeautyFace(int inputTexture, int imageWidth, int imageHeight, int outputTexture) {
        // Skips silently unless beauty is enabled and the RenderManager finished its own init; the
        // input texture is not copied to the output in that case.
        if (mBeautyEnabled && mRenderManager != null && mRenderManager.mInited) {
            boolean ret = mRenderManager.process(
                    inputTexture,
                    imageWidth,
                    imageHeight,
                    outputTexture,
                    BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_0
            );
            if (!ret) {
                Log.e(TAG, "renderManager process error");
            }
        }
    }

    private void initBeautyFace(int width, int height) {
        if (!mEnableBeauty) {
            return;
        }
        // Initialization runs once; the flag is set at the end even when init or a setter failed,
        // so a failed init is not retried and drawBeautyFace stays off through
        // mRenderManager.mInited.
        if (mInitedRenderManager) {
            return;
        }
        Log.i(TAG, "init bef");
        ResourceHelper.init(mContext);
        if (mRenderManager == null) {
            mRenderManager = new RenderManager();
        }
        int ret = mRenderManager.init(
                mContext,
                ResourceHelper.getModelDir(),
                ResourceHelper.getLicensePath("zcam_20191220_20220118_com.nordevik.eserials_v2.6.0.licbag"));

        // A non-zero result skips input size, effect resources and intensities entirely.
        if (ret != 0) {
            Log.e(TAG, "rendermanager init fail: " + ret);
        } else {
            // set width height
            ret = mRenderManager.setInputSize(width, height);
            if (ret != 0) {
                Log.e(TAG, "rendermanager setInputSize fail");
            }
            // set beauty effect
            boolean bRet = mRenderManager.setBeauty(ResourceHelper.getBeautyResources()[0].getAbsolutePath());
            if (!bRet) {
                Log.e(TAG, "rendermanager setBeauty fail");
            }
            // set reshape effect
            bRet = mRenderManager.setReshape(ResourceHelper.getReshapeResource()[0].getAbsolutePath());
            if (!bRet) {
                Log.e(TAG, "rendermanager setReshape fail");
            }

            // 1: whiten, 2: smooth
            mRenderManager.updateIntensity(1, mWhiteIntensity);
            bRet = mRenderManager.updateIntensity(2, mSmoothIntensity);
            if (!bRet) {
                Log.e(TAG, "rendermanager updateIntensity fail");
            }

            // Cheek goes in as the first argument and eye as the second, the reverse of
            // setBeautyFace's parameter order.
            bRet = mRenderManager.updateReshape(mCheekIntensity, mEyeIntensity);
            if (!bRet) {
                Log.e(TAG, "rendermanager updateReshape fail");
            }
        }

        Log.i(TAG, "modelDir: " + ResourceHelper.getModelDir());
        Log.i(TAG, "licensePath: " + ResourceHelper.getLicensePath("zcam_20191220_20220118_com.nordevik.eserials_v2.6.0.licbag"));
        Log.i(TAG, "getBeautyResources: " + ResourceHelper.getBeautyResources()[0].getAbsolutePath());
        Log.i(TAG, "getReshapeResource: " + ResourceHelper.getReshapeResource()[0].getAbsolutePath());

        mInitedRenderManager = true;
    }

    public void updateBeautyFace(int width, int height) {
        // First call with beauty on triggers the one-time init with the current frame size; later
        // size changes do not reach setInputSize.
        if (mBeautyEnabled) {
            initBeautyFace(width, height);
        }

        if (!mBeautyEnabled || !mInitedRenderManager)
            return;

        // Only pushes when setBeautyFace saw a change; the initial values were already applied
        // inside initBeautyFace.
        if(mNeedUpdateIntensity) {
            mRenderManager.updateIntensity(1, mWhiteIntensity);
            mRenderManager.updateIntensity(2, mSmoothIntensity);
            mRenderManager.updateReshape(mCheekIntensity, mEyeIntensity);

            synchronized (this) {
                mNeedUpdateIntensity = false;
            }
        }
    }
    //--------------------------------------------------------------------------------

    public AssistDrawer2D(GLDrawer2D drawer) {
        // The single-argument form has no effect listener, so setAssist always writes the uniforms
        // itself.
        this(drawer, null);
    }

    public AssistDrawer2D(boolean isOES, boolean isGlesE3) {
        this(GLDrawer2D.create(isOES, isGlesE3), null);
    }

    public AssistDrawer2D(boolean isOES, boolean isGlesE3, EffectListener effectListener) {
        this(GLDrawer2D.create(isOES, isGlesE3), effectListener);
    }

    public AssistDrawer2D(boolean isOES, float[] vertices, float[] texcoord, boolean isGlesE3) {
        this(GLDrawer2D.create(isOES, vertices, texcoord, isGlesE3), null);
    }

    public AssistDrawer2D(boolean isOES, float[] vertices, float[] texcoord, boolean isGlesE3, EffectListener effectListener) {
        this(GLDrawer2D.create(isOES, vertices, texcoord, isGlesE3), effectListener);
    }

    /**
     * Main constructor; resetShader here generates a texture and compiles shaders, so a GL context
     * must be current on the constructing thread.
     */
    public AssistDrawer2D(GLDrawer2D drawer, EffectListener effectListener) {
        mDrawer = drawer;
        mEffectListener = effectListener;
        resetShader();
    }

    /**
     * Stores the size only; see mViewPortWidth for when it reaches the shader.
     */
    public void setviewPortSize(int w, int h) {
        mViewPortWidth = w;
        mViewPortHeight = h;
    }

    /**
     * The drawer is released first, then the LUT texture is deleted; the object is not usable
     * afterwards.
     */
    public void release() {
        mDrawer.release();
        releaseExtras();
    }

    public boolean isOES() {
        return mDrawer.isOES();
    }

    public float[] getMvpMatrix() {
        return mDrawer.getMvpMatrix();
    }

    public void setMvpMatrix(final float[] matrix, final int offset) {
        mDrawer.setMvpMatrix(matrix, offset);
    }

    public void copyMvpMatrix(final float[] matrix, final int offset) {
        mDrawer.copyMvpMatrix(matrix, offset);
    }

    /**
     * Set mirror image.
     *
     * @param mirror to mirror operation
     */
    public void setMirror(int mirror) {
        mDrawer.setMirror(mirror);
    }

    public void rotate(final int rotation) {
        mDrawer.setRotation(rotation);
    }

    public void setRotation(int rotation) {
        mDrawer.setRotation(rotation);
    }

    /**
     * Draw to main drawing buffer.
     * @param target texture id and texture target to draw.
     */
    public void draw(final IGLSurface target) {
        mDrawer.draw(target);
    }

    /**
     * Synchronized on this, so a draw does not interleave with setBeautyFace or another
     * synchronized draw.
     */
    public synchronized void draw(int textureId, float[] mvpMatrix, int mvpMatrixOffset) {
        mDrawer.draw(textureId, mvpMatrix, mvpMatrixOffset);
    }

    public synchronized void draw(final int textureId,
                                  final float[] mvpMatrix, final int mvpMatrixOffset,
                                  final float[] texMatrix, final int texMatrixOffset) {
        // Two-matrix form fixed to texture unit 0.
        mDrawer.draw(GLES30.GL_TEXTURE0, textureId, mvpMatrix, mvpMatrixOffset, texMatrix, texMatrixOffset);
    }

    public synchronized void draw(final int texUnit,
                                  final int textureId,
                                  final float[] mvpMatrix, final int mvpMatrixOffset,
                                  final float[] texMatrix, final int texMatrixOffset) {
        mDrawer.draw(texUnit, textureId, mvpMatrix, mvpMatrixOffset, texMatrix, texMatrixOffset);
    }

    protected void updateTexMatrix(final float[] texMatrix, final int texMatrixOffset) {
        mDrawer.updateTexMatrix(texMatrix, texMatrixOffset);
    }

    protected void updateMvpMatrix(final float[] mvpMatrix, final int mvpMatrixOffset) {
        mDrawer.updateMvpMatrix(mvpMatrix, mvpMatrixOffset);
    }

    public void bindTexture(final int textureId) {
        mDrawer.bindTexture(GLES30.GL_TEXTURE0, textureId);
    }

    public void bindTexture(final int texUnit, final int textureId) {
        mDrawer.bindTexture(texUnit, textureId);
    }

    public void updateVertices() {
        mDrawer.updateVertices();
    }

    protected void drawVertices() {
        mDrawer.drawVertices();
    }

    protected void finishDraw() {
        mDrawer.finishDraw();
    }

    public int initTex() {
        return mDrawer.initTex();
    }

    public int initTex(final int width, final int height) {
        return mDrawer.initTex(width, height);
    }

    public void deleteTex(final int hTex) {
        mDrawer.deleteTex(hTex);
    }

    public synchronized void updateShader(final String vs, final String fs) {
        mDrawer.updateShader(vs, fs);
    }

    protected void releaseShader() {
        mDrawer.releaseShader();
    }

    protected int loadShader(final String vs, final String fs) {
        return mDrawer.loadShader(vs, fs);
    }

    protected void internalReleaseShader(int program) {
        mDrawer.internalReleaseShader(program);
    }

    public void updateShader(final String fs) {
        mDrawer.updateShader(fs);
    }

    /**
     * Restores the drawer's default shader, forgets stored params and drops the assist mode to 0,
     * then initExtras compiles the assist program again and reloads its uniform locations and
     * false-color tables.
     */
    public void resetShader() {
        mDrawer.resetShader();
        // mParams is declared further down but field initializers run before any constructor body,
        // so it exists when the constructor reaches this call.
        mParams.clear();
        // With mAssist reset to 0, a later setAssist(0) is a no-op, which matches a freshly linked
        // program whose integer uniforms start at 0.
        mAssist = 0;
        initExtras();
    }

    public int glGetAttribLocation(final String name) {
        return mDrawer.glGetAttribLocation(name);
    }

    public int glGetUniformLocation(final String name) {
        return mDrawer.glGetUniformLocation(name);
    }

    public void glUseProgram() {
        mDrawer.glUseProgram();
    }

    /**
     * Unlike resetShader, keeps mAssist and stored params while rebuilding the drawer and the
     * assist program.
     */
    protected void init() {
        mDrawer.init();
        initExtras();
    }

    protected boolean validateProgram(int program) {
        return mDrawer.validateProgram(program);
    }

    public void resetAssist() {
        resetShader();
    }

    // params only zebra, peak, mono
    public void setAssist(
            int assist,
            int[] params) {
        // Nothing happens when the mode is unchanged, so new params for the current mode must go
        // through setAssistParams instead.
        if (mAssist != assist) {
            mAssist = assist;

            boolean sendToListener = false;
            // A listener returning true takes over the mode change and the uniform writes below
            // are skipped; an exception from the listener is swallowed and treated as false.
            try {
                if (mEffectListener != null) {
                    sendToListener = mEffectListener.onChangeEffect(assist, mDrawer);
                }
            } catch (Exception ignore) {
            }

            if (!sendToListener) {
                // glUniform calls affect the program in use, so the assist program is bound first.
                mDrawer.glUseProgram();

                // Modes outside 0..4 update mAssist but write no uniforms, leaving the shader in
                // its previous mode.
                switch (assist) {
                    case 0: // disabled
                        GLES30.glUniform1i(mAssistStatus, 0);
                        break;

                    case 1: { // false color
                        GLES30.glUniform1i(mAssistStatus, assist);
                        GLES30.glUniform1fv(mFullRangesLoc, FALSE_COLOR_RANGES_FULL.length, FALSE_COLOR_RANGES_FULL, 0);
                        GLES30.glUniform1fv(mColorsLoc, FALSE_COLOR_VALUES.length, FALSE_COLOR_VALUES, 0);
                        break;
                    }

                    case 2: { // zebra
                        GLES30.glUniform1i(mAssistStatus, assist);
                        // Zebra reads four ints from params, so the array must hold at least four
                        // entries; peak below needs three and mono needs one.
                        GLES30.glUniform1iv(mZebraParamLoc, 4, params, 0);
                        break;
                    }

                    case 3: { // peak
                        GLES30.glUniform1i(mAssistStatus, assist);
                        GLES30.glUniform1iv(mPeakParamLoc, 3, params, 0);
                        // Peaking is the only mode that also sends the viewport size, as float
                        // width and height.
                        GLES30.glUniform2f(mViewPortSizeLoc, mViewPortWidth, mViewPortHeight);
                        break;
                    }

                    case 4: { // mono
                        GLES30.glUniform1i(mAssistStatus, assist);
                        GLES30.glUniform1i(mSingleColorLoc, params[0]);
                        break;
                    }
                }
            }
        }
    }

    // params only zebra, peak, mono
    public void setAssistParams(
            int assist, int[] params) {
        // Updates parameters for a mode without switching to it and without touching assistStatus;
        // other mode values write nothing.
        mDrawer.glUseProgram();

        switch (assist) {
            case 2: { // zebra
                GLES30.glUniform1iv(mZebraParamLoc, 4, params, 0);
                break;
            }

            case 3: { // peak
                // Unlike setAssist, the viewport size is not re-sent here.
                GLES30.glUniform1iv(mPeakParamLoc, 3, params, 0);
                break;
            }

            case 4: { // mono
                GLES30.glUniform1i(mSingleColorLoc, params[0]);
                break;
            }
        }
    }

    public int getCurrentAssist() {
        return mAssist;
    }

    private final SparseArray<float[]> mParams = new SparseArray<>();
    private float[] mCurrentParams;

    /**
     * Stores params under the current mode and, because mAssist == mAssist, always takes the
     * upload path.
     */
    public void setParams(final float[] params) {
        setParams(mAssist, params);
    }

    /**
     * set parameter for shader
     *
     * @param assist index of parameters, should be same value with setAssist
     * @param params shader parameters, at most 18 are used
     */
    public void setParams(final int assist, final float[] params)
            throws IllegalArgumentException {

        // A negative index or the active mode makes these params current and uploads them;
        // otherwise they are only stored.
        if (assist < 0 || mAssist == assist) {
            mCurrentParams = params;
            mParams.put(mAssist, params);
            updateParams();
        } else {
            mParams.put(mAssist, params);
        }
    }

    private void updateParams() {
        int n = mCurrentParams != null ? mCurrentParams.length : 0;
        // At most 18 floats are uploaded, e.g. a 20-element array sends its first 18.
        if (n > 18) n = 18;
        // Uploads nothing when there is no location or no values, including a null array.
        if ((mParamsLoc >= 0) && (n > 0)) {
            if (mDrawer != null) {
                mDrawer.glUseProgram();
            }
            if (mDrawer.isGLES3) {
                GLES30.glUniform1fv(mParamsLoc, n, mCurrentParams, 0);
            } else {
                GLES20.glUniform1fv(mParamsLoc, n, mCurrentParams, 0);
            }
        }
    }

    //--------------------------------------------------------------------------------
    // None of the assist shaders declares a parameter array, so there is no location to upload to.
    private int mParamsLoc = -1;

    // --------------------------------------------------------------------------------

    public interface EffectListener {
        /**
         * Returning true means the listener has applied the effect itself on the given drawer, and
         * AssistDrawer2D skips its own uniform writes.
         */
        boolean onChangeEffect(
                int assist,
                GLDrawer2D drawer);
    }


    public void initExtras() {
        if (mRenderManager == null) {
            mRenderManager = new RenderManager();
        }

        // A fresh texture name is generated on every call; releaseExtras deletes only the most
        // recent one.
        int[] textureHandles = new int[1];
        GLES30.glGenTextures(1, textureHandles, 0);
        mLutTableTextureID = textureHandles[0];

        String fragmentShader;

        // The vertex shader is the same for both GLSL versions apart from syntax: position through
        // uMVPMatrix and texture coordinate through uTexMatrix, passing on its xy.
        final String vs = mDrawer.isGLES3 ?
                "#version 300 es\n" +
                        "uniform mat4 uMVPMatrix;\n" +
                        "uniform mat4 uTexMatrix;\n" +
                        "in highp vec4 aPosition;\n" +
                        "in highp vec4 aTextureCoord;\n" +
                        "out highp vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position = uMVPMatrix * aPosition;\n" +
                        "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                        "}\n"
                : "#version 100\n" +
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "attribute highp vec4 aPosition;\n" +
                "attribute highp vec4 aTextureCoord;\n" +
                "varying highp vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = uMVPMatrix * aPosition;\n" +
                "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "}\n";

        // The fragment shader variant depends on the GLES version and on whether the source is an
        // external OES texture.
        if (mDrawer.isGLES3) {
            fragmentShader = isOES() ?
                    GLShader.FRAGMENT_SHADER_EXT_EFFECT_ES3 : GLShader.FRAGMENT_SHADER_EFFECT_ES3;
        } else {
            fragmentShader = isOES() ?
                    GLShader.FRAGMENT_SHADER_EXT_EFFECT_ES2 : GLShader.FRAGMENT_SHADER_EFFECT_ES2;
        }

        updateShader(vs, fragmentShader);

        // The program handle is read back from the drawer after updateShader so the locations
        // below come from the program just linked.
        hAssistPrograms = mDrawer.getCurrentProgramShader();

        mDrawer.glUseProgram();
        mTextureLoc = mDrawer.glGetUniformLocation("sTexture");
        Log.i(TAG, "sTexture is " + mTextureLoc);
        mLutTextureLoc = GLES30.glGetUniformLocation(hAssistPrograms, "lutTexture");
        mNeedLutConversionLoc = GLES30.glGetUniformLocation(hAssistPrograms, "needLutConversion");
        mLutPerLoc = GLES30.glGetUniformLocation(hAssistPrograms, "lutPer");

        mAssistStatus = GLES30.glGetUniformLocation(hAssistPrograms, "assistStatus");
        mFullRangesLoc = GLES30.glGetUniformLocation(hAssistPrograms, "fullRanges");
        mColorsLoc = GLES30.glGetUniformLocation(hAssistPrograms, "colors");
        mZebraParamLoc = GLES30.glGetUniformLocation(hAssistPrograms, "zebraParam");
        mPeakParamLoc = GLES30.glGetUniformLocation(hAssistPrograms, "peakParam");
        mViewPortSizeLoc = GLES30.glGetUniformLocation(hAssistPrograms, "viewPortSize");
        mSingleColorLoc = GLES30.glGetUniformLocation(hAssistPrograms, "singleColorParam");

        // set false color params
        GLES30.glUniform1fv(mFullRangesLoc, FALSE_COLOR_RANGES_FULL.length, FALSE_COLOR_RANGES_FULL, 0);
        GLES30.glUniform1fv(mColorsLoc, FALSE_COLOR_VALUES.length, FALSE_COLOR_VALUES, 0);
    }

    public void releaseExtras() {
        // Sets the id to -1 after deleting so the stale name is no longer held.
        GLES30.glDeleteTextures(1, new int[]{mLutTableTextureID}, 0);
        mLutTableTextureID = -1;
    }

    public void setLut(boolean needConversion, String url, float per) {
        if (needConversion) {
            // Objects.equals lets the first call, when the last url is null, load the table; a
            // repeat of the same url reuses the texture already uploaded.
            if (!Objects.equals(mLastLutUrl, url)) {
                setLutData(url);
                mLastLutUrl = url;
            }
        }

        if (mDrawer != null) {
            mDrawer.glUseProgram();
        }
        // These three uniforms are written on every call, so the blend amount and the on/off flag
        // can change without reloading the table.
        GLES30.glUniform1i(mLutTextureLoc, ACTIVE_TEXTURE_ID_LUT_TABLE);
        GLES30.glUniform1i(mNeedLutConversionLoc, needConversion ? 1 : 0);
        GLES30.glUniform1f(mLutPerLoc, per);
    }

    private void uploadLutTexture() {
        // The buffer was just filled by getLutData, so its position is reset to 0 before GL reads
        // from it.
        mLutDataBuffer.rewind();
        GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, mLutTableTextureID);
        // Byte alignment makes GL read each row tightly packed, with no padding between rows.
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);

        // Linear filtering lets the shader interpolate between lattice points, and clamping on S,
        // T and R keeps lookups at 0 or 1 from wrapping to the far side.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);

        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_R, GLES30.GL_CLAMP_TO_EDGE);

        // Each texel is three floats read from the buffer and stored as 16-bit float RGB, an N by
        // N by N cube for size N.
        GLES30.glTexImage3D(GLES30.GL_TEXTURE_3D, 0, GLES30.GL_RGB16F, mLutOneDimSize, mLutOneDimSize, mLutOneDimSize, 0, GLES30.GL_RGB, GLES30.GL_FLOAT, mLutDataBuffer);
        GlUtil.checkGlError("uploadLutTexture");
    }

    public void setLutData(String fileName) {
        // The table's edge length comes from the file; zero or less leaves ret at -1, so nothing
        // is uploaded and the old size is kept.
        int lutOneDimSize = mRenderManager.getExternalLutSize(fileName);
        int ret = -1;
        if (lutOneDimSize > 0) {
            mLutOneDimSize = lutOneDimSize;

            // RGB float data
            if (mLutDataBuffer == null || mLutDataBuffer.capacity() != lutOneDimSize * lutOneDimSize * lutOneDimSize * 3 * 4) {
                mLutDataBuffer = ByteBuffer.allocateDirect(lutOneDimSize * lutOneDimSize * lutOneDimSize * 3 * 4);
            }
            ret = mRenderManager.getLutData(false, mLutDataBuffer, -1, fileName);
        }

        if (ret == 0) {
            Log.d(TAG, "upload external lut data, lutOneDimSize:" + mLutOneDimSize);
            uploadLutTexture();
        } else {
            Log.e(TAG, "parse lut file fail: " + fileName + "error: " + ret);
        }

        // Runs even when parsing failed, binding whatever the texture holds to unit 1 and leaving
        // GL_TEXTURE1 as the active unit afterwards.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ACTIVE_TEXTURE_ID_LUT_TABLE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, mLutTableTextureID);
    }
}
