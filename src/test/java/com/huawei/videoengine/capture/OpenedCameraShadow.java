/*
 * Overrides Camera.open so that the camera the engine opens under Robolectric is remembered,
 * letting a test reach that instance and drive its preview callback.
 */
package com.huawei.videoengine.capture;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera shadow, also keeping the camera last opened, so that a test can feed frames
 * to a camera the engine opened. Set for all tests in robolectric.properties.
 */
@Implements(Camera.class)
public class OpenedCameraShadow extends ShadowCamera {
    /**
     * Volatile so that a write by whichever thread opens a camera is visible to the test thread
     * reading it.
     */
    static volatile Camera lastOpened;

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }
}
