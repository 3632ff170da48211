/*
 * Ten independent values with one getter and one setter each; userId names the remote user the
 * numbers belong to, and buffered is the one field the local video stats lack.
 */
package com.huawei.rtc.models;

/**
 * Statistics of one remote (decoded) video stream, filled from a stats notification. The userId
 * stays null and the numbers zero until set, and the setters do no checks.
 */
public class HRTCRemoteVideoStats {
    /**
     * Stored as given, null included; nothing here checks that ids are unique across instances.
     */
    private String userId;

    /**
     * Width and height are independent fields; nothing checks them against each other or against
     * zero.
     */
    private int width;

    private int height;

    private int bitRate;

    private int frameRate;

    private int jitter;

    private int packetLoss;

    private int delay;

    /**
     * An int like the others, stored without checks; zero is also its unset value.
     */
    private int buffered;

    /**
     * Long, unlike the other fields, so byte counts above 2147483647 fit.
     */
    private long bytes;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public int getBuffered() {
        return buffered;
    }

    public void setBuffered(int buffered) {
        this.buffered = buffered;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }
}
