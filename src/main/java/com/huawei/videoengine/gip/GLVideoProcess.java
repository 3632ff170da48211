/*
 * Declares the lifecycle of a threaded GL processor: set the callback and output size, start, feed
 * NV21 frames, then stop. The callback methods mark when filters must be built, rebuilt for a new
 * size, or released, all on the processing thread.
 */
package com.huawei.videoengine.gip;

/**
 * <p>A video processor that runs GL filters on its own thread
 */
public interface GLVideoProcess {
    /**
     * Told on the processing thread, with its EGL context current, when filters are made and
     * dropped.
     */
    interface Callback {
        /**
         * The processing thread started; create the filters for the configured output size.
         */
        void onCreateFilters();

        /**
         * The processing thread is stopping; release the filters.
         */
        void onDestroyFilters();

        /**
         * The output size changed while running; rebuild the filters for the new size.
         */
        void onResettingFilters();
    }

    /**
     * GLVideoProcessImpl reads the callback in its thread start and stop hooks and in the
     * size-change task, so it should be set before start.
     */
    void setCallback(Callback callback);

    /**
     * Sets the output size. While running, the change takes effect on the processing thread after
     * the frames already queued.
     */
    void configureOutputSize(int width, int height);

    void start();

    void stop();

    /**
     * @param data NV21 frame of the configured output size
     * @param length frame length in bytes
     */
    void processNV21(byte[] data, int length);
}
