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
     * The one shared engine, read and replaced only inside the synchronized create and destroy.
     */
    private static HRTCEngineImpl mEngineInstance = null;

    public abstract int adjustPlaybackVolume(int i);

    public abstract int adjustRecordingVolume(int i);

    public abstract int connectOtherRoom(HRTCConnectInfo hRTCConnectInfo);

    public abstract int disconnectOtherRoom(HRTCConnectInfo hRTCConnectInfo);

    public abstract int enableLocalVideo(boolean z);

    public abstract int joinRoom(HRTCUserInfo hRTCUserInfo, String str, HRTCEnums.HRTCMediaType hRTCMediaType);

    public abstract int leaveRoom();

    public abstract int logUpload();

    public abstract int muteAllRemoteAudio(boolean z);

    public abstract int muteLocalAudio(boolean z);

    public abstract int muteLocalVideo(boolean z);

    public abstract int muteRemoteAudio(String str, boolean z);

    public abstract int pushExternalAudioFrame(byte[] bArr);

    public abstract int pushExternalVideoFrame(HRTCVideoFrame hRTCVideoFrame);

    public abstract int renewSignature(String str, long j);

    public abstract int selectVideoFrameOutput(String str);

    public abstract int setDefaultStreamRecvMode(boolean z);

    public abstract int setExternalAudioCapture(boolean z, int i, int i2);

    public abstract int setExternalMediaFrameOutputEnable(boolean z, boolean z2);

    public abstract int setExternalVideoCapture(boolean z);

    public abstract void setLayoutDirect(int i);

    public abstract int setLocalViewMirror(HRTCEnums.HRTCVideoMirrorType hRTCVideoMirrorType);

    public abstract int setRemoteAudioTopNVoice(int i);

    public abstract int setRemoteSubStreamViewDisplayMode(String str, HRTCEnums.HRTCVideoDisplayMode hRTCVideoDisplayMode);

    public abstract int setRemoteSubStreamViewRotation(String str, HRTCEnums.HRTCRotationType hRTCRotationType);

    public abstract int setRemoteViewDisplayMode(String str, HRTCEnums.HRTCVideoDisplayMode hRTCVideoDisplayMode);

    public abstract int setSpeakerModel(HRTCEnums.HRTCSpeakerModel hRTCSpeakerModel);

    public abstract int setUserRole(HRTCUserInfo.HRTCRoleType hRTCRoleType);

    public abstract int setUserRole(String str, HRTCUserInfo.HRTCRoleType hRTCRoleType);

    public abstract int setVideoEncParam(int i, List<HRTCVideoEncParam> list);

    public abstract int setVideoEncoderMirror(HRTCEnums.HRTCVideoMirrorType hRTCVideoMirrorType);

    public abstract int setupLocalView(SurfaceView surfaceView, HRTCEnums.HRTCVideoDisplayMode hRTCVideoDisplayMode);

    public abstract int startPreview();

    public abstract int startRemoteStreamView(String str, SurfaceView surfaceView, HRTCEnums.HRTCStreamType hRTCStreamType);

    public abstract int startRemoteSubStreamView(String str, SurfaceView surfaceView);

    public abstract int stopPreview();

    public abstract int stopRemoteStreamView(String str);

    public abstract int stopRemoteSubStreamView(String str);

    public abstract int switchCamera();

    public abstract int unSelectVideoFrameOutput(String str);

    /**
     * Static, so log settings can be applied without an engine instance, before create is called.
     */
    public static int setLogParam(boolean enabled, HRTCLogInfo info) {
        return HRTCEngineImpl.setLogParam(enabled, info);
    }

    /**
     * Returns null without loading libraries when context is null. Only one engine exists at a
     * time: a later call keeps the existing instance, ignores the new context, userId and
     * signature, and only replaces the event handler.
     */
    public static synchronized HRTCEngine create(Context context, String userId, String signature, IHRTCEngineEventHandler eventHandler) {
        if (null == context) {
            return null;
        }
        // Libraries are loaded on every create call, before the engine is built.
        HRTCEngineImpl.loadLibs();
        if (null == mEngineInstance) {
            mEngineInstance = new HRTCEngineImpl(context, userId, signature, eventHandler);
        } else {
            mEngineInstance.setEventHandler(eventHandler);
        }
        return mEngineInstance;
    }

    /**
     * Tears down the shared engine and clears the reference, so the next create builds a new one;
     * with no engine this does nothing.
     */
    public static synchronized void destroy() {
        if (mEngineInstance != null) {
            mEngineInstance.doDestroy();
            mEngineInstance = null;
        }
    }

    /**
     * Needs no engine instance, so a view can be made before create.
     */
    public static SurfaceView createRenderer(Context context) {
        return ViERenderer.createRenderer(context, true);
    }
}
