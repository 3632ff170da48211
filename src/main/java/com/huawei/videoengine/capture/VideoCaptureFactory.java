/*
 * Chooses the VideoCapture implementation for a camera API path. createCapture maps each
 * CaptureType to a Camera-based class that takes the same constructor arguments, and returns null
 * for a null type. createCapture2 builds the Camera2 variant from the context alone, with no
 * camera or device info.
 */
package com.huawei.videoengine.capture;

import android.hardware.Camera;

import com.huawei.videoengine.VideoCapture;
import com.huawei.videoengine.VideoCaptureDeviceInfo;

public class VideoCaptureFactory {

    /**
     * Each constant selects which Camera preview path createCapture builds.
     */
    public static enum CaptureType {
        CAP_ORDINARY,
        CAP_DUMMY_TEXTURE,
        CAP_SURFACETEXTURE,
    }

    public static VideoCapture createCapture(CaptureType type, int captureId, long context, Camera camera, VideoCaptureDeviceInfo.AndroidVideoCaptureDevice deviceInfo) {
        if (type == CaptureType.CAP_SURFACETEXTURE) {
            return new VideoCaptureSurfaceTextureImpl(captureId, context, camera, deviceInfo);
        } else if (type == CaptureType.CAP_DUMMY_TEXTURE) {
            return new VideoCaptureDummyTextureImpl(captureId, context, camera, deviceInfo);
        } else if (type == CaptureType.CAP_ORDINARY) {
            return new VideoCapturePreviewCallbackImpl(captureId, context, camera, deviceInfo);
        } else {
            return null;
        }
    }

    public static VideoCapture createCapture2(long context) {
        return new VideoCaptureCamera2Impl(context);
    }
}
