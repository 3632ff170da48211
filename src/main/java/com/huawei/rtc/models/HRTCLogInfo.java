/*
 * Passed with an enable flag to HRTCEngine.setLogParam, as the example does; a plain holder with
 * no derived values.
 */
package com.huawei.rtc.models;

/**
 * Log settings: a level and a path. Both stay null until set, and the setters do no checks.
 */
public class HRTCLogInfo {
    private HRTCLogLevel level;

    private String path;

    public HRTCLogLevel getLevel() {
        return level;
    }

    public void setLevel(HRTCLogLevel level) {
        this.level = level;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The ordinal is what native code receives as the log level, so member order sets the values:
     * DEBUG 0, INFO 1, WARNING 2, ERROR 3.
     */
    public enum HRTCLogLevel {
        /**
         * Since the ordinals carry the values, new levels belong at the end; inserting one earlier
         * renumbers every level after it.
         */
        HRTC_LOG_LEVEL_DEBUG, HRTC_LOG_LEVEL_INFO, HRTC_LOG_LEVEL_WARNING, HRTC_LOG_LEVEL_ERROR
    }
}
