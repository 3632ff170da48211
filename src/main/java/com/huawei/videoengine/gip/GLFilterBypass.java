/*
 * A GLFilter that picks one of two copy shaders at construction and tells draw the matching input
 * format.
 */
package com.huawei.videoengine.gip;

/**
 * <p>Copies its input texture unchanged
 * The input is a GL_TEXTURE_2D, or an external OES texture, which this turns into a plain
 * texture.
 */
public class GLFilterBypass extends GLFilter {
    public static final String fragmentShader = "precision highp float;\n" +
            "varying highp vec2 tc;\n" +
            "uniform sampler2D tex;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(tex, tc);\n" +
            "}\n";

    /**
     * The #extension line must come before every other statement, and samplerExternalOES exists
     * only with it.
     */
    public static final String fragmentShaderOES = "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "varying highp vec2 tc;\n" +
            "uniform samplerExternalOES tex;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(tex, tc);\n" +
            "}\n";

    /**
     * Kept so that process reports the same input kind as the shader chosen in the constructor;
     * the two cannot diverge, since both come from this flag.
     */
    private final boolean isOES;

    /**
     * @param isOES true when the input is an external OES texture
     */
    public GLFilterBypass(boolean isOES) {
        super(isOES ? fragmentShaderOES : fragmentShader);
        this.isOES = isOES;
    }

    @Override
    public int[] process(int[] inputTextures, GLFrameBuffer outputBuffer) {
        return draw(inputTextures, outputBuffer, isOES ? InputDataFormat.OES : InputDataFormat.RGBA);
    }
}
