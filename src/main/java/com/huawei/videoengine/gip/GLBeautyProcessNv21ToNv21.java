/*
 * Runs NV21 frames through a face-beauty filter chain on a queued GL thread and hands packed I420
 * bytes to an OutputCallback; with beauty off, each frame is passed straight through. processNV21
 * uploads the Y plane as a luminance texture and the interleaved chroma plane as a half-size
 * luminance-alpha texture, then runs the filters. onFilterProcessEnd, registered in
 * onCreateFilters, reads the last filter's framebuffer back into outBytes. onCreateFilters must
 * run before any beautified frame is queued, because it allocates uvBuffer, pixelBuffer and
 * outBytes. pendingCount, guarded by pendingLock, caps how many frames can be queued at once.
 */
package com.huawei.videoengine.gip;

import android.opengl.GLES20;

import com.huawei.videoengine.LogUtils;

import java.nio.ByteBuffer;

public class GLBeautyProcessNv21ToNv21 extends GLVideoProcessImpl implements GLVideoProcess.Callback {
    private static final String TAG = "hme_engine_java";

    public interface OutputCallback {
        /**
         * @param data frame bytes
         * @param len frame length
         * @param format 12 for unprocessed frames, 0 for beautified frames
         */
        void onOutputBeautifiedFrame(byte[] data, int len, int format);
    }

    /**
     * Selects the pass-through path or the filtered path for each incoming frame.
     */
    private boolean useBeauty = false;
    private OutputCallback outputCallback = null;
    /**
     * Y and chroma texture ids, where -1 means not created; each upload passes the current id to
     * loadTexture and stores the id it returns.
     */
    private int[] inputTex = new int[]{-1, -1};

    /**
     * Direct staging buffer for the chroma plane, width*height/2 bytes (153600 for 640x480).
     */
    private ByteBuffer uvBuffer = null;
    private GLPixelBuffer pixelBuffer = null;
    /**
     * Reused for every frame, so the callback's array is overwritten by the next frame.
     */
    private byte[] outBytes;

    /**
     * Incremented on the caller's thread and decremented on the queue thread, hence the lock.
     */
    private int pendingCount = 0;
    private final Object pendingLock = new Object();

    public GLBeautyProcessNv21ToNv21() {
        super();
        setCallback(this);
    }

    public void enableBeauty(boolean enabled) {
        if (useBeauty == enabled) {
            return;
        }
        useBeauty = enabled;
        // Clearing the counter on a mode change restarts frame admission from zero.
        synchronized (pendingLock) {
            pendingCount = 0;
        }
    }

    public void setOutputCallback(OutputCallback callback) {
        outputCallback = callback;
    }


    @Override
    public void onCreateFilters() {
        LogUtils.i(TAG, "onCreateFilters:" + outputWidth + "x" + outputHeight);
        filtersRunner =  new GLFiltersRunner(outputWidth, outputHeight);
        // Chain order: beauty first, then conversion to compact I420 for readback.
        filtersRunner.addFilter(new GLFilterFaceBeauty());
        filtersRunner.addFilter(new GLFilterI444ToCompactI420());
        filtersRunner.setProcessEndCallback(this);
        pixelBuffer = new GLPixelBuffer(outputWidth, outputHeight);
        outBytes = new byte[outputWidth * outputHeight * 3 / 2];
        uvBuffer = ByteBuffer.allocateDirect(outputWidth * outputHeight / 2);
    }

    @Override
    public void onDestroyFilters() {
        LogUtils.i(TAG, "onDestroyFilters");
        // Only ids that were actually created are deleted; resetting to -1 makes the next upload
        // create fresh textures.
        if (inputTex[0] >= 0) {
            GLES20.glDeleteTextures(1, inputTex, 0);
        }
        if (inputTex[1] >= 0) {
            GLES20.glDeleteTextures(1, inputTex, 1);
        }
        inputTex[0] = inputTex[1] = -1;

        if (null != filtersRunner) {
            filtersRunner.destroy();
            filtersRunner = null;
        }
        pixelBuffer = null;
        // A null outBytes makes onFilterProcessEnd drop any frame that completes after teardown.
        outBytes = null;
        uvBuffer = null;
    }

    @Override
    public void onResettingFilters() {
        // filtersRunner need to be reset
        LogUtils.i(TAG, "onResettingFilters");
        // Destroying before creating lets the new chain and buffers pick up the current output
        // size.
        onDestroyFilters();
        onCreateFilters();
    }

    @Override
    public void processNV21(final byte[] data, final int length) {
        if (!useBeauty) {
            if (null != outputCallback) {
                // The caller's own array is passed through synchronously with format 12, without
                // copying.
                outputCallback.onOutputBeautifiedFrame(data, length, 12);
            }
            return;
        }

        synchronized (pendingLock) {
            // Counts 0, 1 and 2 admit a frame; with three frames queued the count is 3 and further
            // frames are dropped until one finishes.
            if (pendingCount > 2) {
                return;
            }
            ++pendingCount;
        }

        runOnQueue(new Runnable() {
            @Override
            public void run() {
                // The caller's array is read later on the queue thread, so its contents must stay
                // intact until the task runs.
                ByteBuffer imageBuffer = ByteBuffer.wrap(data);
                imageBuffer.position(0);
                inputTex[0] = GLUtils.loadTexture(
                        imageBuffer, outputWidth, outputHeight, GLES20.GL_LUMINANCE, inputTex[0]);
                // The chroma plane starts right after width*height luma bytes; for 640x480 that is
                // offset 307200 with 153600 bytes, uploaded as 320x240 two-byte texels.
                uvBuffer.put(data, outputWidth * outputHeight, outputWidth * outputHeight / 2);
                // put advanced the position to the end, so it is rewound before the upload reads
                // it.
                uvBuffer.position(0);
                inputTex[1] = GLUtils.loadTexture(
                        uvBuffer, outputWidth/2, outputHeight/2, GLES20.GL_LUMINANCE_ALPHA, inputTex[1]);

                filtersRunner.process(new int[]{inputTex[0], inputTex[1]});
                synchronized (pendingLock) {
                    --pendingCount;
                }
            }
        });
    }


    @Override
    public void onFilterProcessEnd(int fbo, int tex) {
        GLFilter lastFilter = filtersRunner.getLastFilter();
        // Reads the full output texture size, which can differ from the image size reported by
        // getOutputWidth and getOutputHeight.
        ByteBuffer outBuffer = (ByteBuffer)pixelBuffer.readPixels(
                fbo,
                0,
                0,
                lastFilter.getOutputTexWidth(),
                lastFilter.getOutputTexHeight());
        if (null == outBuffer || null == outBytes) {
            return;
        }
        // Expected I420 size of the image, 460800 for 640x480; a mismatch with outBytes, for
        // example after a size change, drops the frame.
        int outLen = lastFilter.getOutputWidth() * lastFilter.getOutputHeight() * 3 / 2;
        if (outLen != outBytes.length) {
            return;
        }
        outBuffer.get(outBytes, 0, outLen);
        // The first completed frame is never delivered, and frames are also withheld while
        // stopping.
        if (!isFirstFrame() && null != outputCallback && !isStopping()) {
            outputCallback.onOutputBeautifiedFrame(outBytes, outLen, 0);
        }
        setFirstFrame(false);
    }
}
