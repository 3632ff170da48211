/*
 * Checks MediaCodecUtils queries against the codec list held by Robolectric's
 * ShadowMediaCodecList. Before each test the list is reset and refilled with one AVC encoder at
 * High profile level 4.1 and one HEVC decoder at Main profile level 4.1, both offering only YUV420
 * semi-planar color. Queries match on both direction and MIME type, so the AVC decoder and HEVC
 * encoder lookups find nothing and answer false or an empty array. isProfileLevelSupported is
 * tested on the array that getSupportedProfileLevel returns.
 */
package com.huawei.videoengine.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import com.huawei.rtc.internal.HRTCEngineImpl;
import com.huawei.videoengine.codec.MediaCodecUtils.CodecType;
import com.huawei.videoengine.codec.MediaCodecUtils.MimeTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecUtilsTest {
    /**
     * The single color format every registered codec offers.
     */
    private static final int SEMI_PLANAR = CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    @Before
    public void setUp() {
        HRTCEngineImpl.loadLibs();
        // The shadow list is static, so it is emptied before these two codecs are added.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(codec("avc.encoder", true, MimeTypes.VIDEO_AVC,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41));
        ShadowMediaCodecList.addCodec(codec("hevc.decoder", false, MimeTypes.VIDEO_HEVC,
                CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel41));
    }

    @After
    public void tearDown() {
        // Resets again so later test classes do not see these two codecs.
        ShadowMediaCodecList.reset();
    }

    /**
     * Builds a MediaCodecInfo for one MIME type with one profile-level pair and the semi-planar
     * color format; the encoder flag goes to both the capabilities and the info.
     */
    private static MediaCodecInfo codec(String name, boolean encoder, String mimeType,
            int profile, int level) {
        MediaFormat format = new MediaFormat();
        // The capabilities builder takes its MIME type from this format.
        format.setString(MediaFormat.KEY_MIME, mimeType);
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        CodecCapabilities capabilities = CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(encoder)
                .setProfileLevels(new CodecProfileLevel[]{profileLevel})
                .setColorFormats(new int[]{SEMI_PLANAR})
                .build();
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(capabilities).build();
    }

    @Test
    public void queriesAnswerFromTheCodecsInTheList() {
        assertTrue(MediaCodecUtils.isCodecSupported(CodecType.ENCODER, MimeTypes.VIDEO_AVC));
        // An AVC encoder does not make AVC decoding supported, because the direction must match
        // too.
        assertFalse(MediaCodecUtils.isCodecSupported(CodecType.DECODER, MimeTypes.VIDEO_AVC));
        assertTrue(MediaCodecUtils.isCodecSupported(CodecType.DECODER, MimeTypes.VIDEO_HEVC));
        assertFalse(MediaCodecUtils.isCodecSupported(CodecType.ENCODER, MimeTypes.VIDEO_HEVC));

        CodecProfileLevel[] levels =
                MediaCodecUtils.getSupportedProfileLevel(CodecType.ENCODER, MimeTypes.VIDEO_AVC);
        assertEquals(1, levels.length);
        assertEquals(CodecProfileLevel.AVCProfileHigh, levels[0].profile);
        assertEquals(CodecProfileLevel.AVCLevel41, levels[0].level);
        // Color formats come from the decoder's capabilities here, so lookups work for decoders as
        // well.
        assertArrayEquals(new int[]{SEMI_PLANAR},
                MediaCodecUtils.getSupportedColorFormats(CodecType.DECODER, MimeTypes.VIDEO_HEVC));
    }

    @Test
    public void unmatchedQueriesGiveEmptyArraysAndProfileLevelsMatchExactly() {
        // With no codec matching, the answer is an empty array, so callers can read length without
        // a null check.
        assertEquals(0, MediaCodecUtils.getSupportedProfileLevel(CodecType.DECODER,
                MimeTypes.VIDEO_AVC).length);
        assertEquals(0, MediaCodecUtils.getSupportedColorFormats(CodecType.ENCODER,
                MimeTypes.VIDEO_HEVC).length);

        CodecProfileLevel[] levels =
                MediaCodecUtils.getSupportedProfileLevel(CodecType.ENCODER, MimeTypes.VIDEO_AVC);
        assertTrue(MediaCodecUtils.isProfileLevelSupported(levels,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41));
        // The same profile at level 3.1 fails even though the codec lists 4.1, so a lower level is
        // not accepted.
        assertFalse(MediaCodecUtils.isProfileLevelSupported(levels,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel31));
        // The right level with another profile fails too.
        assertFalse(MediaCodecUtils.isProfileLevelSupported(levels,
                CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel41));
    }
}
