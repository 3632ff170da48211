/*
 * Ties a processor's lifecycle to a task thread that owns a GLES2 context. The public start, stop
 * and configureOutputSize are synchronized and only create, stop or post to the queue. All GL work
 * runs on the queue: the start and stop hooks, and the tasks posted with runOnQueue. Output size
 * and filters are shared fields, written by the caller only while not started and by the
 * processing thread while running.
 */
package com.huawei.videoengine.gip;

import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.gles.EglCore;
import com.huawei.videoengine.utils.RunnableQueue;

/**
 * <p>Base of the GL video processors
 * Owns the processing thread: a RunnableQueue whose start makes an EGL context current on a 1x1
 * offscreen surface and asks the callback to create the filters, and whose stop asks it to destroy
 * them and then releases EGL. Subclasses queue their GL work with runOnQueue and receive the last
 * filter's output through onFilterProcessEnd.
 */
public abstract class GLVideoProcessImpl implements GLVideoProcess, RunnableQueue.Callback,
        GLFilter.FilterProcessEndCallback {
    private static final String TAG = "hme_engine_java";

    // Output size. While running, these are only changed on the processing thread.
    protected int outputWidth = 0;
    protected int outputHeight = 0;
    // Filters, made and dropped by the callback
    protected GLFiltersRunner filtersRunner = null;

    private GLVideoProcess.Callback callback = null;
    /**
     * volatile, since start writes it on the calling thread while the getter and setter take no
     * lock.
     */
    private volatile boolean isFirstFrame = true;

    // OpenGL ES
    private EglCore eglCore = null;
    private EGLSurface eglSurface = null;

    // Thread. It is kept after stop, so isStopping stays true for the tasks it still runs.
    private RunnableQueue runnableQueue = null;

    @Override
    public void setCallback(GLVideoProcess.Callback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void configureOutputSize(final int width, final int height) {
        // While not started, the new size is only stored; the next start validates it and hands it
        // to onCreateFilters through the fields.
        if (!isStarted()) {
            outputWidth = width;
            outputHeight = height;
            return;
        }
        // Frames queued before this task still use the old size and the old filters.
        runOnQueue(new Runnable() {
            @Override
            public void run() {
                // Posting the current size again does nothing, so calling this on every frame with
                // the same numbers never rebuilds the filters.
                if (width == outputWidth && height == outputHeight) {
                    return;
                }
                LogUtils.i(TAG, "output size " + outputWidth + "x" + outputHeight
                        + " -> " + width + "x" + height);
                outputWidth = width;
                outputHeight = height;
                // The fields change before the callback runs, so onResettingFilters sees the new
                // size.
                if (null != callback) {
                    callback.onResettingFilters();
                }
            }
        });
    }

    /**
     * Starts the processing thread. Does nothing while started, or while no output size is set.
     */
    @Override
    public synchronized void start() {
        if (isStarted()) {
            return;
        }
        // A zero or negative size makes start return, so the callback is never asked to build
        // filters for an empty frame.
        if (outputWidth <= 0 || outputHeight <= 0) {
            LogUtils.e(TAG, "start: invalid output size " + outputWidth + "x" + outputHeight);
            return;
        }
        // Reset so that the first frame of this run can be told apart.
        isFirstFrame = true;
        LogUtils.i(TAG, "start " + outputWidth + "x" + outputHeight);
        // A RunnableQueue cannot be started twice, so every start makes a new one.
        runnableQueue = new RunnableQueue(this);
        runnableQueue.startThread();
    }

    /**
     * Stops the processing thread without waiting for it. Tasks already queued still run;
     * tasks queued afterwards never do.
     */
    @Override
    public synchronized void stop() {
        if (!isStarted()) {
            return;
        }
        LogUtils.i(TAG, "stop");
        // stopThread returns at once. runnableQueue stays set, so isStarted becomes false while
        // isStopping stays true.
        runnableQueue.stopThread();
    }

    /**
     * Queues a task for the processing thread. Tasks queued while the thread is starting run once
     * it has started.
     */
    public void runOnQueue(Runnable runnable) {
        // Reading the field once into a local means a concurrent start that replaces it cannot
        // swap the queue between the null check and the call.
        RunnableQueue queue = runnableQueue;
        if (null == queue) {
            LogUtils.e(TAG, "task queue is NULL!");
            return;
        }
        queue.runOnThread(runnable);
    }

    public boolean isFirstFrame() {
        return isFirstFrame;
    }

    public void setFirstFrame(boolean flag) {
        isFirstFrame = flag;
    }

    /**
     * @return true once stop was called, until the next start, and also before the first start
     */
    public boolean isStopping() {
        RunnableQueue queue = runnableQueue;
        return null == queue || queue.isStopping();
    }

    private boolean isStarted() {
        return null != runnableQueue && !runnableQueue.isStopping();
    }

    @Override
    public void onRunnableQueueStart() {
        // The 1x1 offscreen surface only makes the context current. Frames are drawn into the
        // filters' framebuffers.
        eglCore = new EglCore(null, 0);
        eglSurface = eglCore.createOffscreenSurface(1, 1);
        eglCore.makeCurrent(eglSurface);
        // Depth testing and face culling are turned off, so fragments are not discarded by depth
        // or by face orientation.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        if (null != callback) {
            callback.onCreateFilters();
        }
        LogUtils.i(TAG, "onRunnableQueueStart");
    }

    @Override
    public void onRunnableQueueStop() {
        // Filters are released while the EGL context is still current.
        if (null != callback) {
            callback.onDestroyFilters();
        }
        // The context is detached before releaseSurface, so the surface is no longer current when
        // it is destroyed and can be freed at once.
        eglCore.makeNothingCurrent();
        eglCore.releaseSurface(eglSurface);
        eglCore.release();
        eglCore = null;
        eglSurface = null;
        LogUtils.i(TAG, "onRunnableQueueStop");
    }
}
