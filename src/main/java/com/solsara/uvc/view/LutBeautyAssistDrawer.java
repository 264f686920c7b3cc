/*
 * Renders camera frames from an external OES texture through an optional 3D colour lookup table
 * into an offscreen 2D texture, and can also run a face-beauty pass through RenderManager into a
 * second texture. init must run first with a current GL context: it compiles the LUT and assist
 * programs, creates the LUT table texture, the conversion texture and its framebuffer, and binds
 * fullscreen-quad attributes. Each draw resizes the targets when the input size changes, applies
 * pending beauty settings, and renders the camera texture into the conversion texture, sampling
 * the LUT from texture unit 1. The setters synchronized on this only record flags, paths and
 * intensities, and the GL work for them happens on the next draw or doBeauty.
 * getLutBeautyTextureId then picks the beauty texture if the last doBeauty succeeded, or else the
 * conversion texture.
 */
package com.solsara.uvc.view;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import com.solsara.uvc.gles.GlUtil;
import com.solsara.uvc.utils.FileUtils;
import com.otaliastudios.cameraview.preview.beautyface.BytedEffectConstants;
import com.otaliastudios.cameraview.preview.beautyface.RenderManager;
import com.otaliastudios.cameraview.preview.beautyface.ResourceHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Holds GL object names, uniform locations and pending LUT and beauty settings for one GL context,
 * so every method except the constructor and the setters must run on the thread that owns that
 * context.
 */
public class LutBeautyAssistDrawer {
    private static final String TAG = "LutBeautyDrawer";

    // 美颜-滤镜处理相关
    private float mWhiteIntensity;
    /**
     * Together with mWhiteIntensity, these hold the last beauty values accepted by setBeautyFace;
     * a new call marks an update only when at least one of the four differs from these.
     */
    private float mSmoothIntensity;
    private float mCheekIntensity;
    private float mEyeIntensity;

    private Context mContext;
    private RenderManager mRenderManager;
    /**
     * Set under the lock by setBeautyFace and cleared by updateBeautyFace once the four
     * intensities have been pushed to RenderManager, so each change is sent once rather than every
     * frame.
     */
    private boolean mNeedUpdateIntensity;
    private boolean mBeautyEnabled = false;
    /**
     * Becomes true after the first initBeautyFace attempt whatever RenderManager.init returned, so
     * initialisation is not retried each frame; release clears it so the next enabled frame
     * initialises again.
     */
    private boolean mInitedRenderManager = false;
    /**
     * Outcome of the latest doBeauty; getLutBeautyTextureId uses it to choose between the beauty
     * output and the LUT conversion output.
     */
    private boolean mProcessedByBeauty = false;
    /**
     * Supplied as inputTextureId to init, written by RenderManager.process and deleted by release,
     * so this class takes ownership of it.
     */
    private int mBeautyTextureID;

    /**
     * Length of a float in bytes.
     */
    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Identifies the 'Position' attribute in the vertex shader.
     */
    public static final int VERTEX_POSITION_LOC_LUT = 8;
    /**
     * Identifies the 'Texture Coordinate' attribute in the vertex shader.
     */
    public static final int VERTEX_TEXTURE_LOC_LUT = 9;
    /**
     * Identifies the 'Position' attribute in the vertex shader.
     */
    public static final int VERTEX_POSITION_LOC_ASSIST = 10;
    /**
     * Identifies the 'Texture Coordinate' attribute in the vertex shader.
     */
    public static final int VERTEX_TEXTURE_LOC_ASSIST = 11;

    /**
     * Offsets and stride in bytes of a vertex to include position and texture.
     */
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Counted in floats, not bytes: FloatBuffer.position(3) makes the UV attribute pointer start
     * at the fourth float (U) of the first vertex.
     */
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
    /**
     * Each vertex is five floats (X, Y, Z, U, V), so consecutive vertices start 5 × 4 = 20 bytes
     * apart for both the position and UV pointers.
     */
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;

    private FloatBuffer mTriangleVertices;
    private FloatBuffer mTextureVertices;
    /**
     * Fullscreen quad in clip space, in GL_TRIANGLE_STRIP order: bottom-left, bottom-right,
     * top-left, top-right. UV (0,0) sits at the bottom-left, so texture rows are drawn without a
     * vertical flip.
     */
    private final float[] mTriangleVerticesData = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };
    /**
     * Positions span 0..1 with Y reversed against the UV column; init copies this into
     * mTextureVertices the same way as the triangle data.
     */
    private final float[] mTextureVerticesData = {
            // X, Y, Z, U, V
            0.f, 1.f, 0, 0.f, 0.f,
            1.f, 1.f, 0, 1.f, 0.f,
            0.f, 0.f, 0, 0.f, 1.f,
            1.f, 0.f, 0, 1.f, 1.f,
    };
    /**
     * mSTMatrix starts as identity in init; draw then keeps a reference to the caller's array
     * instead of copying it.
     */
    private float[] mMVPMatrix = new float[16];
    private float[] mSTMatrix = new float[16];

    int mProgramTrans;
    private int mTransPositionLoc;
    private int mTransTexCoordinateLoc;
    private int mTransTexUniformLoc;


    /**
     * Four ints for the assist shader's settingBuffer. Zebra reads [0..1] and [2..3] as percent
     * luma ranges, e.g. 70 and 100 cover luma 0.70 to 1.00. Peaking reads [0] as the background (0
     * original, 1 grey, 2 black), [1] as the edge colour (0 red, 1 green, 2 blue, 3 orange, else
     * white) and [2] as the threshold (0 → 0.1, 1 → 0.2, else 0.3). Single-colour reads [0] as 0
     * red, 1 green, 2 blue or 3 grey.
     */
    private int[] mSettingBuffer = new int[4];
    /**
     * Matches the assist shader's constants: 0 shows the input as is, 1 false colour, 2 zebra, 3
     * peaking, 4 single colour; any other value falls through to the unchanged input.
     */
    private int mAssistStatus = 0;
    /**
     * The input size the conversion and beauty textures were last sized to; both start at 0 and
     * are reset by release, so the first draw after init always allocates storage.
     */
    private int mLastInputStreamWidth;
    private int mLastInputStreamHeight;
    /**
     * Chooses between a built-in table selected by mLutEnum and a table parsed from the file at
     * mExtLutPath.
     */
    private boolean mUseInternalLut = false;
    /**
     * Zero means no internal table, which disables conversion in internal mode; any other value is
     * passed straight to RenderManager.getLutData.
     */
    private int mLutEnum;
    private int mLutTableTextureID;
    private int mLutConvTextureID;
    private int mLutConvFrameBufferID;
    int mTransTextureID;
    int mTransFrameBufferID;
    private int mSurfaceTextureID;
    private int mProgramLut;
    private int mProgramAssist;
    /**
     * Direct buffer holding N³ RGB float texels (N × N × N × 3 × 4 bytes); it is reused while its
     * capacity matches and reallocated when N changes.
     */
    private ByteBuffer mLutDataBuffer;
    private boolean mUseLut = false;
    /**
     * mLastLutEnum and mLastLutPath record what setLutData last loaded, so an unchanged selection
     * is not parsed or uploaded again each frame.
     */
    private int mLastLutEnum;
    private String mExtLutPath = "";
    private String mLastLutPath = "";
    /**
     * True only after the current external file was parsed and uploaded; it is one of the
     * conditions for needLutConversion in external mode.
     */
    private boolean mUploadExternalLutSuccess;
    private boolean mInitFCValues;
    /**
     * Edge length N of the N × N × N table: 32 for internal tables, or the size RenderManager
     * reports for an external file.
     */
    private int mLutOneDimSize;

    /**
     * The LUT table is a 3D texture, sampled in the LUT fragment shader by the clamped RGB value
     * used as a 3D coordinate.
     */
    private int TEX_TARGET = GLES30.GL_TEXTURE_3D;


    private static final int ACTIVE_TEXTURE_ID_BEAUTY_OR_LUT_CONVERSION = 5;
    // Texture unit of the uploaded lut table.
    public static final int ACTIVE_TEXTURE_ID_LUT_TABLE = 1;

    /**
     * Uniform locations in mProgramLut, looked up once in init; needLutConversion and devLutTable
     * are set on every frame by setLutData.
     */
    private int mMVPMatrixLocLut;
    private int mSTMatrixLocLut;
    private int mNeedLutConversionLocLut;
    // Location of the lut table sampler.
    private int mDevLutTextureLocLut;
    // Locations for assist data
    private int mInputTextureLocAssist;
    /**
     * Uniform locations in mProgramAssist matching the assist fragment shader's assistStatus,
     * settingBuffer, viewPortSize, fullRanges and colors.
     */
    private int mAssistStatusLocAssist;
    private int mSettingBufferLocAssist;
    private int mViewPortSizeLocAssist;
    private int mRangeStatus;
    private int mFullRangesLocAssist;
    private int mColorsLocAssist;

    /**
     * GLES 2 style pass-through program that copies the external camera texture unchanged; init
     * compiles it into mProgramTrans.
     */
    private static final String CAMERA_INPUT_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "\ttextureCoordinate = inputTextureCoordinate.xy;\n" +
            "\tgl_Position = position;\n" +
            "}";

    private static final String CAMERA_INPUT_FRAGMENT_SHADER_OES = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Names looked up in mProgramTrans with glGetAttribLocation or glGetUniformLocation; they must
     * match the identifiers in the two pass-through shader strings above.
     */
    private static final String POSITION_COORDINATE = "position";
    private static final String TEXTURE_COORDINATE = "inputTextureCoordinate";
    private static final String TEXTURE_UNIFORM = "inputImageTexture";


    /**
     * Attribute locations 8 and 9 are fixed in the shader because init calls glVertexAttribPointer
     * with VERTEX_POSITION_LOC_LUT and VERTEX_TEXTURE_LOC_LUT directly without querying them.
     * Positions pass through untouched, so uMVPMatrix and uSTMatrix do not change the output
     * geometry.
     */
    public static final String VERTEX_SHADER_LUT = "" +
            "#version 300 es\n" +
            "precision mediump float;\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "layout(location = 8) in vec4 aPosition;\n" +
            "layout(location = 9) in vec4 aTextureCoord;\n" +
            "out vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = aTextureCoord.xy;\n" +
            "}\n";

    /**
     * Reads the camera pixel and forces alpha to 1. When needLutConversion is 1 it clamps red and
     * green to 0..1 and blue to 0.02..0.98, then uses the RGB value as a 3D coordinate into
     * devLutTable. For example, a pixel (0.5, 0.2, 1.0) is looked up at (0.5, 0.2, 0.98). sTexture
     * is never set by this class, so it keeps GL's default of unit 0, where draw binds the camera
     * texture.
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
                    "uniform samplerExternalOES sTexture;\n" +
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

    /**
     * Locations 10 and 11 differ from the LUT program's 8 and 9, so init can enable both attribute
     * pairs at once. The assist fragment shader computes Rec. 709 luma (0.2126 R + 0.7152 G +
     * 0.0722 B) and branches on assistStatus. Zebra draws diagonal stripes three pixels wide in
     * every twenty: white on the first luma range and black on the second. Peaking sums 8 × luma
     * minus the luma of the eight neighbours and paints peakColor where this exceeds the
     * threshold, leaving the one-pixel border unchanged.
     */
    public static final String VERTEX_SHADER_ASSIST =
            "#version 300 es\n" +
                    "precision mediump float;\n" +
                    "layout(location = 10) in vec4 aPosition;\n" +
                    "layout(location = 11) in vec4 aTextureCoord;\n" +
                    "out vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    "    gl_Position = aPosition;\n" +
                    "    vTextureCoord.xy = aTextureCoord.xy;\n" +
                    "}\n";

    // rangeStatus 可能多余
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
                    "if (settingBuffer[0] == 0) {\n" + // keep original color
                    "rgba = rgba;\n" +
                    "}\n" +
                    "else if (settingBuffer[0] == 1) {\n" + // gray_peak
                    "rgba = vec4(luma, luma, luma, rgba.a);\n" +
                    "}\n" +
                    "else if (settingBuffer[0] == 2) {\n" + // black_peak
                    "rgba = vec4(0.0, 0.0, 0.0, 1.0);\n" +
                    "}\n" +
                    "vec4 peakColor;\n" +
                    "if (settingBuffer[1] == 0) {\n" +
                    "peakColor = vec4(1.0, 0.0, 0.0, 1.0);\n" +         // red
                    "}\n" +
                    "else if (settingBuffer[1] == 1) {\n" +
                    "peakColor = vec4(0.0, 1.0, 0.0, 1.0);\n" +        // green
                    "}\n" +
                    "else if (settingBuffer[1] == 2) {\n" +
                    "peakColor = vec4(0.0, 0.0, 1.0, 1.0);\n" +        // blue
                    "}\n" +
                    "else if (settingBuffer[1] == 3) {\n" +
                    "peakColor = vec4(1.0, 165.0 / 255.0, 0.0, 1.0);\n" +        // orange
                    "}\n" +
                    "else {\n" +
                    "peakColor = vec4(1.0, 1.0, 1.0, 1.0);\n" +        // white default, normal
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
                    "if (yAdd > peakSensitivity) {\n" + // peak threshold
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

    public static final int LUT_3D_REC709_AVA = 30;
    public static final int LUT_3D_REC709_FADED = 31;
    public static final int LUT_3D_REC709_FUSION = 32;
    public static final int LUT_3D_REC709_LUCKY = 33;
    public static final int LUT_3D_REC709_TWEED = 34;

    /**
     * Fourteen [low, high] luma pairs (28 floats, the size of fullRanges). The shader takes the
     * first pair that contains the luma, so a shared bound such as 0.25 goes to the earlier pair
     * [0.015, 0.25].
     */
    public static final float[] FALSE_COLOR_RANGES_FULL = {
            0.0f, 0.01f,
            0.01f, 0.015f,
            0.015f, 0.25f,
            0.25f, 0.29f,
            0.29f, 0.37f,
            0.37f, 0.41f,
            0.41f, 0.47f,
            0.47f, 0.51f,
            0.51f, 0.591f,
            0.591f, 0.686f,
            0.686f, 0.79f,
            0.79f, 0.89f,
            0.89f, 0.997f,
            0.997f, 1.0f
    };
    /**
     * Fourteen RGBA entries (56 floats, the size of colors), one for each range pair in the same
     * order. For example, luma 0.45 lies in the seventh pair [0.41, 0.47] and so gets the seventh
     * colour, grey 0.66.
     */
    public static final float[] FALSE_COLOR_VALUES = {
            0.5019608f, 0f, 0.5019608f, 1f,                             //purple
            0f, 0f, 1f, 1f,                                             //blue
            0.4117647f, 0.4117647f, 0.4117647f, 1f,                     //gray
            0.6784314f, 0.84705883f, 0.9019608f, 1f,                    //very light blue
            0.5019608f, 0.5019608f, 0.5019608f, 1f,                     //gray
            0f, 1f, 0f, 1f,                                             //green
            0.6627451f, 0.6627451f, 0.6627451f, 1f,                     //gray
            1f, 0.7529412f, 0.79607844f, 1f,                            //light pink
            0.6f, 0.6f, 0f, 1f,                                         //dark yellow
            0.827451f, 0.827451f, 0.827451f, 1f,                        //gray
            1f, 1f, 0f, 1f,                                             //yellow
            1f, 1f, 0.8f, 1f,                                           //very light yellow
            1f, 0.64705884f, 0f, 1f,                                    //orange
            1f, 0f, 0f, 1f};                                            //red


    /**
     * The same four clip-space corners as the X,Y columns of mTriangleVerticesData, in
     * triangle-strip order, without depth or UV.
     */
    public static final float CUBE[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Only keeps the context for resource and file paths; no GL call is made here, so construction
     * needs no current GL context.
     */
    public LutBeautyAssistDrawer(Context context) {
        mContext = context;
    }

    /**
     * Needs a current GL context. If either program fails to compile it logs and returns early,
     * leaving every later texture, framebuffer and location at zero. Attribute pointers refer to
     * client-side memory in mTriangleVertices, so that buffer has to stay alive as long as the
     * programs draw.
     */
    public void init(int surfaceTextureId, int inputTextureId) {
        mTriangleVertices = ByteBuffer.allocateDirect(
                mTriangleVerticesData.length * FLOAT_SIZE_BYTES).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end of the data; moving it back to 0 lets later reads
        // start at the first vertex.
        mTriangleVertices.put(mTriangleVerticesData).position(0);
        mTextureVertices = ByteBuffer.allocateDirect(
                mTextureVerticesData.length * FLOAT_SIZE_BYTES).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        mTextureVertices.put(mTextureVerticesData).position(0);
        // set STMatrix to identity
        Matrix.setIdentityM(mSTMatrix, 0);

        mProgramLut = GlUtil.createProgram(VERTEX_SHADER_LUT, FRAGMENT_SHADER_LUT);
        if (mProgramLut == 0) {
            Log.e(TAG, "create programLut error");
            return;
        }

        mProgramAssist = GlUtil.createProgram(VERTEX_SHADER_ASSIST, FRAGMENT_SHADER_ASSIST);
        if (mProgramAssist == 0) {
            Log.e(TAG, "create programDisplay error");
            return;
        }

        // The first two generated names become the LUT table and conversion textures; the beauty
        // texture is not generated here but taken from the caller.
        int[] textures = new int[3];
        GLES30.glGenTextures(3, textures, 0);
        mLutTableTextureID = textures[0];
        mLutConvTextureID = textures[1];
        mBeautyTextureID = inputTextureId;

        // config lut conversion texture
        GlUtil.setCommonParasTexture2D(mLutConvTextureID);
        GlUtil.setCommonParasTexture2D(mBeautyTextureID);

        int[] framebuffer = new int[1];
        GLES30.glGenFramebuffers(1, framebuffer, 0);
        mLutConvFrameBufferID = framebuffer[0];

        // config lut
        mMVPMatrixLocLut = GLES30.glGetUniformLocation(mProgramLut, "uMVPMatrix");
        mSTMatrixLocLut = GLES30.glGetUniformLocation(mProgramLut, "uSTMatrix");
        mDevLutTextureLocLut = GLES30.glGetUniformLocation(mProgramLut, "devLutTable");
        mNeedLutConversionLocLut = GLES30.glGetUniformLocation(mProgramLut, "needLutConversion");
        GlUtil.checkGlError("glGetUniformLocation for program lut");
        // glVertexAttribPointer starts reading at the buffer's current position, so the position
        // is set to 0 for XYZ and then to 3 for UV before each call.
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        GLES30.glVertexAttribPointer(VERTEX_POSITION_LOC_LUT, 3, GLES30.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtil.checkGlError("glVertexAttribPointer maPosition for program lut");
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES30.glVertexAttribPointer(VERTEX_TEXTURE_LOC_LUT, 2, GLES30.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtil.checkGlError("glVertexAttribPointer maTextureHandle for program lut");
        GLES30.glEnableVertexAttribArray(VERTEX_POSITION_LOC_LUT);
        GLES30.glEnableVertexAttribArray(VERTEX_TEXTURE_LOC_LUT);
        GlUtil.checkGlError("glEnableVertexAttribArray VERTEX_POSITION_LOC_LUT and VERTEX_TEXTURE_LOC_LUT");

        // config assist
        // config shader
        mInputTextureLocAssist = GLES30.glGetUniformLocation(mProgramAssist, "inputTexture");
        mAssistStatusLocAssist = GLES30.glGetUniformLocation(mProgramAssist, "assistStatus");
        mSettingBufferLocAssist = GLES30.glGetUniformLocation(mProgramAssist, "settingBuffer");
        mViewPortSizeLocAssist = GLES30.glGetUniformLocation(mProgramAssist, "viewPortSize");
        mFullRangesLocAssist = GLES30.glGetUniformLocation(mProgramAssist, "fullRanges");
        mColorsLocAssist = GLES30.glGetUniformLocation(mProgramAssist, "colors");
        // The shared vertex buffer was left at position 3 by the LUT setup, so it is moved back to
        // 0 before the assist position pointer is set.
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        GLES30.glVertexAttribPointer(VERTEX_POSITION_LOC_ASSIST, 3, GLES30.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtil.checkGlError("glVertexAttribPointer maPosition for program assist");
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES30.glVertexAttribPointer(VERTEX_TEXTURE_LOC_ASSIST, 2, GLES30.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtil.checkGlError("glVertexAttribPointer maTextureHandle for program assist");
        GLES30.glEnableVertexAttribArray(VERTEX_POSITION_LOC_ASSIST);
        GLES30.glEnableVertexAttribArray(VERTEX_TEXTURE_LOC_ASSIST);
        GlUtil.checkGlError("glEnableVertexAttribArray VERTEX_POSITION_LOC_ASSIST and VERTEX_TEXTURE_LOC_ASSIST");

        Log.i(TAG, " mSurfaceTexureId " + mSurfaceTextureID + " mLutTableTextureID " + mLutTableTextureID + " mLutConvTextureID " + mLutConvTextureID
                + " mBeautyTextureID " + mBeautyTextureID);
        // The camera's external texture, read on unit 0 by draw and given to RenderManager as the
        // beauty input.
        mSurfaceTextureID = surfaceTextureId;

        // A further framebuffer, texture and the pass-through program are created; release deletes
        // this framebuffer and texture.
        int[] frameBuffers = new int[1];
        GLES30.glGenFramebuffers(1, frameBuffers, 0);
        mTransFrameBufferID = frameBuffers[0];

        int[] textures2 = new int[1];
        GLES30.glGenTextures(1, textures2, 0);
        mTransTextureID = textures2[0];

        mProgramTrans = GlUtil.createProgram(CAMERA_INPUT_VERTEX_SHADER, CAMERA_INPUT_FRAGMENT_SHADER_OES);
        mTransPositionLoc = GLES30.glGetAttribLocation(mProgramTrans, POSITION_COORDINATE);
        mTransTexUniformLoc = GLES30.glGetUniformLocation(mProgramTrans, TEXTURE_UNIFORM);
        mTransTexCoordinateLoc = GLES30.glGetAttribLocation(mProgramTrans, TEXTURE_COORDINATE);
    }

    /**
     * Uploads mLutDataBuffer into the LUT table texture on whichever texture unit is currently
     * active. During draw that is unit 0, where the camera sits on the external target, and
     * binding the 3D target there leaves that binding alone. rewind is needed because glTexImage3D
     * reads from the buffer's position. With N = 32 the data is 32³ × 3 floats = 393216 bytes.
     */
    private void uploadLutTexture() {
        Log.d(TAG, "uploadLutTexture");
        // upload to 3d texture
        mLutDataBuffer.rewind();
        GLES30.glBindTexture(TEX_TARGET, mLutTableTextureID);
        // An alignment of 1 makes GL read the texel rows tightly packed, with no row padding.
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
        // Linear filtering blends neighbouring lattice points in all three directions, and
        // clamp-to-edge keeps coordinates near 0 or 1 from blending with the opposite side of the
        // cube.
        GLES30.glTexParameteri(TEX_TARGET, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(TEX_TARGET, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(TEX_TARGET, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(TEX_TARGET, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(TEX_TARGET, GLES30.GL_TEXTURE_WRAP_R, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexImage3D(TEX_TARGET, 0, GLES30.GL_RGB16F,
                mLutOneDimSize, mLutOneDimSize, mLutOneDimSize, 0,
                GLES30.GL_RGB, GLES30.GL_FLOAT, mLutDataBuffer);
        GlUtil.checkGlError("uploadLutTexture");
    }

    /**
     * Called by draw while mProgramLut is in use, because glUniform1i writes to the current
     * program. A table is parsed and uploaded only when the internal enum or the external path has
     * changed since the last load; every call still sets needLutConversion and binds the table on
     * unit 1.
     */
    public void setLutData() {
        boolean useLut = mUseLut;
        if (useLut) {
            if (mRenderManager == null) {
                mRenderManager = new RenderManager();
            }

            if (mUseInternalLut) {
                if (mLutEnum != 0 && mLutEnum != mLastLutEnum) {
                    Log.d(TAG, "upload internal lut data");
                    mLutOneDimSize = 32;

                    // For N = 32 this is 32 × 32 × 32 × 3 channels × 4 bytes = 393216 bytes.
                    int bufferSize = mLutOneDimSize * mLutOneDimSize * mLutOneDimSize * 3 * 4;
                    if (mLutDataBuffer == null || mLutDataBuffer.capacity() != bufferSize) {
                        mLutDataBuffer = ByteBuffer.allocateDirect(bufferSize);
                    }

                    mRenderManager.getLutData(true, mLutDataBuffer, mLutEnum, "");
                    uploadLutTexture();
                    mLastLutEnum = mLutEnum;
                }
            } else {
                if (mExtLutPath == "") {
                    mUploadExternalLutSuccess = false;
                }
                // The path is recorded as last tried before parsing, so a file that fails is not
                // parsed again each frame; it stays unconverted until a different path is set or
                // release clears mLastLutPath.
                if (mExtLutPath != "" && mExtLutPath != mLastLutPath) {
                    mUploadExternalLutSuccess = false;
                    mLastLutPath = mExtLutPath;
                    int errorCode = 0;
                    int lutSize = mRenderManager.getExternalLutSize(mExtLutPath);
                    if (lutSize > 0) {
                        mLutOneDimSize = lutSize;
                        // For example, a reported size of 17 gives 17³ × 12 = 58956 bytes; a size
                        // of zero or less skips allocation and is treated as error -1.
                        int bufferSize = lutSize * lutSize * lutSize * 3 * 4;
                        if (mLutDataBuffer == null || mLutDataBuffer.capacity() != bufferSize) {
                            mLutDataBuffer = ByteBuffer.allocateDirect(bufferSize);
                        }
                        errorCode = mRenderManager.getLutData(false, mLutDataBuffer, -1, mExtLutPath);
                    } else {
                        errorCode = -1;
                    }

                    if (errorCode == 0) {
                        Log.d(TAG, "upload external lut data, lutOneDimSize:" + mLutOneDimSize);
                        uploadLutTexture();
                        mUploadExternalLutSuccess = true;
                    } else {
                        Log.e(TAG, "parse lut file fail: " + mExtLutPath + "error: " + errorCode);
                    }
                }
            }
        }
        // Conversion runs only when a LUT is requested and is usable: internal mode needs a
        // non-zero mLutEnum, and external mode needs a successful upload. For example, internal
        // mode with mLutEnum 0 yields 0, and the shader passes the camera colour through.
        final int needConvert = (mUseLut && ((mUseInternalLut && mLutEnum != 0) || (mUploadExternalLutSuccess))) ? 1 : 0;
        Log.d(TAG, "use lut " + mUseLut + " " + needConvert);

        // Unit 1 matches ACTIVE_TEXTURE_ID_LUT_TABLE and the devLutTable sampler value 1, keeping
        // the table off unit 0 where the camera texture is bound.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(TEX_TARGET, mLutTableTextureID);
        GLES30.glUniform1i(mNeedLutConversionLocLut, needConvert);
        GLES30.glUniform1i(mDevLutTextureLocLut, 1);
        GlUtil.checkGlError("LutBeautyAssistDrawer after set lut data 3d texture: ");
    }

    /**
     * Needs init to have completed and a current GL context. The output lands in mLutConvTextureID
     * at the input size; viewWidth and viewHeight do not affect this pass.
     */
    public void draw(int inputWidth, int inputHeight, int viewWidth, int viewHeight, float[] STMatrix) {
        // 旋转矩阵
        mSTMatrix = STMatrix;
        // Storage is resized only when the input size changes; the first call always resizes
        // because the stored size starts at 0.
        if (inputWidth != mLastInputStreamWidth || inputHeight != mLastInputStreamHeight) {
            // config lut conversion texture
            GlUtil.setWidthHeightTexture2D(mLutConvTextureID, inputWidth, inputHeight);
            GlUtil.setWidthHeightTexture2D(mBeautyTextureID, inputWidth, inputHeight);
            mLastInputStreamWidth = inputWidth;
            mLastInputStreamHeight = inputHeight;
        }
        GlUtil.checkGlError("before draw in lutbeatyassistdrawer.");

        // Lets beauty initialisation and pending intensity changes run on the GL thread before
        // this frame is drawn.
        updateBeautyFace(inputWidth, inputHeight);

        // lut convert
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mLutConvFrameBufferID);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, mLutConvTextureID, 0);
        int status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
        if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "check framebuffer status not ok, so return");
            return;
        }
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        GLES30.glUseProgram(mProgramLut);

        // 相机原始纹理
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mSurfaceTextureID);
        setLutData();

        // The viewport matches the conversion texture's size, so the quad fills it one to one.
        GLES30.glViewport(0, 0, inputWidth, inputHeight);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays for program lut");
        // Done with uniform textures.
        GlUtil.bindTextureOESZero();
        GlUtil.bindTexture3DZero();
        GlUtil.bindTexture2DZero();

        // lut 纹理
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(TEX_TARGET, 0);

        // Restores the default framebuffer and no program so the caller's next pass starts from a
        // known state.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glUseProgram(0);
        GlUtil.checkGlError("glBindTexture 0 for program lut");
    }

    /**
     * Call after draw and doBeauty for the same frame: it returns the beauty output when the
     * latest doBeauty succeeded, and otherwise the LUT conversion output.
     */
    public int getLutBeautyTextureId() {
        if (mProcessedByBeauty) {
            return mBeautyTextureID;
        }
        return mLutConvTextureID;
    }

    /**
     * Must run with the context that created these objects. Each name is deleted only while it is
     * positive and is then set to -1, so a second call deletes nothing. The LUT dedupe state and
     * stored input size are reset so that after a new init the next draw re-uploads the table and
     * resizes the textures. The RenderManager object is kept; only its native side is released.
     */
    public void release() {
        if (mProgramLut > 0) {
            GLES30.glDeleteProgram(mProgramLut);
            mProgramLut = -1;
        }
        if (mProgramAssist > 0) {
            GLES30.glDeleteProgram(mProgramAssist);
            mProgramAssist = -1;
        }
        if (mLutTableTextureID > 0) {
            int[] textures = { mLutTableTextureID };
            GLES30.glDeleteTextures(1, textures, 0);
            mLutTableTextureID = -1;
        }
        if (mLutConvTextureID > 0) {
            int[] textures = { mLutConvTextureID };
            GLES30.glDeleteTextures(1, textures, 0);
            mLutConvTextureID = -1;
        }
        if (mBeautyTextureID > 0) {
            int[] textures = { mBeautyTextureID };
            GLES30.glDeleteTextures(1, textures, 0);
            mBeautyTextureID = -1;
        }
        if (mLutConvFrameBufferID > 0) {
            int[] framebuffers = { mLutConvFrameBufferID };
            GLES30.glDeleteFramebuffers(1, framebuffers, 0);
            mLutConvFrameBufferID = -1;
        }

        if (mTransTextureID > 0) {
            int[] textures = { mTransTextureID };
            GLES30.glDeleteTextures(1, textures, 0);
            mTransTextureID = -1;
        }
        if (mTransFrameBufferID > 0) {
            int[] framebuffers = { mTransFrameBufferID };
            GLES30.glDeleteFramebuffers(1, framebuffers, 0);
            mTransFrameBufferID = -1;
        }

        if (mInitedRenderManager) {
            mRenderManager.release();
            mInitedRenderManager = false;
        }

        mInitFCValues = false;
        mLastLutEnum = 0;
        mLastLutPath = "";
        mUploadExternalLutSuccess = false;
        mLastInputStreamWidth = 0;
        mLastInputStreamHeight = 0;
        mLutDataBuffer = null;
    }

    /**
     * Builds the full path by prefixing the LUT file directory, then applies the settings under
     * the lock so draw's next setLutData sees a consistent set.
     */
    public void setLutStatus(boolean status, boolean internal, int lutEnum, boolean resetLut,
                             String filePath) {
        synchronized (this) {
            filePath = FileUtils.getLutFileDir(mContext) + filePath;
            Log.i(TAG, " set looks url " + filePath);
            setLookStatus(status, internal, lutEnum, filePath);
        }
    }
    /**
     * Internal mode clears the external path state, and external mode zeroes mLutEnum and
     * mLastLutEnum. Either switch therefore forces a fresh parse when returning to the other mode,
     * even with the same enum or file; for example internal 31, then external, then internal 31
     * uploads table 31 again.
     */
    private void setLookStatus(boolean status, boolean internal, int lutEnum, String filePath) {
        mUseLut = status;
        mUseInternalLut = internal;
        mLutEnum = lutEnum;
        mExtLutPath = filePath;

        if (mUseInternalLut) {
            mExtLutPath = "";
            mUploadExternalLutSuccess = false;
            mLastLutPath = "";
        } else {
            mLutEnum = 0;
            mLastLutEnum = 0;
        }
    }

    /**
     * Sets the flag and the path as given, without the directory prefix and without changing the
     * internal or external mode.
     */
    public void setLut(boolean isLutSet, String url) {
        mUseLut = isLutSet;
        mExtLutPath = url;
    }

    /**
     * Renders the camera texture into mBeautyTextureID with a 270° clockwise rotation when beauty
     * is enabled and the manager reports itself initialised, and returns the texture to use next:
     * the beauty texture on success, otherwise the raw camera texture.
     */
    public int doBeauty(int texWidth, int texHeight, int viewWidth, int viewHeight) {
        updateBeautyFace(texWidth, texHeight);
        if (mBeautyEnabled && mRenderManager != null && mRenderManager.mInited) {
            boolean result = mRenderManager.process(mSurfaceTextureID, mBeautyTextureID, texWidth, texHeight,
                    BytedEffectConstants.Rotation.CLOCKWISE_ROTATE_270);
            if (!result) {
                Log.e(TAG, "renderManager process error");
                mProcessedByBeauty = false;
            } else {
                mProcessedByBeauty = true;
            }
        } else {
            mProcessedByBeauty = false;
        }

        if (mProcessedByBeauty) {
            return mBeautyTextureID;
        } else {
            return mSurfaceTextureID;
        }
    }

    /**
     * Runs its body once until release. It prepares resources, creates the manager if needed and
     * initialises it with the model directory and licence path. Only on success does it set the
     * input size, beauty and reshape resources and the current intensities. Failures are logged,
     * not thrown, and the flag is set either way, so doBeauty relies on the manager's own mInited
     * flag to skip processing.
     */
    private void initBeautyFace(int texWidth, int texHeight) {
        if (mInitedRenderManager == false) {
            Log.i(TAG, "init bef");
            ResourceHelper.init(mContext);
            if (mRenderManager == null) {
                mRenderManager = new RenderManager();
            }
            int ret = mRenderManager.init(mContext, ResourceHelper.getModelDir(),
                    ResourceHelper.getLicensePath("zcam_20191220_20220118_com.nordevik.eserials_v2.6.0.licbag"));
            if (ret != 0) {
                Log.e(TAG, "rendermanager init fail: " + ret);
            } else {
                ret = mRenderManager.setInputSize(texWidth, texHeight);
                if (ret != 0) {
                    Log.e(TAG, "rendermanager setInputSize fail");
                }

                boolean result = mRenderManager.setBeauty(ResourceHelper.getBeautyResources()[0].getAbsolutePath());
                if (result == false) {
                    Log.e(TAG, "rendermanager setBeauty fail");
                }
                result = mRenderManager.setReshape(ResourceHelper.getReshapeResource()[0].getAbsolutePath());
                if (result == false) {
                    Log.e(TAG, "rendermanager setReshape fail");
                }

                // 1: white intensity, 2: smooth intensity
                mRenderManager.updateIntensity(1, mWhiteIntensity);
                result = mRenderManager.updateIntensity(2, mSmoothIntensity);
                if (result == false) {
                    Log.e(TAG, "rendermanager updateIntensity fail");
                }
                result = mRenderManager.updateReshape(mCheekIntensity, mEyeIntensity);
                if (result == false) {
                    Log.e(TAG, "rendermanager updateReshape fail");
                }
            }

            Log.i(TAG, "modelDir: " + ResourceHelper.getModelDir());
            Log.i(TAG, "licensePath: " + ResourceHelper.getLicensePath("zcam_20191220_20220118_com.nordevik.eserials_v2.6.0.licbag"));
            Log.i(TAG, "getBeautyResources: " + ResourceHelper.getBeautyResources()[0].getAbsolutePath());
            Log.i(TAG, "getReshapeResource: " + ResourceHelper.getReshapeResource()[0].getAbsolutePath());
            mInitedRenderManager = true;
        }
    }


    /**
     * Called from both draw and doBeauty on each frame; repeated calls are cheap because
     * initialisation runs once and intensities are pushed only while mNeedUpdateIntensity is set.
     */
    public void updateBeautyFace(int texWidth, int texHeight) {
        if (mBeautyEnabled) {
            initBeautyFace(texWidth, texHeight);
        }

        if (mBeautyEnabled && mInitedRenderManager && mNeedUpdateIntensity) {
            mRenderManager.updateIntensity(1, mWhiteIntensity);
            mRenderManager.updateIntensity(2, mSmoothIntensity);
            mRenderManager.updateReshape(mCheekIntensity, mEyeIntensity);
            synchronized (this) {
                mNeedUpdateIntensity = false;
            }
        }
    }

    /**
     * Arguments arrive in the order eye, cheek, white, smooth. Disabling keeps the stored
     * intensities, so re-enabling with unchanged values does not mark an update; for example (0.5,
     * 0.3, 0.6, 0.4) sent twice triggers only one push.
     */
    public void setBeautyFace(boolean isBeauty, float mEyeStr, float mCheekStr, float mWhiteStr, float mSmoothStr) {
        synchronized (this) {
            mBeautyEnabled = isBeauty;
            if (mBeautyEnabled) {
                if (mWhiteStr != mWhiteIntensity
                        || mSmoothStr != mSmoothIntensity
                        || mCheekStr != mCheekIntensity
                        || mEyeStr != mEyeIntensity) {
                    mWhiteIntensity = mWhiteStr;
                    mSmoothIntensity = mSmoothStr;
                    mCheekIntensity = mCheekStr;
                    mEyeIntensity = mEyeStr;

                    mNeedUpdateIntensity = true;
                }
            }
        }
    }

}
