/*
 * Feeds XML notifications straight into HRTCEngineImpl.processNotifyCallback and checks which
 * events reach the recording handler and with what values. The numeric type picks the event, and
 * each body is wrapped in an <rtc> root before parsing. Some tests fill slots in ViERenderer's
 * static surface list and render frames through onRenderVideoFrame to see which views and frame
 * outputs a notification releases; the list is cleared before the engine is created and after it
 * is destroyed so slots never leak between tests.
 */
package com.huawei.rtc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.SurfaceView;

import com.huawei.rtc.internal.HRTCEngineImpl;
import com.huawei.rtc.utils.HRTCEnums;
import com.huawei.videoengine.ViERenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifyCallbackTest {
    /**
     * Field names in the order the expected stats line prints their values; fields turns each into
     * a numbered element.
     */
    private static final String LOCAL_VIDEO = "Width Height BitRate FrameRate Jitter PacketLoss Delay Bytes";
    private static final String REMOTE_VIDEO =
        "UserId Width Height BitRate FrameRate Jitter PacketLoss Delay Buffered Bytes";
    private static final String LOCAL_AUDIO = "SampleRate Channels VEL BitRate Jitter PacketLoss Delay Bytes";
    private static final String REMOTE_AUDIO =
        "UserId SampleRate Channels VEL BitRate Jitter PacketLoss Delay Bytes";

    private Context context;
    private EngineEventRecorder handler;
    private HRTCEngineImpl engine;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        handler = new EngineEventRecorder();
        ViERenderer.clearSurfaceList();
        engine = (HRTCEngineImpl) HRTCEngine.create(context, "app-key", "app-id", handler);
    }

    @After
    public void tearDown() {
        HRTCEngine.destroy();
        ViERenderer.clearSurfaceList();
    }

    private void notify(int type, String body) {
        engine.processNotifyCallback(type, "<rtc>" + body + "</rtc>");
    }

    /**
     * One element per name, "<" + prefix + name + index + ">", valued first, first + 1, and so on.
     */
    private static String fields(String prefix, int index, String names, int first) {
        StringBuilder xml = new StringBuilder();
        for (String name : names.split(" ")) {
            // For prefix "encode", index 1, name "Width" and first 20 the loop writes
            // <encodeWidth1>20</encodeWidth1>, and the next name gets 21.
            String tag = prefix + name + index + ">";
            xml.append('<').append(tag).append(first++).append("</").append(tag);
        }
        return xml.toString();
    }

    /**
     * Each new SurfaceView takes the next slot, so five calls on an empty list fill slots 0 to 4.
     */
    private void takeSlots(int count) {
        for (int i = 0; i < count; i++) {
            ViERenderer.getIndexOfSurface(new SurfaceView(context));
        }
    }

    /**
     * The returned index is the lowest free slot, which shows whether a notification freed one.
     */
    private int nextFreeSlot() {
        return ViERenderer.getIndexOfSurface(new SurfaceView(context));
    }

    @Test
    public void notificationsReachTheirEventsWithTheirValues() {
        // Rows are type, body and the one expected event line; enum arguments print by constant
        // name, so each row also checks the number-to-constant mapping, such as reason 1 in type 4
        // becoming HRTC_LEAVE_REASON_SERVER_ERROR.
        String[][] cases = {
            {"2", "<error>7</error><msg>oops</msg>", "onError 7 oops"},
            {"3", "<roomId>r1</roomId><userId>u1</userId>", "onJoinRoomSuccess r1 u1"},
            {"4", "<reason>1</reason><mildlyFrozenCounts>2</mildlyFrozenCounts><severelyFrozenCounts>3"
                + "</severelyFrozenCounts><totalMildlyFrozenTime>4</totalMildlyFrozenTime>"
                + "<totalSeverelyFrozenTime>5</totalSeverelyFrozenTime><totalActiveTime>6</totalActiveTime>",
                "onLeaveRoom HRTC_LEAVE_REASON_SERVER_ERROR 2 3 4 5 6"},
            {"5", "<roomId>r1</roomId><userId>u2</userId><userName>Bob</userName>", "onUserJoined r1 u2 Bob"},
            {"6", "<roomId>r1</roomId><userId>u2</userId><reason>2</reason>", "onUserOffline r1 u2 2"},
            {"7", "<roomId>r1</roomId><userId>u2</userId><width>640</width><height>360</height>",
                "onFirstRemoteVideoDecoded r1 u2 640 360"},
            {"8", "<state>1</state><reason>0</reason><description>dialing</description>",
                "onConnectionStateChange HRTC_CONN_CONNECTING HRTC_CONN_CHANGED_CONNECTING dialing"},
            {"11", "<result>3</result>", "onLogUploadResult 3"},
            {"12", "<progress>40</progress>", "onLogUploadProgress 40"},
            {"13", "<roomId>r1</roomId><userId>u2</userId><streamType>2</streamType>",
                "onAgreedStreamAvailable r1 u2 HRTC_STREAM_TYPE_HD"},
            {"16", "<route>3</route>", "onAudioRouteChanged HRTC_AUDIO_ROUTE_HEADSET"},
            {"18", "<error>90000022</error><msg>denied</msg>", "onJoinRoomFailure 90000022 denied"},
            {"22", "<roomId>r1</roomId><userId>u2</userId><available>1</available>",
                "onUserSubStreamAvailable r1 u2 true"},
            {"24", "", "onSignatureExpired"},
            {"26", "<roomId>r2</roomId><role>2</role><error>0</error><msg>ok</msg>",
                "onConnectOtherRoom r2 HRTC_ROLE_TYPE_PLAYER 0 ok"},
            {"27", "<roomId>r2</roomId><role>1</role><error>5</error><msg>gone</msg>",
                "onDisconnectOtherRoom r2 HRTC_ROLE_TYPE_PUBLISER 5 gone"},
            {"28", "<roomId>r1</roomId><oldRole>0</oldRole><newRole>1</newRole>",
                "onUserRoleChanged r1 HRTC_ROLE_TYPE_JOINER HRTC_ROLE_TYPE_PUBLISER"},
            {"29", "<roomId>r1</roomId><userId>u1</userId>", "onRejoinRoomSuccess r1 u1"},
            {"31", "<userId>u2</userId><state>1</state><reason>1</reason>",
                "onRemoteAudioStateChanged u2 HRTC_REMOTE_AUDIO_STATE_DECODING HRTC_REMOTE_AUDIO_REASON_REMOTE_MUTED"},
            {"32", "<userId>u2</userId><state>0</state><reason>0</reason>",
                "onRemoteVideoStateChanged u2 HRTC_REMOTE_VIDEO_STATE_STOPPED HRTC_REMOTE_VIDEO_REASON_REMOTE_OFFLINE"},
        };
        for (String[] item : cases) {
            handler.events.clear();
            notify(Integer.parseInt(item[0]), item[1]);
            assertEquals("type " + item[0], List.of(item[2]), handler.events);
        }
    }

    @Test
    public void statsListsCarryEveryStream() {
        // The count tags say how many indexed entries are read: two encode entries and one decode
        // entry.
        String video = "<encodeCounts>2</encodeCounts><decodeCounts>1</decodeCounts>"
            + fields("encode", 0, LOCAL_VIDEO, 10) + fields("encode", 1, LOCAL_VIDEO, 20)
            + fields("decode", 0, REMOTE_VIDEO, 30);
        notify(17, video);
        // Type 23 parses the same body as type 17 but reports it as sub-stream stats, so both
        // lines show the same lists.
        notify(23, video);
        notify(19, "<encodeCounts>1</encodeCounts><decodeCounts>2</decodeCounts>"
            + fields("encode", 0, LOCAL_AUDIO, 40) + fields("decode", 0, REMOTE_AUDIO, 50)
            + fields("decode", 1, REMOTE_AUDIO, 60));
        // With no count tags the event still fires, with both lists empty.
        notify(17, "");

        // Each entry prints its values in field order: the first encode entry starts at 10, so its
        // eight fields read 10 to 17.
        String videoLists = "[(10 11 12 13 14 15 16 17)(20 21 22 23 24 25 26 27)] "
            + "[(30 31 32 33 34 35 36 37 38 39)]";
        assertEquals(List.of("onVideoStats " + videoLists, "onSubStreamStats " + videoLists,
            "onAudioStats [(40 41 42 43 44 45 46 47)] [(50 51 52 53 54 55 56 57 58)(60 61 62 63 64 65 66 67 68)]",
            "onVideoStats [] []"), handler.events);
    }

    @Test
    public void departedUsersLoseTheirViewsAndFrames() {
        // Slots 0 to 4 are taken so the render, auxRender and subRender indices below point at
        // occupied slots.
        takeSlots(5);
        assertEquals(0, engine.selectVideoFrameOutput("bob"));
        // Frame output is selected for this user, so the first frame reaches the handler.
        engine.onRenderVideoFrame("r1", "bob", 0, 2, 2, 6);
        // The offline notice frees slots 1 and 3 and drops the user's frame output, so the frame
        // after it yields no event.
        notify(6, "<roomId>r1</roomId><userId>bob</userId><reason>2</reason><render>1</render>"
            + "<auxRender>3</auxRender>");
        engine.onRenderVideoFrame("r1", "bob", 0, 2, 2, 6);
        // An unavailable sub-stream frees its subRender slot 4.
        notify(22, "<roomId>r1</roomId><userId>carol</userId><available>0</available><subRender>4</subRender>");

        assertEquals(List.of("onRenderVideoFrame r1 bob 2 2", "onUserOffline r1 bob 2",
            "onUserSubStreamAvailable r1 carol false"), handler.events);
        // The freed slots 1, 3 and 4 come back lowest first, and once they are used the next new
        // slot is 5.
        assertEquals(1, nextFreeSlot());
        assertEquals(3, nextFreeSlot());
        assertEquals(4, nextFreeSlot());
        assertEquals(5, nextFreeSlot());
    }

    @Test
    public void failedConnectionReleasesLocalStateAndReconnectKeepsIt() {
        assertEquals(0, engine.setupLocalView(HRTCEngine.createRenderer(context),
            HRTCEnums.HRTCVideoDisplayMode.HRTC_VIDEO_DISPLAY_MODE_FIT));
        assertEquals(0, engine.selectVideoFrameOutput("alice"));
        // A reconnect success (state 2, reason 3) leaves the selected frame output in place, so
        // the next frame still reaches the handler.
        notify(8, "<state>2</state><reason>3</reason><description>back</description>");
        engine.onRenderVideoFrame("r1", "alice", 0, 2, 2, 6);
        // The failed state (4) releases local state: the next frame yields no event and slot 0 is
        // free again.
        notify(8, "<state>4</state><reason>5</reason><description>lost</description>");
        engine.onRenderVideoFrame("r1", "alice", 0, 2, 2, 6);

        assertEquals(List.of("onConnectionStateChange HRTC_CONN_CONNECTED HRTC_CONN_CHANGED_RECONNECT_SUCCESS back",
            "onRenderVideoFrame r1 alice 2 2",
            "onConnectionStateChange HRTC_CONN_FAILED HRTC_CONN_CHANGED_RECONNCET_FAILED lost"), handler.events);
        assertEquals(0, nextFreeSlot());
        assertEquals(90000005, engine.setupLocalView(null, HRTCEnums.HRTCVideoDisplayMode.HRTC_VIDEO_DISPLAY_MODE_FIT));
    }

    @Test
    public void badOrUnknownNotificationsAreDroppedAndMissingTagsGiveDefaults() {
        // Types 1 and 99, route 9 and a non-numeric leave reason produce no event. A type 2 with
        // no tags still fires with error -1 and an empty message, and a type 22 with only a room
        // id reports an empty user and available true.
        notify(1, "<error>1</error>");
        notify(99, "<error>1</error>");
        notify(16, "<route>9</route>");
        notify(4, "<reason>x</reason>");
        notify(2, "");
        notify(22, "<roomId>r1</roomId>");
        assertEquals(List.of("onError -1 ", "onUserSubStreamAvailable r1  true"), handler.events);
    }
}
