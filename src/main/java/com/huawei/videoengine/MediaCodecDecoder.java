/*
 * Declares what a decoder offers the native engine: setup and teardown, per-frame input, and
 * display controls for mode, orientation, mirroring and scale.
 */
package com.huawei.videoengine;

import android.view.SurfaceView;

import java.nio.ByteBuffer;

/**
 * A hardware video decoder as the native engine drives it. Native code writes each encoded frame
 * into getInputBuffer(), describes it with setFrameInfo and then calls onFrame.
 */
public interface MediaCodecDecoder {

    /**
     * Type 0 selects AVC, any other value HEVC.
     */
    int init(int type, SurfaceView decoderSurfaceView, int maxWidth, int maxHeight, int fps);

    void uninit();

    void setFrameInfo(int frameSize, long time, int keyFrame, int outWidth, int outHeight);

    void registerNativeObject(long nativeObj);

    int onFrame();

    int setDisplayMode(int displayMode);

    int setDisplayOrientation(int degrees);

    int setDisplayMirror(int mirror_horz, int mirror_vert);

    int setRenderScaleRate(float rate, float dx, float dy);

    ByteBuffer getInputBuffer();

    /**
     * Counterpart of getInputBuffer; what it holds is left to the implementation.
     */
    ByteBuffer getOutputBuffer();
}
