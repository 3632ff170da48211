/*
 * Holds only static native declarations. With no Java bodies, any call throws UnsatisfiedLinkError
 * until the native library that holds them is loaded. Capture methods carry a nativeContext and
 * rendering methods a nativeObject; both are long handles that Java passes back without reading.
 */
package com.huawei.videoengine;

import java.nio.ByteBuffer;

/**
 * Java side of the native video engine. The methods are implemented in the engine's native
 * library, which HRTCEngineImpl loads.
 */
public class JNIBridge {

    /**
     * Hands one captured frame of the given length and pixel format to native code.
     */
    public static native void provideCameraFrame(byte[] data, int length, int format, long nativeContext);

    /**
     * ByteBuffer form of provideCameraFrame, with the same length, format and context arguments.
     */
    public static native void provideCameraFrameBuffer(ByteBuffer buffer, int length, int format, long nativeContext);

    public static native void provideCameraTexture(long eglContext, int textureId, int width, int height,
            int timeStamp, long nativeContext);

    /**
     * Hands one YUV_420_888 frame from Camera2 to native code, each plane with its pixel and row
     * stride.
     */
    public static native void provideCamera2Frame(int width, int height,
            ByteBuffer yBuffer, int yPixelStride, int yRowStride,
            ByteBuffer uBuffer, int uPixelStride, int uRowStride,
            ByteBuffer vBuffer, int vPixelStride, int vRowStride,
            long nativeContext);

    public static native void msgSendCamera2(int msg, long nativeContext);

    /**
     * Creates the native GL state for a view of the given size; returns 0 on success.
     */
    public static native int createOpenGLNative(long nativeObject, int width, int height);

    /**
     * drawNative and freeGlNative take the same kind of nativeObject as createOpenGLNative.
     */
    public static native void drawNative(long nativeObject);

    public static native void freeGlNative(long nativeObject);

    public static native void provideDecodeTexture(long nativeObject, long eglContext, int textureId);

    public static native void setDecodedSize(long nativeObject, int width, int height);
}
