/*
 * Converts each input pixel's colour to full-range Y, U and V in one fragment pass at the same
 * size. One shared conversion body is appended to either a 2D or an external OES sampler header.
 * The constructor flag chooses the shader and also the input format passed to draw, so the two
 * always agree.
 */
package com.huawei.videoengine.gip;

/**
 * <p>Converts RGBA to I444 with the full-range BT.601 matrix
 * Each output texel holds (Y, U, V, 1) for its pixel. The input is a GL_TEXTURE_2D, or the
 * external OES texture of a camera SurfaceTexture.
 */
public class GLFilterRGBAToI444 extends GLFilter {
    /**
     * U and V are offset by 0.5 so that their signed range of about -0.5..0.5 fits the 0..1 range
     * of an unsigned channel. A grey pixel, with r = g = b, gives U = V = 0.5 because each chroma
     * row of the matrix sums to 0.
     */
    private static final String CONVERSION = "void main() {\n" +
            "    vec3 rgb = texture2D(tex, tc).rgb;\n" +
            "    float y = dot(rgb, vec3(0.299, 0.587, 0.114));\n" +
            "    float u = dot(rgb, vec3(-0.168736, -0.331264, 0.5)) + 0.5;\n" +
            "    float v = dot(rgb, vec3(0.5, -0.418688, -0.081312)) + 0.5;\n" +
            "    gl_FragColor = vec4(y, u, v, 1.0);\n" +
            "}\n";

    public static final String fragmentShader = "precision highp float;\n" +
            "varying highp vec2 tc;\n" +
            "uniform sampler2D tex;\n" +
            CONVERSION;

    public static final String fragmentShaderOES = "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "varying highp vec2 tc;\n" +
            "uniform samplerExternalOES tex;\n" +
            CONVERSION;

    private final boolean isOES;

    /**
     * @param isOES true when the input is an external OES texture
     */
    public GLFilterRGBAToI444(boolean isOES) {
        super(isOES ? fragmentShaderOES : fragmentShader);
        this.isOES = isOES;
    }

    @Override
    public int[] process(int[] inputTextures, GLFrameBuffer outputBuffer) {
        return draw(inputTextures, outputBuffer, isOES ? InputDataFormat.OES : InputDataFormat.RGBA);
    }
}
