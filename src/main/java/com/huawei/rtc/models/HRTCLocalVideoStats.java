/*
 * Eight independent values with one getter and one setter each, and nothing derived; width and
 * height are stored separately, with no check that they form a valid size.
 */
package com.huawei.rtc.models;

/**
 * Statistics of one local (encoded) video stream, filled from a stats notification. All fields
 * are zero until set, and the setters do no checks.
 */
public class HRTCLocalVideoStats {
    /**
     * Zero means either never set or set to 0; the class cannot tell the two apart.
     */
    private int width;

    private int height;

    private int bitRate;

    /**
     * frameRate is a whole number, so fractional rates cannot be stored.
     */
    private int frameRate;

    private int jitter;

    private int packetLoss;

    private int delay;

    /**
     * Long, unlike the other fields, so byte counts past the int maximum of 2147483647 fit.
     */
    private long bytes;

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

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getJitter() {
        return jitter;
    }

    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    public int getPacketLoss() {
        return packetLoss;
    }

    public void setPacketLoss(int packetLoss) {
        this.packetLoss = packetLoss;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }
}
