/*
 * Shows video on an Android SurfaceView by drawing with OpenGL ES on a dedicated render thread.
 * The surface callbacks create and destroy a GLThread, which owns an EGL context and window
 * surface and runs all GL work through a RunnableQueue. Callers ask for frames in one of two ways.
 * reDraw asks a native renderer to draw through JNIBridge against a registered native object.
 * drawFrame asks a texture renderer to draw a given GL texture with rotation, mirroring and
 * aspect-fit letterboxing. nativeFunctionLock guards the native object state shared with the
 * render thread, and renderThreadLock guards the thread field used by outside callers.
 */
package com.huawei.videoengine.render;

import android.content.Context;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.videoengine.JNIBridge;
import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.VideoRender;
import com.huawei.videoengine.gles.EglCore;
import com.huawei.videoengine.gles.GLDrawerImpl;
import com.huawei.videoengine.gles.GlUtil;
import com.huawei.videoengine.utils.RunnableQueue;

import java.nio.FloatBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class VideoRenderGLESImpl extends SurfaceView
        implements SurfaceHolder.Callback, VideoRender {
    /**
     * Log tag shared by every message from this class and its nested classes.
     */
    private static String TAG = "hme_engine_java";

    /**
     * Set and cleared by the surface callbacks on the caller's thread, and read by NativeRenderer
     * on the render thread before any native call.
     */
    private boolean surfaceCreated = false;
    /**
     * True once createOpenGLNative has returned 0 for the current native object; resize, destroy
     * and deregistration reset it so the next native draw creates GL again.
     */
    private boolean openGLCreated = false;
    private boolean nativeFunctionsRegisted = false;
    private ReentrantLock nativeFunctionLock = new ReentrantLock(); // this lock guards the
                                                                    // operations of the rendering
                                                                    // thread
    // this lock guards the accessing from outter threads
    private ReentrantLock renderThreadLock = new ReentrantLock();
    /**
     * Address of the native object handed to JNIBridge; 0 means none is registered, and the free
     * paths skip the native call in that case.
     */
    private long nativeObject = 0;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; reDraw and drawFrame silently
     * drop frames while it is null.
     */
    private GLThread thread = null;
    /**
     * Both factories are stateless, so one instance of each is reused for every request.
     */
    private RendererFactory nativeRendererFactory = new NativeRendererFactory();
    private RendererFactory textureRendererFactory = new TextureRendererFactory();

    public VideoRenderGLESImpl(Context context) {
        super(context);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        LogUtils.i(TAG, "create video render(GLES), holder=" + holder);
    }

    @Override
    public void getRemoteSurface() {
        // nothing to do
    }

    @Override
    public void registerNativeObject(long nativeObjectAddress) {
        // Address and flag change together under the render-side lock, so a draw in progress never
        // sees one without the other.
        nativeFunctionLock.lock();
        try {
            nativeObject = nativeObjectAddress;
            nativeFunctionsRegisted = true;
        } finally {
            nativeFunctionLock.unlock();
        }
    }

    @Override
    public void deRegisterNativeObject() {
        nativeFunctionLock.lock();
        try {
            // Clearing openGLCreated makes a later registration go through createOpenGLNative
            // again instead of drawing on stale native GL state.
            nativeFunctionsRegisted = false;
            openGLCreated = false;
            nativeObject = 0;
        } finally {
            nativeFunctionLock.unlock();
        }
    }

    @Override
    public void javaUpdateResFreeFlag() {
        // nothing to do
    }

    @Override
    public void reDraw() {
        renderThreadLock.lock();
        try {
            if (null == thread) {
                return;
            }
            // An all-default input carries sharedContext 0, so native drawing runs on an EGL
            // context that shares with nothing.
            Renderer.RenderingInput input = new Renderer.RenderingInput();
            thread.requestRender(nativeRendererFactory, input);
        } finally {
            renderThreadLock.unlock();
        }
    }

    @Override
    public void drawFrame(int texture, boolean isOes, int textureWidth, int textureHeight,
            int rotateDegree, boolean lrMirror, boolean udMirror, long sharedEGLContext) {
        renderThreadLock.lock();
        try {
            if (null == thread) {
                return;
            }
            Renderer.RenderingInput input = new Renderer.RenderingInput();
            input.isOes = isOes;
            input.rotation = rotateDegree;
            // A value that differs from the previous request makes the render thread tear down and
            // rebuild EGL before drawing; 0 means no sharing.
            input.sharedContext = sharedEGLContext;
            input.texture = texture;
            input.width = textureWidth;
            input.height = textureHeight;
            input.mirrorX = lrMirror;
            input.mirrorY = udMirror;
            thread.requestRender(textureRendererFactory, input);
        } finally {
            renderThreadLock.unlock();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtils.i(TAG, "enter surfaceCreated holder=" + holder);
        // Set before the thread starts, so the first queued native draw already sees the surface
        // as present.
        surfaceCreated = true;
        renderThreadLock.lock();
        try {
            // A fresh GLThread is made for each new surface, because its EGL window surface is
            // bound to this holder's surface.
            thread = new GLThread(holder);
            thread.startRunning();
        } finally {
            renderThreadLock.unlock();
        }
        LogUtils.i(TAG, "leave surfaceCreated holder=" + holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        LogUtils.i(TAG, "enter surfaceChanged w=" + w + ",h=" + h + ",holder=" + holder);
        renderThreadLock.lock();
        try {
            // Android calls surfaceChanged only after surfaceCreated, so thread has been set here
            // by the time this runs.
            thread.onWindowResized(w, h);
        } finally {
            renderThreadLock.unlock();
        }
        LogUtils.i(TAG, "leave surfaceChanged.");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.i(TAG, "enter surfaceDestroyed holder=" + holder);
        // Cleared before the thread is stopped, so native draws still in the queue return early
        // instead of touching the surface.
        surfaceCreated = false;
        renderThreadLock.lock();
        try {
            if (null != thread) {
                LogUtils.i(TAG, "stop renderThread begin");
                // Runs while renderThreadLock is held, so reDraw and drawFrame block here instead
                // of posting to a queue that is stopping.
                thread.stopAndWaitForExit();
                thread = null;
                LogUtils.i(TAG, "stop renderThread end");
            }
        } finally {
            renderThreadLock.unlock();
        }
        LogUtils.i(TAG, "leave surfaceDestroyed holder=" + holder);
    }

    /**
     * Each method runs on the GLThread's queue thread while its EGL context is current, and a
     * renderer is discarded after onDestroyed.
     */
    interface Renderer {
        /**
         * Per-frame parameters; rotation is honoured only when it is exactly 90, 180 or 270, and
         * any other value draws unrotated.
         */
        class RenderingInput {
            public boolean isOes;
            public int texture;
            public int width;
            public int height;
            public int rotation;
            public boolean mirrorX;
            public boolean mirrorY;
            public long sharedContext;
        }

        void onDrawFrame(Renderer.RenderingInput input);

        void onResize(int width, int height);

        void onDestroyed();
    }

    interface RendererFactory {
        Renderer create();
    }

    /**
     * Hands drawing to native code, creating native GL lazily once a positive view size is known.
     */
    class NativeRenderer implements Renderer {
        private int viewWidth = 0;
        private int viewHeight = 0;

        @Override
        public void onDrawFrame(RenderingInput input) {
            nativeFunctionLock.lock();
            try {
                // Skipping here covers frames queued before registration or after the surface went
                // away.
                if (!nativeFunctionsRegisted || !surfaceCreated) {
                    return;
                }
                if (!openGLCreated) {
                    // When the size is still 0 no creation is attempted, yet drawNative below
                    // still runs.
                    if (viewWidth > 0 && viewHeight > 0) {
                        int ret = JNIBridge.createOpenGLNative(nativeObject, viewWidth, viewHeight);
                        // A non-zero return leaves openGLCreated false, so creation is retried on
                        // the next frame and this frame is not drawn.
                        if (0 != ret) {
                            return;
                        } else {
                            openGLCreated = true;
                        }
                    }
                }
                JNIBridge.drawNative(nativeObject);
            } finally {
                nativeFunctionLock.unlock();
            }
        }

        @Override
        public void onResize(int width, int height) {
            // Written without the lock because only the render thread reads these two fields.
            viewWidth = width;
            viewHeight = height;

            nativeFunctionLock.lock();
            try {
                // Freeing native GL here makes the next onDrawFrame recreate it at the new width
                // and height.
                if (nativeObject != 0) {
                    JNIBridge.freeGlNative(nativeObject);
                    openGLCreated = false;
                }
            } finally {
                nativeFunctionLock.unlock();
            }
        }

        @Override
        public void onDestroyed() {
            nativeFunctionLock.lock();
            try {
                if (nativeObject != 0) {
                    JNIBridge.freeGlNative(nativeObject);
                    openGLCreated = false;
                }
            } finally {
                nativeFunctionLock.unlock();
            }
        }
    }

    class NativeRendererFactory implements RendererFactory {

        @Override
        public Renderer create() {
            return new NativeRenderer();
        }
    }

    /**
     * Draws an external (OES) or 2D texture scaled to fit the view while keeping its aspect ratio,
     * with black bars filling the rest.
     */
    static class TextureRenderer implements Renderer {
        private GLDrawerImpl drawer = null;
        /**
         * Four x,y vertex pairs in clip space; x is at even indices and y at odd ones, and it
         * starts as the full-view quad.
         */
        private FloatBuffer drawRect = GlUtil.createFloatBuffer(new float[]{
                -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f
        });
        private int viewWidth = 0;
        private int viewHeight = 0;
        private int texWidth = 0;
        private int texHeight = 0;

        /**
         * Shrinks the quad along one axis to letterbox the texture. For a 1920x1080 view and a
         * 640x480 texture, 921600 > 691200, so x spans ±0.75, which is 1440 px wide, a 4:3 image.
         * For a 1080x1920 view the same texture gives 518400 < 1228800, so y spans ±0.421875,
         * which is 810 px tall. Equal aspect ratios keep the full quad. Any non-positive size
         * leaves the buffer unchanged.
         */
        void updateDrawRect(int texWidth, int texHeight,
                int viewWidth, int viewHeight) {
            if (texWidth <= 0 || texHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
                return;
            }
            // Reset to the full quad first, so only one axis is ever shrunk and no earlier factor
            // is left over.
            drawRect.put(0, -1.0f);
            drawRect.put(1, -1.0f);
            drawRect.put(2, 1.0f);
            drawRect.put(3, -1.0f);
            drawRect.put(4, -1.0f);
            drawRect.put(5, 1.0f);
            drawRect.put(6, 1.0f);
            drawRect.put(7, 1.0f);
            // if the view is wider than the texture
            if (viewWidth * texHeight > texWidth * viewHeight) {
                // top and bottom fill the view
                float factor = (float) (texWidth * viewHeight)
                        / (float) (texHeight * viewWidth);
                // -1 ~ 1 -> -factor ~ factor
                drawRect.put(0, -factor);
                drawRect.put(2, factor);
                drawRect.put(4, -factor);
                drawRect.put(6, factor);
            } else if (viewWidth * texHeight < texWidth * viewHeight) {
                // left and right fill the view
                float factor = (float) (texHeight * viewWidth)
                        / (float)(texWidth * viewHeight);
                // The odd indices are the y coordinates, so only the height is reduced here.
                drawRect.put(1, -factor);
                drawRect.put(3, -factor);
                drawRect.put(5, factor);
                drawRect.put(7, factor);
            }
        }
        @Override
        public void onDrawFrame(RenderingInput input) {
            // The shader is chosen from the first frame's isOes and kept until onDestroyed, even
            // if later frames switch texture kind.
            if (null == drawer) {
                String fsCode = "";
                if (input.isOes) {
                    fsCode = "#extension GL_OES_EGL_image_external : require\n"
                            + "precision mediump float;\n"
                            + "uniform samplerExternalOES tex;\n"
                            + "varying vec2 tc;\n"
                            + "void main() {\n"
                            + "    gl_FragColor = texture2D(tex, tc); \n"
                            + "}\n";
                } else {
                    fsCode = "precision mediump float;\n"
                            + "uniform sampler2D tex;\n"
                            + "varying vec2 tc;\n"
                            + "void main() {\n"
                            + "    gl_FragColor = texture2D(tex, tc); \n"
                            + "}\n";
                }
                drawer = new GLDrawerImpl(fsCode);
            }

            float[] renderMatrix = GLDrawerImpl.DEFAULT_VERTEX_MATRIX;
            if (90 == input.rotation) {
                renderMatrix = GLDrawerImpl.VERTEX_MATRIX_ROTATE_90;
            } else if (180 == input.rotation) {
                renderMatrix = GLDrawerImpl.VERTEX_MATRIX_ROTATE_180;
            } else if (270 == input.rotation) {
                renderMatrix = GLDrawerImpl.VERTEX_MATRIX_ROTATE_270;
            }
            // The GLDrawerImpl matrices are shared static arrays, so they are copied before the
            // mirror edits below change entries in place.
            renderMatrix = renderMatrix.clone();
            // Mirroring negates the non-zero entries 0 and 1 and flips entry 2 between 0 and 1;
            // mirrorX does the same to entries 4 to 6.
            if (input.mirrorY) {
                if (renderMatrix[0] != 0) {
                    renderMatrix[0] = -renderMatrix[0];
                }
                if (renderMatrix[1] != 0) {
                    renderMatrix[1] = -renderMatrix[1];
                }
                if (renderMatrix[2] != 0) {
                    renderMatrix[2] = 0;
                } else {
                    renderMatrix[2] = 1.0f;
                }
            }
            if (input.mirrorX) {
                if (renderMatrix[4] != 0) {
                    renderMatrix[4] = -renderMatrix[4];
                }
                if (renderMatrix[5] != 0) {
                    renderMatrix[5] = -renderMatrix[5];
                }
                if (renderMatrix[6] != 0) {
                    renderMatrix[6] = 0;
                } else {
                    renderMatrix[6] = 1.0f;
                }
            }

            // Clearing to opaque black each frame paints the letterbox bars and anything left
            // outside the quad.
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // recompute draw rect if the texture size changes or the view was resized (onResize
            // clears the kept texture size)
            if (input.width != texWidth || input.height != texHeight) {
                texWidth = input.width;
                texHeight = input.height;
                updateDrawRect(input.width, input.height, viewWidth, viewHeight);
                drawer.setDrawRect(drawRect);
            }
            if (input.isOes) {
                drawer.drawOES(input.texture, renderMatrix, viewWidth, viewHeight, 0, 0,
                        viewWidth, viewHeight);
            } else {
                drawer.draw(input.texture, renderMatrix, viewWidth, viewHeight, 0, 0, viewWidth,
                        viewHeight);
            }
        }

        @Override
        public void onResize(int width, int height) {
            // Zeroing the kept texture size forces the next frame to recompute the draw rectangle
            // for the new view size.
            viewWidth = width;
            viewHeight = height;
            texWidth = 0;
            texHeight = 0;
        }

        @Override
        public void onDestroyed() {
            // Called on the render thread, where the drawer's GL objects belong to the current
            // context; a later frame will build a new drawer.
            if (null != drawer) {
                drawer.release();
                drawer = null;
            }
        }
    }

    class TextureRendererFactory implements RendererFactory {
        @Override
        public Renderer create() {
            return new TextureRenderer();
        }
    }


    /**
     * Owns the queue thread and its EGL state. Every EGL and renderer call goes through
     * runOnThread, so they all happen on that one thread.
     */
    static class GLThread implements RunnableQueue.Callback {
        /**
         * The shared context ID the current EGL context was built with; it starts at 0, so the
         * first EGL setup shares with nothing.
         */
        private long sharedContextId = 0;
        private SurfaceHolder surfaceHolder = null;
        private EglCore eglCore = null;
        private EGLSurface eglSurface = null;
        private RunnableQueue renderThread = null;
        private Renderer renderer = null;

        private int viewWidth = 0;
        private int viewHeight = 0;

        GLThread(SurfaceHolder holder) {
            surfaceHolder = holder;
            renderThread = new RunnableQueue(this);
        }

        void startRunning() {
            renderThread.startThread();
        }

        /**
         * stopThread and then a bounded wait of 1000 on the queue; the queue is dropped
         * afterwards, so this object can't be restarted.
         */
        void stopAndWaitForExit() {
            renderThread.stopThread();
            renderThread.waiting(1000);
            renderThread = null;
        }

        /**
         * The cached size is written on the caller's thread and read on the queue thread when a
         * new renderer needs its starting size.
         */
        void onWindowResized(final int width, final int height) {
            viewWidth = width;
            viewHeight = height;
            renderThread.runOnThread(new Runnable() {
                @Override
                public void run() {
                    if (null != renderer) {
                        renderer.onResize(width, height);
                    }
                }
            });
        }

        /**
         * The factory is used only when no renderer exists, so an existing renderer of the other
         * kind keeps drawing until a shared-context change replaces it.
         */
        void requestRender(final RendererFactory factory, final Renderer.RenderingInput input) {
            renderThread.runOnThread(new Runnable() {
                @Override
                public void run() {
                    // A new shared context means the EGL context has to be recreated, and the old
                    // renderer's GL objects go with the old context.
                    if (input.sharedContext != sharedContextId) {
                        shutdownEGL();
                        initializeEGL(input.sharedContext);
                        if (null != renderer) {
                            renderer.onDestroyed();
                            renderer = null;
                        }
                    }
                    if (null == renderer) {
                        renderer = factory.create();
                        // A new renderer gets the last known view size at once, since the resize
                        // that announced it may have run before it existed.
                        renderer.onResize(viewWidth, viewHeight);
                    }
                    renderer.onDrawFrame(input);
                    // Presents the frame on the window surface; this runs for every request,
                    // including native draws that returned early.
                    eglCore.swapBuffers(eglSurface);
                }
            });
        }

        @Override
        public void onRunnableQueueStart() {
            // Runs on the queue thread, so the EGL context is made current on the same thread that
            // will run the draw tasks.
            initializeEGL(sharedContextId);
        }

        @Override
        public void onRunnableQueueStop() {
            shutdownEGL();
        }

        private void initializeEGL(long sharedContext) {
            LogUtils.i(TAG, "initialize EGL begin");
            shutdownEGL();
            sharedContextId = sharedContext;
            EGLContext sharedCtx = null;
            // An ID of 0 means no sharing, so EglCore receives a null shared context.
            if (0 != sharedContext) {
                sharedCtx = GlUtil.createEGLContextFromId(sharedContext);
            }
            eglCore = new EglCore(sharedCtx, EglCore.FLAG_RECORDABLE);
            eglSurface = eglCore.createWindowSurface(surfaceHolder);
            eglCore.makeCurrent(eglSurface);
            LogUtils.i(TAG, "initialize EGL success!");
        }
        /**
         * Also called by initializeEGL, so a rebuild always releases the previous context and
         * surface first.
         */
        private void shutdownEGL() {
            LogUtils.i(TAG, "shutdown EGL");
            // The renderer frees its GL objects before the context they belong to is released
            // below.
            if (null != renderer) {
                renderer.onDestroyed();
            }
            if (null != eglCore) {
                eglCore.makeNothingCurrent();
                if (null != eglSurface) {
                    eglCore.releaseSurface(eglSurface);
                }
                eglCore.release();
                eglCore = null;
            }
        }
    }
}
