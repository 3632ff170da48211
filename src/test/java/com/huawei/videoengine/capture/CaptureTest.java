/*
 * Drives the capture classes over Robolectric's Camera and camera2 shadows: startCapture choosing
 * size, frame rate and preview format from the camera's parameter lists, preview started from
 * surface callbacks or a worker queue, frames delivered through the preview callback, and release
 * on destroy. Parameters persist on shadow camera 0, so tests read the capture's choices back by
 * opening that camera again. Local frames reach the test only after an engine joins a room and
 * selects frame output for the local user; tearDown undoes that, destroys any capture still held
 * and resets ViERenderer's static surface list and local renderer.
 */
package com.huawei.videoengine.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.rtc.HRTCEngine;
import com.huawei.rtc.IHRTCEngineEventHandler;
import com.huawei.rtc.internal.HRTCEngineImpl;
import com.huawei.rtc.models.HRTCUserInfo;
import com.huawei.rtc.utils.HRTCEnums;
import com.huawei.videoengine.VideoCapture;
import com.huawei.videoengine.VideoCaptureDeviceInfo;
import com.huawei.videoengine.ViERenderer;
import com.huawei.videoengine.utils.RunnableQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The capture classes as the native engine drives them: allocated through
 * VideoCaptureDevInfoCameraImpl, started, fed frames, stopped and destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * An NV21 frame of 320x240 holds 76800 luma bytes plus half as many chroma bytes, 115200 in
     * all.
     */
    private static final int FRAME_SIZE = 320 * 240 * 3 / 2;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Frame bytes handed to the handler set up in receiveLocalFrames, in arrival order.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private VideoCaptureDeviceInfo deviceInfo;
    private VideoCapture capture;
    private HRTCEngine engine;

    @Before
    public void setUp() {
        HRTCEngineImpl.loadLibs();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        deviceInfo = VideoCaptureDevInfoCameraImpl.createVideoCaptureDeviceInfoAndroid(0, context);
    }

    @After
    public void tearDown() {
        if (capture != null) {
            capture.destroyCapture();
        }
        if (engine != null) {
            engine.setExternalMediaFrameOutputEnable(false, false);
            HRTCEngine.destroy();
        }
        ViERenderer.clearSurfaceList();
        // -1 clears the local renderer index set by the surface test, so later tests start without
        // a local view.
        ViERenderer.setLocalRenderer(-1);
    }

    private Camera allocate(int type) {
        // Any earlier capture is destroyed first so only one capture holds camera 0 at a time.
        if (capture != null) {
            capture.destroyCapture();
        }
        capture = deviceInfo.allocateCamera(0, 1, type, deviceInfo.getDeviceUniqueName(0));
        return ((VideoCaptureBase) capture).camera;
    }

    private static Camera.Parameters cameraParameters() {
        // Opening camera 0 again returns the parameters the capture wrote, which is how the tests
        // read back its choices.
        return Camera.open(0).getParameters();
    }

    private void receiveLocalFrames() {
        // The handler rejects any frame whose format is not 12 and keeps the bytes of each frame
        // it accepts.
        engine = HRTCEngine.create(context, "app-key", "app-id", new IHRTCEngineEventHandler() {
            @Override
            public void onRenderVideoFrame(String roomId, String userId, byte[] data, int format,
                    int width, int height, int size) {
                assertEquals(12, format);
                frames.add(data);
            }
        });
        HRTCUserInfo user = new HRTCUserInfo();
        user.setUserId("alice");
        user.setSignature("signature");
        user.setRole(HRTCUserInfo.HRTCRoleType.HRTC_ROLE_TYPE_JOINER);
        assertEquals(0, engine.joinRoom(user, "room-1", HRTCEnums.HRTCMediaType.HRTC_MEDIA_TYPE_VIDEO));
        // Local frames reach the handler only once frame output is enabled and the local user is
        // selected, after joining.
        assertEquals(0, engine.setExternalMediaFrameOutputEnable(false, true));
        assertEquals(0, engine.selectVideoFrameOutput("alice"));
    }

    @Test
    public void previewCallbackCaptureStartsPreviewFromLocalViewSurface() {
        // A one-element array lets the holder's getSurface return null first and a real Surface
        // later in the test.
        Surface[] surface = {null};
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface[0];
            }
        };
        // The view returns the fake holder so the capture registers its callback there and the
        // test can fire surface events itself.
        SurfaceView view = new SurfaceView(context) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        // Registering the view and making its slot the local renderer is how the capture finds the
        // holder to preview on.
        ViERenderer.setLocalRenderer(ViERenderer.getIndexOfSurface(view));
        Camera camera = allocate(101);

        assertEquals(0, capture.startCapture(320, 240, 15, ImageFormat.NV21));
        assertTrue(holder.getCallbacks().contains(capture));
        // startCapture only joins the holder's callbacks; with a null surface no preview starts
        // yet.
        assertFalse(shadowOf(camera).isPreviewing());
        ((SurfaceHolder.Callback) capture).surfaceCreated(holder);
        // surfaceCreated sets the holder as preview display and queues three callback buffers of
        // one frame each.
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        assertEquals(3, shadowOf(camera).getAddedCallbackBuffers().size());
        assertEquals(FRAME_SIZE, shadowOf(camera).getAddedCallbackBuffers().get(0).length);
        holder.emitSurfaceChanged(ImageFormat.NV21, 320, 240);
        // Preview starts once the surface reports its format and size.
        assertTrue(shadowOf(camera).isPreviewing());

        assertEquals(0, capture.stopCapture());
        assertFalse(shadowOf(camera).isPreviewing());
        // stopCapture stops preview and leaves the holder's callback list.
        assertFalse(holder.getCallbacks().contains(capture));

        // Started again on a surface that already exists, which reports no surfaceCreated.
        surface[0] = new Surface(new SurfaceTexture(0));
        // A non-null getSurface is enough for startCapture to begin preview itself.
        assertEquals(0, capture.startCapture(320, 240, 15, ImageFormat.NV21));
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(0, capture.destroyCapture());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void previewCallbackCaptureDeliversFramesOfExpectedSize() {
        receiveLocalFrames();
        Camera camera = allocate(101);
        SurfaceHolder holder = new SurfaceView(context).getHolder();
        assertEquals(0, capture.startCapture(320, 240, 15, ImageFormat.NV21));
        ((SurfaceHolder.Callback) capture).surfaceCreated(holder);
        ((SurfaceHolder.Callback) capture).surfaceChanged(holder, ImageFormat.NV21, 320, 240);

        byte[] frame = new byte[FRAME_SIZE];
        // One marked byte lets the array comparison prove the same content arrives.
        frame[7] = 7;
        shadowOf(camera).invokePreviewCallback(frame);
        // A buffer one byte short of a frame is dropped: it never reaches the handler and is not
        // handed back to the camera.
        shadowOf(camera).invokePreviewCallback(new byte[FRAME_SIZE - 1]);
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
        assertEquals(4, shadowOf(camera).getAddedCallbackBuffers().size());
        // The delivered buffer is returned to the camera as a fourth callback buffer after the
        // three from surfaceCreated.
        assertSame(frame, shadowOf(camera).getAddedCallbackBuffers().get(3));
    }

    @Test
    public void surfaceTextureCaptureStartsPreviewOnProcessQueue() throws InterruptedException {
        // Threads are recorded first so only RunnableQueue threads started by this capture are
        // checked for exit.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        Camera camera = allocate(103);
        assertEquals(0, capture.startCapture(320, 240, 15, ImageFormat.NV21));
        // This capture starts preview on a separate queue thread, so the test polls for up to five
        // seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!shadowOf(camera).isPreviewing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(camera).isPreviewing());
        // The requested 240 height is applied to the camera before preview starts.
        assertEquals(240, cameraParameters().getPreviewSize().height);

        assertEquals(0, capture.stopCapture());
        assertFalse(shadowOf(camera).isPreviewing());
        assertEquals(0, capture.destroyCapture());
        assertTrue(shadowOf(camera).isReleased());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Destroying the capture must end its queue thread; one still alive after a
            // five-second join fails the test.
            if (thread instanceof RunnableQueue && !threadsBefore.contains(thread)) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void camera2CaptureOpensCameraAndConfiguresSession() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // One 320x240 output entry and no durations make up the stream configuration map for
        // camera "0".
        StreamConfiguration[] outputs = {new StreamConfiguration(0x22, 320, 240, false)};
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[0];
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                new StreamConfigurationMap(outputs, durations, durations, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, null, false));
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        // Only camera "0" is registered so far, so initCapture for id 1 fails with -1; the object
        // is still destroyed.
        VideoCapture missing = VideoCaptureFactory.createCapture2(1);
        assertEquals(-1, missing.initCapture(1, context));
        missing.destroyCapture();

        capture = VideoCaptureFactory.createCapture2(1);
        assertEquals(0, capture.initCapture(0, context));
        assertNotNull(ReflectionHelpers.getField(capture, "mCameraDevice"));
        assertEquals(0, capture.startCapture(320, 240, 15, 0));
        // The session is set up on the capture's background HandlerThread, so its looper is idled
        // before the session is checked.
        HandlerThread background = ReflectionHelpers.getField(capture, "mBackgroundThread");
        shadowOf(background.getLooper()).idle();
        assertNotNull(ReflectionHelpers.getField(capture, "mCaptureSession"));
        // stopCapture clears the session and image reader; destroyCapture then clears the camera
        // device.
        assertEquals(0, capture.stopCapture());
        assertNull(ReflectionHelpers.getField(capture, "mCaptureSession"));
        assertNull(ReflectionHelpers.getField(capture, "mImageReader"));
        assertEquals(0, capture.destroyCapture());
        assertNull(ReflectionHelpers.getField(capture, "mCameraDevice"));

        // A camera without a stream configuration map gets no image reader and so no session.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("1",
                ShadowCameraCharacteristics.newCameraCharacteristics());
        capture = VideoCaptureFactory.createCapture2(1);
        assertEquals(0, capture.initCapture(1, context));
        assertEquals(0, capture.startCapture(320, 240, 15, 0));
        background = ReflectionHelpers.getField(capture, "mBackgroundThread");
        shadowOf(background.getLooper()).idle();
        assertNull(ReflectionHelpers.getField(capture, "mCaptureSession"));
        assertEquals(0, capture.destroyCapture());
        // A second destroyCapture also returns 0, and the field is nulled so tearDown does not
        // destroy this capture again.
        assertEquals(0, capture.destroyCapture());
        capture = null;
    }

    @Test
    public void fpsRangeAndFrameRateChoices() {
        // Four ranges in thousandths of a frame per second: 5-25, 10-20, 15-30 and 7-40 fps; a
        // request for 15 fits all four.
        cameraParameters().set("preview-fps-range-values",
                "(5000,25000),(10000,20000),(15000,30000),(7000,40000)");
        int[] range = new int[2];
        allocate(101);
        assertEquals(0, capture.startCapture(320, 240, 15, ImageFormat.NV21));
        cameraParameters().getPreviewFpsRange(range);
        // For 15 fps the preview-callback capture picks the range starting at 15000.
        assertArrayEquals(new int[] {15000, 30000}, range);

        Camera camera = allocate(102);
        assertEquals(0, capture.startCapture(320, 240, 15, ImageFormat.NV21));
        cameraParameters().getPreviewFpsRange(range);
        // The dummy-texture capture picks a different range for the same 15 fps, 10000 to 20000.
        assertArrayEquals(new int[] {10000, 20000}, range);
        // Starting again while preview runs keeps the first configuration: the width stays 320 and
        // preview continues.
        assertEquals(0, capture.startCapture(640, 480, 30, ImageFormat.NV21));
        assertEquals(320, cameraParameters().getPreviewSize().width);
        assertTrue(shadowOf(camera).isPreviewing());

        // No listed range holds 45 fps, so each capture keeps the camera's range.
        allocate(101);
        assertEquals(0, capture.startCapture(320, 240, 45, ImageFormat.NV21));
        cameraParameters().getPreviewFpsRange(range);
        // The range kept is 10000-20000, the one the dummy-texture capture left on the shared
        // parameters.
        assertArrayEquals(new int[] {10000, 20000}, range);
        allocate(102);
        assertEquals(0, capture.startCapture(320, 240, 45, ImageFormat.NV21));
        cameraParameters().getPreviewFpsRange(range);
        assertArrayEquals(new int[] {10000, 20000}, range);

        // Without range values the frame-rate list decides: for 14 fps the preview-callback
        // capture sets 15 and the dummy-texture capture 30.
        cameraParameters().remove("preview-fps-range-values");
        allocate(101);
        assertEquals(0, capture.startCapture(320, 240, 14, ImageFormat.NV21));
        assertEquals(15, cameraParameters().getPreviewFrameRate());
        allocate(102);
        assertEquals(0, capture.startCapture(320, 240, 14, ImageFormat.NV21));
        assertEquals(30, cameraParameters().getPreviewFrameRate());
    }

    @Test
    public void previewFormatChoices() {
        allocate(101);
        assertEquals(0, capture.startCapture(320, 240, 15, ImageFormat.YV12));
        // A YV12 request is set as NV21, both with the shadow's default format list and when the
        // list also names yuv420p.
        assertEquals(ImageFormat.NV21, cameraParameters().getPreviewFormat());

        cameraParameters().set("preview-format-values", "yuv420p,nv21");
        allocate(101);
        assertEquals(0, capture.startCapture(320, 240, 15, ImageFormat.YV12));
        assertEquals(ImageFormat.NV21, cameraParameters().getPreviewFormat());

        cameraParameters().set("preview-format-values", "yuv422i-yuyv,rgb565");
        Camera camera = allocate(101);
        assertEquals(0, capture.startCapture(320, 240, 15, ImageFormat.YUY2));
        // With only YUY2 and RGB_565 listed, a YUY2 request is kept and an NV21 request falls back
        // to RGB_565.
        assertEquals(ImageFormat.YUY2, cameraParameters().getPreviewFormat());
        assertEquals(0, capture.startCapture(320, 240, 15, ImageFormat.NV21));
        assertEquals(ImageFormat.RGB_565, cameraParameters().getPreviewFormat());
        ((SurfaceHolder.Callback) capture).surfaceCreated(new SurfaceView(context).getHolder());
        // Callback buffers are sized from the chosen format: RGB_565 takes two bytes per pixel, so
        // 320 * 240 * 2 = 153600 bytes.
        assertEquals(320 * 240 * 2, shadowOf(camera).getAddedCallbackBuffers().get(0).length);
    }
}
