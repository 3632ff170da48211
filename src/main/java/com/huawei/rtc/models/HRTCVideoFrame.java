/*
 * Mutable carrier that the example passes to pushExternalVideoFrame, holding the format, pixel
 * bytes and dimensions, each with a getter and a setter.
 */
package com.huawei.rtc.models;

import com.huawei.rtc.utils.HRTCEnums;

/**
 * One external video frame. The format and data stay null and the sizes zero until set, and the
 * setters do no checks.
 */
public class HRTCVideoFrame {
    private HRTCEnums.HRTCVideoFrameFormat format;

    private byte[] videoData;

    private int width;

    private int height;

    public HRTCEnums.HRTCVideoFrameFormat getFormat() {
        return format;
    }

    public void setFormat(HRTCEnums.HRTCVideoFrameFormat format) {
        this.format = format;
    }

    public byte[] getVideoData() {
        return videoData;
    }

    public void setVideoData(byte[] videoData) {
        // The array is stored by reference, not copied, and its length is never compared with
        // width and height; YUV420P at 320x240, for example, needs 115200 bytes.
        this.videoData = videoData;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
