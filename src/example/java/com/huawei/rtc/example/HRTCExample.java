/*
 * Runs the engine through one whole session in a fixed order and prints each call's integer result
 * as "call -> code", so the output reads as a trace rather than a pass or a fail. The log settings
 * come first, before any engine exists. A view is set up and a room joined next. After that,
 * external capture and frame output are switched on, and only then are frames pushed. leaveRoom
 * runs before the static destroy. Events come through the anonymous handler, which only prints
 * what it receives.
 */
package com.huawei.rtc.example;

import android.content.Context;
import android.view.SurfaceView;

import com.huawei.rtc.HRTCEngine;
import com.huawei.rtc.IHRTCEngineEventHandler;
import com.huawei.rtc.models.HRTCLogInfo;
import com.huawei.rtc.models.HRTCStatsInfo;
import com.huawei.rtc.models.HRTCUserInfo;
import com.huawei.rtc.models.HRTCVideoFrame;
import com.huawei.rtc.utils.HRTCEnums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, start to end: log settings, engine, local view, room, external media and frame
 * output. Robolectric plays Android here, with the stand-in native engine from stubs/native; run it
 * with {@code mvn -q -Pexample test}. It is an example, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HRTCExample {
    /**
     * Used by joinRoom and again by selectVideoFrameOutput, so frame output is asked for the
     * joining user itself.
     */
    private static final String ROOM_ID = "room-1";
    private static final String USER_ID = "alice";

    /**
     * Return codes are printed but never checked, so a failing call does not stop the calls after
     * it.
     */
    private static void print(String call, int ret) {
        System.out.println(call + " -> " + ret);
    }

    @Test
    public void run() {
        // Robolectric's application object supplies the context, including the files directory
        // used for the log path.
        Context context = RuntimeEnvironment.getApplication();

        HRTCLogInfo logInfo = new HRTCLogInfo();
        logInfo.setLevel(HRTCLogInfo.HRTCLogLevel.HRTC_LOG_LEVEL_INFO);
        // The log path sits under the app's private files directory, as <filesDir>/rtcLog.
        logInfo.setPath(context.getFilesDir().getPath() + "/rtcLog");
        print("setLogParam", HRTCEngine.setLogParam(true, logInfo));

        HRTCEngine engine = HRTCEngine.create(context, "app-key", "app-id", new IHRTCEngineEventHandler() {
            @Override
            public void onJoinRoomSuccess(String roomId, String userId) {
                System.out.println("event onJoinRoomSuccess room=" + roomId + " user=" + userId);
            }

            @Override
            public void onLeaveRoom(HRTCEnums.HRTCLeaveReason reason, HRTCStatsInfo stats) {
                System.out.println("event onLeaveRoom reason=" + reason + " activeTime=" + stats.getTotalActiveTime());
            }

            @Override
            public void onRenderVideoFrame(String roomId, String userId, byte[] data, int format, int stride,
                int height, int size) {
                System.out.println("event onRenderVideoFrame user=" + userId + " bytes=" + data.length + " "
                    + stride + "x" + height);
            }

            @Override
            public void onPlaybackAudioFrame(String roomId, byte[] data, int audioFormat, int samples,
                int samplesPerSec, int channels, int bytesPerSample) {
                System.out.println("event onPlaybackAudioFrame room=" + roomId + " bytes=" + data.length);
            }

            @Override
            public void onError(int errorCode, String message) {
                System.out.println("event onError " + errorCode + " " + message);
            }
        });

        SurfaceView localView = HRTCEngine.createRenderer(context);
        print("setupLocalView", engine.setupLocalView(localView, HRTCEnums.HRTCVideoDisplayMode.HRTC_VIDEO_DISPLAY_MODE_FIT));

        HRTCUserInfo user = new HRTCUserInfo();
        user.setUserId(USER_ID);
        user.setUserName("Alice");
        user.setRole(HRTCUserInfo.HRTCRoleType.HRTC_ROLE_TYPE_JOINER);
        user.setSignature("signature");
        // Current Unix time in seconds plus 3600, which is one hour ahead; dividing the
        // milliseconds by 1000 first keeps the value in seconds.
        user.setCtime(System.currentTimeMillis() / 1000 + 3600);
        print("joinRoom", engine.joinRoom(user, ROOM_ID, HRTCEnums.HRTCMediaType.HRTC_MEDIA_TYPE_VIDEO));

        print("setExternalVideoCapture", engine.setExternalVideoCapture(true));
        // The frame type is passed as the enum's ordinal, so reordering HRTCAudioFrameType changes
        // the int that is sent.
        print("setExternalAudioCapture", engine.setExternalAudioCapture(true,
            HRTCEnums.HRTCAudioFrameType.HRTC_AUDIO_FRAME_TYPE_PCM16.ordinal(), 1));
        print("setExternalMediaFrameOutputEnable", engine.setExternalMediaFrameOutputEnable(true, true));
        print("selectVideoFrameOutput", engine.selectVideoFrameOutput(USER_ID));

        // One 320x240 YUV420P frame (320 * 240 * 3 / 2 bytes) and 10 ms of 16 kHz mono PCM16.
        HRTCVideoFrame frame = new HRTCVideoFrame();
        frame.setFormat(HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P);
        frame.setWidth(320);
        frame.setHeight(240);
        // 320 * 240 = 76800 luma bytes, plus two 160x120 chroma planes of 19200 bytes each, gives
        // 115200 bytes.
        frame.setVideoData(new byte[320 * 240 * 3 / 2]);
        print("pushExternalVideoFrame", engine.pushExternalVideoFrame(frame));
        // 160 samples at 2 bytes per PCM16 sample gives the 320-byte buffer.
        print("pushExternalAudioFrame", engine.pushExternalAudioFrame(new byte[160 * 2]));

        print("leaveRoom", engine.leaveRoom());
        HRTCEngine.destroy();
        System.out.println("destroyed");
    }
}
