/*
 * The constructor sets up EGL for a GLES2 renderer. It initializes the default display, picks one
 * RGBA8888 config usable for windows and pbuffers (optionally recordable), and creates a context,
 * optionally sharing objects with another. Surfaces are then made from that display and config and
 * bound with makeCurrent. They must be torn down with releaseSurface before release destroys the
 * context and terminates the display. The constructor stops at the first failure, leaving the
 * later fields at their defaults.
 */
package com.huawei.videoengine.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.huawei.videoengine.LogUtils;

/**
 * An EGL14 display, config and GLES2 context, with the surfaces made from them. A failed EGL call
 * is logged and does not throw; the later calls then fail (and log) in turn. The context is
 * bound to the thread that calls makeCurrent, so all members are used on one thread.
 */
public class EglCore {
    private static final String TAG = "hme_engine_java";

    /**
     * Flag: the config must be recordable, so the surfaces can feed a window or a codec, or the
     * context can serve a SurfaceTexture that a codec renders into.
     */
    public static final int FLAG_RECORDABLE = 0x01;

    // EGLExt.EGL_RECORDABLE_ANDROID, which EGLExt only has from API 26.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * release tears down only when eglDisplay is not EGL_NO_DISPLAY; these defaults are what it
     * resets to.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLConfig eglConfig = null;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;

    /**
     * @param sharedContext context to share textures with, or null for none
     * @param flags 0, or FLAG_RECORDABLE
     */
    public EglCore(EGLContext sharedContext, int flags) {
        // EGL takes EGL_NO_CONTEXT, not null, to mean no sharing.
        if (null == sharedContext) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version is written to index 0 and the minor version to index 1; neither is
        // used afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            logError("eglInitialize");
            return;
        }

        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                // Replaced by EGL_NONE when the config need not be recordable.
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        // Index length - 3 holds the recordable key, because the list ends with key, 1, EGL_NONE.
        // Writing EGL_NONE there ends the list early, so the 1 and the final EGL_NONE are ignored.
        if (0 == (flags & FLAG_RECORDABLE)) {
            configAttribs[configAttribs.length - 3] = EGL14.EGL_NONE;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, configs.length,
                numConfigs, 0) || numConfigs[0] <= 0) {
            logError("eglChooseConfig");
            return;
        }
        eglConfig = configs[0];

        // Client version 2 requests a GLES2 context, matching the EGL_OPENGL_ES2_BIT required of
        // the config.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttribs, 0);
        if (null == eglContext || EGL14.EGL_NO_CONTEXT == eglContext) {
            logError("eglCreateContext");
        }
    }

    private static void logError(String call) {
        // eglGetError reports the last EGL error on the calling thread, so logError must run
        // straight after the call that failed.
        LogUtils.e(TAG, call + " failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
    }

    /**
     * @return a pbuffer surface of the given size
     */
    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] attribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        // The config allows pbuffers through EGL_PBUFFER_BIT. On failure, EGL's result is logged
        // and returned unchanged.
        EGLSurface surface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, attribs, 0);
        if (null == surface || EGL14.EGL_NO_SURFACE == surface) {
            logError("eglCreatePbufferSurface");
        }
        return surface;
    }

    /**
     * @param surface a Surface, SurfaceHolder, SurfaceView or SurfaceTexture
     * @return a window surface drawing into it
     */
    public EGLSurface createWindowSurface(Object surface) {
        int[] attribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface,
                attribs, 0);
        if (null == eglSurface || EGL14.EGL_NO_SURFACE == eglSurface) {
            logError("eglCreateWindowSurface");
        }
        return eglSurface;
    }

    /**
     * Makes the context current on the calling thread, drawing to and reading from the surface.
     */
    public void makeCurrent(EGLSurface surface) {
        // The same surface serves for both drawing and reading, and the context can be current on
        // only one thread at a time.
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
            logError("eglMakeCurrent");
        }
    }

    /**
     * Detaches the context and surfaces from the calling thread.
     */
    public void makeNothingCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT)) {
            logError("eglMakeCurrent(nothing)");
        }
    }

    /**
     * @return false when the swap failed, e.g. because the window is gone
     */
    public boolean swapBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(eglDisplay, surface);
    }

    /**
     * Destroys the surface. A surface that is still current is freed once it is detached.
     */
    public void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(eglDisplay, surface);
    }

    /**
     * Detaches and destroys the context and releases the display. Surfaces must be released
     * first. The object must not be used afterwards.
     */
    public void release() {
        if (EGL14.EGL_NO_DISPLAY != eglDisplay) {
            // Releasing the current binding first lets eglDestroyContext free the context
            // immediately rather than deferring it.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            // eglReleaseThread drops this thread's EGL state before eglTerminate frees the
            // display's resources.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglConfig = null;
    }

    /**
     * @return the GLES2 context, to share with another EglCore or to hand its native handle on
     */
    public EGLContext getEglContext() {
        return eglContext;
    }
}
