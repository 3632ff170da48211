/*
 * Three static wrappers, for debug, info and error, each gated on the same flag.
 */
package com.huawei.videoengine;

import android.util.Log;

/**
 * Logging for the videoengine classes. Each call goes to android.util.Log at its level, and only
 * while LogFile.isOpenLogcat() is true.
 */
public class LogUtils {

    /**
     * The flag is read on every call rather than cached, so a change would take effect at once.
     */
    public static void d(String tag, String msg) {
        if (LogFile.isOpenLogcat()) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LogFile.isOpenLogcat()) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LogFile.isOpenLogcat()) {
            Log.e(tag, msg);
        }
    }
}
