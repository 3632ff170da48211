/*
 * Drives a list of filters as a pipeline. Each process call walks the list in order, gives each
 * filter a framebuffer sized to that filter's output texture, and feeds the textures it returns to
 * the next filter. Framebuffers are made lazily per index and remade when a filter's output size
 * differs, so a filter that is resized between calls gets a matching target. After the last
 * filter, the optional callback receives the last framebuffer and its texture; destroy frees the
 * filters and framebuffers together.
 */
package com.huawei.videoengine.gip;

import com.huawei.videoengine.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Runs a chain of filters
 * Each filter draws into its own GLFrameBuffer, sized to the filter's output texture, and the
 * texture it draws is the input of the next filter. All methods but addFilter, getFilters,
 * getFirstFilter and getLastFilter must run on the thread whose EGL context is current.
 */
public class GLFiltersRunner {
    private static final String TAG = "hme_engine_java";

    private final int width;
    private final int height;
    private final List<GLFilter> filters = new ArrayList<>();
    // frameBuffers.get(i) is the output of filters.get(i); entries are made on the first process
    private final List<GLFrameBuffer> frameBuffers = new ArrayList<>();
    private GLFilter.FilterProcessEndCallback processEndCallback = null;

    /**
     * @param width output width given to every filter added
     * @param height output height given to every filter added
     */
    public GLFiltersRunner(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Appends a filter to the chain and initializes it with the runner's size.
     */
    public void addFilter(GLFilter filter) {
        // The filter is initialized before it joins the list, always with the runner's fixed size,
        // so every filter sees the same frame size even when its packed output differs.
        filter.initialize(width, height);
        filters.add(filter);
    }

    public List<GLFilter> getFilters() {
        // The live list is returned, so a caller that changes it changes the chain the next
        // process runs.
        return filters;
    }

    public GLFilter getFirstFilter() {
        return filters.isEmpty() ? null : filters.get(0);
    }

    public GLFilter getLastFilter() {
        return filters.isEmpty() ? null : filters.get(filters.size() - 1);
    }

    /**
     * @param callback told of the last filter's output framebuffer and texture after each process
     */
    public void setProcessEndCallback(GLFilter.FilterProcessEndCallback callback) {
        processEndCallback = callback;
    }

    /**
     * Runs every filter in order.
     * @param inputTextures input textures of the first filter
     */
    public void process(int[] inputTextures) {
        if (filters.isEmpty()) {
            return;
        }
        int[] textures = inputTextures;
        GLFrameBuffer frameBuffer = null;
        for (int i = 0; i < filters.size(); i++) {
            GLFilter filter = filters.get(i);
            frameBuffer = getFrameBuffer(i, filter.getOutputTexWidth(), filter.getOutputTexHeight());
            textures = filter.process(textures, frameBuffer);
        }
        // frameBuffer is non-null here, because an empty list already returned and the loop ran at
        // least once.
        if (null != processEndCallback) {
            processEndCallback.onFilterProcessEnd(frameBuffer.getFrameBuffer(), frameBuffer.getTexture());
        }
    }

    /**
     * Returns the framebuffer of filter i, made again when the filter's output size changed.
     */
    private GLFrameBuffer getFrameBuffer(int i, int texWidth, int texHeight) {
        // Pads the list with nulls so that set(i) is valid. On the first process with three
        // filters, this adds indices 0, 1 and 2, one call at a time.
        while (frameBuffers.size() <= i) {
            frameBuffers.add(null);
        }
        GLFrameBuffer frameBuffer = frameBuffers.get(i);
        // A size mismatch, for example an output that went from 160x720 to 320x1440, releases the
        // old framebuffer so that a new one of the right size is made below.
        if (null != frameBuffer
                && (frameBuffer.getWidth() != texWidth || frameBuffer.getHeight() != texHeight)) {
            frameBuffer.release();
            frameBuffer = null;
        }
        if (null == frameBuffer) {
            LogUtils.i(TAG, "create framebuffer " + texWidth + "x" + texHeight + " for filter " + i);
            frameBuffer = new GLFrameBuffer(texWidth, texHeight);
            frameBuffers.set(i, frameBuffer);
        }
        return frameBuffer;
    }

    /**
     * Destroys the filters and releases the framebuffers. The chain is empty afterwards.
     */
    public void destroy() {
        for (GLFilter filter : filters) {
            filter.destroy();
        }
        filters.clear();
        for (GLFrameBuffer frameBuffer : frameBuffers) {
            if (null != frameBuffer) {
                frameBuffer.release();
            }
        }
        frameBuffers.clear();
    }
}
