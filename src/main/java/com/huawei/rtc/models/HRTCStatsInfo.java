/*
 * Mutable holder of freeze statistics: how many mild and severe freezes occurred, the time spent
 * in each, and total active time. Each field has a plain getter and setter.
 */
package com.huawei.rtc.models;

public class HRTCStatsInfo {
    /**
     * All counters start at 0 and setters accept any long, negatives included. No field is derived
     * from another, so every total has to be set separately.
     */
    private long mildlyFrozenCounts;
    private long severelyFrozenCounts;
    private long totalMildlyFrozenTime;
    private long totalSeverelyFrozenTime ;
    private long totalActiveTime;

    public long getMildlyFrozenCounts() {
        return mildlyFrozenCounts;
    }

    public void setMildlyFrozenCounts(long mildlyFrozenCounts) {
        this.mildlyFrozenCounts = mildlyFrozenCounts;
    }


    public long getSeverelyFrozenCounts() {
        return severelyFrozenCounts;
    }

    public void setSeverelyFrozenCounts(long severelyFrozenCounts) {
        this.severelyFrozenCounts = severelyFrozenCounts;
    }


    public long getTotalMildlyFrozenTime() {
        return totalMildlyFrozenTime;
    }

    public void setTotalMildlyFrozenTime(long totalMildlyFrozenTime) {
        this.totalMildlyFrozenTime = totalMildlyFrozenTime;
    }

    public long getTotalSeverelyFrozenTime() {
        return totalSeverelyFrozenTime;
    }

    public void setTotalSeverelyFrozenTime(long totalSeverelyFrozenTime) {
        this.totalSeverelyFrozenTime = totalSeverelyFrozenTime;
    }

    public long getTotalActiveTime() {
        return totalActiveTime;
    }

    public void setTotalActiveTime(long totalActiveTime) {
        this.totalActiveTime = totalActiveTime;
    }
}
