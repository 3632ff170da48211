/*
 * Static helpers for the GL code. One builds the float buffers GLES reads vertex data from. The
 * other turns a native EGL context handle back into an EGLContext object so a context can be
 * shared.
 */
package com.huawei.videoengine.gles;

import android.opengl.EGLContext;

import com.huawei.videoengine.LogUtils;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers.
 */
public final class GlUtil {
    private static final String TAG = "hme_engine_java";

    private static final int SIZEOF_FLOAT = 4;

    private GlUtil() {
    }

    /**
     * @return a direct, native-order buffer holding the values, at position 0
     */
    public static FloatBuffer createFloatBuffer(float[] values) {
        // Direct storage in native byte order is needed because GLES reads this memory in place
        // from native code; each float takes four bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * SIZEOF_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values);
        // put leaves the position at the end, so rewinding lets GL read from the first value.
        buffer.position(0);
        return buffer;
    }

    /**
     * Wraps a native EGL context handle, as returned by EGLContext.getNativeHandle() on another
     * thread, in an EGLContext that can be passed to EglCore as the shared context. EGLContext has
     * no public constructor, so its private EGLContext(long) is called by reflection.
     *
     * @param handle native context handle
     * @return the context, or null (logged) when it cannot be made
     */
    public static EGLContext createEGLContextFromId(long handle) {
        try {
            Constructor<EGLContext> constructor = EGLContext.class.getDeclaredConstructor(long.class);
            // The constructor is private, so setAccessible is required before newInstance can call
            // it.
            constructor.setAccessible(true);
            return constructor.newInstance(handle);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure is logged and turned into null rather than thrown, so callers must check
            // the result.
            LogUtils.e(TAG, "createEGLContextFromId failed: " + e);
            return null;
        }
    }
}
