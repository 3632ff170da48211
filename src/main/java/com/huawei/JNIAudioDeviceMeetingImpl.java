/*
 * Binds every audio-device method to native code, and its constructor tags each instance with
 * jniType 1 so callers of getJniType can tell it apart from the subclass tagged 0.
 */
package com.huawei;

import android.content.Context;

class JNIAudioDeviceMeetingImpl extends JNIAudioDeviceImpl {
    @Override // com.huawei.JNIAudioDeviceImpl
    public native void Notify(int i, int i2);

    @Override // com.huawei.JNIAudioDeviceImpl
    public native void setAndroidObjects(Context context, String deviceModel);

    @Override // com.huawei.JNIAudioDeviceImpl
    public native void setSTBDev(int i);

    @Override // com.huawei.JNIAudioDeviceImpl
    public native void setVision(String str, int i, String str2, String str3);

    JNIAudioDeviceMeetingImpl() {
        setJniType(1);
    }
}
