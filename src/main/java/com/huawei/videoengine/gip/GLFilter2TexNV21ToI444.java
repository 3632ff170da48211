/*
 * A GLFilter whose only customizations are its fragment shader and the NV21 input format it passes
 * to draw.
 */
package com.huawei.videoengine.gip;

/**
 * <p>Converts an NV21 frame held in two textures to I444
 * The inputs are the luma plane as a GL_LUMINANCE texture and the interleaved VU plane as a
 * half-size GL_LUMINANCE_ALPHA texture, so V is in .r and U in .a. Each output texel holds
 * (Y, U, V, 1) for its pixel, with the chroma interpolated up to full size.
 */
public class GLFilter2TexNV21ToI444 extends GLFilter {
    /**
     * Output .g takes vu.a and .b takes vu.r; swapping them would give (Y, V, U). One tc serves
     * both samplers, so normalized coordinates line up the half-size VU texture with the luma one;
     * pixel (10, 6), for example, falls in VU texel (5, 3).
     */
    public static final String fragmentShader = "precision highp float;\n" +
            "varying highp vec2 tc;\n" +
            "uniform sampler2D y_tex;\n" +
            "uniform sampler2D vu_tex;\n" +
            "void main() {\n" +
            "    float y = texture2D(y_tex, tc).r;\n" +
            "    vec4 vu = texture2D(vu_tex, tc);\n" +
            "    gl_FragColor = vec4(y, vu.a, vu.r, 1.0);\n" +
            "}\n";

    public GLFilter2TexNV21ToI444() {
        super(fragmentShader);
    }

    /**
     * @param inputTextures the luma texture first and the VU texture second
     */
    @Override
    public int[] process(int[] inputTextures, GLFrameBuffer outputBuffer) {
        return draw(inputTextures, outputBuffer, InputDataFormat.NV21);
    }
}
