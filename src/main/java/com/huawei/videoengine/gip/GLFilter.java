/*
 * Base filter: draws input textures into a given framebuffer with a GLDrawerImpl built from a
 * fragment shader, notifies a FilterProcessEndCallback and returns the framebuffer's texture.
 * outputWidth, outputHeight and drawerMatrix feed every draw, and subclasses can change the
 * texture size, the input format passed to draw, and the drawer callbacks. Tasks added with
 * runOnDraw from any thread run on the GL thread at the start of the next draw.
 */
package com.huawei.videoengine.gip;

import android.opengl.GLES20;

import com.huawei.videoengine.gles.GLDrawerBase;
import com.huawei.videoengine.gles.GLDrawerImpl;

import java.util.LinkedList;

/**
 * <p>Base of Filter
 */
public class GLFilter implements GLDrawerBase.Callback
{
    public interface FilterProcessEndCallback
    {
        void onFilterProcessEnd(final int frameBufferId,
                                final int textureId);
    }

    /**
     * Picks the drawer call: OES uses drawOES with the first texture, NV21 uses drawNV21 with
     * every texture, and RGBA uses draw with the first texture.
     */
    public enum InputDataFormat {
        NV21,
        RGBA,
        OES,
    }

    protected int outputWidth = 0;
    protected int outputHeight = 0;
    protected boolean isInitialized = false;
    private static String TAG = "hme_engine_java";
    // Thread
    protected LinkedList<Runnable> runOnDraw;
    // GL-CallBack
    protected FilterProcessEndCallback procEndCallback = null;
    // Result
    protected int[] retTex  = new int[]{-1};
    // Drawer
    protected GLDrawerBase drawer = null;
    /**
     * Initially refers to the shared default array; modifyOutputMatrix stores a clone, so later
     * edits to the caller's array do not reach this filter.
     */
    protected float[] drawerMatrix = GLDrawerImpl.DEFAULT_VERTEX_MATRIX;

    public GLFilter()
    {
        // Default shader samples tex at tc unchanged, giving a pass-through filter.
        this("precision mediump float;\nuniform sampler2D tex;\nvarying vec2 tc;\nvoid main() {\n    gl_FragColor = texture2D(tex, tc); \n}\n");
    }

    public GLFilter(String fragmentShader)
    {
        runOnDraw = new LinkedList<>();
        drawer = new GLDrawerImpl(fragmentShader);
        // Registers this filter for the drawer's initializing and drawing callbacks, which
        // subclasses override to set shader inputs.
        drawer.setConfigDrawerShaderCB(this);
    }

    /**
     * initialize filter
     * Generally, this function must called when filter is created
     * @param width output width
     * @param height output height
     */
    public final void initialize(int width, int height)
    {
        // The size is updated on every call; the flag only records the first initialization.
        outputWidth = width;
        outputHeight = height;
        if (isInitialized)
        {
            return;
        }
        isInitialized = true;
    }

    /**
     * destroy filter
     */
    public final void destroy()
    {
        // Only the flag is cleared; no GL object is released here.
        isInitialized = false;
    }

    public void modifyOutputSize(int width, int height)
    {
        outputWidth = width;
        outputHeight = height;
        drawer.reset();
    }

    public void modifyOutputMatrix(float[] matrix)
    {
        drawerMatrix = matrix.clone();
        drawer.reset();
    }

    public int getOutputWidth() { return outputWidth; }
    public int getOutputHeight() { return outputHeight; }

    /**
     * Equal to the image size here; a subclass can override these when its output texture is sized
     * differently.
     */
    public int getOutputTexWidth() { return outputWidth; }
    public int getOutputTexHeight() { return  outputHeight; }

    // overwrite Drawer CallBack
    @Override
    public void onDrawerInitializing(GLProgram program) {}

    @Override
    public void onDrawerDrawing(GLProgram program,
                                float[] matrix,
                                int imageWidth,
                                int imageHeight,
                                int x,
                                int y,
                                int width,
                                int height) {}

    /**
     * The base filter treats its input as a single RGBA texture.
     */
    public int[] process(int[] inputTexs, GLFrameBuffer outputFbo)
    {
        return draw(inputTexs, outputFbo, InputDataFormat.RGBA);
    }

    public void setProcessEndCallback(GLFilter.FilterProcessEndCallback callback)
    {
        procEndCallback = callback;
    }

    protected int[] draw(int[] inputTexs, GLFrameBuffer outputFbo, InputDataFormat format)
    {
        // Tasks queued through runOnDraw run on the GL thread before the draw, so they affect this
        // frame. The viewport covers the output texture, which a packing filter sizes apart from
        // the image.
        runPendingTask();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFbo.getFrameBuffer());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (format == InputDataFormat.OES) {
            drawer.drawOES(inputTexs[0],
                    drawerMatrix,
                    outputWidth,
                    outputHeight,
                    0,
                    0,
                    getOutputTexWidth(),
                    getOutputTexHeight());
        } else if (format == InputDataFormat.NV21) {
            drawer.drawNV21(inputTexs,
                    drawerMatrix,
                    outputWidth,
                    outputHeight,
                    0,
                    0,
                    getOutputTexWidth(),
                    getOutputTexHeight());
        }
        else {
            drawer.draw(inputTexs[0],
                    drawerMatrix,
                    outputWidth,
                    outputHeight,
                    0,
                    0,
                    getOutputTexWidth(),
                    getOutputTexHeight());
        }
        // Unbinding keeps later GL calls from rendering into this filter's framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);

        if (null != procEndCallback) {
            // The callback runs synchronously on the GL thread before draw returns, with the
            // framebuffer still holding this frame.
            procEndCallback.onFilterProcessEnd(outputFbo.getFrameBuffer(), outputFbo.getTexture());
        }

        // The same array is returned each time, so callers must read it before the next draw.
        retTex[0] =  outputFbo.getTexture();
        return retTex;
    }

    protected void runOnDraw(Runnable runnable)
    {
        if (null == runnable) {
            return;
        }
        // The list is locked because runOnDraw may be called from other threads while draw drains
        // it.
        synchronized (runOnDraw)
        {
            runOnDraw.addLast(runnable);
        }
    }

    public void runPendingTask()
    {
        synchronized (runOnDraw)
        {
            while (!runOnDraw.isEmpty())
            {
                // Tasks run while the lock is held, and a task that queues another on the same
                // thread has it run in this same loop.
                runOnDraw.removeFirst().run();
            }
        }
    }
}
