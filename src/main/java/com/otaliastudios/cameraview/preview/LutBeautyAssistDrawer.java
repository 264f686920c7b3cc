/*
 * Renders each frame in two GPU passes, with an optional face-beauty step between them. draw first
 * renders the input texture through a 3D colour lookup table into an offscreen texture attached to
 * a framebuffer. If beauty is enabled and RenderManager is ready, it hands that texture to
 * RenderManager, which writes a processed copy into a second texture. It then draws whichever
 * result exists to the default framebuffer through a program that can apply false colour, zebra
 * stripes, focus peaking or a single-channel view. Look and beauty settings come in through
 * synchronized setters and are applied inside draw; init must run with a GL context current before
 * draw, and release frees the GL objects and resets the caches so a later init starts fresh.
 */
package com.otaliastudios.cameraview.preview;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import com.nordevik.zstream.streamer.gles.GlUtil;
import com.otaliastudios.cameraview.preview.beautyface.BytedEffectConstants;
import com.otaliastudios.cameraview.preview.beautyface.FileUtils;
import com.otaliastudios.cameraview.preview.beautyface.RenderManager;
import com.otaliastudios.cameraview.preview.beautyface.ResourceHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Every GL handle here belongs to one instance and is only valid in the GL context that was
 * current when init ran.
 */
public class LutBeautyAssistDrawer {
    /**
     * Positions pass through untransformed, so the quad fills whatever viewport is set. The
     * attribute locations are spliced in from the Java constants so that init can set pointers
     * without querying the program.
     */
    public static final String VERTEX_SHADER_LUT =
            "#version 300 es\n" +
                    "precision mediump float;\n" +
                    "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uSTMatrix;\n" +
                    "layout(location = " + LutBeautyAssistDrawer.VERTEX_POSITION_LOC_LUT + ") in vec4 aPosition;\n" +
                    "layout(location = " + LutBeautyAssistDrawer.VERTEX_TEXTURE_LOC_LUT + ") in vec4 aTextureCoord;\n" +
                    "out vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    "    gl_Position = aPosition;\n" +
                    "    vTextureCoord = aTextureCoord.xy;\n" +
                    "}\n";
    /**
     * sTexture's location is never queried, so it keeps the default sampler value 0 and reads unit
     * 0, where draw binds the input. When needLutConversion is 1, the colour is clamped (blue to
     * 0.02..0.98) and used as a 3D coordinate into devLutTable. Alpha is always forced to 1.
     */
    public static final String FRAGMENT_SHADER_LUT =
            "#version 300 es\n" +
                    "#extension GL_OES_EGL_image_external_essl3 : enable\n" +
                    "#extension GL_OES_EGL_image_external : require\n" +
                    "#extension GL_OES_texture_3D : enable\n" +
                    "precision highp sampler3D;\n" +
                    "precision mediump float;\n" +
                    "in vec2 vTextureCoord;\n" +
                    "out vec4 fragColor;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "uniform sampler3D devLutTable;\n" +
                    "uniform int needLutConversion;\n" +
                    "void main() {\n" +
                    "    fragColor = texture(sTexture, vTextureCoord);\n" +
                    "    fragColor.a = 1.0;\n" +
                    "    if (needLutConversion == 1) {\n" +
                    "        fragColor = vec4(clamp(fragColor.r, 0.0, 1.0), clamp(fragColor.g, 0.0, 1.0), clamp(fragColor.b, 0.02, 0.98), 1.0);\n" +
                    "\t     fragColor.rgb = texture(devLutTable, fragColor.rgb).rgb;\n" +
                    "\t  }\n" +
                    "}\n";
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // here we add assist function: false color, peak, zebra
    public static final String VERTEX_SHADER_ASSIST =
            "#version 300 es\n" +
            "precision mediump float;\n" +
            "layout(location = " + LutBeautyAssistDrawer.VERTEX_POSITION_LOC_ASSIST + ") in vec4 aPosition;\n" +
            "layout(location = " + LutBeautyAssistDrawer.VERTEX_TEXTURE_LOC_ASSIST + ") in vec4 aTextureCoord;\n" +
            "out vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord.xy = aTextureCoord.xy;\n" +
            "}\n";

    /**
     * main computes Rec. 709 luma (0.2126R + 0.7152G + 0.0722B) and dispatches on assistStatus.
     * falseColor takes the first inclusive range pair that contains the luma. zebra overlays white
     * stripes, 3 pixels wide every 20 pixels along one diagonal, inside the first luma range, and
     * black stripes on the other diagonal inside the second. peak computes a 3x3 Laplacian, eight
     * times the centre luma minus the eight neighbours, and paints pixels above 0.1, 0.2 or 0.3
     * with the peak colour; viewport border pixels skip the test.
     */
    public static final String FRAGMENT_SHADER_ASSIST =
            "#version 300 es\n" +
            "precision mediump float;\n" +
            "in vec2 vTextureCoord;\n" +
            "out vec4 fragColor;\n" +
            "uniform sampler2D inputTexture;\n" +
            "uniform int assistStatus;\n" +
            "uniform int settingBuffer[4];\n" +
            "uniform vec2 viewPortSize;\n" +
            "uniform int rangeStatus;\n" +
            "uniform float fullRanges[28];\n" +
            "uniform float colors[56];\n" +
            "const int assistStatusNormal = 0;\n" +
            "const int assistStatusFalseColor = 1;\n" +
            "const int assistStatusZebra = 2;\n" +
            "const int assistStatusPeak = 3;\n" +
            "const int assistStatusSingleColor = 4;\n" +
            "const int rangesSize = 28;\n" +
            "const int colorsSize = 56;\n" +
            "vec4 falseColor(float luma, vec4 rgba) {\n" +
            "vec4 newRgba;\n" +
            "for (int i = 0; i < rangesSize; i++) {\n" +
            "if (luma >= fullRanges[i * 2] && luma <= fullRanges[i * 2 + 1]) {\n" +
            "newRgba.r = colors[i * 4];\n" +
            "newRgba.g = colors[i * 4 + 1];\n" +
            "newRgba.b = colors[i * 4 + 2];\n" +
            "break;\n" +
            "}\n" +
            "}\n" +
            "newRgba.a = rgba.a;\n" +
            "return newRgba;\n" +
            "}\n" +
            "vec4 zebra(float luma, vec4 rgba) {\n" +
            "int imgX = int(gl_FragCoord.x);\n" +
            "int imgY = 10000 - int(gl_FragCoord.y);\n" +
            "if ((luma >= float(settingBuffer[0]) / 100.0) && (luma <= float(settingBuffer[1]) / 100.0)) {\n" +
            "int vv = int(20000 + imgX - imgY);\n" +
            "int modValue = vv - int(vv / 20) * 20;\n" +
            "if (modValue < 3) {\n" +
            "rgba = vec4(1.0, 1.0, 1.0, 1.0);\n" +
            "}\n" +
            "else {\n" +
            "rgba = rgba;\n" +
            "}\n" +
            "}\n" +
            "else if ((luma >= float(settingBuffer[2]) / 100.0) && (luma <= float(settingBuffer[3]) / 100.0)) {\n" +
            "int vv = imgX + imgY;\n" +
            "int modValue = vv - int(vv / 20) * 20;\n" +
            "if (modValue < 3) {\n" +
            "rgba = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "}\n" +
            "else {\n" +
            "rgba = rgba;\n" +
            "}\n" +
            "}\n" +
            "else {\n" +
            "rgba = rgba;\n" +
            "}\n" +
            "return rgba;\n" +
            "}\n" +
            "vec4 peak(float luma, vec4 rgba) {\n" +
            "if (settingBuffer[0] == 0) {\n" +
            "rgba = rgba;\n" +
            "}\n" +
            "else if (settingBuffer[0] == 1) {\n" +
            "rgba = vec4(luma, luma, luma, rgba.a);\n" +
            "}\n" +
            "else if (settingBuffer[0] == 2) {\n" +
            "rgba = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "}\n" +
            "vec4 peakColor;\n" +
            "if (settingBuffer[1] == 0) {\n" +
            "peakColor = vec4(1.0, 0.0, 0.0, 1.0);\n" +
            "}\n" +
            "else if (settingBuffer[1] == 1) {\n" +
            "peakColor = vec4(0.0, 1.0, 0.0, 1.0);\n" +
            "}\n" +
            "else if (settingBuffer[1] == 2) {\n" +
            "peakColor = vec4(0.0, 0.0, 1.0, 1.0);\n" +
            "}\n" +
            "else if (settingBuffer[1] == 3) {\n" +
            "peakColor = vec4(1.0, 165.0 / 255.0, 0.0, 1.0);\n" +
            "}\n" +
            "else {\n" +
            "peakColor = vec4(1.0, 1.0, 1.0, 1.0);\n" +
            "}\n" +
            "vec2 unit0 = 1.0 / viewPortSize.xy;\n" +
            "vec4 newColor;\n" +
            "if (int(gl_FragCoord.x) == int(viewPortSize.x) - 1\n" +
            "|| int(gl_FragCoord.y) == int(viewPortSize.y) - 1\n" +
            "|| int(gl_FragCoord.x) == 0\n" +
            "|| int(gl_FragCoord.y) == 0) {\n" +
            "newColor = rgba;\n" +
            "}\n" +
            "else {\n" +
            "vec4 color;\n" +
            "float yAdd = 0.0;\n" +
            "vec3 adjColor;\n" +
            "adjColor = texture(inputTexture, vTextureCoord - unit0).rgb;\n" +
            "yAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + (0.0722 * adjColor.b)));\n" +
            "adjColor = texture(inputTexture, vec2(vTextureCoord.x, vTextureCoord.y - unit0.y)).rgb;\n" +
            "yAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + (0.0722 * adjColor.b)));\n" +
            "adjColor = texture(inputTexture, vec2(vTextureCoord.x + unit0.x, vTextureCoord.y - unit0.y)).rgb;\n" +
            "yAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + (0.0722 * adjColor.b)));\n" +
            "adjColor = texture(inputTexture, vec2(vTextureCoord.x - unit0.x, vTextureCoord.y)).rgb;\n" +
            "yAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + (0.0722 * adjColor.b)));\n" +
            "yAdd = yAdd + (8.0 * luma);\n" +
            "adjColor = texture(inputTexture, vec2(vTextureCoord.x + unit0.x, vTextureCoord.y)).rgb;\n" +
            "yAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + (0.0722 * adjColor.b)));\n" +
            "adjColor = texture(inputTexture, vec2(vTextureCoord.x - unit0.x, vTextureCoord.y + unit0.y)).rgb;\n" +
            "yAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + (0.0722 * adjColor.b)));\n" +
            "adjColor = texture(inputTexture, vec2(vTextureCoord.x, vTextureCoord.y + unit0.y)).rgb;\n" +
            "yAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + (0.0722 * adjColor.b)));\n" +
            "adjColor = texture(inputTexture, vec2(vTextureCoord.x + unit0.x, vTextureCoord.y + unit0.y)).rgb;\n" +
            "yAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + (0.0722 * adjColor.b)));\n" +
            "float peakSensitivity;\n" +
            "if (settingBuffer[2] == 0) {\n" +
            "peakSensitivity = 0.1;\n" +
            "}\n" +
            "else if (settingBuffer[2] == 1) {\n" +
            "peakSensitivity = 0.2;\n" +
            "}\n" +
            "else {\n" +
            "peakSensitivity = 0.3;\n" +
            "}\n" +
            "if (yAdd > peakSensitivity) {\n" +
            "newColor = peakColor;\n" +
            "}\n" +
            "else {\n" +
            "newColor = rgba;\n" +
            "}\n" +
            "}\n" +
            "return newColor;\n" +
            "}\n" +
            "vec4 singleColor(float luma, vec4 rgba) {\n" +
            "if (settingBuffer[0] == 0) {\n" +
            "rgba = vec4(rgba.r, 0.0, 0.0, rgba.a);\n" +
            "}\n" +
            "else if (settingBuffer[0] == 1) {\n" +
            "rgba = vec4(0.0, rgba.g, 0.0, rgba.a);\n" +
            "}\n" +
            "else if (settingBuffer[0] == 2) {\n" +
            "rgba = vec4(0.0, 0.0, rgba.b, rgba.a);\n" +
            "}\n" +
            "else if (settingBuffer[0] == 3) {\n" +
            "rgba = vec4(luma, luma, luma, rgba.a);\n" +
            "}\n" +
            "return rgba;\n" +
            "}\n" +
            "void main() {\n" +
            "vec4 src_rgba;\n" +
            "src_rgba.a = 1.0;\n" +
            "src_rgba.rgb = texture(inputTexture, vTextureCoord).rgb;\n" +
            "if (assistStatus != 0) {\n" +
            "float luma = (0.2126 * src_rgba.r) + (0.7152 * src_rgba.g) + (0.0722 * src_rgba.b);\n" +
            "if (assistStatus == assistStatusFalseColor) {\n" +
            "src_rgba = falseColor(luma, src_rgba);\n" +
            "}\n" +
            "else if (assistStatus == assistStatusZebra) {\n" +
            "src_rgba = zebra(luma, src_rgba);\n" +
            "}\n" +
            "else if (assistStatus == assistStatusPeak) {\n" +
            "src_rgba = peak(luma, src_rgba);\n" +
            "}\n" +
            "else if (assistStatus == assistStatusSingleColor) {\n" +
            "src_rgba = singleColor(luma, src_rgba);\n" +
            "}\n" +
            "}\n" +
            "fragColor = src_rgba;\n" +
            "}\n";

    ////////////////////////////////////////////////////////////////
    private final static int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * LutBeautyAssistDrawer.FLOAT_SIZE_BYTES;
    /**
     * Each vertex packs five floats (X, Y, Z, U, V), so the stride is 5 * 4 = 20 bytes. Positions
     * start at float 0 and UVs at float 3. These offsets are applied by moving the FloatBuffer
     * position before glVertexAttribPointer, not as byte offsets.
     */
    private final static int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    private final static int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
    /**
     * A full-screen clip-space quad in GL_TRIANGLE_STRIP order (bottom-left, bottom-right,
     * top-left, top-right). Its UVs span 0..1, so each pass samples the whole source texture.
     */
    private final float[] mTriangleVerticesData = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0.f, 0.0f, 0.0f,
            1.0f, -1.0f, 0.f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.f, 1.0f, 1.0f,
    };
    private final float[] mTextureVerticesData = {
            0.0f, 1.0f, 0.f, 0.0f, 0.0f,
            1.0f, 1.0f, 0.f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.f, 0.0f, 1.0f,
            1.0f, 0.0f, 0.f, 1.0f, 1.0f,
    };
    private float[] mMVPMatrix = new float[16];
    /**
     * draw replaces this with the caller's array on every call.
     */
    private float[] mSTMatrix = new float[16];

    /**
     * A direct, native-order copy of mTriangleVerticesData. With no vertex buffer bound, GL reads
     * vertex data from it at each glDrawArrays through the pointers set in init, so it must stay
     * alive while either program draws.
     */
    private FloatBuffer mTriangleVertices;
    private FloatBuffer mTextureVertices;
    /**
     * The texture name passed to init as texType. The LUT pass binds it as GL_TEXTURE_2D on unit
     * 0.
     */
    private int mSurfaceTextureID;

    /**
     * Selects the assist mode: 1 is false colour, 2 zebra, 3 peaking and 4 single colour. 0 and
     * any other value leave the colour unchanged, because no shader branch matches.
     */
    private int mAssistStatus;
    /**
     * Four integers whose meaning depends on mAssistStatus. For zebra, [0]..[1] and [2]..[3] are
     * luma ranges in percent, so 70 and 100 mark luma 0.70..1.00. For peak, [0] sets the
     * background (0 unchanged, 1 grey, 2 black), [1] the colour (0 red, 1 green, 2 blue, 3 (1,
     * 165/255, 0), else white) and [2] the threshold level. For single colour, values 0..2 in [0]
     * keep only red, green or blue, and 3 shows grey luma.
     */
    private int[] mSettingBuffer = new int[4];
    private int mInputTextureLocAssist;
    private int mAssistStatusLocAssist;
    private int mSettingBufferLocAssist;
    private int mViewPortSizeLocAssist;
    private int mRangeStatus;
    private int mFullRangesLocAssist;
    private int mColorsLocAssist;
    /**
     * setLutData compares this with mLastLutPath each frame. An external LUT is parsed and
     * uploaded only when the two differ, and the empty string means no external file.
     */
    private String mExtLutPath = "";
    private String mLastLutPath = "";
    /**
     * setBeautyFace sets this when any intensity changes, and updateBeautyFace clears it after
     * pushing the values to RenderManager.
     */
    private boolean mNeedUpdateIntensity;
    private boolean mUseInternalLut;
    /**
     * True once the false-colour ranges and colours have been sent to the assist program. Uniform
     * values persist in a program object, so they are sent only once; release clears the flag so a
     * recreated program receives them again.
     */
    private boolean mInitFCValues;

    /**
     * The size the two offscreen textures were last allocated with. draw reallocates them when the
     * process size differs, and release zeros these fields to force a reallocation.
     */
    private int mLastInputStreamWidth;
    private int mLastInputStreamHeight;

    private boolean mUseLut;
    public final static int LUT_3D_REC709_AVA = 30;
    public final static int LUT_3D_REC709_FADED = 31;
    public final static int LUT_3D_REC709_FUSION = 32;
    public final static int LUT_3D_REC709_LUCKY = 33;
    public final static int LUT_3D_REC709_TWEED = 34;
    /**
     * The requested internal LUT, where 0 means none. mLastLutEnum holds the one already in the 3D
     * texture, so setLutData uploads only when the two differ.
     */
    private int mLutEnum;
    private int mLastLutEnum;
    private int mProgramLut;
    private int mProgramAssist;
    private int mMVPMatrixLocLut;
    private int mSTMatrixLocLut;
    /**
     * Fixed attribute locations used by both shader sources and by init. The LUT and assist
     * programs use distinct slots, and init enables all four.
     */
    public static final int VERTEX_POSITION_LOC_LUT = 8;
    public static final int VERTEX_TEXTURE_LOC_LUT = 9;
    public static final int VERTEX_POSITION_LOC_ASSIST = 10;
    public static final int VERTEX_TEXTURE_LOC_ASSIST = 11;
    /**
     * The texture unit for the assist pass input, kept apart from unit 0 (the input frame) and
     * unit 1 (the LUT table).
     */
    private static final int ACTIVE_TEXTURE_ID_BEAUTY_OR_LUT_CONVERSION = 5;

    /**
     * The unit the 3D LUT is bound to during the LUT pass; setLutData also writes this number into
     * the devLutTable sampler.
     */
    public static final int ACTIVE_TEXTURE_ID_LUT_TABLE = 1;
    private int mDevLutTextureLocLut;
    private int mNeedLutConversionLocLut;
    /**
     * The 3D LUT texture; it gets its 3D parameters and storage only in uploadLutTexture.
     */
    private int mLutTableTextureID;
    /**
     * The LUT pass renders into this texture through mLutConvFrameBufferID; it is also
     * RenderManager's input.
     */
    private int mLutConvTextureID;
    private int mBeautyTextureID;
    private int mLutConvFrameBufferID;
    /**
     * The edge length N of the cubic LUT; mLutDataBuffer holds N*N*N RGB floats.
     */
    private int mLutOneDimSize;
    private ByteBuffer mLutDataBuffer;

    private static final int FLOAT_SIZE_BYTES = 4;

    private static final String TAG = "LutBeautyDrawer";

    //default false color ranges and colors
    public static final float[] FALSE_COLOR_RANGES_FULL = {0.0f,0.01f, 0.01f,0.015f, 0.015f,0.25f, 0.25f,0.29f,
            0.29f,0.37f, 0.37f,0.41f, 0.41f,0.47f, 0.47f,0.51f, 0.51f,0.591f, 0.591f,0.686f, 0.686f,0.79f,
            0.79f,0.89f, 0.89f,0.997f, 0.997f,1.0f};

    /**
     * FALSE_COLOR_RANGES_FULL holds 14 [low, high] luma pairs (28 floats) and FALSE_COLOR_VALUES
     * holds 14 RGBA colours (56 floats), matched by index. The ranges share endpoints, and the
     * shader takes the first match, so a boundary value falls in the lower band. For example, luma
     * 0.30 lies in pair 4 (0.29..0.37) and gets colour 4, grey 0.502, while luma 0.29 matches pair
     * 3 first. Alpha comes from the source pixel.
     */
    public static final float[] FALSE_COLOR_VALUES = {0.5019608f,0.0f,0.5019608f,1.0f, 0.0f,0.0f,1.0f,1.0f, 0.4117647f,0.4117647f,0.4117647f,1.0f, 0.6784314f,0.84705883f, 0.9019608f,1.0f,
            0.5019608f,0.5019608f,0.5019608f,1.0f, 0.0f,1.0f,0.0f,1.0f, 0.6627451f,0.6627451f,0.6627451f,1.0f,  1.0f,0.7529412f,0.79607844f,1.0f,
            0.6f,0.6f,0.0f,1.0f, 0.827451f, 0.827451f, 0.827451f,1.0f,  1.0f, 1.0f, 0.0f,1.0f, 1.0f, 1.0f,0.8f, 1.0f,
            1.0f, 0.64705884f,0.0f,1.0f, 1.0f, 0.0f, 0.0f, 1.0f};

    /**
     * True only after an external LUT file was parsed and uploaded. It gates needLutConversion on
     * the external path, so a failed parse renders with no LUT.
     */
    private boolean mUploadExternalLutSuccess;

    /**
     * draw calls RenderManager.process only while this is true and the manager reports mInited.
     */
    private boolean mBeautyEnabled;
    /**
     * Set once initBeautyFace has run, whether or not RenderManager.init returned 0. release
     * clears it.
     */
    private boolean mInitedRenderManager;
    private float mEyeIntensity;
    private float mCheekIntensity;
    private float mWhiteIntensity;
    private float mSmoothIntensity;

    private RenderManager mRenderManager;
    /**
     * Records whether the latest draw produced a beauty texture; both the assist pass and
     * getLutBeautyTextureId choose their source from it.
     */
    private boolean mProcessedByBeauty;

    private Context mContext;

    public LutBeautyAssistDrawer(Context context)
    {
        // Only the Context is kept here; GL objects are created in init, which needs a current GL
        // context.
        mContext = context;
    }

    public void init(int texType) {
        // Direct, native-order memory is what GL client-side vertex arrays read. position(0) after
        // put rewinds the buffer so reads start at the first vertex.
        mTriangleVertices = ByteBuffer.allocateDirect(mTriangleVerticesData.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVertices.put(mTriangleVerticesData).position(0);

        mTextureVertices = ByteBuffer.allocateDirect(mTextureVerticesData.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTextureVertices.put(mTextureVerticesData).position(0);

        Matrix.setIdentityM(mSTMatrix, 0);

        mProgramLut = GlUtil.createProgram(VERTEX_SHADER_LUT, FRAGMENT_SHADER_LUT);
        // If either program fails to build, init returns early, leaving the textures, the
        // framebuffer and the attribute pointers unset.
        if (mProgramLut == 0) {
            Log.e(TAG, "create programLut error");
            return;
        }

        mProgramAssist = GlUtil.createProgram(VERTEX_SHADER_ASSIST, FRAGMENT_SHADER_ASSIST);
        if (mProgramAssist == 0) {
            Log.e(TAG, "create programDisplay error");
            return;
        }

        // All three textures are generated at once. Only the two 2D targets get common parameters
        // here; the LUT texture gets its 3D parameters when data first arrives.
        int[] argTextureID = new int[3];
        GLES30.glGenTextures(3, argTextureID, 0);
        mLutTableTextureID = argTextureID[0];
        mLutConvTextureID = argTextureID[1];
        mBeautyTextureID = argTextureID[2];
        GlUtil.setCommonParasTexture2D(mLutConvTextureID);
        GlUtil.setCommonParasTexture2D(mBeautyTextureID);

        int[] argFrameBufferID = new int[1];
        GLES30.glGenFramebuffers(1, argFrameBufferID, 0);
        mLutConvFrameBufferID = argFrameBufferID[0];

        mMVPMatrixLocLut = GLES30.glGetUniformLocation(mProgramLut, "uMVPMatrix");
        mSTMatrixLocLut = GLES30.glGetUniformLocation(mProgramLut, "uSTMatrix");
        // devLutTable and needLutConversion are set on each frame by setLutData while this program
        // is in use.
        mDevLutTextureLocLut = GLES30.glGetUniformLocation(mProgramLut, "devLutTable");
        mNeedLutConversionLocLut = GLES30.glGetUniformLocation(mProgramLut, "needLutConversion");
        GlUtil.checkGlError("glGetUniformLocation for program lut");

        // With no buffer object bound, glVertexAttribPointer records the FloatBuffer from its
        // current position. The position must therefore be 0 for XYZ and 3 for UV before each
        // call.
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        GLES30.glVertexAttribPointer(LutBeautyAssistDrawer.VERTEX_POSITION_LOC_LUT, 3, GLES30.GL_FLOAT, false,
                LutBeautyAssistDrawer.TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtil.checkGlError("glVertexAttribPointer maPosition for program lut");
        mTriangleVertices.position(LutBeautyAssistDrawer.TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES30.glVertexAttribPointer(LutBeautyAssistDrawer.VERTEX_TEXTURE_LOC_LUT, 2, GLES30.GL_FLOAT, false,
                LutBeautyAssistDrawer.TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtil.checkGlError("glVertexAttribPointer maTextureHandle for program lut");
        GLES30.glEnableVertexAttribArray(LutBeautyAssistDrawer.VERTEX_POSITION_LOC_LUT);
        GLES30.glEnableVertexAttribArray(LutBeautyAssistDrawer.VERTEX_TEXTURE_LOC_LUT);
        GlUtil.checkGlError("glEnableVertexAttribArray VERTEX_POSITION_LOC_LUT and VERTEX_TEXTURE_LOC_LUT");

        // fullRanges and colors are uploaded once, in draw; the other assist uniforms are set on
        // every frame.
        mInputTextureLocAssist = GLES30.glGetUniformLocation(mProgramAssist, "inputTexture");
        mAssistStatusLocAssist = GLES30.glGetUniformLocation(mProgramAssist, "assistStatus");
        mSettingBufferLocAssist = GLES30.glGetUniformLocation(mProgramAssist, "settingBuffer");
        mViewPortSizeLocAssist = GLES30.glGetUniformLocation(mProgramAssist, "viewPortSize");
        mFullRangesLocAssist = GLES30.glGetUniformLocation(mProgramAssist, "fullRanges");
        mColorsLocAssist = GLES30.glGetUniformLocation(mProgramAssist, "colors");
        // Both programs read the same interleaved quad through their own attribute slots.
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        GLES30.glVertexAttribPointer(LutBeautyAssistDrawer.VERTEX_POSITION_LOC_ASSIST, 3, GLES30.GL_FLOAT, false,
                LutBeautyAssistDrawer.TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtil.checkGlError("glVertexAttribPointer maPosition for program assist");
        mTriangleVertices.position(LutBeautyAssistDrawer.TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES30.glVertexAttribPointer(LutBeautyAssistDrawer.VERTEX_TEXTURE_LOC_ASSIST, 2, GLES30.GL_FLOAT, false,
                LutBeautyAssistDrawer.TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtil.checkGlError("glVertexAttribPointer maTextureHandle for program assist");
        GLES30.glEnableVertexAttribArray(LutBeautyAssistDrawer.VERTEX_POSITION_LOC_ASSIST);
        GLES30.glEnableVertexAttribArray(LutBeautyAssistDrawer.VERTEX_TEXTURE_LOC_ASSIST);
        GlUtil.checkGlError("glEnableVertexAttribArray VERTEX_POSITION_LOC_ASSIST and VERTEX_TEXTURE_LOC_ASSIST");

        mSurfaceTextureID = texType;
    }

    /**
     * Fills the 3D LUT texture from mLutDataBuffer at size mLutOneDimSize. Callers must have
     * filled the buffer and set that size first.
     */
    private void uploadLutTexture() {
        Log.d(TAG, "uploadLutTexture");
        // Rewound so the upload reads from the first byte, whatever position the buffer was left
        // at.
        mLutDataBuffer.rewind();
        GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, mLutTableTextureID);
        // An alignment of 1 makes GL read the pixel rows tightly packed.
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
        // set the params for 3d texture
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        // Linear filtering on a 3D texture interpolates between the nearest lattice entries, so
        // colours between table points blend smoothly.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        // Clamping keeps coordinates at 0 or 1 on the edge entries instead of wrapping to the
        // opposite side.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_R, GLES30.GL_CLAMP_TO_EDGE);
        final int oneDimSize = mLutOneDimSize;
        // Float RGB data is stored as RGB16F with N*N*N texels. For N = 32 the source is
        // 32*32*32*3*4 = 393216 bytes.
        GLES30.glTexImage3D(GLES30.GL_TEXTURE_3D, 0, GLES30.GL_RGB16F, oneDimSize, oneDimSize, oneDimSize, 0,
                GLES30.GL_RGB, GLES30.GL_FLOAT, mLutDataBuffer);
        GlUtil.checkGlError("uploadLutTexture");
    }

    /**
     * Sets uniforms of the current program, so it must run while mProgramLut is in use; draw calls
     * it right after glUseProgram. It refreshes the 3D texture only when the selected LUT changes,
     * then binds the texture on unit 1 on every frame.
     */
    public void setLutData() {
        //lut
        if (mUseLut) {
            // The same RenderManager also serves beauty processing, so it is created here if the
            // LUT path needs it first.
            if (mRenderManager == null) {
                mRenderManager = new RenderManager();
            }
            if (mUseInternalLut) {
                if (mLutEnum != 0 && mLutEnum != mLastLutEnum) {
                    Log.d(TAG, "upload internal lut data");
                    // Internal LUTs are fixed at 32 per side: 32*32*32 = 32768 texels, times 3
                    // floats = 98304 floats, times 4 bytes = 393216 bytes, the capacity checked
                    // below.
                    mLutOneDimSize = 32;
                    if (mLutDataBuffer == null || mLutDataBuffer.capacity() != 98304 * 4) {
                        mLutDataBuffer = ByteBuffer.allocateDirect(98304*4);
                    }
                    mRenderManager.getLutData(true, mLutDataBuffer, mLutEnum, "");
                    uploadLutTexture();
                    // Recorded only after the upload, so later frames with the same enum skip the
                    // work.
                    mLastLutEnum = mLutEnum;
                }
            } else {
                // An empty path clears the success flag, so no stale external LUT is applied.
                if (mExtLutPath == "")
                    mUploadExternalLutSuccess = false;
                // mLastLutPath is set before parsing, so a file that fails to parse is not retried
                // on every frame until the path changes.
                if (mExtLutPath != "" && mExtLutPath != mLastLutPath) {
                    mUploadExternalLutSuccess = false;
                    mLastLutPath = mExtLutPath;

                    int lutParseResult = -1;
                    // A size of 0 or less skips parsing; lutParseResult then stays -1 and the
                    // failure branch below runs.
                    int lutSize = mRenderManager.getExternalLutSize(mExtLutPath);
                    if (lutSize > 0) {
                        mLutOneDimSize = lutSize;
                        // External tables take their size from the file. For N = 33 that is 33^3 =
                        // 35937 texels * 3 floats * 4 bytes = 431244 bytes.
                        if (mLutDataBuffer == null || mLutDataBuffer.capacity() != lutSize * lutSize * lutSize * 3 * 4) {
                            mLutDataBuffer = ByteBuffer.allocateDirect(lutSize * lutSize * lutSize * 3 * 4);
                        }
                        lutParseResult = mRenderManager.getLutData(false, mLutDataBuffer, -1, mExtLutPath);
                    }
                    if (lutParseResult == 0) {
                        Log.d(TAG, "upload external lut data, lutOneDimSize:"+mLutOneDimSize);
                        uploadLutTexture();
                        mUploadExternalLutSuccess = true;
                    } else {
                        Log.e(TAG, "parse lut file fail: " + mExtLutPath + "error: " + lutParseResult);
                    }
                }
            }
        }

        // Conversion is on when looks are enabled and either an internal enum other than 0 is
        // selected or an external upload succeeded. For example, useLut true, internal false and a
        // failed parse give 0, so the shader outputs the input colour unchanged.
        int needLutConversion = (mUseLut
                && ((mUseInternalLut && (mLutEnum != 0)) || mUploadExternalLutSuccess ))? 1 : 0;

        // transfer the parameters to the shader
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ACTIVE_TEXTURE_ID_LUT_TABLE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, mLutTableTextureID);
        GLES30.glUniform1i(mNeedLutConversionLocLut, needLutConversion);
        GLES30.glUniform1i(mDevLutTextureLocLut, ACTIVE_TEXTURE_ID_LUT_TABLE);
        GlUtil.checkGlError("LutBeautyAssistDrawer after set lut data 3d texture: ");
    }

    /**
     * Runs the LUT pass at process size, then optional beauty processing, then the assist pass at
     * display size. stMatrix is stored but the LUT shader does not apply it.
     */
    public void draw(int processWidth, int processHeight, int displayWidth, int displayHeight, float[] stMatrix) {
        mSTMatrix = stMatrix;
        // Both offscreen textures follow the process size. Going from 1920x1080 to 3840x2160
        // reallocates both once, and later frames at that size skip this.
        if (processWidth != mLastInputStreamWidth || processHeight != mLastInputStreamHeight) {
            GlUtil.setWidthHeightTexture2D(mLutConvTextureID, processWidth, processHeight);
            GlUtil.setWidthHeightTexture2D(mBeautyTextureID, processWidth, processHeight);
            mLastInputStreamWidth = processWidth;
            mLastInputStreamHeight = processHeight;
        }

        // Runs before the passes, so RenderManager is initialised and has current intensities
        // before process is called.
        updateBeautyFace(processWidth, processHeight);

        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mLutConvFrameBufferID);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, mLutConvTextureID, 0);

        // If the framebuffer is incomplete, nothing is drawn this frame, not even the display
        // pass, and mProcessedByBeauty keeps its previous value.
        if (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            //render to mLutConvTextureID through mLutConvFrameBufferID
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
            GLES30.glUseProgram(mProgramLut);

            // Unit 0 is what the sTexture sampler reads by default.
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mSurfaceTextureID);
            setLutData();
            // The offscreen pass covers the full process size, matching the size the target
            // texture was allocated with.
            GLES30.glViewport(0, 0, processWidth, processHeight);
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
            GlUtil.checkGlError("glDrawArrays for program lut");

            // Unbinding the input and the LUT after the draw leaves units 0 and 1 empty for
            // RenderManager and the next pass.
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ACTIVE_TEXTURE_ID_LUT_TABLE);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, 0);

            //unbind frame buffer
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            GLES30.glUseProgram(0);
            GlUtil.checkGlError("glBindTexture 0 for program lut");

            if (mBeautyEnabled && mRenderManager != null && mRenderManager.mInited) {
                // RenderManager reads the LUT output and writes mBeautyTextureID. A false return
                // falls back to the LUT output for this frame.
                if (mRenderManager.process(mLutConvTextureID, mBeautyTextureID, processWidth, processHeight, BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_270)) {
                    mProcessedByBeauty = true;
                } else {
                    Log.e(TAG, "renderManager process error");
                    mProcessedByBeauty = false;
                }
            } else {
                mProcessedByBeauty = false;
            }

            // The default framebuffer is bound again after RenderManager.process, so the assist
            // pass draws to it.
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            GlUtil.checkGlError("glBindFramebuffer 0 for program 2");

            //assist
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
            GLES30.glUseProgram(mProgramAssist);

            // The source is the beauty output when processing succeeded, otherwise the LUT pass
            // output.
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ACTIVE_TEXTURE_ID_BEAUTY_OR_LUT_CONVERSION);
            if (mProcessedByBeauty)
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mBeautyTextureID);
            else
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mLutConvTextureID);
            GLES30.glUniform1i(mInputTextureLocAssist, ACTIVE_TEXTURE_ID_BEAUTY_OR_LUT_CONVERSION);
            GLES30.glUniform1i(mAssistStatusLocAssist, mAssistStatus);
            GLES30.glUniform1iv(mSettingBufferLocAssist, 4, mSettingBuffer, 0);
            // viewPortSize in display pixels lets peak step one pixel (1/width, 1/height) in
            // texture space and detect border pixels.
            GLES30.glUniform2f(mViewPortSizeLocAssist, displayWidth, displayHeight);

            // These arrays are sent only on the first frame after init or release, since the
            // program keeps their values.
            if (!mInitFCValues) {
                GLES30.glUniform1fv(mFullRangesLocAssist, 28, FALSE_COLOR_RANGES_FULL, 0);
                GLES30.glUniform1fv(mColorsLocAssist, 56, FALSE_COLOR_VALUES, 0);
                mInitFCValues = true;
            }

            GlUtil.checkGlError("glUniform for program assist");

            // The final pass fills the display size, which may differ from the process size; the
            // full-screen UVs scale the source to fit.
            GLES30.glViewport(0, 0, displayWidth, displayHeight);
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);

            GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ACTIVE_TEXTURE_ID_BEAUTY_OR_LUT_CONVERSION);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            GLES30.glUseProgram(0);
            GlUtil.checkGlError("glBindTexture 0 for program assist");
        } else{
            Log.e(TAG, "check framebuffer status not ok, so return");
            return;
        }
    }

    /**
     * Returns the texture holding the latest processed frame, using the same choice as the assist
     * pass. Before the first successful draw this is the LUT output texture.
     */
    public int getLutBeautyTextureId() {
        return mProcessedByBeauty ? mBeautyTextureID : mLutConvTextureID;
    }

    /**
     * Must run with the same GL context current. Handles become -1 so that the later > 0 checks
     * skip them, and the cached LUT, size and false-colour state are reset so that init followed
     * by draw re-uploads everything.
     */
    public void release() {
        if (mProgramLut != 0) {
            GLES30.glDeleteProgram(mProgramLut);
            mProgramLut = -1;
        }
        if (mProgramAssist != 0) {
            GLES30.glDeleteProgram(mProgramAssist);
            mProgramAssist = -1;
        }
        if (mLutTableTextureID > 0) {
            int[] argTextureID = new int[1];
            argTextureID[0] = mLutTableTextureID;
            GLES30.glDeleteTextures(1, argTextureID, 0);
            mLutTableTextureID = -1;
        }
        if (mLutConvTextureID > 0) {
            int[] argTextureID = new int[1];
            argTextureID[0] = mLutConvTextureID;
            GLES30.glDeleteTextures(1, argTextureID, 0);
            mLutConvTextureID = -1;
        }
        if (mBeautyTextureID > 0) {
            int[] argTextureID = new int[1];
            argTextureID[0] = mBeautyTextureID;
            GLES30.glDeleteTextures(1, argTextureID, 0);
            mBeautyTextureID = -1;
        }

        if (mLutConvFrameBufferID > 0) {
            int[] argFrameBufferID = new int[1];
            argFrameBufferID[0] = mLutConvFrameBufferID;
            GLES30.glDeleteFramebuffers(1, argFrameBufferID, 0);
            mLutConvFrameBufferID = -1;
        }

        // The manager is released only if initBeautyFace ran; clearing the flag lets the next
        // enabled frame initialise it again.
        if (mInitedRenderManager) {
            mRenderManager.release();
            mInitedRenderManager = false;
        }

        mInitFCValues = false;
        mLutDataBuffer = null;
        // Resetting to 0 makes any internal enum other than 0 differ on the next setLutData,
        // forcing an upload into the new texture.
        mLastLutEnum = 0;
        mLastLutPath = "";
        mLastInputStreamWidth = 0;
        mLastInputStreamHeight = 0;
    }

    /**
     * Builds the external LUT path from the app's LUT directory and lutFileName under a lock, then
     * stores the look settings for setLutData to apply on the next draw.
     */
    public void setLutStatus(boolean useLut, boolean useInternalLut, int lutEnum, boolean lutOff, String lutFileName) {
        synchronized (this) {
            String lutFilePath = FileUtils.getLutFileDir(mContext) + "//" +lutFileName;
            Log.i(TAG, " set looks url "+lutFilePath);
            setLookStatus(useLut,useInternalLut,lutEnum,lutFilePath);
        }
    }

    /**
     * Keeps the internal and external choices exclusive and clears the other side's cache.
     * Switching internal 31, then external, then back to 31 uploads again, because mLastLutEnum
     * was reset to 0.
     */
    private void setLookStatus(boolean useLut, boolean useInternalLut, int lutEnum, String lutFilePath) {
        mUseLut = useLut;
        mUseInternalLut = useInternalLut;
        mLutEnum = lutEnum;
        mExtLutPath = lutFilePath;
        if (mUseInternalLut) {
            mExtLutPath = "";//when using internal lut, reset lut path to ""
            mLastLutPath = "";
            mUploadExternalLutSuccess = false;
        } else {
            mLutEnum = 0;//when using external lut, reset internal lut enum value to 0
            mLastLutEnum = 0;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    private void initBeautyFace(int inputWidth, int inputHeight) {
        // A one-shot set-up guarded by mInitedRenderManager. It initialises RenderManager with
        // model and licence resources, and on success applies input size, beauty and reshape
        // resources and the stored intensities. Failures are only logged.
        if (!mInitedRenderManager) {
            Log.i(TAG, "init bef");
            ResourceHelper.init(mContext);
            if (mRenderManager == null) {
                mRenderManager = new RenderManager();
            }
            // A non-zero return skips all the configuration below, but the flag is still set at
            // the end, so init is not attempted again until release.
            int ret = mRenderManager.init(mContext, ResourceHelper.getModelDir(), ResourceHelper.getLicensePath("zcam_20191220_20220118_com.nordevik.eserials_v2.6.0.licbag"));
            if (ret != 0) {
                Log.e(TAG, "rendermanager init fail: " + ret);
            } else {
                ret = mRenderManager.setInputSize(inputWidth, inputHeight);
                if (ret != 0)
                    Log.e(TAG, "rendermanager setInputSize fail");
                if (!mRenderManager.setBeauty(ResourceHelper.getBeautyResources()[0].getAbsolutePath()))
                    Log.e(TAG, "rendermanager setBeauty fail");
                if (!mRenderManager.setReshape(ResourceHelper.getReshapeResource()[0].getAbsolutePath()))
                    Log.e(TAG, "rendermanager setReshape fail");
                // Ids 1 and 2 receive mWhiteIntensity and mSmoothIntensity. Only the second call's
                // result is checked.
                mRenderManager.updateIntensity(1, mWhiteIntensity);
                if (!mRenderManager.updateIntensity(2, mSmoothIntensity))
                    Log.e(TAG, "rendermanager updateIntensity fail");
                if (!mRenderManager.updateReshape(mCheekIntensity, mEyeIntensity))
                    Log.e(TAG, "rendermanager updateReshape fail");
            }
            // The resource paths are logged on every attempt, whether or not init succeeded.
            Log.i(TAG, "modelDir: " + ResourceHelper.getModelDir());
            Log.i(TAG, "licensePath: " + ResourceHelper.getLicensePath("zcam_20191220_20220118_com.nordevik.eserials_v2.6.0.licbag"));
            Log.i(TAG, "getBeautyResources: " + ResourceHelper.getBeautyResources()[0].getAbsolutePath());
            Log.i(TAG, "getReshapeResource: " + ResourceHelper.getReshapeResource()[0].getAbsolutePath());
            mInitedRenderManager = true;
        }
    }

    /**
     * Called from draw. It initialises beauty once when enabled, then pushes changed intensities
     * to RenderManager only while mNeedUpdateIntensity is set.
     */
    public void updateBeautyFace(int inputWidth, int inputHeight) {
        if (mBeautyEnabled)
            initBeautyFace(inputWidth, inputHeight);
        if (mBeautyEnabled && mInitedRenderManager && mNeedUpdateIntensity) {
            mRenderManager.updateIntensity(1, mWhiteIntensity);
            mRenderManager.updateIntensity(2, mSmoothIntensity);
            mRenderManager.updateReshape(mCheekIntensity, mEyeIntensity);
            // The flag is cleared under the same lock setBeautyFace uses. A change that arrives
            // between the pushes above and this line is still cleared, and it is applied only
            // after the next change.
            synchronized (this) {
                mNeedUpdateIntensity = false;
            }
        }
    }

    /**
     * Stores the beauty switch and intensities under a lock; draw applies them later.
     */
    public void setBeautyFace(boolean isBeautyEnable, float eyeEnlargeIntensity, float cheekThinningIntensity,
                              float colorIntensity, float blurIntensity) {
        synchronized (this) {
            mBeautyEnabled = isBeautyEnable;
            // The intensities are updated and flagged only when beauty is on and at least one
            // value differs. Calls with beauty off change only mBeautyEnabled.
            if (mBeautyEnabled &&
                    (mWhiteIntensity != colorIntensity || mSmoothIntensity != blurIntensity ||
                    mCheekIntensity != cheekThinningIntensity || mEyeIntensity != eyeEnlargeIntensity)) {
                mWhiteIntensity = colorIntensity;
                mSmoothIntensity = blurIntensity;
                mCheekIntensity = cheekThinningIntensity;
                mEyeIntensity = eyeEnlargeIntensity;
                mNeedUpdateIntensity = true;
            }
        }
    }
}
