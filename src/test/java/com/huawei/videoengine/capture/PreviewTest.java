/*
 * Drives HRTCEngine from local view setup through camera preview to frame output under
 * Robolectric. setUp creates an engine whose render callback checks the room and user, then
 * records each delivered frame with its format, width, height and size. The tests register cameras
 * with ShadowCamera, join a room, enable frame output for the user and start preview. They then
 * push bytes through the opened camera's preview callback and compare what reaches the handler.
 * tearDown disables output, destroys the engine and resets the static camera index and ViERenderer
 * slots, so that no state carries into the next test.
 */
package com.huawei.videoengine.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.huawei.rtc.HRTCEngine;
import com.huawei.rtc.IHRTCEngineEventHandler;
import com.huawei.rtc.internal.HRTCVideoOrientation;
import com.huawei.rtc.models.HRTCUserInfo;
import com.huawei.rtc.utils.HRTCEnums;
import com.huawei.videoengine.ViERenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * Local view and preview through HRTCEngine. The stand-in engine opens the camera through
 * VideoCaptureDevInfoCameraImpl; OpenedCameraShadow keeps it, so that frames can be fed to its
 * preview callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private static final String ROOM_ID = "room-1";
    private static final String USER_ID = "alice";
    private static final HRTCEnums.HRTCVideoDisplayMode FIT =
            HRTCEnums.HRTCVideoDisplayMode.HRTC_VIDEO_DISPLAY_MODE_FIT;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry pairs with the frameSizes entry at the same index, which holds format, width,
     * height and size in that order.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private final List<int[]> frameSizes = new ArrayList<>();
    private HRTCEngine engine;

    @Before
    public void setUp() {
        engine = HRTCEngine.create(context, "app-key", "app-id", new IHRTCEngineEventHandler() {
            @Override
            public void onRenderVideoFrame(String roomId, String userId, byte[] data, int format,
                    int width, int height, int size) {
                assertEquals(ROOM_ID, roomId);
                assertEquals(USER_ID, userId);
                frames.add(data);
                frameSizes.add(new int[] {format, width, height, size});
            }
        });
    }

    @After
    public void tearDown() {
        engine.setExternalMediaFrameOutputEnable(false, false);
        HRTCEngine.destroy();
        // Resets the static current camera index, so a test that switched cameras does not leave
        // the next one starting on another camera.
        HRTCVideoOrientation.getInstance().setCurCameraIndex(HRTCVideoOrientation.FRONT_CAMERA);
        // Frees the static view slots that setupLocalView and getIndexOfSurface fill; otherwise
        // the sixteen-slot limit would carry over between tests.
        ViERenderer.clearSurfaceList();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private void joinAndSelectOutput() {
        HRTCUserInfo user = new HRTCUserInfo();
        user.setUserId(USER_ID);
        user.setUserName("Alice");
        user.setRole(HRTCUserInfo.HRTCRoleType.HRTC_ROLE_TYPE_JOINER);
        user.setSignature("signature");
        assertEquals(0, engine.joinRoom(user, ROOM_ID, HRTCEnums.HRTCMediaType.HRTC_MEDIA_TYPE_VIDEO));
        assertEquals(0, engine.setExternalMediaFrameOutputEnable(false, true));
        // Routes the joined user's frames to onRenderVideoFrame, whose asserts expect this same
        // user id.
        assertEquals(0, engine.selectVideoFrameOutput(USER_ID));
    }

    @Test
    public void localViewAndPreviewDeliverCameraFrames() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        SurfaceView firstView = HRTCEngine.createRenderer(context);
        SurfaceView secondView = HRTCEngine.createRenderer(context);

        assertEquals(0, engine.setupLocalView(firstView, FIT));
        // Setting the same view again with another mode keeps its holder as the local renderer.
        assertEquals(0, engine.setupLocalView(firstView,
                HRTCEnums.HRTCVideoDisplayMode.HRTC_VIDEO_DISPLAY_MODE_HIDDEN));
        assertSame(firstView.getHolder(), ViERenderer.getLocalRenderer());
        assertEquals(0, engine.setupLocalView(secondView, FIT));
        assertSame(secondView.getHolder(), ViERenderer.getLocalRenderer());
        // A null view only clears the local renderer; secondView still holds slot 0.
        assertEquals(0, engine.setupLocalView(null, FIT));
        assertNull(ViERenderer.getLocalRenderer());
        assertEquals(0, ViERenderer.getIndexOfSurface(secondView));

        joinAndSelectOutput();
        assertEquals(0, engine.startPreview());
        Camera camera = OpenedCameraShadow.lastOpened;
        // Camera 1 is the front one, so preview opens the front camera first, matching the index
        // that tearDown restores.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        // A 320x240 frame in a 4:2:0 layout is 76800 luma bytes plus half that for chroma, 115200
        // bytes in all.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // Each byte holds its index modulo 256, so a reordered or truncated copy fails
            // assertArrayEquals.
            frame[i] = (byte) i;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
        // The engine reports format code 12, the 320x240 size and the full 115200-byte length.
        assertArrayEquals(new int[] {12, 320, 240, frame.length}, frameSizes.get(0));

        assertEquals(0, engine.stopPreview());
        // stopPreview releases the camera, not only stops its preview.
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());
        // A late callback on the released camera must not reach the handler, so the count stays 1.
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(1, frames.size());
    }

    @Test
    public void localViewAndPreviewErrors() {
        // With no view set up yet, a null view is refused with this code, whereas after a view was
        // set it cleared the renderer and returned 0.
        assertEquals(90000005, engine.setupLocalView(null, FIT));
        // Fills all sixteen surface slots, so the next new view finds none free.
        for (int i = 0; i < 16; i++) {
            ViERenderer.getIndexOfSurface(new SurfaceView(context));
        }
        assertEquals(90000007, engine.setupLocalView(new SurfaceView(context), FIT));
        // With no room joined and no camera registered, startPreview returns an error code instead
        // of 0.
        assertEquals(90000009, engine.startPreview());
    }

    @Test
    public void switchCameraMovesPreviewToOtherCamera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        joinAndSelectOutput();
        assertEquals(0, engine.startPreview());
        Camera front = OpenedCameraShadow.lastOpened;

        // switchCamera releases the open front camera and opens camera 0, the back one, with
        // preview running.
        assertEquals(0, engine.switchCamera());
        Camera back = OpenedCameraShadow.lastOpened;
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        assertTrue(shadowOf(back).isPreviewing());
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // The frames list starts empty, so one arrival shows the new camera's callback is wired to
        // the handler.
        shadowOf(back).invokePreviewCallback(frame);
        assertEquals(1, frames.size());
    }
}
