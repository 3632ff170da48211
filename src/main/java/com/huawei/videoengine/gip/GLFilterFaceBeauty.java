/*
 * Smooths the luma plane of an NV21 frame on the GPU and leaves its chroma unchanged. The fragment
 * shader blurs luma, derives a high-pass detail value and blends smoothed luma back in. It weights
 * that result by a mask read from a 256x256 lookup texture, indexed by the pixel's two chroma
 * components. onDrawerInitializing must run before process. It points the lookup sampler at unit
 * 2, caches uniform locations, uploads the default strength, brightness and step-size uniforms,
 * and builds and uploads the lookup texture. process then passes that texture as the third input
 * to every draw.
 */
package com.huawei.videoengine.gip;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * A single shader pass does all per-pixel work; the Java side only feeds it uniforms and the
 * lookup texture.
 */
public class GLFilterFaceBeauty extends GLFilter {
    private static String TAG = "hme_engine_java";
    /**
     * Luma comes from y_tex.r, and chroma from vu_tex with .a as the first lookup coordinate and
     * .r as the second; the output packs (filtered luma, vu.a, vu.r, 1). The main blur weights the
     * centre by 22, twelve taps up to 10 steps out by 1, eight by 2 and four inner diagonals by 3,
     * so 22+12+16+12 = 62 is the divisor. centre - blur + 0.5 is pushed toward 0 or 1 by five
     * hardLight passes. The mask is a plain 25-tap 5x5 average whose step is fixed at 1/1080 by
     * 1/1920.
     */
    public static final String fragmentShader = "precision highp float;\n"+
    "varying highp vec2 tc;\n"+
    "\n"+
    "uniform sampler2D y_tex;\n"+
    "uniform sampler2D vu_tex;\n"+
    "uniform sampler2D EllipseMap;\n"+
    "\n"+
    "uniform highp vec2 singleStepOffset;\n"+
    "uniform highp vec4 params;\n"+
    "uniform highp float brightness;\n"+
    "const highp vec3 W = vec3(0.299, 0.587, 0.114);\n"+
    "highp vec2 blurCoordinates[24];\n"+
    "\n"+
    "highp float hardLight(highp float color) {\n"+
    "    if (color <= 0.5)\n"+
    "        color = color * color * 2.0;\n"+
    "    else\n"+
    "        color = 1.0 - ((1.0 - color)*(1.0 - color) * 2.0);\n"+
    "    return color;\n"+
    "}\n"+
    "float BlurSkinCenter() \n"+
    "{ \n"+
    "   float mWidth = 1080.0; \n"+
    "   float mHeight = 1920.0; \n"+
    "   float mul_x = 1.0 / mWidth; \n"+
    "   float mul_y = 1.0 / mHeight;\n"+
    "   vec2 pStepOffset = vec2(mul_x, mul_y); \n"+
    "   float cTempu,cTempv;\n"+
    "   cTempu = texture2D(vu_tex, tc).a;\n"+
    "   cTempv = texture2D(vu_tex, tc).r; \n"+
    "   float centralColor = texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   blurCoordinates[0] = tc + pStepOffset * vec2(-1.0, 1.0); \n"+
    "   blurCoordinates[1] = tc + pStepOffset * vec2(0.0,  1.0); \n"+
    "   blurCoordinates[2] = tc + pStepOffset * vec2(1.0,  1.0); \n"+
    "   blurCoordinates[3] = tc + pStepOffset * vec2(-1.0, 0.0); \n"+
    "   blurCoordinates[4] = tc + pStepOffset * vec2(1.0,  0.0); \n"+
    "   blurCoordinates[5] = tc + pStepOffset * vec2(-1.0,-1.0); \n"+
    "   blurCoordinates[6] = tc + pStepOffset * vec2(0.0, -1.0); \n"+
    "   blurCoordinates[7] = tc + pStepOffset * vec2(1.0, -1.0); \n"+
    "   blurCoordinates[8] = tc + pStepOffset * vec2(-2.0, 2.0); \n"+
    "   blurCoordinates[9] = tc + pStepOffset * vec2(-1.0, 2.0); \n"+
    "   blurCoordinates[10] = tc + pStepOffset * vec2(0.0, 2.0); \n"+
    "   blurCoordinates[11] = tc + pStepOffset * vec2(1.0, 2.0); \n"+
    "   blurCoordinates[12] = tc + pStepOffset * vec2(2.0, 2.0); \n"+
    "   blurCoordinates[13] = tc + pStepOffset * vec2(-2.0, -2.0); \n"+
    "   blurCoordinates[14] = tc + pStepOffset * vec2(-1.0,  -2.0); \n"+
    "   blurCoordinates[15] = tc + pStepOffset * vec2(0.0, -2.0); \n"+
    "   blurCoordinates[16] = tc + pStepOffset * vec2(1.0, -2.0); \n"+
    "   blurCoordinates[17] = tc + pStepOffset * vec2(2.0, -2.0); \n"+
    "   blurCoordinates[18] = tc + pStepOffset * vec2(2.0, -1.0); \n"+
    "   blurCoordinates[19] = tc + pStepOffset * vec2(-2.0, -1.0); \n"+
    "   blurCoordinates[20] = tc + pStepOffset * vec2(2.0, 1.0); \n"+
    "   blurCoordinates[21] = tc + pStepOffset * vec2(-2.0, 1.0); \n"+
    "   blurCoordinates[22] = tc + pStepOffset * vec2(2.0, 0.0); \n"+
    "   blurCoordinates[23] = tc + pStepOffset * vec2(-2.0, 0.0); \n"+
    "   float sampleColor = centralColor ; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[0]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[0]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[1]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[1]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[2]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[2]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[3]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[3]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[4]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[4]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[5]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[5]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[6]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[6]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[7]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[7]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[8]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[8]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[9]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[9]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[10]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[10]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[11]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[11]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[12]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[12]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[13]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[13]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[14]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[14]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[15]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[15]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[16]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[16]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[17]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[17]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[18]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[18]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[19]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[19]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[20]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[20]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[21]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[21]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[22]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[22]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   cTempu = texture2D(vu_tex, blurCoordinates[23]).a; \n"+
    "   cTempv = texture2D(vu_tex, blurCoordinates[23]).r; \n"+
    "   sampleColor += texture2D(EllipseMap, vec2(cTempu,cTempv)).r; \n"+
    "   sampleColor = sampleColor / 25.0; \n"+
    "   return sampleColor;\n"+
    "}    \n"+
    "\n"+
    "void main(){\n"+
    "    highp float centralColor = texture2D(y_tex, tc).r;\n"+
    "    blurCoordinates[0] = tc.xy + singleStepOffset * vec2(0.0, -10.0);\n"+
    "    blurCoordinates[1] = tc.xy + singleStepOffset * vec2(0.0, 10.0);\n"+
    "    blurCoordinates[2] = tc.xy + singleStepOffset * vec2(-10.0, 0.0);\n"+
    "    blurCoordinates[3] = tc.xy + singleStepOffset * vec2(10.0, 0.0);\n"+
    "    blurCoordinates[4] = tc.xy + singleStepOffset * vec2(5.0, -8.0);\n"+
    "    blurCoordinates[5] = tc.xy + singleStepOffset * vec2(5.0, 8.0);\n"+
    "    blurCoordinates[6] = tc.xy + singleStepOffset * vec2(-5.0, 8.0);\n"+
    "    blurCoordinates[7] = tc.xy + singleStepOffset * vec2(-5.0, -8.0);\n"+
    "    blurCoordinates[8] = tc.xy + singleStepOffset * vec2(8.0, -5.0);\n"+
    "    blurCoordinates[9] = tc.xy + singleStepOffset * vec2(8.0, 5.0);\n"+
    "    blurCoordinates[10] = tc.xy + singleStepOffset * vec2(-8.0, 5.0);\n"+
    "    blurCoordinates[11] = tc.xy + singleStepOffset * vec2(-8.0, -5.0);\n"+
    "    blurCoordinates[12] = tc.xy + singleStepOffset * vec2(0.0, -6.0);\n"+
    "    blurCoordinates[13] = tc.xy + singleStepOffset * vec2(0.0, 6.0);\n"+
    "    blurCoordinates[14] = tc.xy + singleStepOffset * vec2(6.0, 0.0);\n"+
    "    blurCoordinates[15] = tc.xy + singleStepOffset * vec2(-6.0, 0.0);\n"+
    "    blurCoordinates[16] = tc.xy + singleStepOffset * vec2(-4.0, -4.0);\n"+
    "    blurCoordinates[17] = tc.xy + singleStepOffset * vec2(-4.0, 4.0);\n"+
    "    blurCoordinates[18] = tc.xy + singleStepOffset * vec2(4.0, -4.0);\n"+
    "    blurCoordinates[19] = tc.xy + singleStepOffset * vec2(4.0, 4.0);\n"+
    "    blurCoordinates[20] = tc.xy + singleStepOffset * vec2(-2.0, -2.0);\n"+
    "    blurCoordinates[21] = tc.xy + singleStepOffset * vec2(-2.0, 2.0);\n"+
    "    blurCoordinates[22] = tc.xy + singleStepOffset * vec2(2.0, -2.0);\n"+
    "    blurCoordinates[23] = tc.xy + singleStepOffset * vec2(2.0, 2.0);\n"+
    "\n"+
    "    highp float sampleColor = centralColor * 22.0;               \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[0]).r;       \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[1]).r;       \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[2]).r;       \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[3]).r;       \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[4]).r;       \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[5]).r;       \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[6]).r;       \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[7]).r;       \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[8]).r;       \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[9]).r;       \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[10]).r;      \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[11]).r;      \n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[12]).r * 2.0;\n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[13]).r * 2.0;\n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[14]).r * 2.0;\n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[15]).r * 2.0;\n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[16]).r * 2.0;\n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[17]).r * 2.0;\n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[18]).r * 2.0;\n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[19]).r * 2.0;\n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[20]).r * 3.0;\n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[21]).r * 3.0;\n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[22]).r * 3.0;\n"+
    "    sampleColor += texture2D(y_tex, blurCoordinates[23]).r * 3.0;\n"+
    "\n"+
    "    sampleColor = sampleColor / 62.0;   \n"+
    "\n"+
    "    highp float highPass = centralColor - sampleColor + 0.5;   \n"+
    "\n"+
    "    for (int i = 0; i < 5; i++) {   \n"+
    "        highPass = hardLight(highPass);   \n"+
    "    }\n"+
    "\n"+
    "    highp float alpha = pow(centralColor, params.r);\n"+
    "\n"+
    "    highp float smoothColor = centralColor + (centralColor-highPass)*alpha*0.1;\n"+
    "\n"+
    "    smoothColor = clamp(pow(smoothColor, params.g), 0.0, 1.0);\n"+
    "\n"+
    "    highp float lvse = 1.0-(1.0-smoothColor)*(1.0-centralColor);\n"+
    "    highp float bianliang = max(smoothColor, centralColor);\n"+
    "    highp float rouguang = 2.0*centralColor*smoothColor + centralColor*centralColor - 2.0*centralColor*centralColor*smoothColor;  \n"+
    "\n"+
    "    gl_FragColor.r = mix(centralColor, lvse, alpha);\n"+
    "    gl_FragColor.r = mix(gl_FragColor.r, bianliang, alpha);\n"+
    "    gl_FragColor.r = mix(gl_FragColor.r, rouguang, params.b);\n"+
    "\n"+
    "    gl_FragColor.r = gl_FragColor.r + brightness;\n"+
    "    float skin = BlurSkinCenter();\n"+
    "    gl_FragColor.r = (gl_FragColor.r * skin + centralColor * (1.0 - skin));\n"+
    "    gl_FragColor = vec4(gl_FragColor.r,texture2D(vu_tex, tc).ar,1.0);\n"+
    "}";

    /**
     * Location of the vec4 params. In the shader, .r is the exponent in alpha = centre^r, which
     * scales the detail term and the screen and lighten mixes. .g is the power applied to the
     * smoothed luma before it is clamped to 0..1. .b is the mix weight toward the soft-light term,
     * and .a is never read.
     */
    private int paramsLocation;
    /**
     * Location of brightness, which is added to the blended luma before the mask mix; where the
     * mask is 0 the original luma is output, so brightness has no effect there.
     */
    private int brightnessLocation;
    /**
     * Location of singleStepOffset, the texture-space size of one step of the main blur.
     */
    private int singleStepOffsetLocation;
    /**
     * Levels set to defaults in the constructor and turned into uniforms by the setters during
     * initialization; setBrightLevel also stores its argument back into brightLevel.
     */
    private float toneLevel;
    private float beautyLevel;
    private float brightLevel;

    /**
     * CPU copy of the lookup table, built on the first initialization and reused by later ones
     * because of the null check.
     */
    private ByteBuffer ellipseBuff = null;
    /**
     * Lookup texture id, -1 before the first upload; it is passed back into loadTexture on every
     * initialization and handed to draw as the third texture.
     */
    private int ellipseMapTexId = -1;

    /**
     * This constructor makes no GL calls itself, so uniforms and the lookup texture wait for
     * onDrawerInitializing.
     */
    public GLFilterFaceBeauty() {
        super(fragmentShader);
        toneLevel = 0.47f;
        beautyLevel = 0.42f;
        brightLevel = 0.5f;
    }

    /**
     * glUniform calls apply to the program currently in use, so this must run with that program
     * bound. The setters read the location fields, which stay 0 until they are assigned just
     * above, so the setter calls must come after the lookups.
     */
    @Override
    public void onDrawerInitializing(GLProgram program) {
        int ellipseMapLocation = program.getUniformLocation("EllipseMap");
        // EllipseMap samples texture unit 2.
        GLES20.glUniform1i(ellipseMapLocation,2);

        paramsLocation = program.getUniformLocation("params");
        brightnessLocation = program.getUniformLocation("brightness");
        singleStepOffsetLocation = program.getUniformLocation("singleStepOffset");

        // With the defaults, params becomes (1-0.6*0.42, 1-0.3*0.42, 0.3*0.47+0.1, same), which is
        // (0.748, 0.874, 0.241, 0.241).
        setParams(beautyLevel, toneLevel);
        // The default 0.5 maps to a brightness of 0.
        setBrightLevel(brightLevel);
        // Uses the output size from GLFilter; at 1280x720 the step is (0.0015625, 0.00278), so the
        // farthest tap, at 10 steps, is 20 pixels away.
        setTexelSize(outputWidth, outputHeight);
        if(ellipseBuff == null){
            // allocateDirect zero-fills the buffer, so every cell outside the copied box stays 0
            // and gives a mask weight of 0 for chroma that falls there.
            ellipseBuff = ByteBuffer.allocateDirect(256*256);
            ellipseBuff.position(0);
            // copy the 61-wide skin ellipse table into its box (rows 126..184, columns 83..143) of the 256x256 map
            int tmpIdx = 0;
            // Writes use absolute row-major indices (i*256+j), so the buffer position stays 0 for
            // the upload. The 59 rows by 61 columns consume 3599 entries, which GLUtils.ellipseMap
            // must hold. The byte cast keeps the low 8 bits, which GL reads as an unsigned 0..255
            // texel.
            for (int i=126; i<=184; i++)
                for (int j=83; j<=143; j++)
                    ellipseBuff.put(i*256+j, (byte)GLUtils.ellipseMap[tmpIdx++]);
        }
        // Uploaded as a single-channel texture, so the shader's .r reads each stored byte scaled
        // to 0..1; the returned id replaces the stored one.
        ellipseMapTexId = GLUtils.loadTexture(ellipseBuff,256,256,GLES20.GL_LUMINANCE,ellipseMapTexId);
    }

    @Override
    public int[] process(int[] inputTextures, GLFrameBuffer outputBuffer) {
        // Builds a new three-entry array, so the caller's array is not modified. inputTextures
        // must hold at least two ids, passed through in their original order, and the lookup
        // texture goes third.
        inputTextures = new int[]{inputTextures[0],inputTextures[1],ellipseMapTexId};
        return draw(inputTextures, outputBuffer, InputDataFormat.NV21);
    }


    /**
     * Maps the level to (value - 0.5) * 0.6, so 0.5 gives 0, 1.0 gives 0.3 and 0.0 gives -0.3
     * added to luma.
     */
    private void setBrightLevel(float value) {
        float brightFactor = 0.6f;
        brightLevel = value;
        value = -0.5f + value;
        value *= brightFactor;
        GLES20.glUniform1f(brightnessLocation, value);
    }

    /**
     * Higher beauty lowers both exponents: beauty 0 gives params.r = params.g = 1, and beauty 1
     * gives 0.4 and 0.7. For luma below 1, a smaller params.r raises alpha, strengthening the
     * detail term and the blends, and a smaller params.g brightens the smoothed luma. tone maps
     * linearly to the soft-light weight, from 0.1 at tone 0 to 0.4 at tone 1.
     */
    private void setParams(float beauty, float tone) {
        float alphaFactor = 0.6f;
        float smoothFactor = 0.3f;
        float scaleFactor = 0.3f;
        float balanceFactor = 0.1f;

        float[] params = new float[4];
        params[0] = 1.0f - alphaFactor * beauty;
        params[1] = 1.0f - smoothFactor * beauty;
        params[2] = scaleFactor * tone + balanceFactor;
        params[3] = scaleFactor * tone + balanceFactor;
        FloatBuffer paramsBuf = FloatBuffer.wrap(params);
        GLES20.glUniform4fv(paramsLocation, 1, paramsBuf);
    }

    private void setTexelSize(final float w, final float h) {
        float texelWidthOffset = 2.0f;
        float texelHeightOffset = 2.0f;
        // One blur step spans two texels in each axis; a w or h of 0 gives an infinite float step.
        float[] stepSize = {texelWidthOffset / w, texelHeightOffset / h};
        FloatBuffer ssBuf = FloatBuffer.wrap(stepSize);
        GLES20.glUniform2fv(singleStepOffsetLocation, 1, ssBuf);
    }
}
