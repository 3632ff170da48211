/*
 * Abstract base for the audio-device native bindings: subclasses implement the four abstract
 * methods and record a type code in jniType through setJniType, which getJniType reads back.
 */
package com.huawei;

import android.content.Context;

abstract class JNIAudioDeviceImpl {
    protected int jniType;

    public int getJniType() {
        return this.jniType;
    }

    protected void setJniType(int ntype) {
        this.jniType = ntype;
    }

    public abstract void Notify(int i, int i2);

    public abstract void setAndroidObjects(Context context, String deviceModel);

    public abstract void setSTBDev(int i);

    public abstract void setVision(String str, int i, String str2, String str3);
}
