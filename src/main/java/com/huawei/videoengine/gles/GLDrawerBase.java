/*
 * Declares the drawing contract for a GL renderer. The caller picks draw, drawOES or drawNV21 by
 * texture kind and passes a texture-coordinate matrix and a viewport each time. An optional
 * Callback lets the owner set its own uniforms once after the program is built and again before
 * every draw. reset only marks the program for rebuilding on the next draw, and release deletes
 * it. setDrawRect replaces the quad's corner positions so the texture can land on part of the
 * viewport.
 */
package com.huawei.videoengine.gles;

import com.huawei.videoengine.gip.GLProgram;

import java.nio.FloatBuffer;

/**
 * Draws textures onto a quad with a shader program. All drawing members must run on a thread
 * where a GL context is current.
 */
public abstract class GLDrawerBase {
    /**
     * Lets the owner of a drawer set up its own uniforms.
     */
    public interface Callback {
        /**
         * Runs right after the program is built, with the program in use.
         */
        void onDrawerInitializing(GLProgram program);

        /**
         * Runs before each draw, with the program in use.
         */
        void onDrawerDrawing(GLProgram program,
                             float[] matrix,
                             int imageWidth,
                             int imageHeight,
                             int x,
                             int y,
                             int width,
                             int height);
    }

    /**
     * Draws a GL_TEXTURE_2D texture.
     *
     * @param texture texture id
     * @param matrix texture-coordinate matrix, float[16]
     * @param imageWidth image width
     * @param imageHeight image height
     * @param x viewport x
     * @param y viewport y
     * @param width viewport width
     * @param height viewport height
     */
    public abstract void draw(int texture, float[] matrix, int imageWidth, int imageHeight,
                              int x, int y, int width, int height);

    /**
     * Draws an external OES texture. The arguments are those of draw.
     */
    public abstract void drawOES(int texture, float[] matrix, int imageWidth, int imageHeight,
                                 int x, int y, int width, int height);

    /**
     * Draws several GL_TEXTURE_2D textures, texture i on texture unit i (Y first, VU second for
     * NV21). The other arguments are those of draw.
     */
    public abstract void drawNV21(int[] textures, float[] matrix, int imageWidth, int imageHeight,
                                  int x, int y, int width, int height);

    /**
     * Makes the next draw build the program again and run onDrawerInitializing again. It makes
     * no GL call, so it may be called from any thread.
     */
    public abstract void reset();

    /**
     * Sets the Callback that is read at the next build and at every later draw; in GLDrawerImpl a
     * null callback turns both hooks off. A callback set after the program is built gets
     * onDrawerInitializing only when the program is next rebuilt, after reset or release.
     */
    public abstract void setConfigDrawerShaderCB(Callback callback);

    /**
     * Sets the quad's vertex positions: four (x, y) pairs for the corners (-1,-1), (1,-1), (-1,1)
     * and (1,1) of the full quad, in that order.
     */
    public abstract void setDrawRect(FloatBuffer rect);

    /**
     * Deletes the program.
     */
    public abstract void release();
}
