/*
 * Copies a rectangle of a framebuffer back to CPU memory as RGBA bytes. The constructor sizes one
 * native-order direct buffer for the largest region. Each readPixels checks the region against
 * that capacity, binds the framebuffer, reads, unbinds and checks glGetError, then limits the
 * buffer to the bytes read.
 */
package com.huawei.videoengine.gip;

import android.opengl.GLES20;

import com.huawei.videoengine.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>Reads RGBA pixels back from a framebuffer
 * OpenGL ES 2.0 has no pixel pack buffers, so the pixels are read with glReadPixels into one
 * direct buffer of width * height * 4 bytes, which is reused for every read.
 */
public class GLPixelBuffer {
    private static final String TAG = "hme_engine_java";

    private final int outputWidth;
    private final int outputHeight;
    private ByteBuffer pixels;

    /**
     * @param width the widest region to read, in pixels
     * @param height the tallest region to read, in pixels
     */
    public GLPixelBuffer(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        // For 160x720, the packed output of a 640x480 frame, this is 160 * 720 * 4 = 460800 bytes,
        // the same as 640 * 480 * 1.5.
        pixels = ByteBuffer.allocateDirect(width * height * 4);
        pixels.order(ByteOrder.nativeOrder());
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    /**
     * Reads a region of a framebuffer as RGBA bytes, bottom row first. RGBA rows are a multiple
     * of 4 bytes, so the default pack alignment adds no padding.
     * The returned buffer is this object's own buffer, so it is overwritten by the next read.
     * @param fbo framebuffer to read from
     * @return a ByteBuffer at position 0 holding width * height * 4 bytes, or null when the region
     *         does not fit the buffer, the buffer was destroyed, or the read failed
     */
    public Buffer readPixels(int fbo, int x, int y, int width, int height) {
        if (null == pixels) {
            LogUtils.e(TAG, "readPixels after destroy");
            return null;
        }
        int length = width * height * 4;
        // Only the byte count is compared, so a region of any shape fits as long as width * height
        // * 4 stays within the capacity.
        if (width <= 0 || height <= 0 || length > pixels.capacity()) {
            LogUtils.e(TAG, "readPixels " + width + "x" + height + " does not fit "
                    + outputWidth + "x" + outputHeight);
            return null;
        }
        // clear resets the position to 0 and the limit to the capacity, so the read writes from
        // the start even after an earlier read narrowed the limit.
        pixels.clear();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            LogUtils.e(TAG, "glReadPixels failed, glError 0x" + Integer.toHexString(error));
            return null;
        }
        // Position and limit frame exactly the bytes just read, so a caller that copies
        // remaining() bytes gets this region with no stale tail.
        pixels.position(0);
        pixels.limit(length);
        return pixels;
    }

    /**
     * Drops the buffer. Later reads return null.
     */
    public void destroy() {
        pixels = null;
    }
}
