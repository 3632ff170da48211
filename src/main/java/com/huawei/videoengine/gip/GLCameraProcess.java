/*
 * Owns a GL worker thread with its own EGL context and a 1x1 offscreen surface, takes NV21 byte
 * frames or OES texture ids, runs them through a filter chain and reports each result either as
 * read-back pixels or as a texture plus the native context handle. setOutputSize, and
 * setOutputFormat if needed, must be called before startProcess, whose thread calls
 * onRunnableQueueStart to build the default and effect filter runners, reapply the stored
 * rotation, and create the EGL context and a SurfaceTexture. Frames are queued onto that thread
 * through processNV21 or processOESTexture, and the filters report completion through
 * onFilterProcessEnd. stopProcess stops the thread, which runs onRunnableQueueStop to release the
 * filters, textures and context.
 */
package com.huawei.videoengine.gip;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import com.huawei.videoengine.gles.EglCore;
import com.huawei.videoengine.gles.GLDrawerImpl;
import com.huawei.videoengine.utils.RunnableQueue;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * <p>Base class for GLProcess
 * Kernel of GLProcess
 */
public class GLCameraProcess implements RunnableQueue.Callback, GLFilter.FilterProcessEndCallback {
    /**
     * The input format chooses which of processNV21 and processOESTexture accepts frames; the
     * other one returns without doing anything.
     */
    public enum InputFormat {
        INPUT_FORMAT_NV21,
        INPUT_FORMAT_OES_TEXTURE,
    }

    /**
     * RAW reads pixels back, TEXTURE passes the texture id on, and for PBO onFilterProcessEnd
     * sends nothing; setRotation acts only for TEXTURE.
     */
    public enum OutputFormat {
        RAW,
        PBO,
        TEXTURE,
    }

    private static String TAG = "hme_engine_java";
    // Filters
    protected GLFiltersRunner filtersRunner = null;
    /**
     * The default runner only converts, while the effect runner also applies face beauty;
     * processing always goes through whichever runner filtersRunner references.
     */
    protected GLFiltersRunner defaultFiltersRunner = null;
    protected GLFiltersRunner effectFiltersRunner = null;

    protected InputFormat inputFormat;
    private OutputFormat outputFormat = OutputFormat.TEXTURE;
    // Process End Callback
    private Callback processEndCallback;
    // Result Initialize
    protected int outputWidth;
    /**
     * Both dimensions must be non-zero, or startProcess and setupFilters refuse to proceed.
     */
    protected int outputHeight;
    // boolean
    private boolean isFirstFrame = true;

    // OpenGL ES
    private EglCore eglCore = null;
    private EGLSurface eglSurface = null;
    private EGLContext eglSharedContext = null;

    // PBO for raw
    private GLPixelBuffer pixelBuffer = null;

    // Thread
    private RunnableQueue runnableQueue = null;

    // Input data
    private int[] inputTex = new int[]{-1, -1, -1};
    /**
     * Allocated lazily on the GL thread and reallocated whenever the output size changes.
     */
    private ByteBuffer uvBuffer = null;

    // input OES-Texture
    private SurfaceTexture surfaceTexture;
    /**
     * OES texture created on the GL thread at start, backing surfaceTexture.
     */
    private int textureID4surfaceTexture;

    /**
     * Kept so that onRunnableQueueStart can reapply it to filters rebuilt on each start.
     */
    private int rotation = 0;

    public interface Callback {
        void onProcessEnd(final byte[] dst, final int length);
        void onProcessEnd(final Buffer buffer, final int length);
        void onProcessEndWithTexture(final long eglContextHandle,
                                     final int texture,
                                     final int width,
                                     final int height,
                                     final int timestamp);
    }

    public GLCameraProcess(Callback callback) {
        this(callback, InputFormat.INPUT_FORMAT_NV21);
    }

    public GLCameraProcess(Callback callback , InputFormat inputFormat) {
        this.processEndCallback = callback;
        this.inputFormat = inputFormat;
    }

    /**
     * The other constructors leave eglSharedContext null, and that value is what is handed to
     * EglCore.
     */
    public GLCameraProcess(Callback callback, InputFormat inputFormat, EGLContext sharedContext) {
        this.processEndCallback = callback;
        this.inputFormat = inputFormat;
        this.eglSharedContext = sharedContext;
    }

    // set output pixel format
    public void setOutputFormat(OutputFormat format) {
        this.outputFormat = format;
    }

    /**
     * set output size of GLProcess
     * @param width output width
     * @param height output height
     */
    public void setOutputSize(int width, int height) {
        // Read when the thread starts; changing it later does not resize filters that already
        // exist.
        this.outputWidth = width;
        this.outputHeight = height;
    }

    // set rotation:90,180,270
    public void setRotation(int rotation) {
        // With a non-TEXTURE format the rotation is neither applied nor stored.
        if (OutputFormat.TEXTURE != outputFormat) {
            Log.i(TAG,"setRotation rotation=" + rotation + ",outputFormat=" + outputFormat);
            return;
        }

        this.rotation = rotation;

        if (null == filtersRunner) {
            return;
        }
        for (GLFilter filter : filtersRunner.getFilters()) {
            // differ portrait & landscape
            if (90 == rotation || 270 == rotation) {
                filter.modifyOutputSize(outputHeight, outputWidth);
            } else {
                filter.modifyOutputSize(outputWidth, outputHeight);
            }
        }
        GLFilter firstFilter = filtersRunner.getFirstFilter();
        if (null == firstFilter) {
            return;
        }
        // Only the first filter gets a matrix: 0 maps to ROTATE_180, 90 to ROTATE_270, 270 to
        // ROTATE_90 and 180 to DEFAULT; any other value is treated like 0.
        if (this.outputFormat == OutputFormat.TEXTURE) {
            // difference portrait & landscape
            if (90 == rotation) {
                firstFilter.modifyOutputMatrix(GLDrawerImpl.VERTEX_MATRIX_ROTATE_270);
            } else if (270 == rotation) {
                firstFilter.modifyOutputMatrix(GLDrawerImpl.VERTEX_MATRIX_ROTATE_90);
            } else if (180 == rotation) {
                firstFilter.modifyOutputMatrix(GLDrawerImpl.DEFAULT_VERTEX_MATRIX);
            } else {
                firstFilter.modifyOutputMatrix(GLDrawerImpl.VERTEX_MATRIX_ROTATE_180);
            }
        } else {
            // difference portrait & landscape
            if (90 == rotation) {
                firstFilter.modifyOutputMatrix(GLDrawerImpl.VERTEX_MATRIX_ROTATE_90);
            } else if (270 == rotation) {
                firstFilter.modifyOutputMatrix(GLDrawerImpl.VERTEX_MATRIX_ROTATE_270);
            } else if (180 == rotation) {
                firstFilter.modifyOutputMatrix(GLDrawerImpl.VERTEX_MATRIX_ROTATE_180);
            } else {
                firstFilter.modifyOutputMatrix(GLDrawerImpl.DEFAULT_VERTEX_MATRIX);
            }
        }
    }

    public void setFirstFrame(boolean flag) {
        isFirstFrame = flag;
    }

    public int getTextureID4surfaceTexture() {
        return textureID4surfaceTexture;
    }
    public SurfaceTexture getSharedSurfaceTexture() {
        return this.surfaceTexture;
    }
    /**
     * eglCore exists only between the queue thread's start and stop callbacks.
     */
    public EGLContext getEglContext() {
        return this.eglCore.getEglContext();
    }

    @Override
    public void onRunnableQueueStart() {
        Log.i(TAG, "onRunnableQueueStart rotation="+rotation);
        // Filters and rotation are set up first, then the context is created and made current; the
        // 1x1 surface only exists to make the context current.
        setupFilters();
        setRotation(rotation);
        eglCore = new EglCore(eglSharedContext, 0);
        eglSurface = eglCore.createOffscreenSurface(1, 1);
        eglCore.makeCurrent(eglSurface);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        textureID4surfaceTexture = GLUtils.createOESTexture();
        // Created on this thread, so frames for it arrive on the OES texture made here; callers
        // reach it through getSharedSurfaceTexture.
        this.surfaceTexture = new SurfaceTexture(this.textureID4surfaceTexture);
    }

    @Override
    public void onRunnableQueueStop() {
        shutdownFilters();
        // The SurfaceTexture and the textures are made anew at the next start.
        if (null != surfaceTexture) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        GLES20.glDeleteTextures(3, new int[] {textureID4surfaceTexture, inputTex[0], inputTex[1]}, 0);
        inputTex[0] = inputTex[1] = -1;
        // ReleaseContext
        eglCore.releaseSurface(eglSurface);
        eglCore.release();
        eglCore = null;
        eglSurface = null;
        Log.i(TAG, "onRunnableQueueStop");
    }

    /**
     * start GLProcess
     */
    public void startProcess() {
        // stopProcess drops the queue, so every restart creates a new RunnableQueue.
        if (null == runnableQueue) {
            runnableQueue = new RunnableQueue(this);
        }
        // A thread still in onRunnableQueueStart is alive but not yet running, and cannot be
        // started twice.
        if (runnableQueue.isRunning() || runnableQueue.isAlive()) {
            return;
        }
        // Reset on each start so that onFilterProcessEnd sees the first frame again.
        isFirstFrame = true;
        Log.i(TAG, "start process");
        // The queue may already be created here, but the thread does not start until a size is
        // set.
        if (outputWidth == 0 || outputHeight == 0) {
            Log.i(TAG, "output size is invalid");
            return;
        }
        runnableQueue.startThread();
    }

    /**
     * stop GLProcess
     */
    public void stopProcess() {
        // Dropping the reference makes isStarted false and makes runOnQueue log an error from then
        // on.
        if (null == runnableQueue || !runnableQueue.isRunning()) {
            return;
        }
        runnableQueue.stopThread();
        runnableQueue = null;
    }

    public boolean isStarted() {
        return null != runnableQueue && runnableQueue.isRunning();
    }

    /**
     * Checks only that the queue exists, not that it is running.
     */
    public void runOnQueue(Runnable runnable) {
        if (null == runnableQueue) {
            Log.e(TAG, "task queue is NULL!");
            return;
        }

        runnableQueue.runOnThread(runnable);
    }

    /**
     * setup some filters
     */
    private void setupFilters() {
        // On a zero size the runners stay null, so filtersRunner stays null and the process
        // methods drop every frame.
        if (outputWidth == 0 || outputHeight == 0) {
            Log.e(TAG, "width or height is error!");
            return;
        }

        // Runners are reused if still present; shutdownFilters nulls them, so normally each start
        // builds fresh ones.
        if (defaultFiltersRunner == null) {
            defaultFiltersRunner = new GLFiltersRunner(outputWidth, outputHeight);
        }
        if (effectFiltersRunner == null) {
            effectFiltersRunner = new GLFiltersRunner(outputWidth, outputHeight);
        }

        if (outputFormat == OutputFormat.TEXTURE) {
            // add filters only for texture
            setupFiltersForTexture();
        } else {
            // add filters for PBO and RAW
            setupFiltersForPBOAndRaw();
        }

        defaultFiltersRunner.setProcessEndCallback(this);
        effectFiltersRunner.setProcessEndCallback(this);

        // The default chain is selected, so face beauty applies only if filtersRunner is later
        // pointed at effectFiltersRunner.
        filtersRunner = defaultFiltersRunner;
    }

    /**
     * filters for PBO and RAW output
     */
    private void setupFiltersForPBOAndRaw() {
        // NV21 input uses the two-texture NV21 to I444 conversion, while OES input uses RGBA to
        // I444; both end in compact I420 for readback.
        if (inputFormat == InputFormat.INPUT_FORMAT_NV21) {
            defaultFiltersRunner.addFilter(new GLFilter2TexNV21ToI444());
            defaultFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
            effectFiltersRunner.addFilter(new GLFilter2TexNV21ToI444());
            effectFiltersRunner.addFilter(new GLFilterFaceBeauty());
            effectFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
        } else {
            defaultFiltersRunner.addFilter(new GLFilterRGBAToI444(true));
            defaultFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
            effectFiltersRunner.addFilter(new GLFilterRGBAToI444(true));
            effectFiltersRunner.addFilter(new GLFilterFaceBeauty());
            effectFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
        }
    }

    /**
     * filters for texture output
     */
    private void setupFiltersForTexture() {
        // NV21 input builds the same chains as for raw output; for OES input the default chain is
        // a single bypass filter that renders the image, with the rotation matrix, without
        // converting it.
        if (inputFormat == InputFormat.INPUT_FORMAT_NV21) {
            defaultFiltersRunner.addFilter(new GLFilter2TexNV21ToI444());
            defaultFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
            effectFiltersRunner.addFilter(new GLFilter2TexNV21ToI444());
            effectFiltersRunner.addFilter(new GLFilterFaceBeauty());
            effectFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
        } else {
            defaultFiltersRunner.addFilter(new GLFilterBypass(true));
            effectFiltersRunner.addFilter(new GLFilterRGBAToI444(true));
            effectFiltersRunner.addFilter(new GLFilterFaceBeauty());
            effectFiltersRunner.addFilter(new GLFilterI444ToCompactI420());
        }
    }

    private void shutdownFilters() {
        // Cleared first so it never references a runner that has been destroyed.
        filtersRunner = null;
        if (defaultFiltersRunner != null) {
            defaultFiltersRunner.destroy();
            defaultFiltersRunner = null;
        }
        if (effectFiltersRunner != null) {
            effectFiltersRunner.destroy();
            effectFiltersRunner = null;
        }
        if (null != pixelBuffer) {
            // The pixel buffer is created lazily in onFilterProcessEnd and destroyed here together
            // with the filters.
            pixelBuffer.destroy();
        }
        pixelBuffer = null;
    }

    /**
     * raw frame process, does nothing yet
     * @param frame raw frame
     * @param ts timestamp
     */
    public void process(final byte[] frame, final int ts) {
        // Apart from the started check, this method does nothing with the frame.
        if (!isStarted()) {
            return;
        }

    }

    /**
     * NV21 frame process
     * @param nv21Bytes raw frame
     * @param ts timestamp
     */
    public void processNV21(final byte[] nv21Bytes, final int ts) {
        if (inputFormat != InputFormat.INPUT_FORMAT_NV21) {
            return;
        }
        // stopProcess drops the queue while the GL thread still holds the filters.
        if (!isStarted()) {
            return;
        }
        if (null == filtersRunner) {
            return;
        }
        // The task runs later on the GL thread and reads the caller's array at that time.
        runnableQueue.runOnThread(new Runnable() {
            @Override
            public void run() {
                // Y plane
                ByteBuffer imageBuffer = ByteBuffer.wrap(nv21Bytes);
                imageBuffer.position(0);
                inputTex[0] = GLUtils.loadTexture(
                        imageBuffer,
                        outputWidth,
                        outputHeight,
                        GLES20.GL_LUMINANCE,
                        inputTex[0]);

                // UV plane
                if (null != uvBuffer && uvBuffer.capacity() != outputWidth * outputHeight / 2) {
                    uvBuffer = null;
                }
                if (null == uvBuffer) {
                    uvBuffer = ByteBuffer.allocateDirect(outputWidth * outputHeight / 2);
                }
                // The interleaved chroma plane follows width*height luma bytes in NV21.
                uvBuffer.put(nv21Bytes, outputWidth * outputHeight, outputWidth * outputHeight / 2);
                uvBuffer.position(0);
                inputTex[1] = GLUtils.loadTexture(
                        uvBuffer,
                        outputWidth/2,
                        outputHeight/2,
                        GLES20.GL_LUMINANCE_ALPHA,
                        inputTex[1]);

                // filtersRunner is read when the task runs, not when it was queued.
                filtersRunner.process(new int[] {inputTex[0], inputTex[1]});
            }
        });
    }

    /**
     * OES-Texture process
     * @param textureID TextureID
     */
    public void processOESTexture(final int textureID) {
        if (inputFormat != InputFormat.INPUT_FORMAT_OES_TEXTURE) {
            return;
        }
        // stopProcess drops the queue while frames queued before the stop still run.
        if (!isStarted()) {
            return;
        }
        if (null == filtersRunner) {
            return;
        }

        // Wrapped in the one-element array form that filtersRunner.process expects.
        final int[] tex = new int[1];
        tex[0] = textureID;
        runnableQueue.runOnThread(new Runnable() {
            @Override
            public void run() {
                filtersRunner.process(tex);
            }
        });
    }

    @Override
    public void onFilterProcessEnd(int fbo, int tex) {
        if (null == processEndCallback) {
            return;
        }
        if(outputFormat == OutputFormat.RAW) {
            GLFilter lastFilter = filtersRunner.getLastFilter();
            if (null == pixelBuffer) {
                // The PBO is sized to the last filter's output texture, which can differ from the
                // image size.
                pixelBuffer = new GLPixelBuffer(lastFilter.getOutputTexWidth(), lastFilter.getOutputTexHeight());
            }
            // If view is resized, PBO need recreate
            if (pixelBuffer.getOutputWidth() != lastFilter.getOutputTexWidth()
                    || pixelBuffer.getOutputHeight() != lastFilter.getOutputTexHeight()) {
                Log.i(TAG, "recreate PBO, output: " + lastFilter.getOutputTexWidth() + "x" + lastFilter.getOutputTexHeight());
                pixelBuffer.destroy();
                pixelBuffer = null;
                pixelBuffer = new GLPixelBuffer(lastFilter.getOutputTexWidth(), lastFilter.getOutputTexHeight());
            }
            Buffer buffer = pixelBuffer.readPixels(fbo,
                    0,
                    0,
                    lastFilter.getOutputTexWidth(),
                    lastFilter.getOutputTexHeight());
            if (null != buffer) {
                // The reported length is the I420 size of the image, 460800 for 640x480, not the
                // size of the texture that was read.
                processEndCallback.onProcessEnd(buffer,
                        lastFilter.getOutputWidth() * lastFilter.getOutputHeight() * 3 / 2);
            }
        } else if (outputFormat == OutputFormat.TEXTURE) {
            GLFilter lastFilter = filtersRunner.getLastFilter();
            // Passing the native handle of this thread's context lets the receiver share the
            // texture; the timestamp is always 0.
            processEndCallback.onProcessEndWithTexture(eglCore.getEglContext().getNativeHandle(),
                    tex,
                    lastFilter.getOutputWidth(),
                    lastFilter.getOutputHeight(),
                    0);
        }

        // Set even for PBO, where nothing is sent; it stays true only while processEndCallback is
        // null.
        isFirstFrame = false;
    }
}
