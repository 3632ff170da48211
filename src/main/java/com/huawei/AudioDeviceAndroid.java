/*
 * Forwards an Android context and the device model string to the native audio layer.
 */
package com.huawei;

import android.content.Context;
import android.os.Build;

/**
 * Java entry to the native audio device of the RTC engine. The JNI bindings are package-private,
 * so this class is the only way in from the engine.
 */
public class AudioDeviceAndroid {
    private static Context context;

    /**
     * Keeps the context and hands it, with the device model, to the native audio device through
     * the RTC binding (jniType 0).
     */
    public static void SetContext(Context ctx) {
        context = ctx;
        // A new binding object is made on each call and dropped afterwards; only the static
        // context outlives it.
        JNIAudioDeviceImpl audioDevice = new JNIAudioDeviceRtcImpl();
        audioDevice.setAndroidObjects(context, Build.MODEL);
    }
}
