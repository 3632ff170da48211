/*
 * Test double for the engine's event handler. Each callback appends one string to events: the
 * callback name and chosen values, joined by single spaces. Tests can then compare the whole event
 * history against a list of literal lines. Frame callbacks also append the raw byte array to
 * frames in arrival order, so frame contents are checked apart from the text. Statistics lists are
 * rendered as bracketed groups of parenthesised fields. Neither list is ever cleared, so each test
 * needs a fresh recorder.
 */
package com.huawei.rtc;

import com.huawei.rtc.models.HRTCConnectInfo;
import com.huawei.rtc.models.HRTCLocalAudioStats;
import com.huawei.rtc.models.HRTCLocalVideoStats;
import com.huawei.rtc.models.HRTCRemoteAudioStats;
import com.huawei.rtc.models.HRTCRemoteVideoStats;
import com.huawei.rtc.models.HRTCStatsInfo;
import com.huawei.rtc.models.HRTCUserInfo;
import com.huawei.rtc.utils.HRTCEnums;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Records every event as one line: its name and values joined by spaces; frame bytes go to frames.
 */
public class EngineEventRecorder extends IHRTCEngineEventHandler {
    /**
     * Values become text through StringBuilder.append, so enums appear by their names and null
     * appears as the word null.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Stores the callers' arrays themselves, so a caller that reuses and rewrites a buffer also
     * changes entries already stored here.
     */
    public final List<byte[]> frames = new ArrayList<>();

    private void record(Object... parts) {
        events.add(join(parts));
    }

    private static String join(Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            // A space goes before every part once text exists, so an empty string after the first
            // part still adds its space: join("a", "") gives "a ". This is why the connect events
            // in the tests end in a trailing space.
            text.append(text.length() == 0 ? "" : " ").append(part);
        }
        return text.toString();
    }

    private static <T> String list(List<T> items, Function<T, String> describe) {
        // Items described as "1 2" and "3 4" give [(1 2)(3 4)], and an empty list gives [].
        StringBuilder text = new StringBuilder("[");
        for (T item : items) {
            text.append('(').append(describe.apply(item)).append(')');
        }
        return text.append(']').toString();
    }

    private static String localVideo(List<HRTCLocalVideoStats> items) {
        // Local entries carry no user id; fields follow this order: size, bit rate, frame rate,
        // jitter, loss, delay, bytes.
        return list(items, s -> join(s.getWidth(), s.getHeight(), s.getBitRate(), s.getFrameRate(),
            s.getJitter(), s.getPacketLoss(), s.getDelay(), s.getBytes()));
    }

    private static String remoteVideo(List<HRTCRemoteVideoStats> items) {
        // Remote entries start with the user id and add buffered before bytes.
        return list(items, s -> join(s.getUserId(), s.getWidth(), s.getHeight(), s.getBitRate(),
            s.getFrameRate(), s.getJitter(), s.getPacketLoss(), s.getDelay(), s.getBuffered(),
            s.getBytes()));
    }

    @Override
    public void onAgreedStreamAvailable(String roomId, String userId, HRTCEnums.HRTCStreamType type) {
        record("onAgreedStreamAvailable", roomId, userId, type);
    }

    @Override
    public void onAudioRouteChanged(HRTCEnums.HRTCAudioRoute route) {
        record("onAudioRouteChanged", route);
    }

    @Override
    public void onAudioStats(List<HRTCLocalAudioStats> local, List<HRTCRemoteAudioStats> remote) {
        // Audio stats use the same bracket layout, with local and remote lists as two
        // space-separated parts.
        record("onAudioStats",
            list(local, s -> join(s.getSampleRate(), s.getChannels(), s.getSendVEL(), s.getBitRate(),
                s.getJitter(), s.getPacketLoss(), s.getDelay(), s.getBytes())),
            list(remote, s -> join(s.getUserId(), s.getSampleRate(), s.getChannels(), s.getRecvVEL(),
                s.getBitRate(), s.getJitter(), s.getPacketLoss(), s.getDelay(), s.getBytes())));
    }

    @Override
    public void onConnectOtherRoom(HRTCConnectInfo info, int error, String message) {
        // Only the room id and role are taken from info, followed by the error code and message.
        record("onConnectOtherRoom", info.getRoomId(), info.getRole(), error, message);
    }

    @Override
    public void onConnectionStateChange(HRTCEnums.HRTCConnStateTypes state,
        HRTCEnums.HRTCConnChangeReason reason, String description) {
        record("onConnectionStateChange", state, reason, description);
    }

    @Override
    public void onDisconnectOtherRoom(HRTCConnectInfo info, int error, String message) {
        record("onDisconnectOtherRoom", info.getRoomId(), info.getRole(), error, message);
    }

    @Override
    public void onError(int errorCode, String message) {
        record("onError", errorCode, message);
    }

    @Override
    public void onFirstRemoteVideoDecoded(String roomId, String userId, int width, int height) {
        record("onFirstRemoteVideoDecoded", roomId, userId, width, height);
    }

    @Override
    public void onJoinRoomFailure(int error, String message) {
        record("onJoinRoomFailure", error, message);
    }

    @Override
    public void onJoinRoomSuccess(String roomId, String userId) {
        record("onJoinRoomSuccess", roomId, userId);
    }

    @Override
    public void onLeaveRoom(HRTCEnums.HRTCLeaveReason reason, HRTCStatsInfo stats) {
        // Five statistics follow the reason; for a session that had no freezes and no active time,
        // this renders as "0 0 0 0 0".
        record("onLeaveRoom", reason, stats.getMildlyFrozenCounts(), stats.getSeverelyFrozenCounts(),
            stats.getTotalMildlyFrozenTime(), stats.getTotalSeverelyFrozenTime(),
            stats.getTotalActiveTime());
    }

    @Override
    public void onLogUploadProgress(int progress) {
        record("onLogUploadProgress", progress);
    }

    @Override
    public void onLogUploadResult(int code) {
        record("onLogUploadResult", code);
    }

    @Override
    public void onPlaybackAudioFrame(String roomId, byte[] data, int audioFormat, int samples,
        int samplesPerSec, int channels, int bytesPerSample) {
        // Only the room id goes into the text; format and sample counts are dropped, so a test
        // recognises the frame by its bytes in frames.
        frames.add(data);
        record("onPlaybackAudioFrame", roomId);
    }

    @Override
    public void onRejoinRoomSuccess(String roomId, String userId) {
        record("onRejoinRoomSuccess", roomId, userId);
    }

    @Override
    public void onRemoteAudioStateChanged(String userId, HRTCEnums.HRTCRemoteAudioStreamState state,
        HRTCEnums.HRTCRemoteAudioStreamStateReason reason) {
        record("onRemoteAudioStateChanged", userId, state, reason);
    }

    @Override
    public void onRemoteVideoStateChanged(String userId, HRTCEnums.HRTCRemoteVideoStreamState state,
        HRTCEnums.HRTCRemoteVideoStreamStateReason reason) {
        record("onRemoteVideoStateChanged", userId, state, reason);
    }

    @Override
    public void onRenderVideoFrame(String roomId, String userId, byte[] data, int format, int stride,
        int height, int size) {
        frames.add(data);
        // Stride and height are recorded, not the format or size; a 4x2 frame reads "4 2".
        record("onRenderVideoFrame", roomId, userId, stride, height);
    }

    @Override
    public void onSignatureExpired() {
        record("onSignatureExpired");
    }

    @Override
    public void onSubStreamStats(List<HRTCLocalVideoStats> local, List<HRTCRemoteVideoStats> remote) {
        // Uses the same layout as onVideoStats, so only the event name tells the two apart.
        record("onSubStreamStats", localVideo(local), remoteVideo(remote));
    }

    @Override
    public void onUserJoined(String roomId, String userId, String userName) {
        record("onUserJoined", roomId, userId, userName);
    }

    @Override
    public void onUserOffline(String roomId, String userId, int reason) {
        record("onUserOffline", roomId, userId, reason);
    }

    @Override
    public void onUserRoleChanged(String roomId, HRTCUserInfo.HRTCRoleType oldRole,
        HRTCUserInfo.HRTCRoleType newRole) {
        record("onUserRoleChanged", roomId, oldRole, newRole);
    }

    @Override
    public void onUserSubStreamAvailable(String roomId, String userId, boolean available) {
        record("onUserSubStreamAvailable", roomId, userId, available);
    }

    @Override
    public void onVideoStats(List<HRTCLocalVideoStats> local, List<HRTCRemoteVideoStats> remote) {
        record("onVideoStats", localVideo(local), remoteVideo(remote));
    }

    @Override
    public void onWarning(int code, String message) {
        record("onWarning", code, message);
    }
}
