/*
 * Nine independent values with one getter and one setter each; userId says which remote user the
 * numbers belong to, and nothing ties the other fields to it or to each other.
 */
package com.huawei.rtc.models;

/**
 * Statistics of one remote (decoded) audio stream, filled from a stats notification. The userId
 * stays null and the numbers zero until set, and the setters do no checks.
 */
public class HRTCRemoteAudioStats {
    /**
     * Stored as given, null or duplicate ids included, so telling streams apart depends on what
     * the filler sets.
     */
    private String userId;

    /**
     * Zero is both the unset value and a valid stored 0; recvVEL and the rest behave the same way.
     */
    private int sampleRate;

    private int channels;

    private int recvVEL;

    private int bitRate;

    private int jitter;

    private int packetLoss;

    private int delay;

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

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getRecvVEL() {
        return recvVEL;
    }

    public void setRecvVEL(int recvVEL) {
        this.recvVEL = recvVEL;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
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
