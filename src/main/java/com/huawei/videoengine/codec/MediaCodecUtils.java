/*
 * Answers questions about the device's media codecs for a MIME type: whether an encoder or decoder
 * handles it, its profile-level pairs and its color formats. Each query first calls init, which
 * fills codecInfos from MediaCodecList unless inited is true. The lookups walk codecInfos in list
 * order, skip codecs of the other kind, and use the first codec whose supported types match
 * exactly. When nothing matches they return shared empty arrays rather than null. dumpCodecInfo
 * logs these answers for AVC and HEVC.
 */
package com.huawei.videoengine.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.huawei.videoengine.LogUtils;

import java.util.LinkedList;
import java.util.List;

public class MediaCodecUtils {

    private static final String TAG = "hme_engine_java[MCUtil]";

    /**
     * init returns at once when this is true.
     */
    private static boolean inited = false;
    /**
     * Null until init first runs; every query reads it after calling init.
     */
    private static List<MediaCodecInfo> codecInfos = null;

    /**
     * Returned when no codec matches, so callers can loop over the result without a null check.
     */
    private static final int[] emptyIntArray = new int[0];
    private static final MediaCodecInfo.CodecProfileLevel[] emptyProfileLevelArray = new MediaCodecInfo.CodecProfileLevel[0];

    public static class MimeTypes {
        public static final String VIDEO_AVC = "video/avc";
        public static final String VIDEO_HEVC = "video/hevc";
    }

    /**
     * Compared with MediaCodecInfo.isEncoder to filter codecs by kind.
     */
    public enum CodecType {
        ENCODER,
        DECODER
    }

    /**
     * Builds a new list holding every codec MediaCodecList reports, in index order.
     */
    public static void init() {
        if (inited) {
            return;
        }

        codecInfos = new LinkedList<MediaCodecInfo>();
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            codecInfos.add(mediaCodecInfo);
        }
    }

    /**
     * Matching uses exact, case-sensitive equals, so "video/AVC" would not match a codec listing
     * "video/avc".
     */
    public static boolean isCodecSupported(CodecType codecType, String mimeType) {
        init();
        for (MediaCodecInfo codecInfo : codecInfos) {
            CodecType current = codecInfo.isEncoder() ? CodecType.ENCODER : CodecType.DECODER;
            if (current != codecType)
                continue;
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals(mimeType))
                    return true;
            }
        }
        return false;
    }

    /**
     * Only the first matching codec answers: if two decoders list video/avc, the profile levels of
     * the later one are never returned.
     */
    public static MediaCodecInfo.CodecProfileLevel[] getSupportedProfileLevel(CodecType codecType, String mimeType) {
        init();
        for (MediaCodecInfo codecInfo : codecInfos) {
            CodecType current = codecInfo.isEncoder() ? CodecType.ENCODER : CodecType.DECODER;
            if (current != codecType)
                continue;
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals(mimeType)) {
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
                    return capabilities.profileLevels;
                }
            }
        }
        return emptyProfileLevelArray;
    }

    /**
     * Needs an exact profile and level pair; a higher level listed for the same profile does not
     * count as a match.
     */
    public static boolean isProfileLevelSupported(MediaCodecInfo.CodecProfileLevel[] profileLevels, int profile, int level) {
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            if (profileLevel.profile == profile && profileLevel.level == level)
                return true;
        }
        return false;
    }

    /**
     * Like getSupportedProfileLevel, reports the color formats of the first matching codec only.
     */
    public static int[] getSupportedColorFormats(CodecType codecType, String mimeType) {
        init();
        for (MediaCodecInfo codecInfo : codecInfos) {
            CodecType current = codecInfo.isEncoder() ? CodecType.ENCODER : CodecType.DECODER;
            if (current != codecType)
                continue;
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals(mimeType)) {
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
                    return capabilities.colorFormats;
                }
            }
        }
        return emptyIntArray;
    }

    /**
     * Logs support for all four AVC and HEVC encoder and decoder cases, and profile levels for the
     * same four. Color formats are logged for the encoders only.
     */
    public static void dumpCodecInfo() {
        LogUtils.i(TAG, MimeTypes.VIDEO_AVC + " encoder is supported: " + isCodecSupported(CodecType.ENCODER, MimeTypes.VIDEO_AVC));
        LogUtils.i(TAG, MimeTypes.VIDEO_AVC + " decoder is supported: " + isCodecSupported(CodecType.DECODER, MimeTypes.VIDEO_AVC));
        LogUtils.i(TAG, MimeTypes.VIDEO_HEVC + " encoder is supported: " + isCodecSupported(CodecType.ENCODER, MimeTypes.VIDEO_HEVC));
        LogUtils.i(TAG, MimeTypes.VIDEO_HEVC + " decoder is supported: " + isCodecSupported(CodecType.DECODER, MimeTypes.VIDEO_HEVC));

        MediaCodecInfo.CodecProfileLevel[] profileLevels;

        profileLevels = getSupportedProfileLevel(CodecType.ENCODER, MimeTypes.VIDEO_AVC);
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            LogUtils.i(TAG, "support " + MimeTypes.VIDEO_AVC + " encoder profile:" + profileLevel.profile + ", level:" + profileLevel.level);
        }

        profileLevels = getSupportedProfileLevel(CodecType.DECODER, MimeTypes.VIDEO_AVC);
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            LogUtils.i(TAG, "support " + MimeTypes.VIDEO_AVC + " decoder profile:" + profileLevel.profile + ", level:" + profileLevel.level);
        }

        profileLevels = getSupportedProfileLevel(CodecType.ENCODER, MimeTypes.VIDEO_HEVC);
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            LogUtils.i(TAG, "support " + MimeTypes.VIDEO_HEVC + " encoder profile:" + profileLevel.profile + ", level:" + profileLevel.level);
        }

        profileLevels = getSupportedProfileLevel(CodecType.DECODER, MimeTypes.VIDEO_HEVC);
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            LogUtils.i(TAG, "support " + MimeTypes.VIDEO_HEVC + " decoder profile:" + profileLevel.profile + ", level:" + profileLevel.level);
        }

        int[] colors;
        colors = getSupportedColorFormats(CodecType.ENCODER, MimeTypes.VIDEO_AVC);
        for (int color : colors) {
            LogUtils.i(TAG, MimeTypes.VIDEO_AVC + " encoder support color: " + color);
        }

        colors = getSupportedColorFormats(CodecType.ENCODER, MimeTypes.VIDEO_HEVC);
        for (int color : colors) {
            LogUtils.i(TAG, MimeTypes.VIDEO_HEVC + " encoder support color: " + color);
        }

    }
}
