/*
 * Renders one textured quad per call, using a fixed vertex shader and a fragment shader given by
 * the caller. The GLProgram is built lazily on the first draw and again after reset or release.
 * The three public draw methods differ only in texture target and texture count, and all go
 * through drawTextures. drawTextures builds or reuses the program, runs the Callback, binds the
 * textures, uploads the matrix, sets the viewport and draws a four-vertex triangle strip. The
 * program, its cached locations and the needsBuild flag are shared across calls, and every GL call
 * must run on the thread that holds the context.
 */
package com.huawei.videoengine.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.huawei.videoengine.gip.GLProgram;

import java.nio.FloatBuffer;

/**
 * Draws a quad with the given fragment shader. The fragment shader reads the texture coordinate
 * from {@code varying vec2 tc}; a single texture is bound as uniform {@code tex} on unit 0, and the
 * NV21 textures as {@code y_tex} on unit 0 and {@code vu_tex} on unit 1.
 *
 * <p>The texture-coordinate matrices are float[16] read row by row: the sampled x is
 * m[0]*s + m[1]*t + m[2] and the sampled y is m[4]*s + m[5]*t + m[6], for the quad's texture
 * coordinate (s, t) in 0..1 with t pointing up. Entries 8 to 15 are unused and kept as identity.
 */
public class GLDrawerImpl extends GLDrawerBase {
    /**
     * Samples (s, t) unchanged.
     */
    public static final float[] DEFAULT_VERTEX_MATRIX = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1};
    /**
     * Turns the picture 90 degrees clockwise: samples (1 - t, s).
     */
    public static final float[] VERTEX_MATRIX_ROTATE_90 = {
            0, -1, 1, 0,
            1, 0, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1};
    /**
     * Turns the picture 180 degrees: samples (1 - s, 1 - t).
     */
    public static final float[] VERTEX_MATRIX_ROTATE_180 = {
            -1, 0, 1, 0,
            0, -1, 1, 0,
            0, 0, 1, 0,
            0, 0, 0, 1};
    /**
     * Turns the picture 270 degrees clockwise: samples (t, 1 - s).
     */
    public static final float[] VERTEX_MATRIX_ROTATE_270 = {
            0, 1, 0, 0,
            -1, 0, 1, 0,
            0, 0, 1, 0,
            0, 0, 0, 1};

    /**
     * The row vector (s, t, 1, 0) times the column-major uploaded matrix takes the dot product
     * with entries 0..3 for x and 4..7 for y, which is the row-by-row layout above.
     */
    private static final String VERTEX_SHADER = "attribute vec4 in_pos;\n"
            + "attribute vec2 in_tc;\n"
            + "uniform mat4 tex_matrix;\n"
            + "varying vec2 tc;\n"
            + "void main() {\n"
            + "    gl_Position = in_pos;\n"
            + "    tc = (vec4(in_tc, 1.0, 0.0) * tex_matrix).xy;\n"
            + "}\n";

    // Corners in triangle-strip order: (-1,-1), (1,-1), (-1,1), (1,1).
    private static final float[] FULL_RECT = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Texture coordinates pair one-to-one with FULL_RECT's corners, so corner (-1,-1) gets (0,0)
     * and corner (1,1) gets (1,1) before the matrix is applied. These are fixed, so setDrawRect
     * only moves where the whole texture lands.
     */
    private static final float[] TEX_COORDS = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    private final String fragmentShader;
    private final FloatBuffer texCoords = GlUtil.createFloatBuffer(TEX_COORDS);
    /**
     * Starts as the full viewport; setDrawRect may swap in a smaller quad, which still receives
     * the whole texture.
     */
    private FloatBuffer drawRect = GlUtil.createFloatBuffer(FULL_RECT);
    private Callback callback = null;

    /**
     * Null before the first draw and after release. At both of those points needsBuild is true,
     * which keeps drawTextures from calling use() on null.
     */
    private GLProgram program = null;
    // Set by reset() from any thread, read by the drawing thread.
    private volatile boolean needsBuild = true;
    /**
     * Cached by buildProgram and valid only for the program it built.
     */
    private int posLocation;
    private int tcLocation;
    private int matrixLocation;

    public GLDrawerImpl(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    @Override
    public void draw(int texture, float[] matrix, int imageWidth, int imageHeight,
                     int x, int y, int width, int height) {
        // Wrapped in a one-element array so the texture binds to unit 0, where buildProgram
        // pointed tex.
        drawTextures(GLES20.GL_TEXTURE_2D, new int[]{texture}, matrix, imageWidth, imageHeight,
                x, y, width, height);
    }

    @Override
    public void drawOES(int texture, float[] matrix, int imageWidth, int imageHeight,
                        int x, int y, int width, int height) {
        // Only the bind target differs from draw and the same program is used, so the
        // constructor's fragment shader decides whether an external texture can be sampled.
        drawTextures(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, new int[]{texture}, matrix, imageWidth,
                imageHeight, x, y, width, height);
    }

    @Override
    public void drawNV21(int[] textures, float[] matrix, int imageWidth, int imageHeight,
                         int x, int y, int width, int height) {
        // Each array entry gets its own unit: Y goes to unit 0 for y_tex and VU to unit 1 for
        // vu_tex. The array length alone decides how many units are bound.
        drawTextures(GLES20.GL_TEXTURE_2D, textures, matrix, imageWidth, imageHeight,
                x, y, width, height);
    }

    @Override
    public void reset() {
        // Makes no GL call; the old program stays alive until the next draw's buildProgram
        // releases and replaces it.
        needsBuild = true;
    }

    @Override
    public void setConfigDrawerShaderCB(Callback callback) {
        this.callback = callback;
    }

    /**
     * The buffer is kept, not copied, and read from position 0 at each draw.
     */
    @Override
    public void setDrawRect(FloatBuffer rect) {
        // Because the buffer is kept, later changes the caller makes to its contents show up in
        // the next draw. It must hold at least the eight floats the four vertices read.
        drawRect = rect;
    }

    @Override
    public void release() {
        // Setting needsBuild afterwards makes a draw after release build a fresh program instead
        // of using the deleted one.
        if (null != program) {
            program.release();
            program = null;
        }
        needsBuild = true;
    }

    private void buildProgram() {
        // Cleared before building, so a reset() that comes in meanwhile builds again next draw.
        needsBuild = false;
        // Releasing the previous program first keeps a rebuild forced by reset from leaving the
        // old program behind.
        if (null != program) {
            program.release();
        }
        program = new GLProgram(VERTEX_SHADER, fragmentShader);
        // use() must come before the glUniform1i calls below, which write to whichever program is
        // currently in use.
        program.use();
        posLocation = program.getAttribLocation("in_pos");
        tcLocation = program.getAttribLocation("in_tc");
        matrixLocation = program.getUniformLocation("tex_matrix");
        // Uniforms the fragment shader lacks have location -1, which glUniform1i ignores.
        GLES20.glUniform1i(program.getUniformLocation("tex"), 0);
        // y_tex shares unit 0 with tex, so a single-texture shader and an NV21 shader both read
        // their first texture from unit 0.
        GLES20.glUniform1i(program.getUniformLocation("y_tex"), 0);
        GLES20.glUniform1i(program.getUniformLocation("vu_tex"), 1);
        // Runs last, with this program in use, so any uniforms the callback sets land in the new
        // program.
        if (null != callback) {
            callback.onDrawerInitializing(program);
        }
    }

    /**
     * Binds texture i to unit i on the given target and draws the quad into the viewport.
     */
    private void drawTextures(int target, int[] textures, float[] matrix, int imageWidth,
                              int imageHeight, int x, int y, int width, int height) {
        // buildProgram leaves the program in use, so use() is only needed on the reuse path.
        if (needsBuild) {
            buildProgram();
        } else {
            program.use();
        }
        // The callback receives the same matrix and viewport that are applied below, so it can
        // derive extra uniforms such as texel sizes from them.
        if (null != callback) {
            callback.onDrawerDrawing(program, matrix, imageWidth, imageHeight, x, y, width,
                    height);
        }
        // Textures are bound after the callbacks, which may bind textures of their own.
        for (int i = 0; i < textures.length; i++) {
            // Texture i goes to unit GL_TEXTURE0 + i; for drawNV21 with {y, vu} that means units 0
            // and 1.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, textures[i]);
        }
        // transpose is false, so GL stores the floats column-major. The shader's row-vector
        // multiply then reads entries 0..3 for x and 4..7 for y. For example,
        // VERTEX_MATRIX_ROTATE_180 turns the vertex at (s, t) = (0, 0) into sample (1, 1).
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        // The quad's -1..1 range maps onto pixels x..x+width and y..y+height of the current
        // surface.
        GLES20.glViewport(x, y, width, height);

        // Both buffers are rewound because glVertexAttribPointer reads from the buffer's current
        // position, and a buffer from setDrawRect may have been moved past 0.
        drawRect.position(0);
        texCoords.position(0);
        GLES20.glEnableVertexAttribArray(posLocation);
        GLES20.glVertexAttribPointer(posLocation, 2, GLES20.GL_FLOAT, false, 0, drawRect);
        GLES20.glEnableVertexAttribArray(tcLocation);
        GLES20.glVertexAttribPointer(tcLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        // Four vertices in strip order form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(posLocation);
        GLES20.glDisableVertexAttribArray(tcLocation);

        // Unbinding in reverse order leaves GL_TEXTURE0 active, so later GL code starts on unit 0
        // with nothing bound on the units used here.
        for (int i = textures.length - 1; i >= 0; i--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, 0);
        }
    }
}
