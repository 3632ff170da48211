/*
 * Seven network kinds returned by NetworkUtils.getNetworkType.
 */
package com.huawei.rtc.internal.network;

/**
 * Network classification made by NetworkUtils. NETWORK_NO means no available network.
 */
public enum NetworkType {
    NETWORK_NO,
    NETWORK_WIFI,
    NETWORK_2G,
    NETWORK_3G,
    NETWORK_4G,
    NETWORK_5G,
    /**
     * HRTCLocSystem reports this as the other access net.
     */
    NETWORK_UNKNOWN
}
