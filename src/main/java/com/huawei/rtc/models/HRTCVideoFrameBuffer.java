/*
 * Immutable pairing: both references are final and have getters but no setters.
 */
package com.huawei.rtc.models;

import java.nio.ByteBuffer;

/**
 * Pairs a user id with the direct buffer native code writes that user's video frames into. Both
 * are fixed at construction.
 */
public class HRTCVideoFrameBuffer {
    private final String userId;

    private final ByteBuffer byteBuffer;

    public HRTCVideoFrameBuffer(String userId, ByteBuffer byteBuffer) {
        this.userId = userId;
        // The buffer is stored by reference, so writes through it show up for every holder of this
        // object.
        this.byteBuffer = byteBuffer;
    }

    public String getUserId() {
        return userId;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }
}
