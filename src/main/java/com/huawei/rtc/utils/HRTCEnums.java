/*
 * Nested enumerations for media, audio routing, video display and frames, connection state and its
 * change reasons, leave reasons, and remote stream states. None carries explicit values or logic.
 * Each constant's ordinal is fixed purely by declaration order, so inserting or reordering
 * constants shifts the ordinals of those after it.
 */
package com.huawei.rtc.utils;

public class HRTCEnums {
    /**
     * Audio has ordinal 0 and video 1.
     */
    public enum HRTCMediaType {
        /*
         * 音频
         */
        HRTC_MEDIA_TYPE_AUDIO,
        /*
         * 视频
         */
        HRTC_MEDIA_TYPE_VIDEO
    }

    /**
     * Earpiece has ordinal 0 and speaker 1. This two-way choice is separate from HRTCAudioRoute,
     * where the speaker route has ordinal 0 and the receiver 2.
     */
    public enum HRTCSpeakerModel {
        /**
         * 听筒模式
         */
        HRTC_SPEAKER_MODE_EARPIECE,
        /**
         * 扬声器模式
         */
        HRTC_SPEAKER_MODE_SPEAKER
    }

    /**
     * 用户期望的视频分辨率
     */
    public enum HRTCStreamType {
        /**
         * 流畅
         */
        HRTC_STREAM_TYPE_LD,
        /**
         * 标清
         */
        HRTC_STREAM_TYPE_SD,
        /**
         * 高清
         */
        HRTC_STREAM_TYPE_HD,
        /**
         * 全高清
         */
        HRTC_STREAM_TYPE_FHD
    }

    /**
     * 视频渲染模式
     */
    public enum HRTCVideoDisplayMode {
        /**
         * 优先铺满SurfaceView
         */
        HRTC_VIDEO_DISPLAY_MODE_FIT,
        /**
         * 裁剪显示，优先铺满SurfaceView
         */
        HRTC_VIDEO_DISPLAY_MODE_HIDDEN,
        /**
         * 全屏显示，可能丢失部分画面
         */
        HRTC_VIDEO_DISPLAY_MODE_FILL,
        /**
         * 自适应SurfaceView，不会丢失画面
         */
        HRTC_VIDEO_DISPLAY_MODE_ADAPT
    }

    /**
     * RTC引擎状态
     */
    public enum HRTCConnStateTypes {
        /*
         * 初始状态
         */
        HRTC_CONN_DISCONNECTED,
        /**
         * 加入房间中
         */
        HRTC_CONN_CONNECTING,
        /**
         * 加入房间成功
         */
        HRTC_CONN_CONNECTED,
        /**
         * 断点重连
         */
        HRTC_CONN_RECONNETING,
        /**
         * 断点重连失败，人工干预什么状态，当前状态直接进入HRTC_CONN_DISCONNECTED
         */
        HRTC_CONN_FAILED
    }

    /**
     * Nineteen reasons with ordinals 0 to 18; for example HRTC_CONN_CHANGED_SIGNATURE_EXPIRED is
     * 18. Several share names with HRTCConstants.HRTCErrorCode entries, such as the auth-failure
     * pair, but their numbers differ and nothing here converts one to the other.
     */
    public enum HRTCConnChangeReason {
        /*
         * 加入房间中
         */
        HRTC_CONN_CHANGED_CONNECTING,
        /**
         * 加入房间成功
         */
        HRTC_CONN_CHANGED_JOIN_SUCCESS,
        /*
         * 断点重连中
         */
        HRTC_CONN_CHANGED_RECONNECTING,
        /*
         * 断点重连成功
         */
        HRTC_CONN_CHANGED_RECONNECT_SUCCESS,
        /*
         * 加入房间收到拒绝消息
         */
        HRTC_CONN_CHANGED_JOIN_FAILED,
        /*
         * 断点重连失败
         */
        HRTC_CONN_CHANGED_RECONNCET_FAILED,
        /*
         * 连接中断
         */
        HRTC_CONN_CHANGED_INTERRUPTED,
        /*
         * 发心跳超时
         */
        HRTC_CONN_CHANGED_KEEP_ALIVE_TIMEOUT,
        /*
         * 主动离开room
         */
        HRTC_CONN_CHANGED_LEAVE_ROOM,
        /*
         * 接入服务拒绝UE接入
         */
        HRTC_CONN_CHANGED_JOIN_ROOM_SERVER_ERROR,
        /*
         * SFU故障，SFU通知UE离开
         */
        HRTC_CONN_CHANGED_SFU_BREAKDOWN,
        /*
         * 接入服务鉴权失败
         */
        HRTC_CONN_CHANGED_JOIN_ROOM_AUTH_FAILED,
        /*
         * 接入服务鉴权重试
         */
        HRTC_CONN_CHANGED_JOIN_ROOM_AUTH_RETRY,
        /*
         * 接入服务鉴权超时，检查本地时间
         */
        HRTC_CONN_CHANGED_JOIN_ROOM_AUTH_CLOCK_SYNC,
        /*
         * 接入服务连接地址非法
         */
        HRTC_CONN_CHANGED_JOIN_ROOM_URL_NOT_RIGHT,
        /*
         * 接入服务连接地址不可达
         */
        HRTC_CONN_CHANGED_JOIN_ROOM_SERVICE_UNREACHABLE,
        /*
         * 内部错误，引擎重启
         */
        HRTC_CONN_CHANGED_INTERNAL_ERROR,
        /*
         * 指定用户被踢
         */
        HRTC_CONN_CHANGED_KICKED_OFF,
        /*
         * 入会签名过期,需要终端应用签名
         */
        HRTC_CONN_CHANGED_SIGNATURE_EXPIRED
    }

    /**
     * Landscape has ordinal 0 and portrait 1.
     */
    public enum HRTCOrientationMode {
        /**
         * 宽屏模式
         */
        HRTC_ORIENTATION_MODE_LANSCAPE,
        /**
         * 竖屏模式
         */
        HRTC_ORIENTATION_MODE_PORTRAIT
    }

    /**
     * Four routes with ordinals 0 to 3, from speaker to headset.
     */
    public enum HRTCAudioRoute {
        HRTC_AUDIO_ROUTE_SPEAKER, HRTC_AUDIO_ROUTE_BLUETOOTH, HRTC_AUDIO_ROUTE_RECEIVER, HRTC_AUDIO_ROUTE_HEADSET
    }

    /**
     * Only one constant, so any value of this type is PCM16 and its ordinal is always 0.
     */
    public enum HRTCAudioFrameType {
        HRTC_AUDIO_FRAME_TYPE_PCM16
    }

    /**
     * Likewise a single constant, YUV420P, with ordinal 0.
     */
    public enum HRTCVideoFrameFormat {
        HRTC_VIDEO_FRAME_FORMAT_YUV420P
    }

    /**
     * Each constant's ordinal times 90 equals the degrees in its name; for example
     * HRTC_ROTATION_TYPE_270 has ordinal 3, and 3 × 90 = 270.
     */
    public enum HRTCRotationType {
        HRTC_ROTATION_TYPE_0, HRTC_ROTATION_TYPE_90, HRTC_ROTATION_TYPE_180, HRTC_ROTATION_TYPE_270
    }

    /**
     * Eight reasons with ordinals 0 to 7; the trailing comma after the last constant is legal and
     * adds none. Kicked-off, signature-expired and server-error reasons share names with
     * HRTCConnChangeReason values but sit at different ordinals; kicked off is 5 here and 17
     * there.
     */
    public enum HRTCLeaveReason {
        /**
         * 用户主动离开房间
         */
        HRTC_LEAVE_REASON_USER_LEAVE_ROOM,

        /**
         * 接入服务器异常导致用户离开
         */
        HRTC_LEAVE_REASON_SERVER_ERROR,

        /**
         * SFU故障导致用户离开房间
         */
        HRTC_LEAVE_REASON_BREAKDOWN,

        /**
         * 接入服务不可达离开房间--http异常
         */
        HRTC_LEAVE_REASON_SERVICE_UNREACHABLE,

        /**
         * 内部错误引起的用户离开（一般为SDK重启）
         */
        HRTC_LEAVE_REASON_INTERNAL_ERROR,

        /**
         * 用户被踢
         */
        HRTC_LEAVE_REASON_KICKED_OFF,

        /*
         * 签名过期，请复位签名后再加入会议
         */
        HRTC_LEAVE_REASON_SIGNATURE_EXPIRED,

        /*
         * 会议室重连失败导致离开房间
         */
        HRTC_LEAVE_REASON_RECONNECT_FAILED,
    }

    /**
     * 远端音频状态
     */
    public enum HRTCRemoteAudioStreamState {
        /**
         * 接收远端音频停止
         */
        HRTC_REMOTE_AUDIO_STATE_STOPPED,
        /**
         * 接收远端音频且开始播放
         */
        HRTC_REMOTE_AUDIO_STATE_DECODING,

    }

    /**
     * Three reasons with ordinals 0 to 2, paired with the two-value HRTCRemoteAudioStreamState
     * above; offline is 0. The trailing comma adds no constant.
     */
    public enum HRTCRemoteAudioStreamStateReason {
        /**
         * 远端用户离线，引起接收、停止、播放远端音频流
         */
        HRTC_REMOTE_AUDIO_REASON_REMOTE_OFFLINE,
        /**
         * 远端用户停止发送音频流
         */
        HRTC_REMOTE_AUDIO_REASON_REMOTE_MUTED,
        /**
         * 远端用户恢复发送音频流
         */
        HRTC_REMOTE_AUDIO_REASON_REMOTE_UNMUTED,
    }

    /**
     * 远端视频状态
     */
    public enum HRTCRemoteVideoStreamState {
        /**
         * 接收远端视频停止
         */
        HRTC_REMOTE_VIDEO_STATE_STOPPED,
        /**
         * 接收远端视频且开始播放
         */
        HRTC_REMOTE_VIDEO_STATE_DECODING,

    }

    /**
     * Matches the audio reason enum constant for constant, so each video reason has the same
     * ordinal as its audio counterpart; muted is 1 in both.
     */
    public enum HRTCRemoteVideoStreamStateReason {
        /**
         * 远端用户离线，引起接收、停止、播放远端视频流
         */
        HRTC_REMOTE_VIDEO_REASON_REMOTE_OFFLINE,
        /**
         * 远端用户停止发送视频流
         */
        HRTC_REMOTE_VIDEO_REASON_REMOTE_MUTED,
        /**
         * 远端用户恢复发送视频流
         */
        HRTC_REMOTE_VIDEO_REASON_REMOTE_UNMUTED,
    }

    /**
     * AUTO is ordinal 0, enable 1 and disable 2.
     */
    public enum HRTCVideoMirrorType {
        /**
         * 镜像模式由SDK决定
         */
        HRTC_VIDEO_MIRROR_TYPE_AUTO,
        /**
         * 启用镜像模式
         */
        HRTC_VIDEO_MIRROR_TYPE_ENABLE,
        /**
         * 禁用镜像模式
         */
        HRTC_VIDEO_MIRROR_TYPE_DISABLE
    }

}
