/*
 * Public entry point for the RTC engine: callers get the single engine object from create, drive
 * it through the abstract room, audio, video and view operations, and release it with destroy. The
 * static field holds the one HRTCEngineImpl shared by create and destroy, and both methods are
 * synchronized on the class, so creation and teardown cannot interleave. setLogParam and
 * createRenderer are static helpers that delegate to HRTCEngineImpl and ViERenderer and never
 * touch the engine instance.
 */
package com.huawei.rtc;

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

import java.util.List;

public abstract class HRTCEngine {
    /**
     * Holds the engine returned by create until destroy clears it; while it is null, the next
     * create builds a new HRTCEngineImpl.
     */
    private static HRTCEngineImpl mEngineInstance = null;

    public abstract int adjustPlaybackVolume(int volume);

    public abstract int adjustRecordingVolume(int volume);

    public abstract int connectOtherRoom(HRTCConnectInfo connectInfo);

    public abstract int disconnectOtherRoom(HRTCConnectInfo connectInfo);

    public abstract int enableLocalVideo(boolean enabled);

    public abstract int joinRoom(HRTCUserInfo userInfo, String roomId, HRTCEnums.HRTCMediaType mediaType);

    public abstract int leaveRoom();

    public abstract int logUpload();

    public abstract int muteAllRemoteAudio(boolean mute);

    public abstract int muteLocalAudio(boolean isMuted);

    public abstract int muteLocalVideo(boolean isMuted);

    public abstract int muteRemoteAudio(String userId, boolean mute);

    public abstract int pushExternalAudioFrame(byte[] audioFrame);

    public abstract int pushExternalVideoFrame(HRTCVideoFrame videoFrame);

    public abstract int renewSignature(String signature, long ctime);

    public abstract int selectVideoFrameOutput(String userId);

    public abstract int setDefaultStreamRecvMode(boolean isAccept);

    public abstract int setExternalAudioCapture(boolean enable, int sdkAudioType, int channels);

    public abstract int setExternalMediaFrameOutputEnable(boolean audioEnable, boolean videoEnable);

    public abstract int setExternalVideoCapture(boolean enable);

    public abstract void setLayoutDirect(int layoutDirect);

    public abstract int setLocalViewMirror(HRTCEnums.HRTCVideoMirrorType mirrorType);

    public abstract int setRemoteAudioTopNVoice(int maxStream);

    public abstract int setRemoteSubStreamViewDisplayMode(String userId, HRTCEnums.HRTCVideoDisplayMode renderMode);

    public abstract int setRemoteSubStreamViewRotation(String userId, HRTCEnums.HRTCRotationType rotaDegree);

    public abstract int setRemoteViewDisplayMode(String userId, HRTCEnums.HRTCVideoDisplayMode renderMode);

    public abstract int setSpeakerModel(HRTCEnums.HRTCSpeakerModel audioMode);

    public abstract int setUserRole(HRTCUserInfo.HRTCRoleType userRole);

    public abstract int setUserRole(String roomId, HRTCUserInfo.HRTCRoleType userRole);

    public abstract int setVideoEncParam(int streamIndex, List<HRTCVideoEncParam> videoEncParams);

    public abstract int setVideoEncoderMirror(HRTCEnums.HRTCVideoMirrorType mirrorType);

    public abstract int setupLocalView(SurfaceView localView, HRTCEnums.HRTCVideoDisplayMode mode);

    public abstract int startPreview();

    public abstract int startRemoteStreamView(String userId, SurfaceView surfaceView, HRTCEnums.HRTCStreamType streamType);

    public abstract int startRemoteSubStreamView(String userId, SurfaceView surfaceView);

    public abstract int stopPreview();

    public abstract int stopRemoteStreamView(String userId);

    public abstract int stopRemoteSubStreamView(String userId);

    public abstract int switchCamera();

    public abstract int unSelectVideoFrameOutput(String userId);

    /**
     * Touches no engine instance, so logging can be configured before create is called.
     */
    public static int setLogParam(boolean enabled, HRTCLogInfo info) {
        return HRTCEngineImpl.setLogParam(enabled, info);
    }

    /**
     * Returns null without loading libraries when context is null. Only one engine exists at a
     * time: a later call keeps the existing instance, ignores the new context, appKey and
     * appId, and only replaces the event handler.
     */
    public static synchronized HRTCEngine create(Context context, String appKey, String appId, IHRTCEngineEventHandler eventHandler) {
        if (null == context) {
            return null;
        }
        // Runs on every call with a non-null context, before the instance check, so the libraries
        // are loaded before the constructor runs.
        HRTCEngineImpl.loadLibs();
        if (null == mEngineInstance) {
            mEngineInstance = new HRTCEngineImpl(context, appKey, appId, eventHandler);
        } else {
            mEngineInstance.setEventHandler(eventHandler);
        }
        return mEngineInstance;
    }

    /**
     * Calls doDestroy and then clears the reference, so a later create builds a fresh engine; with
     * no engine present it does nothing.
     */
    public static synchronized void destroy() {
        if (mEngineInstance != null) {
            mEngineInstance.doDestroy();
            mEngineInstance = null;
        }
    }

    /**
     * Static and independent of the engine, so a view can be made before create; the true flag is
     * forwarded unchanged to ViERenderer.
     */
    public static SurfaceView createRenderer(Context context) {
        return ViERenderer.createRenderer(context, true);
    }
}
