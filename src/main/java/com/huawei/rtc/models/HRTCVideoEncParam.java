/*
 * Carries a single stream type for encoding: a mutable holder with one getter, one setter and no
 * other state.
 */
package com.huawei.rtc.models;

import com.huawei.rtc.utils.HRTCEnums;

/**
 * Encoding parameters of one local stream. The stream type stays null until set.
 */
public class HRTCVideoEncParam {
    private HRTCEnums.HRTCStreamType streamType;

    public HRTCEnums.HRTCStreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(HRTCEnums.HRTCStreamType streamType) {
        this.streamType = streamType;
    }
}
