/*
 * Callback base class for engine events: every method has an empty body, so an application
 * subclasses it, overrides only the events it needs, and the rest are ignored. HRTCEngine.create
 * passes the handler to the engine. There are hooks for room membership, connection state,
 * cross-room connections, statistics, raw audio and video frames, log upload and signature expiry.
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

import java.util.List;

public abstract class IHRTCEngineEventHandler {
    public void onAgreedStreamAvailable(String roomId, String userId, HRTCEnums.HRTCStreamType type) {
    }

    public void onAudioRouteChanged(HRTCEnums.HRTCAudioRoute route) {
    }

    public void onAudioStats(List<HRTCLocalAudioStats> localStats, List<HRTCRemoteAudioStats> remoteStats) {
    }

    public void onConnectOtherRoom(HRTCConnectInfo connOtherRoomInfo, int error, String message) {
    }

    public void onConnectionStateChange(HRTCEnums.HRTCConnStateTypes state, HRTCEnums.HRTCConnChangeReason reason, String description) {
    }

    public void onDisconnectOtherRoom(HRTCConnectInfo connOtherRoomInfo, int error, String message) {
    }

    /**
     * Errors and warnings each arrive as a numeric code with a message, and no enum type is
     * involved, unlike the state callbacks.
     */
    public void onError(int errorCode, String message) {
    }

    public void onFirstRemoteVideoDecoded(String roomId, String userId, int width, int height) {
    }

    public void onJoinRoomFailure(int error, String message) {
    }

    public void onJoinRoomSuccess(String roomId, String userId) {
    }

    public void onLeaveRoom(HRTCEnums.HRTCLeaveReason reason, HRTCStatsInfo stats) {
    }

    public void onLogUploadProgress(int progress) {
    }

    public void onLogUploadResult(int code) {
    }

    /**
     * The buffer layout is given by the arguments that follow it, so an override should size and
     * read data from samples, channels and bytesPerSample rather than from fixed values.
     */
    public void onPlaybackAudioFrame(String roomId, byte[] data, int audioFormat, int samples, int samplesPerSec, int channels, int bytesPerSample) {
    }

    public void onRejoinRoomSuccess(String roomId, String userId) {
    }

    public void onRemoteAudioStateChanged(String userId, HRTCEnums.HRTCRemoteAudioStreamState state, HRTCEnums.HRTCRemoteAudioStreamStateReason reason) {
    }

    public void onRemoteVideoStateChanged(String userId, HRTCEnums.HRTCRemoteVideoStreamState state, HRTCEnums.HRTCRemoteVideoStreamStateReason reason) {
    }

    /**
     * Frame geometry arrives as format, stride, height and total size, and there is no width
     * argument.
     */
    public void onRenderVideoFrame(String roomId, String userId, byte[] data, int format, int stride, int height, int size) {
    }

    public void onSignatureExpired() {
    }

    public void onSubStreamStats(List<HRTCLocalVideoStats> localStats, List<HRTCRemoteVideoStats> remoteStats) {
    }

    public void onUserJoined(String roomId, String userId, String userName) {
    }

    /**
     * Unlike onLeaveRoom, the offline reason here is a plain int rather than an enum.
     */
    public void onUserOffline(String roomId, String userId, int reason) {
    }

    public void onUserRoleChanged(String roomId, HRTCUserInfo.HRTCRoleType oldRole, HRTCUserInfo.HRTCRoleType newRole) {
    }

    public void onUserSubStreamAvailable(String roomId, String userId, boolean bAvailable) {
    }

    public void onVideoStats(List<HRTCLocalVideoStats> localStats, List<HRTCRemoteVideoStats> remoteStats) {
    }

    public void onWarning(int code, String message) {
    }
}
