/*
 * Registers two shadow cameras and checks what VideoCaptureDevInfoCameraImpl reports for them and
 * which capture class allocateCamera returns per capture type. The unique name built from index,
 * facing and orientation is the key later passed back for orientation, capabilities and
 * allocation, so a name for an absent camera gives -1, an empty array or null.
 */
package com.huawei.videoengine.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.huawei.rtc.internal.HRTCEngineImpl;
import com.huawei.videoengine.CaptureCapabilityAndroid;
import com.huawei.videoengine.VideoCapture;
import com.huawei.videoengine.VideoCaptureDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * VideoCaptureDevInfoCameraImpl as the native engine uses it: device names, capabilities,
 * orientation and allocateCamera for each capture type.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureDeviceInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The shadow then reports this camera to the device info with the given facing and
     * orientation.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void assertCapability(CaptureCapabilityAndroid capability, int width, int height,
            int format) {
        assertEquals(width, capability.width);
        assertEquals(height, capability.height);
        // Every capability carries 30 as its maximum rate, the highest of the 15, 30 and 10 set on
        // the camera.
        assertEquals(30, capability.maxFPS);
        assertEquals(format, capability.VRawType);
    }

    private static void assertAllocates(VideoCaptureDeviceInfo info, int type, String name,
            Class<?> captureClass) {
        VideoCapture capture = info.allocateCamera(0, 1, type, name);
        assertEquals(captureClass, capture.getClass());
        // The opened Camera is read from the capture so its release can be checked after
        // destroyCapture.
        Camera camera = ((VideoCaptureBase) capture).camera;
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, capture.destroyCapture());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void listsCamerasAndAllocatesEachCaptureType() {
        HRTCEngineImpl.loadLibs();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // These parameters stay on shadow camera 1, so the device info reads the three sizes and
        // three rates set here.
        Camera.Parameters parameters = Camera.open(1).getParameters();
        parameters.set("preview-size-values", "176x144,320x240,640x480");
        parameters.set("preview-frame-rate-values", "15,30,10");
        VideoCaptureDeviceInfo info =
                VideoCaptureDevInfoCameraImpl.createVideoCaptureDeviceInfoAndroid(0, context);

        assertEquals(2, info.numberOfDevices());
        assertEquals("Camera 0, Facing back, Orientation 90", info.getDeviceUniqueName(0));
        String front = info.getDeviceUniqueName(1);
        assertEquals("Camera 1, Facing front, Orientation 270", front);
        assertNull(info.getDeviceUniqueName(2));
        assertEquals(270, info.getOrientation(front));
        assertEquals(-1, info.getOrientation("Camera 2"));

        CaptureCapabilityAndroid[] capabilities = info.getCapabilityArray(front);
        // Each of the three sizes appears twice in listed order, first as NV21 at indices 0 to 2,
        // then as JPEG at 3 to 5.
        assertEquals(6, capabilities.length);
        assertCapability(capabilities[0], 176, 144, ImageFormat.NV21);
        assertCapability(capabilities[2], 640, 480, ImageFormat.NV21);
        assertCapability(capabilities[4], 320, 240, ImageFormat.JPEG);
        assertEquals(0, info.getCapabilityArray("Camera 2").length);

        // Types 101, 102 and 103 give the preview-callback, dummy-texture and surface-texture
        // classes; any other type, such as 7, falls back to preview-callback.
        assertAllocates(info, 101, front, VideoCapturePreviewCallbackImpl.class);
        assertAllocates(info, 102, front, VideoCaptureDummyTextureImpl.class);
        assertAllocates(info, 103, front, VideoCaptureSurfaceTextureImpl.class);
        assertAllocates(info, 7, front, VideoCapturePreviewCallbackImpl.class);
        assertNull(info.allocateCamera(0, 1, 101, "Camera 2"));
    }
}
