/*
 * Public mutable fields with no accessors or checks; a new instance has every value at zero.
 */
package com.huawei.videoengine;

/**
 * One capture mode of a camera: preview size, highest frame rate and preview format.
 */
public class CaptureCapabilityAndroid {
    public int width = 0;
    public int height = 0;
    public int maxFPS = 0;
    /**
     * Preview format, an android.graphics.ImageFormat value such as ImageFormat.NV21.
     */
    public int VRawType = 0;
}
