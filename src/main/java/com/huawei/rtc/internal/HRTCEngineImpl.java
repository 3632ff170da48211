/*
 * Implements the engine's public API as a Java layer over native methods: most calls turn enums
 * into ordinals or build small XML strings, call native code and return its code, where 0 means
 * success. Native events come back as XML text through processNotifyCallback, which reads tags
 * into model objects and enums and forwards them to the registered IHRTCEngineEventHandler. Render
 * surfaces are tracked as slot indexes in ViERenderer, and the join/preview and leave/stop pairs
 * register or clear the orientation listener, the surfaces and the per-user raw video buffers. Raw
 * media output uses direct ByteBuffers registered with native code and read back in
 * onRenderVideoFrame and onPlaybackAudioFrame. loadLibs must run before an engine is built, and
 * setLogParam before the constructor, for its settings to apply.
 */
package com.huawei.rtc.internal;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;

import com.huawei.AudioDeviceAndroid;
import com.huawei.rtc.HRTCEngine;
import com.huawei.rtc.IHRTCEngineEventHandler;
import com.huawei.rtc.internal.network.NetworkChangeManager;
import com.huawei.rtc.internal.network.NetworkChangeReceiver;
import com.huawei.rtc.models.HRTCConnectInfo;
import com.huawei.rtc.models.HRTCLocalAudioStats;
import com.huawei.rtc.models.HRTCLocalVideoStats;
import com.huawei.rtc.models.HRTCLogInfo;
import com.huawei.rtc.models.HRTCRemoteAudioStats;
import com.huawei.rtc.models.HRTCRemoteVideoStats;
import com.huawei.rtc.models.HRTCStatsInfo;
import com.huawei.rtc.models.HRTCUserInfo;
import com.huawei.rtc.models.HRTCVideoEncParam;
import com.huawei.rtc.models.HRTCVideoFrame;
import com.huawei.rtc.models.HRTCVideoFrameBuffer;
import com.huawei.rtc.utils.HRTCConstants;
import com.huawei.rtc.utils.HRTCEnums;
import com.huawei.rtc.utils.HRTCLocSystem;
import com.huawei.rtc.utils.HRTCParser;
import com.huawei.videoengine.ViERenderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * RTC SDK input class
 */
public class HRTCEngineImpl extends HRTCEngine {
    /**
     * 3,110,400 bytes, which is 1920 × 1080 pixels at 1.5 bytes each. Every buffer from
     * selectVideoFrameOutput has this capacity, so a size above it in onRenderVideoFrame makes
     * ByteBuffer.limit throw IllegalArgumentException.
     */
    private static final int VIDEO_MAX_BUFFER_SIZE = 1920 * 1080 * 3 / 2;
    /**
     * Capacity of the single playback audio buffer. onPlaybackAudioFrame reads samples × channels
     * × bytes per sample from it: 480 × 2 × 2 = 1920 bytes fits, while 1024 × 2 × 2 = 4096 would
     * make limit throw.
     */
    private static final int AUDIO_MAX_BUFFER_SIZE = 2048;
    /**
     * Static, so loadLibs loads the native libraries at most once per process no matter how many
     * engines are built; reads and writes happen inside the static synchronized loadLibs.
     */
    private static boolean initialized = false;
    /**
     * Static log switch written by setLogParam and read only in the constructor, so it affects
     * engines created after the call, not ones that already exist.
     */
    private static boolean logEnable = false;
    /**
     * Shared level and path copied in by setLogParam; the constructor sends them to native code
     * only when the level is non-null.
     */
    private static HRTCLogInfo logInfo = new HRTCLogInfo();
    /**
     * Per-user direct buffers registered with native code for raw video output. Copy-on-write lets
     * selectVideoFrameOutput, unSelectVideoFrameOutput and removeAllBuffer remove entries while
     * iterating, because each iterator walks a snapshot, and lets onRenderVideoFrame iterate
     * without a lock shared with those unsynchronized methods.
     */
    private final CopyOnWriteArrayList<HRTCVideoFrameBuffer> videoFrameBufferArrayList = new CopyOnWriteArrayList<>();
    /**
     * Allocated once per engine and handed to native code by setAudioFramePlaybackBuffer; its
     * position and limit are reset after every read in onPlaybackAudioFrame.
     */
    private ByteBuffer audioPlaybackByteBuffer = ByteBuffer.allocateDirect(AUDIO_MAX_BUFFER_SIZE);
    /**
     * Receiver of every parsed event, replaceable through setEventHandler. While it is null,
     * notifyCallback drops all messages.
     */
    private IHRTCEngineEventHandler mEventHandler;
    /**
     * Renderer slot of the local preview surface, or HRTC_INVALID_VIEW_INDEX when there is none;
     * setupLocalView and onLeaveRoomProcess keep it in step with the slots cleared in ViERenderer.
     */
    private int localViewIndex = HRTCConstants.HRTC_INVALID_VIEW_INDEX;
    /**
     * Static, so every engine registers the same observer object with NetworkChangeReceiver in its
     * constructor and unregisters it in doDestroy.
     */
    private static NetworkChangeManager networkManager = new NetworkChangeManager();

    /**
     * Passes the latest frame for userId to the handler as a fresh byte array. The loop finds the
     * buffer registered for that user in selectVideoFrameOutput; a user with no entry gets no
     * callback. Synchronized on the engine, so two frames never move a buffer's position at the
     * same time.
     */
    public synchronized void onRenderVideoFrame(String roomId, String userId, int format, int stride,
        int height, int size) {
        for(HRTCVideoFrameBuffer item : videoFrameBufferArrayList){
            if(item.getUserId().equals(userId)){
                byte[] bytes = new byte[size];
                // Reads exactly size bytes from position 0: limit(size) bounds the get, then flip
                // sets the limit to size and the position back to 0 so the next frame is read from
                // the front. Example: size 460800 leaves position 0 and limit 460800 after this
                // block.
                item.getByteBuffer().limit(size);
                item.getByteBuffer().get(bytes);
                item.getByteBuffer().flip();
                mEventHandler.onRenderVideoFrame(roomId, userId, bytes,
                        format, stride, height, size);
            }
        }
    }

    /**
     * Copies one playback chunk of samples × nChannels × bytesPerSample bytes out of the shared
     * audio buffer and passes it, with the same format values, to the handler. Synchronized like
     * onRenderVideoFrame, so reads never overlap on the buffer's position.
     */
    public synchronized void  onPlaybackAudioFrame(String roomId, int audioFormat, int samples,
        int samplesPerSec, int nChannels, int bytesPerSample){
        byte[] bytes = new byte[samples * nChannels * bytesPerSample];
        // Same limit, get and flip sequence as the video path: after get the position equals the
        // byte count, and flip rewinds to 0 so the next chunk is read from the start of the
        // buffer.
        audioPlaybackByteBuffer.limit(samples * nChannels * bytesPerSample);
        audioPlaybackByteBuffer.get(bytes);
        audioPlaybackByteBuffer.flip();
        mEventHandler.onPlaybackAudioFrame(roomId, bytes, audioFormat, samples, samplesPerSec, nChannels, bytesPerSample);
    }

    /**
     * some processing of notify callback
     *
     * @param msgType notify type
     * @param msg notify data in XML
     */
    public void processNotifyCallback(int msgType, String msg) {
        // Catching every Exception keeps a malformed message, such as an enum index out of range,
        // from reaching the caller; it is only logged, and the handler gets no callback for that
        // message.
        try {
            notifyCallback(msgType, msg);
        } catch (Exception e) {
            Log.e("HRTCEngine", "processNotifyCallback:" + e.toString());
        }
    }

    // XML format: <encodeWidthStreamType>1280</encodeWidthStreamType>
    private void getLocalVideoStatsInfo(String xml, HRTCLocalVideoStats localVideoStats,
        int streamType) {
        // width
        String tmp =
            HRTCParser.findStringElement(xml, "<encodeWidth" + streamType + ">",
                "</encodeWidth" + streamType + ">", "");
        // Tags carry the stream index as a suffix, so for streamType 1 the width comes from
        // <encodeWidth1>…</encodeWidth1>. Each numeric field passes -1 as the stringToInt
        // fallback, and bytes uses the long variant with -1. Fields are read independently, so one
        // absent tag does not affect the others.
        localVideoStats.setWidth(HRTCParser.stringToInt(tmp, -1));

        // height
        tmp = HRTCParser.findStringElement(xml, "<encodeHeight" + streamType + ">",
            "</encodeHeight" + streamType + ">", "");
        localVideoStats.setHeight(HRTCParser.stringToInt(tmp, -1));

        // bitRate
        tmp = HRTCParser.findStringElement(xml, "<encodeBitRate" + streamType + ">",
            "</encodeBitRate" + streamType + ">", "");
        localVideoStats.setBitRate(HRTCParser.stringToInt(tmp, -1));

        // frame rate
        tmp = HRTCParser.findStringElement(xml, "<encodeFrameRate" + streamType + ">",
            "</encodeFrameRate" + streamType + ">", "");
        localVideoStats.setFrameRate(HRTCParser.stringToInt(tmp, -1));

        // jitter
        tmp = HRTCParser.findStringElement(xml, "<encodeJitter" + streamType + ">",
            "</encodeJitter" + streamType + ">", "");
        localVideoStats.setJitter(HRTCParser.stringToInt(tmp, -1));

        // packet loss
        tmp = HRTCParser.findStringElement(xml, "<encodePacketLoss" + streamType + ">",
            "</encodePacketLoss" + streamType + ">", "");
        localVideoStats.setPacketLoss(HRTCParser.stringToInt(tmp, -1));

        // delay
        tmp = HRTCParser.findStringElement(xml, "<encodeDelay" + streamType + ">",
            "</encodeDelay" + streamType + ">", "");
        localVideoStats.setDelay(HRTCParser.stringToInt(tmp, -1));

        // bytes
        tmp = HRTCParser.findStringElement(xml, "<encodeBytes" + streamType + ">",
            "</encodeBytes" + streamType + ">", "");
        localVideoStats.setBytes(HRTCParser.stringToLong(tmp, -1l));
    }

    // XML format: <decodeWidthStreamType>1280</decodeWidthStreamType>
    private void getRemoteVideoStatsInfo(String xml, HRTCRemoteVideoStats remoteVideoStats,
        int streamType) {
        // userId
        String tmp =
            HRTCParser.findStringElement(xml, "<decodeUserId" + streamType + ">",
                "</decodeUserId" + streamType + ">", "");
        // The user id is stored as the tag text itself with no conversion; the default handed to
        // findStringElement is the empty string.
        remoteVideoStats.setUserId(tmp);

        // width
        tmp =
            HRTCParser.findStringElement(xml, "<decodeWidth" + streamType + ">",
                "</decodeWidth" + streamType + ">", "");
        // Same indexed-tag scheme as getLocalVideoStatsInfo with the decode prefix, plus a
        // buffered field the encode side lacks; entry i of the decode list reads tags ending in i.
        remoteVideoStats.setWidth(HRTCParser.stringToInt(tmp, -1));

        // height
        tmp = HRTCParser.findStringElement(xml, "<decodeHeight" + streamType + ">",
            "</decodeHeight" + streamType + ">", "");
        remoteVideoStats.setHeight(HRTCParser.stringToInt(tmp, -1));

        // bitRate
        tmp = HRTCParser.findStringElement(xml, "<decodeBitRate" + streamType + ">",
            "</decodeBitRate" + streamType + ">", "");
        remoteVideoStats.setBitRate(HRTCParser.stringToInt(tmp, -1));

        // frame rate
        tmp = HRTCParser.findStringElement(xml, "<decodeFrameRate" + streamType + ">",
            "</decodeFrameRate" + streamType + ">", "");
        remoteVideoStats.setFrameRate(HRTCParser.stringToInt(tmp, -1));

        // jitter
        tmp = HRTCParser.findStringElement(xml, "<decodeJitter" + streamType + ">",
            "</decodeJitter" + streamType + ">", "");
        remoteVideoStats.setJitter(HRTCParser.stringToInt(tmp, -1));

        // packet loss
        tmp = HRTCParser.findStringElement(xml, "<decodePacketLoss" + streamType + ">",
            "</decodePacketLoss" + streamType + ">", "");
        remoteVideoStats.setPacketLoss(HRTCParser.stringToInt(tmp, -1));

        // delay
        tmp = HRTCParser.findStringElement(xml, "<decodeDelay" + streamType + ">",
            "</decodeDelay" + streamType + ">", "");
        remoteVideoStats.setDelay(HRTCParser.stringToInt(tmp, -1));

        // buffered
        tmp = HRTCParser.findStringElement(xml, "<decodeBuffered" + streamType + ">",
            "</decodeBuffered" + streamType + ">", "");
        remoteVideoStats.setBuffered(HRTCParser.stringToInt(tmp, -1));

        // bytes
        tmp = HRTCParser.findStringElement(xml, "<decodeBytes" + streamType + ">",
            "</decodeBytes" + streamType + ">", "");
        remoteVideoStats.setBytes(HRTCParser.stringToLong(tmp, -1l));
    }

    /**
     * Audio counterpart of getLocalVideoStatsInfo. It reuses the encodeBitRate, encodeJitter,
     * encodePacketLoss, encodeDelay and encodeBytes tag names, so it must only be given audio
     * stats messages (HRTC_EVT_ON_AUDIO_STATS).
     */
    private void getLocalAudioStatsInfo(String xml, HRTCLocalAudioStats localAudioStats,
        int streamType) {
        // sampleRate
        String tmp =
            HRTCParser.findStringElement(xml, "<encodeSampleRate" + streamType + ">",
                "</encodeSampleRate" + streamType + ">", "");
        // Sample rate, channel count and VEL are the audio-only fields; the remaining ones mirror
        // the video encode fields and keep the -1 fallback.
        localAudioStats.setSampleRate(HRTCParser.stringToInt(tmp, -1));

        // channels
        tmp = HRTCParser.findStringElement(xml, "<encodeChannels" + streamType + ">",
            "</encodeChannels" + streamType + ">", "");
        localAudioStats.setChannels(HRTCParser.stringToInt(tmp, -1));

        // VEL
        tmp = HRTCParser.findStringElement(xml, "<encodeVEL" + streamType + ">",
            "</encodeVEL" + streamType + ">", "");
        localAudioStats.setSendVEL(HRTCParser.stringToInt(tmp, -1));

        // bitRate
        tmp = HRTCParser.findStringElement(xml, "<encodeBitRate" + streamType + ">",
            "</encodeBitRate" + streamType + ">", "");
        localAudioStats.setBitRate(HRTCParser.stringToInt(tmp, -1));

        // jitter
        tmp = HRTCParser.findStringElement(xml, "<encodeJitter" + streamType + ">",
            "</encodeJitter" + streamType + ">", "");
        localAudioStats.setJitter(HRTCParser.stringToInt(tmp, -1));

        // packet loss
        tmp = HRTCParser.findStringElement(xml, "<encodePacketLoss" + streamType + ">",
            "</encodePacketLoss" + streamType + ">", "");
        localAudioStats.setPacketLoss(HRTCParser.stringToInt(tmp, -1));

        // delay
        tmp = HRTCParser.findStringElement(xml, "<encodeDelay" + streamType + ">",
            "</encodeDelay" + streamType + ">", "");
        localAudioStats.setDelay(HRTCParser.stringToInt(tmp, -1));

        // bytes
        tmp = HRTCParser.findStringElement(xml, "<encodeBytes" + streamType + ">",
            "</encodeBytes" + streamType + ">", "");
        localAudioStats.setBytes(HRTCParser.stringToLong(tmp, -1l));
    }

    /**
     * Reads one remote audio entry from decode-prefixed tags suffixed with its index, for example
     * <decodeSampleRate0> for the first entry; numeric fields fall back to -1 and the user id is
     * taken as the raw tag text.
     */
    private void getRemoteAudioStatsInfo(String xml, HRTCRemoteAudioStats remoteAudioStats,
        int streamType) {
        // userId
        String tmp =
            HRTCParser.findStringElement(xml, "<decodeUserId" + streamType + ">",
                "</decodeUserId" + streamType + ">", "");
        remoteAudioStats.setUserId(tmp);

        // sampleRate
        tmp =
            HRTCParser.findStringElement(xml, "<decodeSampleRate" + streamType + ">",
                "</decodeSampleRate" + streamType + ">", "");
        remoteAudioStats.setSampleRate(HRTCParser.stringToInt(tmp, -1));

        // channels
        tmp = HRTCParser.findStringElement(xml, "<decodeChannels" + streamType + ">",
            "</decodeChannels" + streamType + ">", "");
        remoteAudioStats.setChannels(HRTCParser.stringToInt(tmp, -1));

        // VEL
        tmp = HRTCParser.findStringElement(xml, "<decodeVEL" + streamType + ">",
            "</decodeVEL" + streamType + ">", "");
        // The decode VEL is stored as the receive VEL, while getLocalAudioStatsInfo stores the
        // encode VEL as the send VEL.
        remoteAudioStats.setRecvVEL(HRTCParser.stringToInt(tmp, -1));

        // bitRate
        tmp = HRTCParser.findStringElement(xml, "<decodeBitRate" + streamType + ">",
            "</decodeBitRate" + streamType + ">", "");
        remoteAudioStats.setBitRate(HRTCParser.stringToInt(tmp, -1));

        // jitter
        tmp = HRTCParser.findStringElement(xml, "<decodeJitter" + streamType + ">",
            "</decodeJitter" + streamType + ">", "");
        remoteAudioStats.setJitter(HRTCParser.stringToInt(tmp, -1));

        // packet loss
        tmp = HRTCParser.findStringElement(xml, "<decodePacketLoss" + streamType + ">",
            "</decodePacketLoss" + streamType + ">", "");
        remoteAudioStats.setPacketLoss(HRTCParser.stringToInt(tmp, -1));

        // delay
        tmp = HRTCParser.findStringElement(xml, "<decodeDelay" + streamType + ">",
            "</decodeDelay" + streamType + ">", "");
        remoteAudioStats.setDelay(HRTCParser.stringToInt(tmp, -1));

        // bytes
        tmp = HRTCParser.findStringElement(xml, "<decodeBytes" + streamType + ">",
            "</decodeBytes" + streamType + ">", "");
        remoteAudioStats.setBytes(HRTCParser.stringToLong(tmp, -1l));
    }

    /**
     * notify callback
     *
     * @param msgType notify type
     * @param msg notify data in XML
     */
    private void notifyCallback(int msgType, String msg) {
        // Logged before the handler check so every message type is traced, including ones dropped
        // because no handler is set.
        Log.d("HRTCEngine", "MsgType = " + msgType);

        // With no handler every message returns here, including the leave-room and
        // connection-failure cases, so their local cleanup steps do not run either.
        if (null == mEventHandler) {
            Log.e("HRTCEngine", "mEventHandler is null");
            return;
        }

        switch (msgType) {
            // Warnings are only traced by the log line above; nothing is parsed and the handler is
            // not called.
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_WARNING:
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_ERROR:
                Log.i("HRTCEngine", "on error");

                // A missing error code becomes -1; the message text is passed on as read.
                int error =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<error>", "</error>",
                        ""), -1);
                String errorMsg = HRTCParser.findStringElement(msg, "<msg>", "</msg>", "");

                mEventHandler.onError(error, errorMsg);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_JOIN_ROOM_SUCCESS:
                Log.i("HRTCEngine", "join room success");

                String roomId = HRTCParser.findStringElement(msg, "<roomId>", "</roomId>", "");
                String userId = HRTCParser.findStringElement(msg, "<userId>", "</userId>", "");

                mEventHandler.onJoinRoomSuccess(roomId, userId);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_LEAVE_ROOM:
                Log.i("HRTCEngine", "leave room success");

                // Local cleanup comes before any parsing, so frame buffers, surfaces and the
                // orientation listener are released even if a later step in this case throws.
                onLeaveRoomProcess();
                HRTCStatsInfo hrtcStatsInfo = new HRTCStatsInfo();

                int reason =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<reason>",
                        "</reason>", ""), -1);
                // Enum values arrive as ordinals and are mapped with values()[n]. A missing
                // <reason> gives the fallback -1, and values()[-1] throws
                // ArrayIndexOutOfBoundsException, which processNotifyCallback catches, so
                // onLeaveRoom is not called for that message. Every values()[...] lookup below
                // follows the same rule.
                HRTCEnums.HRTCLeaveReason leaveReason = HRTCEnums.HRTCLeaveReason.values()[reason];
                // The five freeze and active-time figures are parsed as longs with -1 as the
                // fallback and travel together in one HRTCStatsInfo alongside the reason.
                hrtcStatsInfo.setMildlyFrozenCounts(HRTCParser.stringToLong(
                    HRTCParser.findStringElement(msg, "mildlyFrozenCounts>",
                        "</mildlyFrozenCounts>", ""), -1l));
                hrtcStatsInfo.setSeverelyFrozenCounts(HRTCParser.stringToLong(
                    HRTCParser.findStringElement(msg, "severelyFrozenCounts>",
                        "</severelyFrozenCounts>", ""), -1l));
                hrtcStatsInfo.setTotalMildlyFrozenTime(HRTCParser.stringToLong(
                    HRTCParser.findStringElement(msg, "totalMildlyFrozenTime>",
                        "</totalMildlyFrozenTime>", ""), -1l));
                hrtcStatsInfo.setTotalSeverelyFrozenTime(HRTCParser.stringToLong(
                    HRTCParser.findStringElement(msg, "totalSeverelyFrozenTime>",
                        "</totalSeverelyFrozenTime>", ""), -1l));
                hrtcStatsInfo.setTotalActiveTime(HRTCParser.stringToLong(HRTCParser.findStringElement(msg,
                    "totalActiveTime>", "</totalActiveTime>", ""), -1l));

                mEventHandler.onLeaveRoom(leaveReason, hrtcStatsInfo);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_USER_JOINED:
                Log.i("HRTCEngine", "user joined");

                roomId = HRTCParser.findStringElement(msg, "<roomId>", "</roomId>", "");
                userId = HRTCParser.findStringElement(msg, "<userId>", "</userId>", "");
                String userName = HRTCParser.findStringElement(msg, "<userName>", "</userName>", "");

                mEventHandler.onUserJoined(roomId, userId, userName);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_USER_OFFLINE:
                Log.i("HRTCEngine", "user offline");

                roomId = HRTCParser.findStringElement(msg, "<roomId>", "</roomId>", "");
                userId = HRTCParser.findStringElement(msg, "<userId>", "</userId>", "");
                reason =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<reason>", "</reason>",
                        ""), -1);
                // Both the main and the auxiliary render slots of the departed user are released.
                // An absent tag falls back to slot 0, which is then cleared.
                int streamIndex =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<render>", "</render>",
                        ""), 0);
                ViERenderer.setSurfaceNullFromIndex(streamIndex);
                streamIndex =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<auxRender>",
                        "</auxRender>", ""), 0);
                ViERenderer.setSurfaceNullFromIndex(streamIndex);

                // Also drops any raw video buffer selected for this user, so native code is told
                // to detach it and onRenderVideoFrame no longer matches the user.
                unSelectVideoFrameOutput(userId);

                mEventHandler.onUserOffline(roomId, userId, reason);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_FIRST_REMOTE_VIDEO_DECODED:
                Log.i("HRTCEngine", "remote video decoded");

                roomId = HRTCParser.findStringElement(msg, "<roomId>", "</roomId>", "");
                userId = HRTCParser.findStringElement(msg, "<userId>", "</userId>", "");
                int width = HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<width>", "</width>",
                        ""), -1);
                int height = HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<height>",
                        "</height>", ""), -1);

                mEventHandler.onFirstRemoteVideoDecoded(roomId, userId, width, height);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_CONNECTION_STATE_CHANGED:
                Log.i("HRTCEngine", "conn state changed");

                String description =
                    HRTCParser.findStringElement(msg, "<description>", "</description>", "");
                int state =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<state>", "</state>",
                        ""), -1);
                reason =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<reason>", "</reason>",
                        ""), -1);
                // State and reason are mapped from ordinals here, so an out-of-range value throws
                // before either network tracking or the callback runs.
                HRTCEnums.HRTCConnStateTypes stateType = HRTCEnums.HRTCConnStateTypes.values()[state];
                HRTCEnums.HRTCConnChangeReason changeReason =
                    HRTCEnums.HRTCConnChangeReason.values()[reason];
                // Only a reconnect that ends in the connected state reports the current access
                // network; the returned code is not used here.
                trackNetworkChanged(stateType, changeReason);

                // release local room resources when the connection fails
                if (HRTCEnums.HRTCConnStateTypes.HRTC_CONN_FAILED == stateType) {
                    onLeaveRoomProcess();
                }

                mEventHandler.onConnectionStateChange(stateType, changeReason, description);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_JOIN_ROOM_FAILURE:
                Log.i("HRTCEngine", "join room failure");

                error =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<error>", "</error>",
                        ""), -1);
                errorMsg = HRTCParser.findStringElement(msg, "<msg>", "</msg>", "");

                mEventHandler.onJoinRoomFailure(error, errorMsg);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_VIDEO_STATS:
                Log.i("HRTCEngine", "video stats notify");

                List<HRTCLocalVideoStats> localVideo = new ArrayList<HRTCLocalVideoStats>();
                List<HRTCRemoteVideoStats> remoteVideo = new ArrayList<HRTCRemoteVideoStats>();
                // The counts say how many indexed entries the message holds. If a count tag is
                // missing, the fallback -1 makes its loop run zero times and the handler receives
                // an empty list. Example: encodeCounts 2 and decodeCounts 3 give local entries
                // read from suffixes 0 and 1 and remote entries from 0, 1 and 2.
                int encodeCounts =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<encodeCounts>",
                            "</encodeCounts>", ""), -1);
                int decodeCounts =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<decodeCounts>",
                            "</decodeCounts>", ""), -1);
                for (int i = 0; i < encodeCounts; i++) {
                    HRTCLocalVideoStats hrtcLocalVideoStats = new HRTCLocalVideoStats();
                    getLocalVideoStatsInfo(msg, hrtcLocalVideoStats, i);
                    localVideo.add(hrtcLocalVideoStats);
                }

                for (int i = 0; i < decodeCounts; i++) {
                    HRTCRemoteVideoStats hrtcRemoteVideoStats = new HRTCRemoteVideoStats();
                    getRemoteVideoStatsInfo(msg, hrtcRemoteVideoStats, i);
                    remoteVideo.add(hrtcRemoteVideoStats);
                }

                mEventHandler.onVideoStats(localVideo, remoteVideo);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_AUDIO_STATS:
                Log.i("HRTCEngine", "audio stats notify");

                List<HRTCLocalAudioStats> localAudio = new ArrayList<HRTCLocalAudioStats>();
                List<HRTCRemoteAudioStats> remoteAudio = new ArrayList<HRTCRemoteAudioStats>();
                // Same count-driven loops as the video case, using the audio helpers for each
                // index.
                encodeCounts =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<encodeCounts>",
                        "</encodeCounts>", ""), -1);
                decodeCounts =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<decodeCounts>",
                        "</decodeCounts>", ""), -1);
                for (int i = 0; i < encodeCounts; i++) {
                    HRTCLocalAudioStats hrtcLocalAudioStats = new HRTCLocalAudioStats();
                    getLocalAudioStatsInfo(msg, hrtcLocalAudioStats, i);
                    localAudio.add(hrtcLocalAudioStats);
                }

                for (int i = 0; i < decodeCounts; i++) {
                    HRTCRemoteAudioStats hrtcRemoteAudioStats = new HRTCRemoteAudioStats();
                    getRemoteAudioStatsInfo(msg, hrtcRemoteAudioStats, i);
                    remoteAudio.add(hrtcRemoteAudioStats);
                }

                mEventHandler.onAudioStats(localAudio, remoteAudio);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_LOG_UPLOAD_RESULT:
                Log.i("HRTCEngine", "log upload result");

                // Result and progress are passed through as plain integers, -1 when the tag is
                // absent.
                int result =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<result>", "</result>",
                        ""), -1);
                mEventHandler.onLogUploadResult(result);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_LOG_UPLOAD_PROGRESS:
                Log.i("HRTCEngine", "log upload progress");

                int progress =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<progress>",
                        "</progress>", ""), -1);
                mEventHandler.onLogUploadProgress(progress);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_AGREED_STREAM_AVAILABLE:
                Log.i("HRTCEngine", "default user stream");

                roomId = HRTCParser.findStringElement(msg, "<roomId>", "</roomId>", "");
                userId = HRTCParser.findStringElement(msg, "<userId>", "</userId>", "");
                int streamType =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<streamType>",
                        "</streamType>", ""), -1);
                // The stream type is mapped from its ordinal, so a missing tag's -1 ends in the
                // exception handling of processNotifyCallback.
                HRTCEnums.HRTCStreamType hrtcStreamType =
                    HRTCEnums.HRTCStreamType.values()[streamType];

                mEventHandler.onAgreedStreamAvailable(roomId, userId, hrtcStreamType);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_SUB_STREAM_AVAILABLE:
                Log.i("HRTCEngine", "aux stream");

                roomId = HRTCParser.findStringElement(msg, "<roomId>", "</roomId>", "");
                userId = HRTCParser.findStringElement(msg, "<userId>", "</userId>", "");
                result =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<available>",
                        "</available>", ""), -1);
                // Only exactly 0 means the sub stream is gone and releases its render slot; any
                // other value, including the -1 fallback for a missing tag, is reported as
                // available. Example: <available>0</available> clears the slot named in
                // <subRender>, or slot 0 if that tag is absent.
                boolean available = true;

                if (0 == result) {
                    available = false;
                    streamIndex =
                        HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<subRender>", "</subRender>",
                            ""), 0);
                    ViERenderer.setSurfaceNullFromIndex(streamIndex);
                } else {
                    available = true;
                }

                mEventHandler.onUserSubStreamAvailable(roomId, userId, available);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_SUB_STREAM_STATS:
                Log.i("HRTCEngine", "substream stats notify");

                // Same layout and parsing as the main video stats (HRTC_EVT_ON_VIDEO_STATS), but the
                // result goes to onSubStreamStats.
                localVideo = new ArrayList<HRTCLocalVideoStats>();
                remoteVideo = new ArrayList<HRTCRemoteVideoStats>();
                encodeCounts =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<encodeCounts>",
                        "</encodeCounts>", ""), -1);
                decodeCounts =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<decodeCounts>",
                        "</decodeCounts>", ""), -1);
                for (int i = 0; i < encodeCounts; i++) {
                    HRTCLocalVideoStats hrtcLocalVideoStats = new HRTCLocalVideoStats();
                    getLocalVideoStatsInfo(msg, hrtcLocalVideoStats, i);
                    localVideo.add(hrtcLocalVideoStats);
                }

                for (int i = 0; i < decodeCounts; i++) {
                    HRTCRemoteVideoStats hrtcRemoteVideoStats = new HRTCRemoteVideoStats();
                    getRemoteVideoStatsInfo(msg, hrtcRemoteVideoStats, i);
                    remoteVideo.add(hrtcRemoteVideoStats);
                }

                mEventHandler.onSubStreamStats(localVideo, remoteVideo);
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_SIGNATURE_EXPIRED:
                // This event carries no payload, so nothing is parsed.
                mEventHandler.onSignatureExpired();
                break;
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_AUDIO_ROUTE_CHANGED:
                Log.i("HRTCEngine", "mobile route changed");

                int route =
                    HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<route>", "</route>",
                        ""), -1);
                // The route ordinal maps directly onto HRTCAudioRoute.
                HRTCEnums.HRTCAudioRoute audioRoute = HRTCEnums.HRTCAudioRoute.values()[route];
                mEventHandler.onAudioRouteChanged(audioRoute);
                break;
            // The braces give each of these cases its own scope, so names such as roomIdTmp and
            // roleType can be declared again in the next case.
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_CONNECT_OTHERROOM_RESULT: {
                Log.i("HRTCEngine", "onConnectOtherRoom");

                String roomIdTmp = HRTCParser.findStringElement(msg, "<roomId>", "</roomId>", "");
                int roleType =
                        HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<role>", "</role>", ""), -1);
                int errCode =
                        HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<error>", "</error>", ""), -1);
                String errorMsgTmp = HRTCParser.findStringElement(msg, "<msg>", "</msg>", "");

                // Only the role and room id are set on the rebuilt connect info; the error code
                // and text go to the handler as separate arguments.
                HRTCConnectInfo connectInfo = new HRTCConnectInfo();
                connectInfo.setRole(HRTCUserInfo.HRTCRoleType.values()[roleType]);
                connectInfo.setRoomId(roomIdTmp);
                mEventHandler.onConnectOtherRoom(connectInfo, errCode, errorMsgTmp);
                break;
            }
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_DISCONNECT_OTHERROOM_RESULT: {
                Log.i("HRTCEngine", "onDisConnectOtherRoom");

                String roomIdTmp = HRTCParser.findStringElement(msg, "<roomId>", "</roomId>", "");
                int roleType =
                        HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<role>", "</role>", ""), -1);
                int errCode =
                        HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<error>", "</error>", ""), -1);
                String errorMsgTmp = HRTCParser.findStringElement(msg, "<msg>", "</msg>", "");

                HRTCConnectInfo connectInfo = new HRTCConnectInfo();
                connectInfo.setRole(HRTCUserInfo.HRTCRoleType.values()[roleType]);
                connectInfo.setRoomId(roomIdTmp);
                mEventHandler.onDisconnectOtherRoom(connectInfo, errCode, errorMsgTmp);
                break;
            }
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_USER_ROLE_CHANGED_WITH_ROOMID: {
                Log.i("HRTCEngine", "onUserRoleChangedWithRoomId");

                String roomIdTmp = HRTCParser.findStringElement(msg, "<roomId>", "</roomId>", "");

                int oldRoleType =
                        HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<oldRole>", "</oldRole>", ""), -1);
                int newRoleType =
                        HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<newRole>", "</newRole>", ""), -1);
                // Both roles go through values()[n]; either tag missing gives -1 and throws before
                // the callback.
                mEventHandler.onUserRoleChanged(roomIdTmp, HRTCUserInfo.HRTCRoleType.values()[oldRoleType],
                        HRTCUserInfo.HRTCRoleType.values()[newRoleType]);
                break;
            }
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_REJOIN_ROOM_SUCCESS: {
                Log.i("HRTCEngine", "onRejoinRoomSuccess");

                String roomIdTmp = HRTCParser.findStringElement(msg, "<roomId>", "</roomId>", "");
                String userIdTmp = HRTCParser.findStringElement(msg, "<userId>", "</userId>", "");
                mEventHandler.onRejoinRoomSuccess(roomIdTmp, userIdTmp);
                break;
            }
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_REMOTE_AUDIO_STATE_CHANGED: {
                Log.i("HRTCEngine", "onRemoteAudioStateChanged");

                String userIdTmp = HRTCParser.findStringElement(msg, "<userId>", "</userId>", "");
                int stateTmp =
                        HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<state>", "</state>", ""), -1);
                int reasonTmp =
                        HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<reason>", "</reason>", ""), -1);
                // Audio state and reason use their own pair of enums; the video case below maps
                // through a separate pair.
                mEventHandler.onRemoteAudioStateChanged(userIdTmp,
                        HRTCEnums.HRTCRemoteAudioStreamState.values()[stateTmp],
                        HRTCEnums.HRTCRemoteAudioStreamStateReason.values()[reasonTmp]);
                break;
            }
            case HRTCConstants.HRTCNotifyMsgType.HRTC_EVT_ON_REMOTE_VIDEO_STATE_CHANGED: {
                Log.i("HRTCEngine", "onRemoteVideoStateChanged");

                String userIdTmp = HRTCParser.findStringElement(msg, "<userId>", "</userId>", "");
                int stateTmp =
                        HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<state>", "</state>", ""), -1);
                int reasonTmp =
                        HRTCParser.stringToInt(HRTCParser.findStringElement(msg, "<reason>", "</reason>", ""), -1);
                mEventHandler.onRemoteVideoStateChanged(userIdTmp,
                        HRTCEnums.HRTCRemoteVideoStreamState.values()[stateTmp],
                        HRTCEnums.HRTCRemoteVideoStreamStateReason.values()[reasonTmp]);
                break;
            }
            default:
                // Unknown types are logged and otherwise ignored.
                Log.e("HRTCEngine", "unmatched msgType:" + msgType);
                break;
        }
    }

    /**
     * Static, so it can be called before any engine exists. The path is checked for null or blank
     * only when enabling; with enable false any path is accepted. On success the level and path
     * are copied into the shared logInfo and 0 is returned; on the error path nothing is stored.
     */
    public static int setLogParam(boolean enable, HRTCLogInfo info) {
        if (enable) {
            if (null == info.getPath() || info.getPath().trim().equals("")) {
                Log.e("HRTCEngine", "invalid log path");
                return HRTCConstants.HRTCErrorCode.HRTC_ERR_CODE_PARAM_ERROR;
            }
        }
        logEnable = enable;
        logInfo.setLevel(info.getLevel());
        logInfo.setPath(info.getPath());
        return 0;
    }

    /**
     * Hidden no-argument constructor: engines are built only through the four-argument
     * constructor, which performs the native setup.
     */
    private HRTCEngineImpl() {
    }

    /**
     * Builds the XML sent by jniSetLogParam. Example: enable true, level 2, path /data/logs gives
     * <rtc><logInfo><enable>1</enable><level>2</level><path>/data/logs</path></logInfo></rtc>;
     * with enable false only <enable>0</enable> is sent and level and path are dropped.
     */
    private String getLogParam(boolean enable, int level, String path) {
        StringBuilder sb = new StringBuilder();
        if (!enable) {
            sb.append("<rtc>").append("<logInfo>").append("<enable>").append(0)
                .append("</enable>").append("</logInfo>").append("</rtc>");
        } else {
            sb.append("<rtc>").append("<logInfo>").append("<enable>").append(1).append("</enable>")
                .append("<level>").append(level).append("</level>").append("<path>").append(path)
                .append("</path>").append("</logInfo>").append("</rtc>");
        }
        return sb.toString();
    }

    public HRTCEngineImpl(Context context, String appKey, String appId,
        IHRTCEngineEventHandler eventHandler) {
        // The context is stored first because setAndroidObjects, joinRoom and doDestroy read it
        // back through HRTCLocSystem.getContext().
        HRTCLocSystem.setContext(context);

        int ret;
        this.mEventHandler = eventHandler;

        // Native state is set up before any other native call; jniUninit in finalize is its
        // counterpart.
        jniInit();

        setAndroidObjects();

        // A null or blank appId skips log setup and jniRtcInit, but not the network registration
        // below, so the engine still listens for network changes.
        if (appId == null || appId.trim().equals("")) {
            Log.w("HRTCEngine", "appId null");
        } else {
            // set log param
            if (null != logInfo.getLevel()) {
                // Log settings reach native code only here, and only once setLogParam has supplied
                // a level; the level is sent as its ordinal.
                ret = jniSetLogParam(getLogParam(logEnable, logInfo.getLevel().ordinal(), logInfo.getPath()));
                if (0 != ret) {
                    Log.e("HRTCEngine", "jniSetLogParam failed! ret:" + ret);
                }
            }
            // set default log path
            ret = jniSetDefaultLogPath(Environment.getExternalStorageDirectory().getPath() + "/rtcLog/");
            if (0 != ret) {
                Log.e("HRTCEngine", "jniSetDefaultLogPath failed! ret:" + ret);
            }

            // Native failures in the constructor are only logged; construction still completes and
            // the caller gets no error code.
            ret = jniRtcInit(appKey, appId);
            if (0 != ret) {
                Log.e("HRTCEngine", "jniRtcInit failed! ret:" + ret);
            }
        }
        // Observer and receiver are registered on every construction and undone in doDestroy.
        NetworkChangeReceiver.registerObserver(networkManager);
        NetworkChangeReceiver.registerReceiver(context);
    }

    /**
     * Must run before any engine is constructed, since the constructor calls native methods and
     * JNI resolves them only from loaded libraries, otherwise UnsatisfiedLinkError is thrown. The
     * static lock and the initialized flag make repeat calls do nothing. The three libraries
     * always load in this fixed order.
     */
    public static synchronized void loadLibs() {
        if (false == initialized) {
            System.loadLibrary("HME-Audio");
            System.loadLibrary("HME-Video");
            System.loadLibrary("rtc_sdk");

            initialized = true;
        }
    }

    /**
     * Replaces the receiver for later messages; passing null makes notifyCallback drop them.
     */
    public void setEventHandler(IHRTCEngineEventHandler eventHandler) {
        this.mEventHandler = eventHandler;
    }

    /**
     * Undoes the constructor's registrations in turn: orientation listener, network observer and
     * receiver, then the native RTC state. The receiver is unregistered with the context stored at
     * construction. jniUninit is not called here; it runs from finalize.
     */
    public void doDestroy() {
        HRTCVideoOrientation.getInstance().removeOrientationEvent(this);

        NetworkChangeReceiver.unregisterObserver(networkManager);
        NetworkChangeReceiver.unregisterReceiver(HRTCLocSystem.getContext());
        int ret = jniRtcUninit();
        if (0 == ret) {
            Log.i("HRTCEngine", "jniRtcUninit successfully done!");
        } else {
            Log.e("HRTCEngine", "jniRtcInit failed! ret:" + ret);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs when the garbage collector reclaims the engine and releases what jniInit set up;
        // when that happens is up to the collector.
        jniUninit();
    }

    /**
     * An interface of join room.
     *
     * @param userInfo user information
     * @param roomId the ID of room to be joined
     * @param mediaType media type
     * @return return code
     */
    @Override
    public int joinRoom(HRTCUserInfo userInfo, String roomId, HRTCEnums.HRTCMediaType mediaType) {
        // Without a stored context the call fails early with HRTC_CONTEXT_NULL, before any native
        // call.
        if (null == HRTCLocSystem.getContext()) {
            return HRTCConstants.HRTC_CONTEXT_NULL;
        }

        String joinParam = getJoinRoomParam(userInfo, roomId, mediaType);

        // Device details (access network, carrier, the Android release and the model) are sent
        // before joining. A non-zero code from this or from jniJoinRoom is returned unchanged and
        // the local join steps below are skipped.
        int ret =
            jniSetBasicTrackInfo(getBasicTrackInfo(HRTCLocSystem.getAccessNet(),
                HRTCLocSystem.getCarrier(), "android " + Build.VERSION.RELEASE, Build.MODEL));
        if (0 != ret) {
            return ret;
        }

        // join room operation
        ret = jniJoinRoom(joinParam);
        if (0 != ret) {
            return ret;
        }

        // refresh local video status on process of joining room
        HRTCVideoOrientation.getInstance().setCurCameraIndex(HRTCVideoOrientation.FRONT_CAMERA);
        // Starts from the front camera and registers this engine for orientation events, then
        // pushes an initial orientation update.
        onJoinRoomProcess();

        return 0;
    }

    /**
     * An interface of leave room. Use this function to leave a room.
     *
     * @return return code
     */
    @Override
    public int leaveRoom() {
        // Local cleanup runs first and regardless of the native result, so buffers and surfaces
        // are released even when jniLeaveRoom returns an error.
        onLeaveRoomProcess();

        return jniLeaveRoom();
    }


    /**
     * An interface of setup local video view. Use this function to setup the surface view which is
     * used for playing local video.
     *
     * @param localView local surface view
     * @param mode render mode
     * @return return code
     */
    @Override
    public int setupLocalView(SurfaceView localView, HRTCEnums.HRTCVideoDisplayMode mode) {
        int ret = 0;
        int streamIndex = 0;

        // A null view removes the current local view and fails with HRTC_ERR_CODE_PARAM_ERROR when
        // none is set. In this path streamIndex stays 0, and that value is what jniSetupLocalVideo
        // receives.
        if (null == localView) {
            Log.d("HRTCEngine", "input local view is null, remove local video.");

            if (HRTCConstants.HRTC_INVALID_VIEW_INDEX == localViewIndex) {
                Log.e("HRTCEngine", "local video does not exist!");
                return HRTCConstants.HRTCErrorCode.HRTC_ERR_CODE_PARAM_ERROR;
            }

            ViERenderer.setSurfaceNullFromIndex(localViewIndex);
            localViewIndex = HRTCConstants.HRTC_INVALID_VIEW_INDEX;
        } else {
            // get the surface index in render
            streamIndex = ViERenderer.getIndexOfSurface(localView);
            // -1 means the renderer has no slot for this surface; nothing has changed yet, so no
            // cleanup is needed.
            if (-1 == streamIndex) {
                Log.e("HRTCEngine", "surfaceview exceeds maximum number!");
                return HRTCConstants.HRTCErrorCode.HRTC_ERR_CODE_SETUP_LOCAL_VIEW_FAIL;
            }

            // if the local video was set up before in another slot
            if (HRTCConstants.HRTC_INVALID_VIEW_INDEX != localViewIndex && localViewIndex != streamIndex) {
                Log.w("HRTCEngine", "local video already exists, replace it!");
                // Only a different old slot is cleared; passing the same surface again keeps its
                // slot intact.
                ViERenderer.setSurfaceNullFromIndex(localViewIndex);
            }

            localViewIndex = streamIndex;
        }

        // On native failure the slot just used is cleared and localViewIndex reset, so Java and
        // the renderer agree there is no local view. For a null view that slot is 0.
        ret = jniSetupLocalVideo(streamIndex, mode.ordinal());
        if (0 != ret) {
            ViERenderer.setSurfaceNullFromIndex(streamIndex);
            localViewIndex = HRTCConstants.HRTC_INVALID_VIEW_INDEX;

            return ret;
        }

        return 0;
    }

    /**
     * Hands the stored context to the audio device and video layers and reports the device model;
     * the constructor calls it once, right after jniInit.
     */
    private void setAndroidObjects() {
        AudioDeviceAndroid.SetContext(HRTCLocSystem.getContext());
        jniSetAndroidObjectsForVideo(HRTCLocSystem.getContext());
        jniSetAndroidDeviceModel(Build.MODEL);
    }

    private String getJoinRoomParam(HRTCUserInfo userInfo, String roomId,
        HRTCEnums.HRTCMediaType mediaType) {
        StringBuilder sb = new StringBuilder();
        // A null role or media type becomes an empty element; otherwise each enum is sent as its
        // ordinal. Example: a role with ordinal 0 and a media type with ordinal 1 give
        // <roleType>0</roleType> and <mediaType>1</mediaType>. Other fields go through
        // StringBuilder.append, so a null string appears as the text null.
        sb.append("<rtc>").append("<joinRoomParam>").append("<userId>").append(userInfo.getUserId())
            .append("</userId>").append("<userName>").append(userInfo.getUserName())
            .append("</userName>").append("<ctime>").append(userInfo.getCtime()).append("</ctime>")
            .append("<roleType>")
            .append(userInfo.getRole() == null ? "" : userInfo.getRole().ordinal())
            .append("</roleType>").append("<signature>").append(userInfo.getSignature())
            .append("</signature>").append("<optionalInfo>").append(userInfo.getOptionalInfo())
            .append("</optionalInfo>").append("<roomId>").append(roomId).append("</roomId>")
            .append("<mediaType>")
            .append(mediaType == null ? "" : mediaType.ordinal()).append("</mediaType>")
            .append("</joinRoomParam>").append("</rtc>");
        return sb.toString();
    }


    /**
     * An interface of set the layout direction used for the local video orientation.
     *
     * @param layoutDirect layout direction
     */
    @Override
    public void setLayoutDirect(int layoutDirect) {
        // The value is stored in the shared orientation singleton, which every engine registered
        // with it uses.
        HRTCVideoOrientation.getInstance().setLayoutDirect(layoutDirect);
    }

    /**
     * An interface of switch camera. Use this function to switch between the two cameras.
     *
     * @return return code
     */
    @Override
    public int switchCamera() {
        HRTCVideoOrientation instance = HRTCVideoOrientation.getInstance();

        // Toggles between camera indexes 0 and 1: (1 + 1) % 2 = 0 and (0 + 1) % 2 = 1. The index
        // is set before orientationChanged so the update is computed for the new camera, and that
        // call's code is returned.
        instance.setCurCameraIndex((instance.getCurCameraIndex() + 1) % 2);
        return instance.orientationChanged(false, true);
    }


    /**
     * An interface of mute local audio stream.
     *
     * @param isMuted whether to mute
     * @return return code
     */
    @Override
    public int muteLocalAudio(boolean isMuted) {
        // Returns the native code unchanged, as do the other one-line wrappers that follow.
        return jniMuteLocalAudio(isMuted);
    }

    /**
     * An interface of set speaker to play mode.
     *
     * @param audioMode speaker mode
     * @return return code
     */
    @Override
    public int setSpeakerModel(HRTCEnums.HRTCSpeakerModel audioMode) {
        // The speaker model is sent as its enum ordinal.
        return jniSetSpeakerModel(audioMode.ordinal());
    }

    /**
     * Shared by joinRoom and startPreview: registers this engine for orientation events, then
     * triggers one update so local video starts with the current orientation.
     */
    private void onJoinRoomProcess() {
        HRTCVideoOrientation.getInstance().addOrientationEvent(this);

        HRTCVideoOrientation.getInstance().orientationChanged(true, false);
    }

    private void onLeaveRoomProcess() {
        // Shared by leaveRoom, stopPreview and the leave and failed-connection events. Buffers are
        // detached from native code first, then the orientation listener is removed and every
        // renderer surface cleared, which makes the saved local slot stale, so it is reset.
        removeAllBuffer();

        HRTCVideoOrientation.getInstance().removeOrientationEvent(this);

        ViERenderer.clearSurfaceList();
        localViewIndex = HRTCConstants.HRTC_INVALID_VIEW_INDEX;
    }

    /**
     * An interface of mute local video stream.
     *
     * @param isMuted whether to mute
     * @return return code
     */
    @Override
    public int muteLocalVideo(boolean isMuted) {
        return jniMuteLocalVideo(isMuted);
    }

    private String getBasicTrackInfo(String accessNet, String carrier, String platform,
        String useragent) {
        StringBuilder sb = new StringBuilder();
        // Example: access network wifi, carrier C, platform P and user agent M give
        // <rtc><basicTrackInfo><accessNet>wifi</accessNet><carrier>C</carrier><platform>P</platform><useragent>M</useragent></basicTrackInfo></rtc>;
        // joinRoom passes the platform as "android " plus the release string.
        sb.append("<rtc>").append("<basicTrackInfo>").append("<accessNet>").append(accessNet)
            .append("</accessNet>").append("<carrier>").append(carrier).append("</carrier>")
            .append("<platform>").append(platform).append("</platform>").append("<useragent>")
            .append(useragent).append("</useragent>").append("</basicTrackInfo>").append("</rtc>");
        return sb.toString();
    }

    /**
     * An interface of log upload. Use this function to upload the log files.
     *
     * @return return code
     */
    @Override
    public int logUpload() {
        return jniLogUpload();
    }

    /**
     * An interface of video encoding configuration for the local video.
     *
     * @param streamIndex video stream index
     * @param videoEncParams encoding parameters
     * @return return code
     */
    @Override
    public int setVideoEncParam(int streamIndex, List<HRTCVideoEncParam> videoEncParams) {
        StringBuilder sb = new StringBuilder();
        // Only each parameter's stream type is written, indexed by its list position. Example: two
        // entries give <counts>2</counts><streamType0>a</streamType0><streamType1>b</streamType1>,
        // where a and b are the ordinals; an empty list sends counts 0.
        int counts = videoEncParams.size();
        sb.append("<rtc>");
        sb.append("<allVideoEncParam>").append("<counts>").append(counts).append("</counts>");
        for (int i = 0; i < counts; i++) {
            HRTCVideoEncParam videoEncParam = videoEncParams.get(i);
            sb.append("<streamType" + i + ">").append(videoEncParam.getStreamType().ordinal())
                .append("</streamType" + i + ">");
        }

        sb.append("</allVideoEncParam>");

        sb.append("</rtc>");
        return jniSetVideoEncoder(streamIndex, sb.toString());
    }

    /**
     * An interface of set user role attribute.
     *
     * @param userRole user role
     * @return return code
     */
    @Override
    public int setUserRole(HRTCUserInfo.HRTCRoleType userRole) {
        // The role is sent as its enum ordinal; the overload below also names the room.
        return jniSetUserRole(userRole.ordinal());
    }

    /**
     * An interface of set user role attribute covering roomId specified.
     *
     * @param roomId room ID
     * @param userRole user role
     * @return return code
     */
    @Override
    public int setUserRole(String roomId, HRTCUserInfo.HRTCRoleType userRole) {
        return jniSetUserRoleWithRoomId(roomId, userRole.ordinal());
    }

    private int trackNetworkChanged(HRTCEnums.HRTCConnStateTypes stateType,
        HRTCEnums.HRTCConnChangeReason changeReason) {
        // Network info is sent again only for the single pair connected plus reconnect success;
        // every other pair returns 0 without a native call.
        if ((HRTCEnums.HRTCConnStateTypes.HRTC_CONN_CONNECTED == stateType)
            && (HRTCEnums.HRTCConnChangeReason.HRTC_CONN_CHANGED_RECONNECT_SUCCESS == changeReason)) {
            return jniTrackNetworkChanged(HRTCLocSystem.getAccessNet());
        }

        return 0;
    }

    /**
     * adjust the record volume
     *
     * @param volume recording volume
     * @return return code
     */
    @Override
    public int adjustRecordingVolume(int volume) {
        // The volume is handed to native code without a range check here.
        return jniAdjustRecordingVolume(volume);
    }

    /**
     * adjust the playout volume
     *
     * @param volume playback volume
     * @return return code
     */
    @Override
    public int adjustPlaybackVolume(int volume) {
        return jniAdjustPlaybackVolume(volume);
    }

    /**
     * set whether to accept all streams of all guest users in the room
     *
     * @param isAccept `true` means to accept, `false` means not
     * @return return code
     */
    @Override
    public int setDefaultStreamRecvMode(boolean isAccept) {
        return jniSetDefaultStreamRecvMode(isAccept);
    }

    /**
     * start video capture for local video
     *
     * @return return code
     */
    @Override
    public int startPreview() {
        // The native preview starts first; only on success do the front-camera and orientation
        // steps run, the same ones joinRoom performs.
        int ret = jniStartPreview();
        if (0 != ret) {
            return ret;
        }

        // refresh local video status
        HRTCVideoOrientation.getInstance().setCurCameraIndex(HRTCVideoOrientation.FRONT_CAMERA);
        onJoinRoomProcess();

        return 0;
    }

    /**
     * stop video capture for local video
     *
     * @return return code
     */
    @Override
    public int stopPreview() {
        // Same local cleanup as leaveRoom, so stopping the preview also clears every renderer
        // surface and all raw video buffers.
        onLeaveRoomProcess();

        return jniStopPreview();
    }

    /***
     * set the status of external audio and video output function
     *
     * @param audioEnable whether to open the audio output
     * @param videoEnable whether to open the video output
     * @return return code
     */
    @Override
    public int setExternalMediaFrameOutputEnable(boolean audioEnable, boolean videoEnable) {
        Log.i("HRTCEngine", "setExternalMediaFrameOutputEnable audioEnable:" + audioEnable + "  videoEnable:" + videoEnable);
        // The playback buffer is registered before output is enabled, so native code already has
        // somewhere to write; video buffers are registered per user by selectVideoFrameOutput
        // instead. Disabling audio output does not unregister the buffer.
        if (audioEnable) {
            setAudioFramePlaybackBuffer();
        }
        return jniSetExternalMediaFrameOutputEnable(audioEnable, videoEnable);
    }

    @Override
    public int selectVideoFrameOutput(final String userId) {
        Log.i("HRTCEngine", "selectVideoFrameOutput userId:" + userId);
        // A new direct buffer of the full frame size is allocated per call. It is listed locally
        // before native code receives it, so onRenderVideoFrame can find it; it replaces the
        // user's earlier buffer, which native code no longer writes.
        for (HRTCVideoFrameBuffer videoFrameBuffer : videoFrameBufferArrayList) {
            if (videoFrameBuffer.getUserId().equals(userId)) {
                videoFrameBufferArrayList.remove(videoFrameBuffer);
            }
        }
        // Each selected user costs one full 3,110,400-byte direct buffer; the native result is
        // returned, but the entry stays listed even when that result is non-zero.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(VIDEO_MAX_BUFFER_SIZE);
        videoFrameBufferArrayList.add(new HRTCVideoFrameBuffer(userId, byteBuffer));
        return jniSetVideoFrameByteBuffer(userId, byteBuffer, VIDEO_MAX_BUFFER_SIZE);
    }

    // output playback audio
    public int setAudioFramePlaybackBuffer() {
        Log.i("HRTCEngine", "setAudioFramePlaybackBuffer!");
        // Always registers the same buffer with its full capacity, so repeated calls hand native
        // code the same memory.
        return jniSetAuidoFramePlaybackBuffer(audioPlaybackByteBuffer, AUDIO_MAX_BUFFER_SIZE);
    }

    @Override
    public int unSelectVideoFrameOutput(String userId) {
        Log.i("HRTCEngine", "unSelectVideoFrameOutput userId:" + userId);

        // Every entry for userId is removed, and native code is told to detach with a null buffer
        // and length 0 even when no entry existed.
        for (HRTCVideoFrameBuffer videoFrameBuffer : videoFrameBufferArrayList) {
            if (videoFrameBuffer.getUserId().equals(userId)) {
                Log.i("HRTCEngine", " unSelectVideoFrameOutput remove userId:" + userId);
                videoFrameBufferArrayList.remove(videoFrameBuffer);
            }
        }
        return jniSetVideoFrameByteBuffer(userId, null, 0);
    }

    private void removeAllBuffer() {
        // Each user is detached from native code before its entry is dropped; removing while
        // iterating works because the iterator reads a snapshot of the copy-on-write list.
        for (HRTCVideoFrameBuffer videoFrameBuffer : videoFrameBufferArrayList) {
            Log.i("HRTCEngine", " removeAllBuffer remove userId:" + videoFrameBuffer.getUserId());
            jniSetVideoFrameByteBuffer(videoFrameBuffer.getUserId(), null, 0);
            videoFrameBufferArrayList.remove(videoFrameBuffer);
        }
    }

    /***
     * set external audio capture status
     *
     * @param enable status of audio capture
     * @param sdkAudioType the type of audio
     * @param channels the number of channel
     * @return return code
     */
    @Override
    public int setExternalAudioCapture(boolean enable, final int sdkAudioType,
        final int channels) {
        // Audio type and channel count are passed through unchecked; a failure is logged and its
        // code returned.
        int ret = jniSetExternalAudioCapture(enable, sdkAudioType, channels);
        if (0 != ret) {
            Log.e("HRTCEngine", "jniSetExternalAudioCapture fail, ret:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * set external video capture status
     *
     * @param enable status of video capture
     * @return return code
     */
    @Override
    public int setExternalVideoCapture(boolean enable) {
        int ret = jniSetExternalVideoCapture(enable);
        if (0 != ret) {
            Log.e("HRTCEngine", "jniSetExternalVideoCapture fail, ret:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * set external audio frame
     *
     * @param audioFrame audio data
     * @return return code
     */
    @Override
    public int pushExternalAudioFrame(byte[] audioFrame) {
        // The array goes to native code as is; no length is checked here.
        int ret = jniPushExternalAudioFrame(audioFrame);
        if (0 != ret) {
            Log.e("HRTCEngine", "jniPushExternalAudioFrame fail, ret:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * set external video frame
     *
     * @param videoFrame video data
     * @return return code
     */
    @Override
    public int pushExternalVideoFrame(final HRTCVideoFrame videoFrame) {
        // The frame's format is sent as its ordinal together with its data and dimensions.
        int ret =
            jniPushExternalVideoFrame(videoFrame.getFormat().ordinal(),
                videoFrame.getVideoData(),
                videoFrame.getWidth(), videoFrame.getHeight());
        if (0 != ret) {
            Log.e("HRTCEngine", "jniPushExternalVideoFrame fail, ret:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * renew on-line participant signature
     *
     * @param signature signature
     * @param ctime signature validation time
     * @return return code
     */
    @Override
    public int renewSignature(String signature, long ctime) {
        // Both branches return the native code, so the result is exactly what jniRenewSignature
        // returns.
        int ret = jniRenewSignature(signature, ctime);
        if (0 != ret) {
            return ret;
        }
        return 0;
    }

    /***
     * start the local view of a remote user's video stream
     *
     * @param userId remote user id
     * @param surfaceView The surface for browse
     * @param streamType displayed as which stream of the remote user
     * @return return code
     */
    @Override
    public int startRemoteStreamView(String userId, SurfaceView surfaceView,
        final HRTCEnums.HRTCStreamType streamType) {
        int streamIndex = 0;
        // Unlike the sub-stream variant, a null surface is accepted and slot 0 is sent to native
        // code.
        if (null == surfaceView) {
            streamIndex = 0;
        } else {
            // get the surface index in render
            streamIndex = ViERenderer.getIndexOfSurface(surfaceView);

            // return if not find index
            if (-1 == streamIndex) {
                Log.e("HRTCEngine", "surfaceview exceeds maximum number!");
                return HRTCConstants.HRTCErrorCode.HRTC_ERR_CODE_START_REMOTE_STREAM_VIEW_FAIL;
            }
        }

        int ret = jniStartRemoteStreamView(userId, streamIndex, streamType.ordinal());
        // On failure the slot is cleared again, including slot 0 when no surface was given.
        if (0 != ret) {
            Log.e("HRTCEngine", "jniStartRemoteStreamView fail:" + ret);
            ViERenderer.setSurfaceNullFromIndex(streamIndex);
            return ret;
        }
        return 0;
    }

    /***
     * stop the local view of remote host's video browsing
     *
     * @param userId user Id
     * @return return code
     */
    @Override
    public int stopRemoteStreamView(String userId) {
        // The slot is looked up by user id (false selects the main stream) and cleared before the
        // native stop, so the surface is released even if stopping fails.
        int streamIndex = jniGetRemoteViewFromUserId(userId, false);
        ViERenderer.setSurfaceNullFromIndex(streamIndex);

        int ret = jniStopRemoteStreamView(userId);
        if (0 != ret) {
            Log.e("HRTCEngine", "jniStopRemoteStreamView fail:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * set the remote view rendering mode
     *
     * @param userId user Id
     * @param renderMode remote video display mode
     * @return return code
     */
    @Override
    public int setRemoteViewDisplayMode(String userId,
        final HRTCEnums.HRTCVideoDisplayMode renderMode) {
        int ret = jniSetRemoteViewDisplayMode(userId, renderMode.ordinal());
        if (0 != ret) {
            Log.e("HRTCEngine", "jniSetRemoteViewDisplayMode fail:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * start the local view of a remote user's sub stream
     *
     * @param userId user Id
     * @param surfaceView the surface for browse
     * @return return code
     */
    @Override
    public int startRemoteSubStreamView(String userId, SurfaceView surfaceView) {
        int streamIndex = 0;
        // Here a null surface is rejected with a parameter error before the renderer is touched.
        if (null == surfaceView) {
            return HRTCConstants.HRTCErrorCode.HRTC_ERR_CODE_PARAM_ERROR;
        } else {
            // get the surface index in render
            streamIndex = ViERenderer.getIndexOfSurface(surfaceView);

            // return if not find index
            if (-1 == streamIndex) {
                Log.e("HRTCEngine", "surfaceview exceeds maximum number!");
                return HRTCConstants.HRTCErrorCode.HRTC_ERR_CODE_START_REMOTE_STREAM_VIEW_FAIL;
            }
        }

        int ret = jniStartRemoteSubStreamView(userId, streamIndex);
        if (0 != ret) {
            Log.e("HRTCEngine", "jniStartRemoteSubStreamView fail:" + ret);
            ViERenderer.setSurfaceNullFromIndex(streamIndex);
            return ret;
        }
        return 0;
    }

    /***
     * set the local receive shared browsing stream disabled
     *
     * @param userId user Id
     * @return return code
     */
    @Override
    public int stopRemoteSubStreamView(String userId) {
        // true selects the user's sub-stream slot; as with the main stream, it is cleared before
        // the native stop.
        int streamIndex = jniGetRemoteViewFromUserId(userId, true);
        ViERenderer.setSurfaceNullFromIndex(streamIndex);

        int ret = jniStopRemoteSubStreamView(userId);
        if (0 != ret) {
            Log.e("HRTCEngine", "jniStopRemoteSubStreamView fail:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * Set the shared remote video render rotation
     *
     * @param userId user Id
     * @param rotaDegree Rotation Angle
     * @return return code
     */
    @Override
    public int setRemoteSubStreamViewRotation(String userId,
        final HRTCEnums.HRTCRotationType rotaDegree) {
        // The rotation is sent as its enum ordinal.
        int ret = jniSetRemoteSubStreamViewRotation(userId, rotaDegree.ordinal());
        if (0 != ret) {
            Log.e("HRTCEngine", "SetRemoteSubStreamViewRotation fail:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * set the remote sub stream view rendering mode
     *
     * @param userId remote user id
     * @param renderMode remote video display mode
     * @return return code
     */
    @Override
    public int setRemoteSubStreamViewDisplayMode(String userId,
        final HRTCEnums.HRTCVideoDisplayMode renderMode) {
        int ret = jniSetRemoteSubStreamViewDisplayMode(userId, renderMode.ordinal());
        if (0 != ret) {
            Log.e("HRTCEngine", "jniSetRemoteSubStreamViewDisplayMode fail:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * connect a remote room
     *
     * @param connectInfo structure of room to call with all information in it.
     * @return return code
     */
    @Override
    public int connectOtherRoom(final HRTCConnectInfo connectInfo) {
        // Sends the room id and role ordinal; notifyCallback's
        // HRTC_EVT_ON_CONNECT_OTHERROOM_RESULT case rebuilds the same two fields for
        // onConnectOtherRoom.
        int ret =
            jniConnectOtherRoom(connectInfo.getRoomId(), connectInfo.getRole().ordinal());
        if (0 != ret) {
            Log.e("HRTCEngine", "jniConnectOtherRoom fail:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * disconnect a remote room
     *
     * @param connectInfo structure of room to call with all information in it.
     * @return return code
     */
    @Override
    public int disconnectOtherRoom(final HRTCConnectInfo connectInfo) {
        // Mirrors connectOtherRoom; the HRTC_EVT_ON_DISCONNECT_OTHERROOM_RESULT case rebuilds room
        // and role for onDisconnectOtherRoom.
        int ret =
            jniDisconnectOtherRoom(connectInfo.getRoomId(), connectInfo.getRole().ordinal());
        if (0 != ret) {
            Log.e("HRTCEngine", "jniDisconnectOtherRoom fail:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * set the maximum number of remote audio streams
     *
     * @param maxStream Maximum support audio channel
     * @return return code
     */
    @Override
    public int setRemoteAudioTopNVoice(int maxStream) {
        // The stream limit goes straight to native code; a failure is logged and returned.
        int ret = jniSetRemoteAudioTopNVoice(maxStream);
        if (0 != ret) {
            Log.e("HRTCEngine", "jniSetRemoteAudioTopNVoice fail:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * stop a remote user audio stream
     *
     * @param userId The user Id of the audio stream which need to be muted
     * @param mute whether to mute
     * @return return code
     */
    @Override
    public int muteRemoteAudio(String userId, boolean mute) {
        int ret = jniMuteRemoteAudio(userId, mute);
        if (0 != ret) {
            Log.e("HRTCEngine", "jniMuteRemoteAudio fail:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * set the mirror type for local video
     *
     * @param mirrorType mirror type
     * @return return code
     */
    @Override
    public int setLocalViewMirror(final HRTCEnums.HRTCVideoMirrorType mirrorType) {
        // Applies to the local view only; setVideoEncoderMirror below takes the same enum for the
        // encoded stream.
        int ret = jniSetLocalViewMirror(mirrorType.ordinal());
        if (0 != ret) {
            Log.e("HRTCEngine", "jniSetLocalViewMirror fail:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * set the mirror type for encoding video
     *
     * @param mirrorType mirror type
     * @return return code
     */
    @Override
    public int setVideoEncoderMirror(final HRTCEnums.HRTCVideoMirrorType mirrorType) {
        // Sent as an ordinal like the local view mirror, but through a separate native setting.
        int ret = jniSetVideoEncoderMirror(mirrorType.ordinal());
        if (0 != ret) {
            Log.e("HRTCEngine", "jniSetVideoEncoderMirror fail:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * stop all remote users audio stream
     *
     * @param mute: whether to mute
     * @return return code
     */
    @Override
    public int muteAllRemoteAudio(boolean mute) {
        int ret = jniMuteAllRemoteAudio(mute);
        if (0 != ret) {
            Log.e("HRTCEngine", "jniMuteAllRemoteAudio fail:" + ret);
            return ret;
        }
        return 0;
    }

    /***
     * Enable or disable the local video capture and encoding
     *
     * @param enabled true local video enabled, false local video disabled
     * @return return code
     */
    @Override
    public int enableLocalVideo(boolean enabled) {
        int ret = jniEnableLocalVideo(enabled);
        if (0 != ret) {
            Log.e("HRTCEngine", "jniEnableLocalVideo fail:" + ret);
            return ret;
        }
        return 0;
    }


    /**
     * Called first in the constructor; paired with jniUninit in finalize.
     */
    private native void jniInit();

    private native void jniUninit();

    /**
     * Takes the XML built by getLogParam.
     */
    private native int jniSetLogParam(final String param);

    private native int jniSetDefaultLogPath(final String path);

    private native int jniRtcInit(String appKey, String appId);

    private native int jniRtcUninit();

    private native int jniSetAndroidDeviceModel(final String deviceModel);

    private native int jniSetAndroidObjectsForVideo(Context context);

    /**
     * Takes the XML built by getJoinRoomParam.
     */
    private native int jniJoinRoom(String joinParam);

    private native int jniLeaveRoom();

    private native int jniSetupLocalVideo(int streamIndex, int renderType);

    private native int jniSetupRemoteVideo(int streamIndex, int streamType, int renderType,
        String modelType);

    private native int jniMuteLocalAudio(boolean isMuted);

    private native int jniSetSpeakerModel(int audioMode);

    /**
     * Returns the renderer slot of a user's view; the flag chooses the sub stream, as
     * stopRemoteSubStreamView passes true.
     */
    private native int jniGetRemoteViewFromUserId(String userId, boolean isSubStream);

    private native int jniMuteLocalVideo(boolean isMuted);

    /**
     * Takes the XML built by getBasicTrackInfo.
     */
    private native int jniSetBasicTrackInfo(String trackInfo);

    private native int jniLogUpload();

    /**
     * Takes the allVideoEncParam XML built in setVideoEncParam.
     */
    private native int jniSetVideoEncoder(int streamIndex, String videoEncParam);

    private native int jniTrackNetworkChanged(String accessNet);

    private native int jniSetUserRole(int userRole);

    private native int jniSetUserRoleWithRoomId(String roomId, int userRole);

    private native int jniAdjustRecordingVolume(int volume);

    private native int jniAdjustPlaybackVolume(int volume);

    private native int jniSetDefaultStreamRecvMode(boolean isAccept);

    private native int jniStartPreview();

    private native int jniStopPreview();

    private native int jniSetupRemoteSubStream(int streamIndex, int renderType, String userId);

    private native int jniSetExternalMediaFrameOutputEnable(boolean audioEnable, boolean videoEnable);

    /**
     * A null buffer with length 0 is how unSelectVideoFrameOutput and removeAllBuffer detach a
     * user.
     */
    private native int jniSetVideoFrameByteBuffer(String userId, ByteBuffer byteBuff, int len);

    /**
     * Receives audioPlaybackByteBuffer with its full capacity from setAudioFramePlaybackBuffer.
     */
    private native int jniSetAuidoFramePlaybackBuffer(ByteBuffer byteBuff, int len);

    private native int jniSetExternalAudioCapture(boolean enabled, int sdkAudioType,
        int channels);

    private native int jniSetExternalVideoCapture(boolean enabled);

    private native int jniPushExternalAudioFrame(byte[] audioFrame);

    private native int jniPushExternalVideoFrame(int format,
        byte[] videoFrame, int width,
        int height);

    private native int jniRenewSignature(String signature, long ctime);

    private native int jniStartRemoteStreamView(String userId, int streamIndex,
        int streamType);

    private native int jniStopRemoteStreamView(String userId);

    private native int jniSetRemoteViewDisplayMode(String userId, int renderMode);

    private native int jniStartRemoteSubStreamView(String userId, int streamIndex);

    private native int jniStopRemoteSubStreamView(String userId);

    private native int jniSetRemoteSubStreamViewRotation(String userId, int rotaDegree);

    private native int jniSetRemoteSubStreamViewDisplayMode(String userId, int renderMode);

    private native int jniConnectOtherRoom(String roomId, int role);

    private native int jniDisconnectOtherRoom(String roomId, int role);

    private native int jniSetRemoteAudioTopNVoice(int maxStream);

    private native int jniMuteRemoteAudio(String userId, boolean mute);

    private native int jniMuteAllRemoteAudio(boolean mute);

    private native int jniSetLocalViewMirror(int mirrorType);

    private native int jniSetVideoEncoderMirror(int mirrorType);

    private native int jniEnableLocalVideo(boolean enabled);
}
