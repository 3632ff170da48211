/*
 * Turns a full-resolution YUV texture into a packed RGBA texture whose bytes, read back, form a
 * planar 4:2:0 frame. Each output fragment turns its texel position into a byte offset four times
 * the texel index, then asks i420Byte for those four bytes. i420Byte picks the plane from the
 * offset and samples the input either at the matching pixel or at the centre of a chroma block.
 * The Java side only reports the packed texture size and hands both sizes to the shader in
 * onDrawerInitializing.
 */
package com.huawei.videoengine.gip;

import android.opengl.GLES20;

/**
 * <p>Packs an I444 texture into an RGBA texture that holds the I420 frame byte for byte
 * The input holds (Y, U, V) in .rgb for each of its w x h pixels. The output is w/4 x 3h/2 RGBA
 * texels; read back bottom row first, its bytes are the w*h Y plane, then the (w/2)*(h/2) U plane,
 * then the V plane. Each chroma byte is the average of its 2x2 block. The width is expected to be a
 * multiple of 4 and the height even, as camera frame sizes are.
 *
 * <p>getOutputWidth and getOutputHeight keep the frame size w x h, and getOutputTexWidth and
 * getOutputTexHeight give the packed size.
 */
public class GLFilterI444ToCompactI420 extends GLFilter {
    /**
     * Worked example for a 640x480 frame: packedSize is 160x720 and lumaSize is 307200, so each
     * packed row covers 640 bytes and rows 0..479 hold Y. chromaSize is 320x240 and chromaPlane is
     * 76800, so U starts at offset 307200 (row 480) and V at offset 384000 (row 600).
     */
    public static final String fragmentShader = "precision highp float;\n" +
            "varying highp vec2 tc;\n" +
            "uniform sampler2D tex;\n" +
            "// size of the I444 input, which is the size of the I420 frame\n" +
            "uniform highp vec2 imageSize;\n" +
            "// size of the packed output\n" +
            "uniform highp vec2 packedSize;\n" +
            "\n" +
            "// Byte number 'offset' of the I420 frame: Y plane, then U plane, then V plane.\n" +
            "float i420Byte(float offset) {\n" +
            "    float lumaSize = imageSize.x * imageSize.y;\n" +
            "    if (offset < lumaSize) {\n" +
            "        // 0.5 keeps the division off exact integers, so floor never rounds down a row.\n" +
            "        float row = floor((offset + 0.5) / imageSize.x);\n" +
            "        float col = offset - row * imageSize.x;\n" +
            "        return texture2D(tex, (vec2(col, row) + 0.5) / imageSize).r;\n" +
            "    }\n" +
            "    vec2 chromaSize = floor(imageSize * 0.5);\n" +
            "    float chromaPlane = chromaSize.x * chromaSize.y;\n" +
            "    float chromaOffset = offset - lumaSize;\n" +
            "    bool isV = chromaOffset >= chromaPlane;\n" +
            "    if (isV) {\n" +
            "        chromaOffset -= chromaPlane;\n" +
            "    }\n" +
            "    float row = floor((chromaOffset + 0.5) / chromaSize.x);\n" +
            "    float col = chromaOffset - row * chromaSize.x;\n" +
            "    // Sampling the centre of the 2x2 block averages its four pixels.\n" +
            "    vec4 yuv = texture2D(tex, (vec2(col, row) * 2.0 + 1.0) / imageSize);\n" +
            "    return isV ? yuv.b : yuv.g;\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 texel = floor(tc * packedSize);\n" +
            "    float offset = (texel.y * packedSize.x + texel.x) * 4.0;\n" +
            "    gl_FragColor = vec4(i420Byte(offset),\n" +
            "                        i420Byte(offset + 1.0),\n" +
            "                        i420Byte(offset + 2.0),\n" +
            "                        i420Byte(offset + 3.0));\n" +
            "}\n";

    public GLFilterI444ToCompactI420() {
        super(fragmentShader);
    }

    @Override
    public int getOutputTexWidth() {
        // Each RGBA texel carries four frame bytes, so 640 pixels of width become 160 texels per
        // packed row.
        return outputWidth / 4;
    }

    @Override
    public int getOutputTexHeight() {
        // Y fills h rows of w bytes, and U and V each fill h/4 rows, so 480 gives 480 * 3 / 2 =
        // 720. Multiplying first keeps the integer division to a single rounding.
        return outputHeight * 3 / 2;
    }

    @Override
    public void onDrawerInitializing(GLProgram program) {
        // The program is rebuilt after every size change, so the sizes set here stay current.
        GLES20.glUniform2f(program.getUniformLocation("imageSize"), outputWidth, outputHeight);
        // packedSize must equal the framebuffer size that GLFiltersRunner makes from
        // getOutputTexWidth and getOutputTexHeight, because the shader turns tc back into a texel
        // index with it.
        GLES20.glUniform2f(program.getUniformLocation("packedSize"),
                getOutputTexWidth(), getOutputTexHeight());
    }
}
