/*
 * Eight independent values with one getter and one setter each; no field is computed from another,
 * so readers get exactly what was stored.
 */
package com.huawei.rtc.models;

/**
 * Statistics of one local (encoded) audio stream, filled from a stats notification. All fields
 * are zero until set, and the setters do no checks.
 */
public class HRTCLocalAudioStats {
    /**
     * Zero is also the unset state, since nothing tells a stored 0 from a value that was never
     * set.
     */
    private int sampleRate;

    private int channels;

    /**
     * Name kept as declared; like every setter here, it accepts any int, negative values included.
     */
    private int sendVEL;

    private int bitRate;

    private int jitter;

    private int packetLoss;

    private int delay;

    /**
     * The only long field, so a byte count above 2147483647, the int maximum, still fits.
     */
    private long bytes;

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

    public int getSendVEL() {
        return sendVEL;
    }

    public void setSendVEL(int sendVEL) {
        this.sendVEL = sendVEL;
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
