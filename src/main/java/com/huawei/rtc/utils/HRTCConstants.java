/*
 * Holds shared constant values: plain result codes, a log tag, lowercase network-access name
 * strings, and two nested groups. One group holds numeric error codes and the other event message
 * types. Nothing here computes anything. The values matter only where other code compares against
 * them, so changing a number or string changes what that code matches.
 */
package com.huawei.rtc.utils;

public class HRTCConstants {
    /**
     * Same value, 0, as HRTCErrorCode.HRTC_ERR_CODE_SUCCESS, so a success result compares equal to
     * either.
     */
    public static final int HRTC_SUCCESS = 0;
    /**
     * Value 1 lies far below the error codes, which start at 90000001, so the two cannot collide.
     */
    public static final int HRTC_CONTEXT_NULL = 1;
    /**
     * A negative value, so it can never equal a real non-negative index.
     */
    public static final int HRTC_INVALID_VIEW_INDEX = -1;

    /**
     * Tag string for Android Log calls; NetworkChangeManager and NetworkUtils log under their own
     * tags instead of this one.
     */
    public static final String HRTC_LOG_TAG = "HRTCEngine";

    public static final String HRTC_CARRIER_NONE = "";
    /**
     * Every access string from here on is lowercase, like the literals NetworkUtils compares
     * subtype names against with case-insensitive tests.
     */
    public static final String HRTC_MOBILE = "mobile";
    public static final String HRTC_CELLULAR = "cellular";
    public static final String HRTC_ACCESS_NET_NONE = "none";
    public static final String HRTC_ACCESS_NET_OTHER = "other";
    public static final String HRTC_ACCESS_NET_WIFI = "wifi";
    /**
     * Two forms for Ethernet, the full word and the short eth. NetworkUtils has no Ethernet branch
     * and reports such networks as unknown.
     */
    public static final String HRTC_ACCESS_NET_ETHERNET = "ethernet";
    public static final String HRTC_ACCESS_NET_ETHERNET_SHORT = "eth";
    /**
     * The 2G group: these four strings are the names NetworkUtils tests when a mobile subtype
     * number is not in its switch, and a match there gives NETWORK_2G. NetworkUtils repeats them
     * as literals rather than using these constants, so editing a value here does not change that
     * classification.
     */
    public static final String HRTC_ACCESS_NET_2G = "2g";
    public static final String HRTC_ACCESS_NET_GSM = "gsm";
    public static final String HRTC_ACCESS_NET_GPRS = "gprs";
    public static final String HRTC_ACCESS_NET_EDGE = "edge";
    /**
     * The 3G group. In NetworkUtils "cdma" is tested as a four-letter prefix, while the others
     * must equal the whole name. NetworkUtils also accepts TD-SCDMA, WCDMA and CDMA2000, which
     * have no constant here.
     */
    public static final String HRTC_ACCESS_NET_3G = "3g";
    public static final String HRTC_ACCESS_NET_CDMA = "cdma";
    public static final String HRTC_ACCESS_NET_UMTS = "umts";
    public static final String HRTC_ACCESS_NET_HSPA = "hspa";
    public static final String HRTC_ACCESS_NET_HSUPA = "hsupa";
    public static final String HRTC_ACCESS_NET_HSDPA = "hsdpa";
    public static final String HRTC_ACCESS_NET_ONEXRTT = "1xrtt";
    public static final String HRTC_ACCESS_NET_EHRPD = "ehrpd";
    /**
     * The 4G group; NetworkUtils also accepts lte_ca, which has no constant here. hspa+ differs
     * from hspa only by its last character, but the exact comparison keeps them apart, so hspa+ is
     * 4G and hspa is 3G.
     */
    public static final String HRTC_ACCESS_NET_4G = "4g";
    public static final String HRTC_ACCESS_NET_LTE = "lte";
    public static final String HRTC_ACCESS_NET_UMB = "umb";
    public static final String HRTC_ACCESS_NET_HSPA_PLUS = "hspa+";
    /**
     * The 5G group; NetworkUtils reaches 5G only through these names, since no subtype number in
     * its switch yields NETWORK_5G.
     */
    public static final String HRTC_ACCESS_NET_5G = "5g";
    public static final String HRTC_ACCESS_NET_NR = "nr";

    /**
     * Error codes are 0 for success, then 90000001 through 90000042 with no gaps, each failure one
     * higher than the one before. All of them fit in an int, whose maximum is 2147483647. Several
     * share meaning with HRTCEnums.HRTCConnChangeReason values, for example the join-room auth
     * failure, but no code here maps between them.
     */
    public static final class HRTCErrorCode {
        /**
         * 成功
         */
        public static final int HRTC_ERR_CODE_SUCCESS = 0;
        /**
         * RTC内部错误
         */
        public static final int HRTC_ERR_CODE_SDK_INTERNAL_ERROR = 90000001;
        /**
         * 消息体超大
         */
        public static final int HRTC_ERR_CODE_MSG_TOOLARGE = 90000002;
        /**
         * 内存不足
         */
        public static final int HRTC_ERR_CODE_MEM_NOT_ENOUGH = 90000003;
        /**
         * 发消息错误
         */
        public static final int HRTC_ERR_CODE_SYNSEND_MSG_ERR = 90000004;
        /**
         * 参数错误，传递的参数不合法
         */
        public static final int HRTC_ERR_CODE_PARAM_ERROR = 90000005;
        /**
         * 非法调用
         */
        public static final int HRTC_ERR_CODE_API_CALLED_IN_WRONG_ORDER = 90000006;
        /**
         * 设置本地视频失败
         */
        public static final int HRTC_ERR_CODE_SETUP_LOCAL_VIEW_FAIL = 90000007;
        /**
         * 观看远端映像流失败
         */
        public static final int HRTC_ERR_CODE_START_REMOTE_STREAM_VIEW_FAIL = 90000008;
        /**
         * 设置音频录制或者播放设备失败
         */
        public static final int HRTC_ERR_CODE_SET_DEVICE_FAIL = 90000009;
        /**
         * 引擎正在初始化，当前接口不支持
         */
        public static final int HRTC_ERR_CODE_INITIALIZING = 90000010;
        /**
         * 引擎未初始化，当前接口不支持
         */
        public static final int HRTC_ERR_CODE_UN_INITIALIZING = 90000011;
        /**
         * 引擎正在上传日志，当前接口不支持
         */
        public static final int HRTC_ERR_CODE_LOG_UPLOADING = 90000012;
        /**
         * 媒体端口协商错误
         */
        public static final int HRTC_ERR_CODE_MEDIA_PORT_ERROR = 90000013;
        /**
         * 观看背景映像流失败，超出观看流最大数目
         */
        public static final int HRTC_ERR_CODE_WATCH_VIEW_TOO_MUCH = 90000014;
        /**
         * 媒体端无法提供能力支持
         */
        public static final int HRTC_ERR_CODE_MEDIA_CMP_ERR = 90000015;
        /**
         * 服务器无响应
         */
        public static final int HRTC_ERR_CODE_SERVER_NO_RESPONSE = 90000016;
        /**
         * 用户角色切换失败
         */
        public static final int HRTC_ERR_CODE_USER_ROLE_CHANGE_FAIL = 90000017;
        /**
         * 加入会议失败
         */
        public static final int HRTC_ERR_CODE_JOIN_ROOM_FAIL = 90000018;
        /**
         * 加入会议失败,会议内人数超限
         */
        public static final int HRTC_ERR_CODE_JOIN_ROOM_STATUS_BUSY = 90000019;
        /**
         * 加入会议失败,接入服务已满
         */
        public static final int HRTC_ERR_CODE_JOIN_ROOM_SERVER_ERROR = 90000020;
        /**
         * 服务无法访问
         */
        public static final int HRTC_ERR_CODE_JOIN_ROOM_SERVICE_UNREACHABLE = 90000021;
        /**
         * 加入会议鉴权失败
         */
        public static final int HRTC_ERR_CODE_JOIN_ROOM_AUTH_FAIL = 90000022;
        /**
         * 鉴权失败，请重试一次加入会议
         */
        public static final int HRTC_ERR_CODE_JOIN_ROOM_AUTH_RETRY = 90000023;
        /**
         * 鉴权失败，获取不到当前时间戳，请检查终端时间是否正确
         */
        public static final int HRTC_ERR_CODE_JOIN_ROOM_AUTH_CLOCK_SYNC = 90000024;
        /**
         * 加入会议url不合法
         */
        public static final int HRTC_ERR_CODE_JOIN_ROOM_URL_NOT_RIGHT = 90000025;
        /**
         * 被踢出会议
         */
        public static final int HRTC_ERR_CODE_KICKED_OFF = 90000026;
        /**
         * 屏幕共享录制设备失败
         */
        public static final int HRTC_ERR_CODE_SCREEN_CAPTURE_FAIL = 90000027;
        /**
         * 输出外部媒体失败
         */
        public static final int HRTC_ERR_CODE_EXT_MEDIA_OUTPUT = 90000028;
        /**
         * 重连失败
         */
        public static final int HRTC_ERR_CODE_RECONNECT_FAILED = 90000029;
        /**
         * 中台服务器故障
         */
        public static final int HRTC_ERR_CODE_SERVER_BREAK_DOWN = 90000030;
        /**
         * 签名过期
         */
        public static final int HRTC_ERR_CODE_SIGNATURE_EXPIRED = 90000031;
        /**
         * 设置视频渲染模式失败
         */
        public static final int HRTC_ERR_CODE_SET_REMOTE_RENDER_MODE_FAIL = 90000032;

        /**
         * 设置远端静音
         */
        public static final int HRTC_ERR_CODE_SET_REMOTE_AUDIO_MUTE_FAIL = 90000033;

        /*
         * 连接其他房间失败
         */
        public static final int HRTC_ERR_CODE_CONNECT_OTHER_ROOM_FAIL = 90000034;
        /*
         * 断开其他房间失败
         */
        public static final int HRTC_ERR_CODE_DISCONNECT_OTHER_ROOM_FAIL = 90000035;

        /*
         *设置自己的角色失败
         */
        public static final int HRTC_ERR_CODE_SET_USEROLE_NOT_ALLOWED = 90000036;
        /**
         * 媒体外部采集音视频输出媒体失败
         */
        public static final int HRTC_ERR_CODE_EXT_MEDIA_CAPTURE_INPUT = 90000037;

        /**
         * 外部采集的三路音频输出媒体失败
         */
        public static final int HRTC_ERR_CODE_SET_EXTAUDIO_CAPTURE_FAIL = 90000038;
        /**
         * 外部采集的两路视频输出媒体失败
         */
        public static final int HRTC_ERR_CODE_SET_EXTVIDEO_CAPTURE_FAIL = 90000039;
        /**
         * 共享电脑音频输出失败
         */
        public static final int HRTC_ERR_CODE_SET_SHARE_COMPUTER_SOUND_FAIL = 90000040;
        /**
         * 设置本地音频mute失败
         */
        public static final int HRTC_ERR_CODE_SET_LOCAL_AUDIO_MUTE_FAIL = 90000041;
        /**
         * 设置本地视频mute失败
         */
        public static final int HRTC_ERR_CODE_SET_LOCAL_VIDEO_MUTE_FAIL = 90000042;
    }

    /**
     * Event type numbers run from 0 to 32 but are not contiguous: 9, 10, 15, 20, 21, 25 and 30
     * have no constant here, so a receiver switching on these numbers finds no named case for
     * them. HRTC_EVT_BEGIN, at 0, is the lowest value.
     */
    public static final class HRTCNotifyMsgType {
        /**
         * RTC起始类型
         */
        public static final int HRTC_EVT_BEGIN = 0;
        /**
         * 警告
         */
        public static final int HRTC_EVT_ON_WARNING = 1;
        /**
         * 错误
         */
        public static final int HRTC_EVT_ON_ERROR = 2;
        /**
         * 加入房间成功
         */
        public static final int HRTC_EVT_ON_JOIN_ROOM_SUCCESS = 3;
        /**
         * 离开房间
         */
        public static final int HRTC_EVT_ON_LEAVE_ROOM = 4;
        /**
         * 用户上线
         */
        public static final int HRTC_EVT_ON_USER_JOINED = 5;
        /**
         * 用户离线
         */
        public static final int HRTC_EVT_ON_USER_OFFLINE = 6;
        /**
         * 远端首帧视频已经解码
         */
        public static final int HRTC_EVT_ON_FIRST_REMOTE_VIDEO_DECODED = 7;
        /**
         * 网络连接状态发生变化回调
         */
        public static final int HRTC_EVT_ON_CONNECTION_STATE_CHANGED = 8;
        /**
         * 上传结果
         */
        public static final int HRTC_EVT_ON_LOG_UPLOAD_RESULT = 11;
        /**
         * 上传进度回调
         */
        public static final int HRTC_EVT_ON_LOG_UPLOAD_PROGRESS = 12;
        /**
         * 有个协商同意音频探测码流上来，"这时订阅，就可以看到视频了"
         */
        public static final int HRTC_EVT_ON_AGREED_STREAM_AVAILABLE = 13;
        /**
         * 有个用户角色转变了，互动直播场景
         */
        public static final int HRTC_EVT_ON_USER_ROLE_CHANGED = 14;
        /**
         * 音频路由切换后回调
         */
        public static final int HRTC_EVT_ON_AUDIO_ROUTE_CHANGED = 16;
        /**
         * 传输层统计信息
         */
        public static final int HRTC_EVT_ON_VIDEO_STATS = 17;
        /**
         * 加入房间失败
         */
        public static final int HRTC_EVT_ON_JOIN_ROOM_FAILURE = 18;
        /**
         * 音频信息
         */
        public static final int HRTC_EVT_ON_AUDIO_STATS = 19;
        /**
         * 第二路远端流已经上线
         */
        public static final int HRTC_EVT_ON_SUB_STREAM_AVAILABLE = 22;

        /*
         * 第二路流统计回调
         */
        public static final int HRTC_EVT_ON_SUB_STREAM_STATS = 23;

        /*
         * 签名过期消息，需要重新签名加入房间
         */
        public static final int HRTC_EVT_ON_SIGNATURE_EXPIRED = 24;

        /*
         *连接其他房间结果回调
         */
        public static final int HRTC_EVT_ON_CONNECT_OTHERROOM_RESULT = 26;
        /*
         *断开其他房间结果回调
         */
        public static final int HRTC_EVT_ON_DISCONNECT_OTHERROOM_RESULT = 27;
        /*
         *房间内订阅者角色变化同时其他房间的角色变化为发布者的回调
         */
        public static final int HRTC_EVT_ON_USER_ROLE_CHANGED_WITH_ROOMID = 28;
        //重连成功回调
        public static final int HRTC_EVT_ON_REJOIN_ROOM_SUCCESS = 29;
        /*
         *远端用户音频流状态发生变化时的回调
         */
        public static final int HRTC_EVT_ON_REMOTE_AUDIO_STATE_CHANGED = 31;
        /*
         *远端用户视频流状态发生变化时的回调
         */
        public static final int HRTC_EVT_ON_REMOTE_VIDEO_STATE_CHANGED = 32;
    }
}
