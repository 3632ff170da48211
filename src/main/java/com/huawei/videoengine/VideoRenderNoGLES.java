/*
 * Declares rendering without GLES. A Bitmap or ByteBuffer is created at the source size and then
 * drawn, with screen coordinates and a z-order set separately.
 */
package com.huawei.videoengine;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public interface VideoRenderNoGLES {

    public Bitmap createBitmap(int srcWidth, int srcHeight);

    public void drawBitmap();

    public ByteBuffer createByteBuffer(int srcWidth, int srcHeight);

    public void drawByteBuffer();

    public void removeCallback();

    public void setCoordinates(
            float left, float top, float right, float bottom, int zOrder);

}
