/*
 * Robolectric tests that drive HRTCEngine through its public calls. They check return codes, the
 * event lines captured by EngineEventRecorder, and renderer slots in ViERenderer. setUp clears
 * ViERenderer's surface list and creates the engine with a fresh recorder. tearDown turns off
 * external capture and frame output, destroys the engine, clears the surfaces and disables
 * logging, because the engine, the surface list and the log settings outlive a single test. The
 * join helper always joins room-1 as user alice, so expected event lines name both.
 */
package com.huawei.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;

import com.huawei.rtc.internal.HRTCEngineImpl;
import com.huawei.rtc.models.HRTCConnectInfo;
import com.huawei.rtc.models.HRTCLogInfo;
import com.huawei.rtc.models.HRTCUserInfo;
import com.huawei.rtc.models.HRTCVideoEncParam;
import com.huawei.rtc.models.HRTCVideoFrame;
import com.huawei.rtc.utils.HRTCEnums;
import com.huawei.videoengine.ViERenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HRTCEngineTest {
    private Context context;
    private EngineEventRecorder handler;
    private HRTCEngine engine;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        handler = new EngineEventRecorder();
        // Cleared before the engine is created so renderer slot indices start at 0 in every test.
        ViERenderer.clearSurfaceList();
        engine = HRTCEngine.create(context, "app-key", "app-id", handler);
    }

    @After
    public void tearDown() {
        // External capture and frame output are switched off while the engine still exists, before
        // destroy drops it.
        engine.setExternalVideoCapture(false);
        engine.setExternalAudioCapture(false, 0, 0);
        engine.setExternalMediaFrameOutputEnable(false, false);
        HRTCEngine.destroy();
        ViERenderer.clearSurfaceList();
        // Logging is disabled again because logSettingsNeedAPathAndAreKeptForTheNextEngine leaves
        // it enabled.
        HRTCEngine.setLogParam(false, new HRTCLogInfo());
    }

    private int join(String signature) {
        HRTCUserInfo user = new HRTCUserInfo();
        user.setUserId("alice");
        user.setUserName("Alice");
        user.setRole(HRTCUserInfo.HRTCRoleType.HRTC_ROLE_TYPE_JOINER);
        user.setSignature(signature);
        user.setCtime(3600);
        return engine.joinRoom(user, "room-1", HRTCEnums.HRTCMediaType.HRTC_MEDIA_TYPE_VIDEO);
    }

    @Test
    public void createKeepsOneEngineUntilDestroyed() {
        // A null context gives null without replacing the engine made in setUp.
        assertNull(HRTCEngine.create(null, "app-key", "app-id", handler));
        EngineEventRecorder second = new EngineEventRecorder();
        // While an engine exists, create returns that same instance but routes its events to the
        // new handler. logUpload's two events therefore land in second, and handler stays empty.
        assertSame(engine, HRTCEngine.create(context, "other-key", "other-id", second));
        assertEquals(0, engine.logUpload());
        assertEquals(List.of(), handler.events);
        assertEquals(List.of("onLogUploadProgress 100", "onLogUploadResult 0"), second.events);

        // Only after destroy does create build a new instance.
        HRTCEngine.destroy();
        HRTCEngine rebuilt = HRTCEngine.create(context, "app-key", "app-id", handler);
        assertNotSame(engine, rebuilt);
        engine = rebuilt;
    }

    @Test
    public void logSettingsNeedAPathAndAreKeptForTheNextEngine() {
        HRTCLogInfo info = new HRTCLogInfo();
        info.setLevel(HRTCLogInfo.HRTCLogLevel.HRTC_LOG_LEVEL_WARNING);
        info.setPath(" ");
        // A blank path is refused with 90000005, the same code the other tests get for a null view
        // or an empty renewal signature.
        assertEquals(90000005, HRTCEngine.setLogParam(true, info));
        info.setPath("/data/rtcLog");
        assertEquals(0, HRTCEngine.setLogParam(true, info));
        // Changing info after the accepted call does not alter what the engine kept, as the later
        // path check shows.
        info.setPath("/elsewhere");

        HRTCEngine.destroy();
        engine = HRTCEngine.create(context, "app-key", "app-id", handler);
        // The kept settings are read from private static fields of HRTCEngineImpl through
        // reflection.
        HRTCLogInfo kept = ReflectionHelpers.getStaticField(HRTCEngineImpl.class, "logInfo");
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(HRTCEngineImpl.class, "logEnable"));
        assertEquals(HRTCLogInfo.HRTCLogLevel.HRTC_LOG_LEVEL_WARNING, kept.getLevel());
        assertEquals("/data/rtcLog", kept.getPath());

        info.setPath("");
        // Disabling is accepted even with an empty path, unlike enabling with a blank one.
        assertEquals(0, HRTCEngine.setLogParam(false, info));
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(HRTCEngineImpl.class, "logEnable"));
    }

    @Test
    public void joinRoomReportsSuccessOrFailure() {
        // An empty signature still returns 0; the failure arrives only as an onJoinRoomFailure
        // event, and a second join with a signature then succeeds.
        assertEquals(0, join(""));
        assertEquals(0, join("signature"));
        assertEquals(List.of("onJoinRoomFailure 90000022 authentication failed: empty signature",
            "onJoinRoomSuccess room-1 alice"), handler.events);

        HRTCEngine.destroy();
        // A blank app id is allowed at create time, but join then fails directly with 90000011.
        engine = HRTCEngine.create(context, "app-key", " ", handler);
        assertEquals(90000011, join("signature"));
    }

    @Test
    public void leaveRoomReportsTheUserLeaveWithStats() {
        assertEquals(0, join("signature"));
        assertEquals(0, engine.startRemoteStreamView("frank", HRTCEngine.createRenderer(context),
            HRTCEnums.HRTCStreamType.HRTC_STREAM_TYPE_HD));
        assertEquals(0, engine.leaveRoom());
        // Index 1, because index 0 holds the join success; the five zeros are the stats fields.
        assertEquals("onLeaveRoom HRTC_LEAVE_REASON_USER_LEAVE_ROOM 0 0 0 0 0", handler.events.get(1));
        // Leaving a second time, when no longer in a room, returns 90000006.
        assertEquals(90000006, engine.leaveRoom());

        // Leaving ended frank's view, so stopping it later frees nothing.
        SurfaceView local = HRTCEngine.createRenderer(context);
        assertEquals(0, engine.setupLocalView(local, HRTCEnums.HRTCVideoDisplayMode.HRTC_VIDEO_DISPLAY_MODE_FIT));
        // Stopping frank's view, which the leave already ended, still returns 0 and leaves the
        // local renderer in place.
        assertEquals(0, engine.stopRemoteStreamView("frank"));
        assertSame(local.getHolder(), ViERenderer.getLocalRenderer());
    }

    @Test
    public void remoteViewsTakeAndFreeTheirSlots() {
        SurfaceView main = HRTCEngine.createRenderer(context);
        SurfaceView sub = HRTCEngine.createRenderer(context);
        assertEquals(0, engine.startRemoteStreamView("bob", main,
            HRTCEnums.HRTCStreamType.HRTC_STREAM_TYPE_HD));
        assertEquals(0, engine.startRemoteSubStreamView("bob", sub));
        // The main view gets slot 0 and the sub-stream view slot 1, in start order.
        assertEquals(0, ViERenderer.getIndexOfSurface(main));
        assertEquals(1, ViERenderer.getIndexOfSurface(sub));

        assertEquals(0, engine.stopRemoteStreamView("bob"));
        // An unknown surface is placed in the lowest free slot, so the slot freed by stopping
        // bob's main view is reused as 0.
        assertEquals(0, ViERenderer.getIndexOfSurface(new SurfaceView(context)));
        assertEquals(0, engine.stopRemoteSubStreamView("bob"));
        assertEquals(1, ViERenderer.getIndexOfSurface(new SurfaceView(context)));

        // A null view is refused with 90000005 and takes no slot, so the loop below starts at slot
        // 2.
        assertEquals(90000005, engine.startRemoteSubStreamView("bob", null));
        // Fills slots 2 to 15, so all 16 slots are taken.
        for (int slot = 2; slot < 16; slot++) {
            assertEquals(slot, ViERenderer.getIndexOfSurface(new SurfaceView(context)));
        }
        // With every slot taken, both kinds of remote view fail with 90000008.
        assertEquals(90000008, engine.startRemoteStreamView("carol", HRTCEngine.createRenderer(context),
            HRTCEnums.HRTCStreamType.HRTC_STREAM_TYPE_LD));
        assertEquals(90000008, engine.startRemoteSubStreamView("carol", HRTCEngine.createRenderer(context)));
    }

    @Test
    public void mediaControlsReachTheEngine() {
        HRTCVideoEncParam param = new HRTCVideoEncParam();
        param.setStreamType(HRTCEnums.HRTCStreamType.HRTC_STREAM_TYPE_FHD);
        int[] codes = {
            engine.muteLocalAudio(true),
            engine.muteLocalVideo(true),
            engine.muteRemoteAudio("bob", true),
            engine.muteAllRemoteAudio(true),
            engine.adjustRecordingVolume(80),
            engine.adjustPlaybackVolume(60),
            engine.setSpeakerModel(HRTCEnums.HRTCSpeakerModel.HRTC_SPEAKER_MODE_SPEAKER),
            engine.setLocalViewMirror(HRTCEnums.HRTCVideoMirrorType.HRTC_VIDEO_MIRROR_TYPE_ENABLE),
            engine.setVideoEncoderMirror(HRTCEnums.HRTCVideoMirrorType.HRTC_VIDEO_MIRROR_TYPE_DISABLE),
            engine.setRemoteViewDisplayMode("bob", HRTCEnums.HRTCVideoDisplayMode.HRTC_VIDEO_DISPLAY_MODE_FILL),
            engine.setRemoteSubStreamViewDisplayMode("bob",
                HRTCEnums.HRTCVideoDisplayMode.HRTC_VIDEO_DISPLAY_MODE_HIDDEN),
            engine.setRemoteSubStreamViewRotation("bob", HRTCEnums.HRTCRotationType.HRTC_ROTATION_TYPE_90),
            engine.setRemoteAudioTopNVoice(3),
            engine.setDefaultStreamRecvMode(false),
            engine.enableLocalVideo(false),
            engine.setVideoEncParam(0, List.of(param)),
        };
        // new int[n] is all zeros, so every control must return 0.
        assertArrayEquals(new int[codes.length], codes);
    }

    @Test
    public void externalFramesComeBackWhileSelected() {
        byte[] first = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        byte[] second = {12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
        HRTCVideoFrame frame = new HRTCVideoFrame();
        frame.setFormat(HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P);
        frame.setWidth(4);
        frame.setHeight(2);
        frame.setVideoData(first);
        byte[] audio = new byte[320];
        audio[0] = 7;
        audio[319] = 9;
        assertEquals(0, join("signature"));
        assertEquals(0, engine.setExternalVideoCapture(false));
        assertEquals(0, engine.setExternalAudioCapture(false, 0, 1));
        // Pushing frames while external capture is off returns 90000037 and adds neither event nor
        // frame.
        assertEquals(90000037, engine.pushExternalVideoFrame(frame));
        assertEquals(90000037, engine.pushExternalAudioFrame(audio));

        assertEquals(0, engine.setExternalVideoCapture(true));
        assertEquals(0, engine.setExternalAudioCapture(true,
            HRTCEnums.HRTCAudioFrameType.HRTC_AUDIO_FRAME_TYPE_PCM16.ordinal(), 1));
        assertEquals(0, engine.setExternalMediaFrameOutputEnable(true, true));
        // Selecting alice makes her own pushed video come back as onRenderVideoFrame.
        assertEquals(0, engine.selectVideoFrameOutput("alice"));
        for (int i = 0; i < 2; i++) {
            assertEquals(0, engine.pushExternalVideoFrame(frame));
            assertEquals(0, engine.pushExternalAudioFrame(audio));
            // The second pass pushes the reversed bytes, so frames can show the video order.
            frame.setVideoData(second);
        }
        assertEquals(0, engine.unSelectVideoFrameOutput("alice"));
        // After unselect the push still returns 0 but adds no render event, which is why only two
        // video lines are expected.
        assertEquals(0, engine.pushExternalVideoFrame(frame));

        String video = "onRenderVideoFrame room-1 alice 4 2";
        assertEquals(List.of("onJoinRoomSuccess room-1 alice", video, "onPlaybackAudioFrame room-1", video,
            "onPlaybackAudioFrame room-1"), handler.events);
        // Video and audio arrays alternate in push order; assertArrayEquals on byte[][] compares
        // the contents of each inner array.
        assertArrayEquals(new byte[][] {first, audio, second, audio}, handler.frames.toArray(new byte[0][]));
    }

    @Test
    public void otherRoomsAreConnectedAndDisconnected() {
        HRTCConnectInfo info = new HRTCConnectInfo();
        info.setRoomId("room-2");
        info.setRole(HRTCUserInfo.HRTCRoleType.HRTC_ROLE_TYPE_PLAYER);
        assertEquals(0, join("signature"));
        assertEquals(0, engine.connectOtherRoom(info));
        assertEquals(0, engine.disconnectOtherRoom(info));
        // The empty message gives each connect line a trailing space.
        assertEquals(List.of("onJoinRoomSuccess room-1 alice",
            "onConnectOtherRoom room-2 HRTC_ROLE_TYPE_PLAYER 0 ",
            "onDisconnectOtherRoom room-2 HRTC_ROLE_TYPE_PLAYER 0 "), handler.events);
    }

    @Test
    public void setUserRoleReportsTheChange() {
        assertEquals(0, join("signature"));
        assertEquals(0, engine.setUserRole("room-1", HRTCUserInfo.HRTCRoleType.HRTC_ROLE_TYPE_PUBLISER));
        // The old role is the joiner role that the join helper set.
        assertEquals("onUserRoleChanged room-1 HRTC_ROLE_TYPE_JOINER HRTC_ROLE_TYPE_PUBLISER",
            handler.events.get(1));
    }

    @Test
    public void signatureRenewalAndLogUpload() {
        assertEquals(0, engine.renewSignature("new-signature", 7200));
        // An empty signature is refused with 90000005, and neither renewal adds an event, so only
        // the upload's two lines are recorded.
        assertEquals(90000005, engine.renewSignature("", 7200));
        assertEquals(0, engine.logUpload());
        assertEquals(List.of("onLogUploadProgress 100", "onLogUploadResult 0"), handler.events);
    }
}
