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

/**
 * Every callback has an empty body, so a subclass overrides only the events it needs and the rest
 * are dropped. An instance is passed to HRTCEngine.create; calling create again while an engine
 * exists swaps in the new handler, and the old one receives nothing more from that engine.
 */
public abstract class IHRTCEngineEventHandler {
    public void onAgreedStreamAvailable(String roomId, String userId, HRTCEnums.HRTCStreamType type) {
    }

    public void onAudioRouteChanged(HRTCEnums.HRTCAudioRoute route) {
    }

    public void onAudioStats(List<HRTCLocalAudioStats> list, List<HRTCRemoteAudioStats> list2) {
    }

    public void onConnectOtherRoom(HRTCConnectInfo connOtherRoomInfo, int error, String message) {
    }

    public void onConnectionStateChange(HRTCEnums.HRTCConnStateTypes prevState, HRTCEnums.HRTCConnChangeReason reason, String sdkLastResult) {
    }

    public void onDisconnectOtherRoom(HRTCConnectInfo connOtherRoomInfo, int error, String message) {
    }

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

    public void onLogUploadProgress(int code) {
    }

    public void onLogUploadResult(int code) {
    }

    public void onPlaybackAudioFrame(String userId, byte[] data, int sampleRate, int audioTrackChannels, int bites, int length, int timestamp) {
    }

    public void onRejoinRoomSuccess(String roomId, String userId) {
    }

    public void onRemoteAudioStateChanged(String userId, HRTCEnums.HRTCRemoteAudioStreamState state, HRTCEnums.HRTCRemoteAudioStreamStateReason reason) {
    }

    public void onRemoteVideoStateChanged(String userId, HRTCEnums.HRTCRemoteVideoStreamState state, HRTCEnums.HRTCRemoteVideoStreamStateReason reason) {
    }

    public void onRenderVideoFrame(String roomId, String userId, byte[] data, int len, int width, int height, int rotation) {
    }

    public void onSignatureExpired() {
    }

    public void onSubStreamStats(List<HRTCLocalVideoStats> list, List<HRTCRemoteVideoStats> list2) {
    }

    public void onUserJoined(String roomId, String userId, String userInfo) {
    }

    public void onUserOffline(String roomId, String userId, int code) {
    }

    public void onUserRoleChanged(String userId, HRTCUserInfo.HRTCRoleType source, HRTCUserInfo.HRTCRoleType state) {
    }

    public void onUserSubStreamAvailable(String roomId, String userId, boolean bAvailable) {
    }

    public void onVideoStats(List<HRTCLocalVideoStats> list, List<HRTCRemoteVideoStats> list2) {
    }

    public void onWarning(int code, String message) {
    }
}
