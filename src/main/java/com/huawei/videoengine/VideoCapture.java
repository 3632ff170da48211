/*
 * Lifecycle and controls of one capture device, kept as an interface so that native code calls any
 * implementation through the same int-returning methods.
 */
package com.huawei.videoengine;

import android.content.Context;

/**
 * A capture device as the native engine drives it. Every method returns 0 on success and a
 * negative value on failure.
 */
public interface VideoCapture {

    int initCapture(int captureId, Context context);

    int startCapture(int width, int height, int frameRate, int previewImageType);

    int stopCapture();

    int destroyCapture();

    int resetCaptureFormat(int width, int height, int frameRate);

    int openFlashLight(boolean isFlashLightOpen);

    int setPreviewRotation(int rotation);

    int enableBeauty(boolean enable);
}
