/*
 * Wraps one offscreen render target. The constructor allocates an empty RGBA texture, attaches it
 * as the colour buffer of a new framebuffer, checks completeness and then unbinds both. Drawing
 * targets the framebuffer id, and the texture id is what the next stage samples. The size is
 * fixed, so a different size needs a new object.
 */
package com.huawei.videoengine.gip;

import android.opengl.GLES20;

import com.huawei.videoengine.LogUtils;

/**
 * <p>A framebuffer whose colour attachment is an RGBA texture of a fixed size
 * It must be created and released on the thread whose EGL context is current.
 */
public class GLFrameBuffer {
    private static final String TAG = "hme_engine_java";

    private final int width;
    private final int height;
    private final int[] frameBuffer = new int[]{0};
    private final int[] texture = new int[]{0};

    /**
     * @param width width of the colour texture
     * @param height height of the colour texture
     */
    public GLFrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;

        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Passing null allocates width * height * 4 bytes of storage without uploading anything,
        // so the contents stay undefined until something is drawn.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture[0], 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // An incomplete framebuffer is only logged; the object is still built and its ids are
        // still returned.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            LogUtils.e(TAG, "framebuffer " + width + "x" + height + " incomplete, status 0x"
                    + Integer.toHexString(status));
        }
        // Restoring the default bindings keeps the constructor from leaving its texture or
        // framebuffer bound for later GL calls.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public int getFrameBuffer() {
        return frameBuffer[0];
    }

    public int getTexture() {
        return texture[0];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Deletes the framebuffer and its texture. The object must not be used afterwards.
     */
    public void release() {
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        GLES20.glDeleteTextures(1, texture, 0);
        // With the ids zeroed, getFrameBuffer and getTexture return 0, the GL name for none.
        frameBuffer[0] = 0;
        texture[0] = 0;
    }
}
