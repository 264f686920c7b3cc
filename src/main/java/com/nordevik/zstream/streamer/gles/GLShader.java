/*
 * Holds OpenGL ES shader sources as string constants. The vertex shaders transform positions and
 * texture coordinates. The fragment shaders do plain sampling, three-plane limited-range YUV to
 * RGB conversion, 3D lookup-table color grading, a two-input side-by-side mix, and a
 * monitoring-assist pass. Each fragment shader is written once as a private template with %s
 * slots, and public fields fill it at class initialization with String.format, supplying a GLSL ES
 * 1.00 or 3.00 version line, an optional external-image extension line and a sampler type. The
 * assist template also takes four helper-function snippets pasted ahead of its main(). A vertex
 * and fragment shader must come from the same language version, because the attribute/varying and
 * in/out forms do not link together.
 */
package com.nordevik.zstream.streamer.gles;

/**
 * Only static constants live here, so shader text can be read and combined without any GL context;
 * compiling and linking the strings is left to whoever uses them.
 */
public class GLShader {
    /**
     * Header slot values for the templates' first %s. The empty value suits ordinary 2D textures,
     * and the two extension lines enable samplerExternalOES in ES 1.00 or ES 3.00 shaders
     * respectively. They are inserted right after the #version line, which GLSL requires to come
     * first.
     */
    public static final String HEADER_2D = "";
    public static final String HEADER_OES_ES2 = "#extension GL_OES_EGL_image_external : require\n";
    public static final String HEADER_OES_ES3 = "#extension GL_OES_EGL_image_external_essl3 : require\n";
    /**
     * Type names for the templates' uniform sampler slot. SAMPLER_OES is only valid when the
     * matching OES extension header is also present.
     */
    public static final String SAMPLER_2D = "sampler2D";
    public static final String SAMPLER_OES = "samplerExternalOES";
    /**
     * Texture target values matching the OpenGL ES enums of the same names, usable when binding
     * the texture that a 2D or external-OES shader samples.
     */
    public static final int GL_TEXTURE_2D = 3553;
    public static final int GL_TEXTURE_EXTERNAL_OES = 36197;
    /**
     * Version lines that open every shader here; ES 3.00 is needed for in/out, texture() and
     * sampler3D without an extension.
     */
    public static final String SHADER_VERSION_ES2 = "#version 100\n";
    public static final String SHADER_VERSION_ES3 = "#version 300 es\n";

    /**
     * Private so the class cannot be instantiated; all access is through the static fields.
     */
    private GLShader() {
    }

    /**
     * Pass-through vertex shader: the position is multiplied by uMVPMatrix, and the texture
     * coordinate by the 4x4 uTexMatrix, keeping only xy. Programs must look up aPosition,
     * aTextureCoord, uMVPMatrix and uTexMatrix by these exact names, and vTextureCoord must match
     * the fragment shader's input.
     */
    public static final String VERTEX_SHADER_ES2 = SHADER_VERSION_ES2
            + "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute highp vec4 aPosition;\n"
            + "attribute highp vec4 aTextureCoord;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * Same math as the ES2 version, using in/out instead of attribute/varying so it links with the
     * ES 3.00 fragment shaders.
     */
    public static final String VERTEX_SHADER_ES3 = SHADER_VERSION_ES3
            + "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "in highp vec4 aPosition;\n"
            + "in highp vec4 aTextureCoord;\n"
            + "out highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * Vertex shader for three-plane YUV input: each plane gets its own coordinate attribute
     * (aTextureCoord0..2), all transformed by the same uTexMatrix, so planes with different
     * layouts can be addressed separately. Output k is read by the fragment shader for plane k.
     */
    public static final String VERTEX_SHADER_YUV_ES2 = SHADER_VERSION_ES2
            + "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute highp vec4 aPosition;\n"
            + "attribute highp vec4 aTextureCoord0;\n"
            + "attribute highp vec4 aTextureCoord1;\n"
            + "attribute highp vec4 aTextureCoord2;\n"
            + "varying highp vec2 vTextureCoord0, vTextureCoord1, vTextureCoord2;\n"
            + "void main() {\n"
            + "  vTextureCoord0 = (uTexMatrix * aTextureCoord0).xy;\n"
            + "  vTextureCoord1 = (uTexMatrix * aTextureCoord1).xy;\n"
            + "  vTextureCoord2 = (uTexMatrix * aTextureCoord2).xy;\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "}\n";

    /**
     * ES 3.00 twin of the YUV vertex shader; the attribute and varying names are identical, only
     * the qualifiers differ.
     */
    public static final String VERTEX_SHADER_YUV_ES3 = SHADER_VERSION_ES3
            + "uniform mat4 uMVPMatrix;\n"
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

    /**
     * Template with two slots: the extension header, then the sampler type of sTexture. With
     * HEADER_2D the first slot is empty, so the precision line directly follows #version.
     */
    private static final String FRAGMENT_SHADER_BASE_ES2 = SHADER_VERSION_ES2
            + "%s"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform %s sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * ES 3.00 form of the plain sampling template; it declares its own fragColor output because
     * gl_FragColor is not available in GLSL ES 3.00.
     */
    private static final String FRAGMENT_SHADER_BASE_ES3 = SHADER_VERSION_ES3
            + "%s"
            + "precision mediump float;\n"
            + "out vec4 fragColor;\n"
            + "in vec2 vTextureCoord;\n"
            + "uniform %s sTexture;\n"
            + "void main() {\n"
            + "    fragColor = texture(sTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * Y, U and V come from the red channel of three separate sampler2D textures. U and V are
     * centred by subtracting 0.5 and Y has 16/256 removed before scaling. For example, Y = 16/256
     * with U and V texels at 0.5 gives r = g = b = 0, and Y near 235/255 gives about 1.164 * 0.859
     * ≈ 1.0, i.e. white. The samplers are fixed as sampler2D, and the template has a single %s for
     * the header.
     */
    private static final String FRAGMENT_SHADER_BASE_YUV_ES2 = SHADER_VERSION_ES2
            + "%s"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord0, vTextureCoord1, vTextureCoord2;\n"
            + "uniform sampler2D yTexture;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D vTexture;\n"
            + "void main() {\n"
            + "   float y = texture2D(yTexture, vTextureCoord0).r;\n"
            + "   float u = texture2D(uTexture, vTextureCoord1).r - 0.5;\n"
            + "   float v = texture2D(vTexture, vTextureCoord2).r - 0.5;\n"
            + "   float offset = 16.0 / 256.0;\n"
            + "   float r = 1.164 * (y - offset) + 1.793 * v;\n"
            + "   float g = 1.164 * (y - offset) - 0.213 * u - 0.533 * v;\n"
            + "   float b = 1.164 * (y - offset) + 2.112 * u;\n"
            + "   gl_FragColor.r = clamp(r, 0.0, 1.0);\n"
            + "   gl_FragColor.g = clamp(g, 0.0, 1.0);\n"
            + "   gl_FragColor.b = clamp(b, 0.0, 1.0);\n"
            + "   gl_FragColor.a = 1.0;\n"
            + "}\n";

    /**
     * ES 3.00 twin of the YUV template, with identical coefficients and clamping; changes to the
     * conversion math should be made in both.
     */
    private static final String FRAGMENT_SHADER_BASE_YUV_ES3 = SHADER_VERSION_ES3
            + "%s"
            + "precision mediump float;\n"
            + "in vec2 vTextureCoord0, vTextureCoord1, vTextureCoord2;\n"
            + "out vec4 fragColor;\n"
            + "uniform sampler2D yTexture;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D vTexture;\n"
            + "void main() {\n"
            + "   float y = texture(yTexture, vTextureCoord0).r;\n"
            + "   float u = texture(uTexture, vTextureCoord1).r - 0.5;\n"
            + "   float v = texture(vTexture, vTextureCoord2).r - 0.5;\n"
            + "   float offset = 16.0 / 256.0;\n"
            + "   float r = 1.164 * (y - offset) + 1.793 * v;\n"
            + "   float g = 1.164 * (y - offset) - 0.213 * u - 0.533 * v;\n"
            + "   float b = 1.164 * (y - offset) + 2.112 * u;\n"
            + "   fragColor.r = clamp(r, 0.0, 1.0);\n"
            + "   fragColor.g = clamp(g, 0.0, 1.0);\n"
            + "   fragColor.b = clamp(b, 0.0, 1.0);\n"
            + "   fragColor.a = 1.0;\n"
            + "}\n";


    /**
     * ES 1.00 LUT template: after sampling sTexture with alpha forced to 1, and only when
     * needLutConversion is 1, r and g are clamped to 0..1 and b to 0.02..0.98. The clamped RGB is
     * then used directly as the 3D coordinate into devLutTable. It needs GL_OES_texture_3D for
     * sampler3D and texture3D, and that extension line comes after the %s header so #version stays
     * first. This form has no lutPer blend.
     */
    private static final String FRAGMENT_SHADER_BASE_LUT_ES2 = SHADER_VERSION_ES2
            + "%s"
            + "#extension GL_OES_texture_3D : require\n"
            + "precision highp sampler3D;\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "precision highp sampler3D;\n"
            + "uniform %s sTexture;\n"
            + "uniform sampler3D devLutTable;\n"
            + "uniform int needLutConversion;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "    gl_FragColor.a = 1.0;\n"
            + "    if (needLutConversion == 1) {\n"

            + "        gl_FragColor = vec4(clamp(gl_FragColor.r, 0.0, 1.0)," +
            " clamp(gl_FragColor.g, 0.0, 1.0), clamp(gl_FragColor.b, 0.02, 0.98), 1.0);\n"

            + "\t     gl_FragColor.rgb = texture3D(devLutTable, gl_FragColor.rgb).rgb;\n"
            + "\t  }\n"
            + "}\n";

    /**
     * ES 3.00 LUT template that blends with lutPer: mix(lutColor, source, lutPer) gives the full
     * LUT result at lutPer = 0 and the untouched source at lutPer = 1. At 0.25, for example, it is
     * 75% LUT and 25% source. A needLutConversion value other than 1 skips both the clamp and the
     * lookup.
     */
    private static final String FRAGMENT_SHADER_BASE_LUT_ES3 = SHADER_VERSION_ES3
            + "%s"
            + "precision highp sampler3D;\n"
            + "precision mediump float;\n"
            + "in vec2 vTextureCoord;\n"
            + "out vec4 fragColor;\n"
            + "uniform %s sTexture;\n"
            + "uniform sampler3D devLutTable;\n"
            + "uniform int needLutConversion;\n"
            + "uniform float lutPer;\n"
            + "void main() {\n"
            + "    fragColor = texture(sTexture, vTextureCoord);\n"
            + "    fragColor.a = 1.0;\n"
            + "    if (needLutConversion == 1) {\n"

            + "        fragColor = vec4(clamp(fragColor.r, 0.0, 1.0)," +
            " clamp(fragColor.g, 0.0, 1.0), clamp(fragColor.b, 0.02, 0.98), 1.0);\n"

            + "\t     fragColor.rgb = mix(texture(devLutTable, fragColor.rgb).rgb, fragColor.rgb, lutPer);\n"
            + "\t  }\n"
            + "}\n";

    /**
     * Despite the YUV in its name, this samples one sTexture like the plain LUT template and
     * applies the lookup without any lutPer blend.
     */
    private static final String FRAGMENT_SHADER_BASE_YUV_LUT_ES3 = SHADER_VERSION_ES3
            + "%s"
            + "precision highp sampler3D;\n"
            + "precision mediump float;\n"
            + "in vec2 vTextureCoord;\n"
            + "out vec4 fragColor;\n"
            + "precision highp sampler3D;\n"
            + "uniform %s sTexture;\n"
            + "uniform sampler3D devLutTable;\n"
            + "uniform int needLutConversion;\n"
            + "void main() {\n"
            + "    fragColor = texture(sTexture, vTextureCoord);\n"
            + "    fragColor.a = 1.0;\n"
            + "    if (needLutConversion == 1) {\n"

            + "        fragColor = vec4(clamp(fragColor.r, 0.0, 1.0)," +
            " clamp(fragColor.g, 0.0, 1.0), clamp(fragColor.b, 0.02, 0.98), 1.0);\n"

            + "\t     fragColor.rgb = texture(devLutTable, fragColor.rgb).rgb;\n"
            + "\t  }\n"
            + "}\n";

    /**
     * When needMixConversion is 1, the output is split side by side: the left half shows
     * input1Texture and the right half input2Texture, each squeezed horizontally to fit. For x =
     * 0.25 input1 is sampled at 0.5, and for x = 0.75 input2 is sampled at (0.75 - 0.5) * 2 = 0.5.
     * Otherwise input1 fills the whole output. Alpha is always 1.
     */
    private static final String FRAGMENT_SHADER_MIX = SHADER_VERSION_ES3
            + "%s"
            + "precision mediump float;\n"
            + "in vec2 vTextureCoord;\n"
            + "out vec4 fragColor;\n"
            + "uniform sampler2D input1Texture;\n"
            + "uniform sampler2D input2Texture;\n"
            + "uniform int needMixConversion;\n"
            + "void main() {\n"
            + "   vec4 src_rgba;\n"
            + "   src_rgba.a = 1.0;\n"
            + "   float x = vTextureCoord.x;\n"
            + "   if(needMixConversion == 1){;\n"
            + "       if(vTextureCoord.x < 0.5){;\n"
            + "             x = x*2.0;\n"
            + "             src_rgba.rgb = texture(input1Texture, vec2(x,vTextureCoord.y)).rgb;\n"
            + "          }"
            + "else{;\n"
            + "             x = (x - 1.0/2.0)*2.0;\n"
            + "              src_rgba.rgb = texture(input2Texture, vec2(x,vTextureCoord.y)).rgb;\n"
            + "          };\n"
            + "   }"
            + "else{;\n"
            + "       src_rgba.rgb = texture(input1Texture, vTextureCoord).rgb;\n"
            + "   };\n"
            + "   fragColor = src_rgba;\n"
            + "}\n";

    /**
     * Fourteen [low, high] luminance pairs stored flat, sized for the fullRanges[28] uniform of
     * the false-color snippet. Neighbouring pairs share their boundary, and the shader stops at
     * the first match, so a luminance exactly on a boundary takes the lower pair's color. For
     * example, 0.30 falls in the fifth pair, 0.29..0.37, index 4.
     */
    public static final float FALSE_COLOR_RANGES_FULL[] = {0.00f, 0.01f, 0.01f, 0.015f, 0.015f,
            0.25f, 0.25f, 0.29f, 0.29f, 0.37f, 0.37f, 0.41f, 0.41f, 0.47f, 0.47f, 0.51f, 0.51f,
            0.591f, 0.591f, 0.686f, 0.686f, 0.79f, 0.79f, 0.89f, 0.89f, 0.997f, 0.997f, 1.0f};

    /**
     * Fourteen RGBA colors stored flat for the colors[56] uniform; color i is used for range pair
     * i, so both arrays must keep the same order. Continuing the example, index 4 reads
     * colors[16..18], a mid gray. Only r, g and b are read, because alpha is taken from the input
     * pixel.
     */
    public static final float FALSE_COLOR_VALUES[] = {
            0.50196078f, 0.00f, 0.50196078f, 1.0f,
            0.00f, 0.00f, 1.00f, 1.0f,
            0.41176471f, 0.41176471f, 0.41176471f, 1.0f,
            0.67843137f, 0.84705882f, 0.90196078f, 1.0f,
            0.50196078f, 0.50196078f, 0.50196078f, 1.0f,
            0.00f, 1.00f, 0.00f, 1.0f,
            0.66274510f, 0.66274510f, 0.66274510f, 1.0f,
            1.00f, 0.75294118f, 0.79607843f, 1.0f,
            0.60f, 0.60f, 0.00f, 1.0f,
            0.82745098f, 0.82745098f, 0.82745098f, 1.0f,
            1.00f, 1.00f, 0.00f, 1.0f,
            1.00f, 1.00f, 0.80f, 1.0f,
            1.00f, 0.64705882f, 0.00f, 1.0f,
            1.00f, 0.00f, 0.00f, 1.0f
    };


    /**
     * ES 1.00 assist template with six slots in this order: header, sampler type, then the
     * false-color, zebra, peak and single-color snippets. The #define lets the shared snippets and
     * main call texture() even though ES 1.00 names it texture2D. Luminance uses the BT.709
     * weights, and assistStatus selects at most one effect; 0 or an unlisted value leaves the
     * pixel unchanged. The LUT stage runs after the effect, so overlay colors are graded as well.
     */
    private static final String FRAGMENT_SHADER_EFFECT_BASE_ES2 = SHADER_VERSION_ES2 + "%s" +
            "#extension GL_OES_texture_3D : require\n" +
            "#define texture texture2D\n" +
            "precision mediump float;\n" +
            "precision highp sampler3D;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform %s sTexture;\n" +
            "uniform sampler3D lutTexture;\n" +
            "uniform int needLutConversion;\n" +
            "uniform float lutPer;\n" +
            "uniform int assistStatus;\n" +
            "const int assistStatusNormal = 0;\n" +
            "const int assistStatusFalseColor = 1;\n" +
            "const int assistStatusZebra = 2;\n" +
            "const int assistStatusPeak = 3;\n" +
            "const int assistStatusSingleColor = 4;\n" +
            "%s" +// false color shader
            "%s" +// zebra shader
            "%s" +// peak shader
            "%s" +// singleColor shader
            "void main() {\n" +
            "\tvec4 src_rgba;\n" +
            "\tsrc_rgba.a = 1.0;\n" +
            "\tsrc_rgba.rgb = texture(sTexture, vTextureCoord).rgb;\n" +
            "\tif (assistStatus != 0) {\n" +
            "\t\tfloat luminance = (0.2126 * src_rgba.r) + (0.7152 * src_rgba.g) + " +
            "(0.0722 * src_rgba.b);\n" +
            "\t\tif (assistStatus == assistStatusFalseColor) {\n" +
            "\t\t\tsrc_rgba = falseColor(luminance, src_rgba);\n" +
            "\t\t}else if (assistStatus == assistStatusZebra) {\n" +
            "\t\t\tsrc_rgba = zebra(luminance, src_rgba);\n" +
            "\t\t}else if (assistStatus == assistStatusPeak) {\n" +
            "\t\t\tsrc_rgba = peak(luminance, src_rgba);\n" +
            "\t\t}else if (assistStatus == assistStatusSingleColor) {\n" +
            "\t\t\tsrc_rgba = singleColor(luminance, src_rgba);\n" +
            "\t\t}\n" +
            "\t}\n" +
            "\tif (needLutConversion == 1) {\n" +
            "       src_rgba = vec4(clamp(src_rgba.r, 0.0, 1.0), clamp(src_rgba.g, 0.0, 1.0), " +
            "clamp(src_rgba.b, 0.02, 0.98), 1.0);\n" +
            "\t    src_rgba.rgb = mix(texture3D(lutTexture, src_rgba.rgb).rgb, src_rgba.rgb, " +
            "lutPer);\n" +
            "\t }\n" +
            "\tgl_FragColor = src_rgba;\n" +
            "}\n";

    /**
     * Same body as the ES2 effect template, apart from the version line and the ES 1.00 forms of
     * the declarations, lookups and output. A change to one should
     * be made to both.
     */
    private static final String FRAGMENT_SHADER_EFFECT_BASE_ES3 = SHADER_VERSION_ES3 + "%s" +
            "precision mediump float;\n" +
            "precision highp sampler3D;\n" +
            "in vec2 vTextureCoord;\n" +
            "out vec4 fragColor;\n" +
            "uniform %s sTexture;\n" +
            "uniform sampler3D lutTexture;\n" +
            "uniform int needLutConversion;\n" +
            "uniform float lutPer;\n" +
            "uniform int assistStatus;\n" +
            "const int assistStatusNormal = 0;\n" +
            "const int assistStatusFalseColor = 1;\n" +
            "const int assistStatusZebra = 2;\n" +
            "const int assistStatusPeak = 3;\n" +
            "const int assistStatusSingleColor = 4;\n" +
            "%s" +// false color shader
            "%s" +// zebra shader
            "%s" +// peak shader
            "%s" +// singleColor shader
            "void main() {\n" +
            "\tvec4 src_rgba;\n" +
            "\tsrc_rgba.a = 1.0;\n" +
            "\tsrc_rgba.rgb = texture(sTexture, vTextureCoord).rgb;\n" +
            "\tif (assistStatus != 0) {\n" +
            "\t\tfloat luminance = (0.2126 * src_rgba.r) + (0.7152 * src_rgba.g) + " +
            "(0.0722 * src_rgba.b);\n" +
            "\t\tif (assistStatus == assistStatusFalseColor) {\n" +
            "\t\t\tsrc_rgba = falseColor(luminance, src_rgba);\n" +
            "\t\t}else if (assistStatus == assistStatusZebra) {\n" +
            "\t\t\tsrc_rgba = zebra(luminance, src_rgba);\n" +
            "\t\t}else if (assistStatus == assistStatusPeak) {\n" +
            "\t\t\tsrc_rgba = peak(luminance, src_rgba);\n" +
            "\t\t}else if (assistStatus == assistStatusSingleColor) {\n" +
            "\t\t\tsrc_rgba = singleColor(luminance, src_rgba);\n" +
            "\t\t}\n" +
            "\t}\n" +
            "\tif (needLutConversion == 1) {\n" +
            "       src_rgba = vec4(clamp(src_rgba.r, 0.0, 1.0), clamp(src_rgba.g, 0.0, 1.0), " +
            "clamp(src_rgba.b, 0.02, 0.98), 1.0);\n" +
            "\t    src_rgba.rgb = mix(texture(lutTexture, src_rgba.rgb).rgb, src_rgba.rgb, " +
            "lutPer);\n" +
            "\t }\n" +
            "\tfragColor = src_rgba;\n" +
            "}\n";

    /**
     * Checks luminance against range pairs in order and takes the first match's r, g, b, keeping
     * the input alpha. It relies on the fullRanges and colors uniforms being loaded from the two
     * arrays above.
     */
    private static final String FRAGMENT_SHADER_FALSE_COLORS = "const int rangesSize = 28;\n" +
            "uniform float fullRanges[28];\n" +
            "uniform float colors[56];\n" +
            "vec4 falseColor(float luminance, vec4 rgba) {\n" +
            "\tvec4 newRgba;\n" +
            "\tfor (int i = 0; i < rangesSize; i++) {\n" +
            "\t\tif (luminance >= fullRanges[i * 2] && luminance <= fullRanges[i * 2 + 1]) {\n" +
            "\t\t\tnewRgba.r = colors[i * 4];\n" +
            "\t\t\tnewRgba.g = colors[i * 4 + 1];\n" +
            "\t\t\tnewRgba.b = colors[i * 4 + 2];\n" +
            "\t\t\tbreak;\n" +
            "\t\t}\n" +
            "\t}\n" +
            "\tnewRgba.a = rgba.a;\n" +
            "\treturn newRgba;\n" +
            "}\n";

    /**
     * zebraParam holds two percentage ranges: pixels whose luminance is in [p0/100, p1/100] get
     * white stripes, and those in [p2/100, p3/100] get black stripes. The first range wins where
     * the ranges overlap. Because imgY = 10000 - y, the first pattern indexes x + y + 10000 and
     * the second x - y + 10000, so the stripes run in opposite diagonals. The remainder is
     * computed by hand because GLSL ES 1.00 has no %. The period is 20 pixels with 3 striped, so
     * pixel (5, 7) gives 10012 mod 20 = 12 and keeps its color.
     */
    private static final String FRAGMENT_SHADER_ZEBRA = "uniform int zebraParam[4];\n" +
            "vec4 zebra(float luminance, vec4 rgba) {\n" +
            "\tint imgX = int(gl_FragCoord.x);\n" +
            "\tint imgY = 10000 - int(gl_FragCoord.y);\n" +
            "\tif ((luminance >= float(zebraParam[0]) / 100.0) " +
            "&& (luminance <= float(zebraParam[1]) / 100.0)) {\n" +
            "\t\tint vv = int(20000 + imgX - imgY);\n" +
            "\t\tint modValue = vv - int(vv / 20) * 20;\n" +
            "\t\tif (modValue < 3) {\n" +
            "\t\t\trgba = vec4(1.0, 1.0, 1.0, 1.0);\n" +
            "\t\t}else{\n" +
            "\t\t\trgba = rgba;\n" +
            "\t\t}\n" +
            "\t}else if ((luminance >= float(zebraParam[2]) / 100.0) " +
            "&& (luminance <= float(zebraParam[3]) / 100.0)) {\n" +
            "\t\tint vv = imgX + imgY;\n" +
            "\t\tint modValue = vv - int(vv / 20) * 20;\n" +
            "\t\tif (modValue < 3) {\n" +
            "\t\t\trgba = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "\t\t}else{\n" +
            "\t\t\trgba = rgba;\n" +
            "\t\t}\n" +
            "\t}else{\n" +
            "\t\trgba = rgba;\n" +
            "\t}\n" +
            "\treturn rgba;\n" +
            "}";

    /**
     * peakParam[0] picks the background (0 original, 1 grayscale, 2 black), and peakParam[1] picks
     * the highlight color (0 red, 1 green, 2 blue, 3 orange, else white). Pixels in the first or
     * last row or column keep the background. Elsewhere, 8 times the centre luminance minus the 8
     * neighbours' luminance, sampled one viewport pixel apart from sTexture, is compared with (100
     * - peakParam[2]) * 0.004 + 0.05. That threshold is 0.05 at 100, 0.25 at 50 and 0.45 at 0, so
     * a higher value marks more edges. This snippet reads sTexture and vTextureCoord, so it must
     * be pasted after they are declared.
     */
    private static final String FRAGMENT_SHADER_PEAK = "uniform int peakParam[3];\n" +
            "uniform vec2 viewPortSize;\n" +
            "vec4 peak(float luminance, vec4 rgba) {\n" +
            "\tif (peakParam[0] == 0) {\n" +
            "\t\trgba = rgba;\n" +
            "\t}else if (peakParam[0] == 1) {\n" +
            "\t\trgba = vec4(luminance, luminance, luminance, rgba.a);\n" +
            "\t}else if (peakParam[0] == 2) {\n" +
            "\t\trgba = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "\t}\n" +
            "\tvec4 peakColor;\n" +
            "\tif (peakParam[1] == 0) {\n" +
            "\t\tpeakColor = vec4(1.0, 0.0, 0.0, 1.0);\n" +
            "\t}else if (peakParam[1] == 1) {\n" +
            "\t\tpeakColor = vec4(0.0, 1.0, 0.0, 1.0);\n" +
            "\t}else if (peakParam[1] == 2) {\n" +
            "\t\tpeakColor = vec4(0.0, 0.0, 1.0, 1.0);\n" +
            "\t}else if (peakParam[1] == 3) {\n" +
            "\t\tpeakColor = vec4(1.0, 165.0 / 255.0, 0.0, 1.0);\n" +
            "\t}else{\n" +
            "\tpeakColor = vec4(1.0, 1.0, 1.0, 1.0);\n" +
            "\t}\n" +
            "\tvec2 unit0 = 1.0 / viewPortSize.xy;\n" +
            "\tvec4 newColor;\n" +
            "\tif (int(gl_FragCoord.x) == int(viewPortSize.x) - 1\n" +
            "\t|| int(gl_FragCoord.y) == int(viewPortSize.y) - 1\n" +
            "\t|| int(gl_FragCoord.x) == 0\n" +
            "\t|| int(gl_FragCoord.y) == 0) {\n" +
            "\t\tnewColor = rgba;\n" +
            "\t}else {\n" +
            "\t \tvec4 color;\n" +
            "\t\tfloat yAdd = 0.0;\n" +
            "\t\tvec3 adjColor;\n" +
            "\t\tadjColor = texture(sTexture, vTextureCoord - unit0).rgb;\n" +
            "\t\tyAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + " +
            "(0.0722 * adjColor.b)));\n" +
            "\t\tadjColor = texture(sTexture, vec2(vTextureCoord.x, vTextureCoord.y - unit0.y)).rgb;\n" +
            "\t\tyAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + " +
            "(0.0722 * adjColor.b)));\n" +
            "\t\tadjColor = texture(sTexture, vec2(vTextureCoord.x + unit0.x, vTextureCoord.y - unit0.y)).rgb;\n" +
            "\t\tyAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + " +
            "(0.0722 * adjColor.b)));\n" +
            "\t\tadjColor = texture(sTexture, vec2(vTextureCoord.x - unit0.x, vTextureCoord.y)).rgb;\n" +
            "\t\tyAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + " +
            "(0.0722 * adjColor.b)));\n" +
            "\t\tyAdd = yAdd + (8.0 * luminance);\n" +
            "\t\tadjColor = texture(sTexture, vec2(vTextureCoord.x + unit0.x, vTextureCoord.y)).rgb;\n" +
            "\t\tyAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + " +
            "(0.0722 * adjColor.b)));\n" +
            "\t\tadjColor = texture(sTexture, vec2(vTextureCoord.x - unit0.x, vTextureCoord.y + unit0.y)).rgb;\n" +
            "\t\tyAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + " +
            "(0.0722 * adjColor.b)));\n" +
            "\t\tadjColor = texture(sTexture, vec2(vTextureCoord.x, vTextureCoord.y + unit0.y)).rgb;\n" +
            "\t\tyAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + " +
            "(0.0722 * adjColor.b)));\n" +
            "\t\tadjColor = texture(sTexture, vec2(vTextureCoord.x + unit0.x, vTextureCoord.y + unit0.y)).rgb;\n" +
            "\t\tyAdd = yAdd + (-1.0 * ((0.2126 * adjColor.r) + (0.7152 * adjColor.g) + " +
            "(0.0722 * adjColor.b)));\n" +
            "\t\tfloat peakSensitivity = float(100-peakParam[2]);\n" +
            "\t\tpeakSensitivity = peakSensitivity * 0.004 + 0.05;\n" +
            "\t\tif (yAdd > peakSensitivity) {\n" +
            "\t\t\tnewColor = peakColor;\n" +
            "\t\t}else {\n" +
            "\t\t\tnewColor = rgba;\n" +
            "\t\t}\n" +
            "\t}\n" +
            "\treturn newColor;\n" +
            "}\n";

    /**
     * Value 0, 1 or 2 keeps only the red, green or blue channel, 3 replaces the pixel with its
     * luminance in all three channels, and any other value returns the pixel unchanged.
     */
    private static final String FRAGMENT_SHADER_SINGLE_COLOR = "uniform int singleColorParam;\n" +
            "vec4 singleColor(float luminance, vec4 rgba) {\n" +
            "\tif (singleColorParam == 0) {\n" +
            "\t\trgba = vec4(rgba.r, 0.0, 0.0, rgba.a);\n" +
            "\t}else if (singleColorParam == 1) {\n" +
            "\t\trgba = vec4(0.0, rgba.g, 0.0, rgba.a);\n" +
            "\t}else if (singleColorParam == 2) {\n " +
            "\t\trgba = vec4(0.0, 0.0, rgba.b, rgba.a);\n" +
            "\t}else if (singleColorParam == 3) {\n" +
            "\t\trgba = vec4(luminance, luminance, luminance, rgba.a);\n" +
            "\t}\n" +
            "\treturn rgba;\n" +
            "}\n";


    /**
     * Plain sampling shaders for 2D and external-OES textures in both language versions; the
     * header and sampler arguments must be passed as a matching pair, or the OES sampler is used
     * without its extension.
     */
    public static final String FRAGMENT_SHADER_ES2 = String.format(FRAGMENT_SHADER_BASE_ES2, HEADER_2D, SAMPLER_2D);
    public static final String FRAGMENT_SHADER_EXT_ES2 = String.format(FRAGMENT_SHADER_BASE_ES2, HEADER_OES_ES2, SAMPLER_OES);
    public static final String FRAGMENT_SHADER_ES3 = String.format(FRAGMENT_SHADER_BASE_ES3, HEADER_2D, SAMPLER_2D);
    public static final String FRAGMENT_SHADER_EXT_ES3 = String.format(FRAGMENT_SHADER_BASE_ES3, HEADER_OES_ES3, SAMPLER_OES);

    // convert limited-range yuv to rgb
    public static final String FRAGMENT_SHADER_YUV_ES2 = String.format(FRAGMENT_SHADER_BASE_YUV_ES2, HEADER_2D, SAMPLER_2D);
    /**
     * The YUV templates have only one %s, so String.format ignores the sampler argument; these EXT
     * variants differ from the plain ones only by the extension line and still sample sampler2D
     * planes.
     */
    public static final String FRAGMENT_SHADER_YUV_EXT_ES2 = String.format(FRAGMENT_SHADER_BASE_YUV_ES2, HEADER_OES_ES2, SAMPLER_OES);
    public static final String FRAGMENT_SHADER_YUV_ES3 = String.format(FRAGMENT_SHADER_BASE_YUV_ES3, HEADER_2D, SAMPLER_2D);
    public static final String FRAGMENT_SHADER_YUV_EXT_ES3 = String.format(FRAGMENT_SHADER_BASE_YUV_ES3, HEADER_OES_ES3, SAMPLER_OES);


    /**
     * LUT shaders: the ES2 pair uses devLutTable without blending, while the ES3 pair also needs
     * lutPer set, since it blends between the lookup and the source.
     */
    public static final String FRAGMENT_SHADER_LUT_ES2 = String.format(FRAGMENT_SHADER_BASE_LUT_ES2, HEADER_2D, SAMPLER_2D);
    public static final String FRAGMENT_SHADER_EXT_LUT_ES2 = String.format(FRAGMENT_SHADER_BASE_LUT_ES2, HEADER_OES_ES2, SAMPLER_OES);
    public static final String FRAGMENT_SHADER_LUT_ES3 = String.format(FRAGMENT_SHADER_BASE_LUT_ES3, HEADER_2D, SAMPLER_2D);
    public static final String FRAGMENT_SHADER_EXT_LUT_ES3 = String.format(FRAGMENT_SHADER_BASE_LUT_ES3, HEADER_OES_ES3, SAMPLER_OES);

    /**
     * Built from the YUV-named LUT template, which samples a single sTexture.
     */
    public static final String FRAGMENT_SHADER_YUV_LUT_ES3 = String.format(FRAGMENT_SHADER_BASE_YUV_LUT_ES3, HEADER_2D, SAMPLER_2D);
    public static final String FRAGMENT_SHADER_EXT_YUV_LUT_ES3 = String.format(FRAGMENT_SHADER_BASE_YUV_LUT_ES3, HEADER_OES_ES3, SAMPLER_OES);

    /**
     * The mix template has only the header slot, so only HEADER_2D is passed, and both inputs are
     * sampler2D.
     */
    public static final String FRAGMENT_SHADER_MIX_ES3 = String.format(FRAGMENT_SHADER_MIX, HEADER_2D);

    /**
     * Assist shaders: the argument order here must match the slot order in the templates, with
     * header, sampler, false color, zebra, peak and single color, or a snippet would land in the
     * wrong place and fail to compile.
     */
    public static final String FRAGMENT_SHADER_EFFECT_ES2 = String.format(FRAGMENT_SHADER_EFFECT_BASE_ES2, HEADER_2D, SAMPLER_2D, FRAGMENT_SHADER_FALSE_COLORS, FRAGMENT_SHADER_ZEBRA, FRAGMENT_SHADER_PEAK, FRAGMENT_SHADER_SINGLE_COLOR);
    public static final String FRAGMENT_SHADER_EXT_EFFECT_ES2 = String.format(FRAGMENT_SHADER_EFFECT_BASE_ES2, HEADER_OES_ES2, SAMPLER_OES, FRAGMENT_SHADER_FALSE_COLORS, FRAGMENT_SHADER_ZEBRA, FRAGMENT_SHADER_PEAK, FRAGMENT_SHADER_SINGLE_COLOR);
    public static final String FRAGMENT_SHADER_EFFECT_ES3 = String.format(FRAGMENT_SHADER_EFFECT_BASE_ES3, HEADER_2D, SAMPLER_2D, FRAGMENT_SHADER_FALSE_COLORS, FRAGMENT_SHADER_ZEBRA, FRAGMENT_SHADER_PEAK, FRAGMENT_SHADER_SINGLE_COLOR);
    public static final String FRAGMENT_SHADER_EXT_EFFECT_ES3 = String.format(FRAGMENT_SHADER_EFFECT_BASE_ES3, HEADER_OES_ES3, SAMPLER_OES, FRAGMENT_SHADER_FALSE_COLORS, FRAGMENT_SHADER_ZEBRA, FRAGMENT_SHADER_PEAK, FRAGMENT_SHADER_SINGLE_COLOR);
}
