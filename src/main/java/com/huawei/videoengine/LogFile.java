/*
 * Holds one static logcat flag behind a read-only accessor.
 */
package com.huawei.videoengine;

/**
 * Switch for the videoengine's logcat output.
 */
public class LogFile {

    /**
     * Logcat output starts on; nothing in this library turns it off.
     */
    private static boolean openLogcat = true;

    /**
     * Whether videoengine classes write their logs to logcat.
     */
    public static boolean isOpenLogcat() {
        // With no setter in this class, this returns true.
        return openLogcat;
    }
}
