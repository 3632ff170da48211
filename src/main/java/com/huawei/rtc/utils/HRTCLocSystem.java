/*
 * Process-wide static helpers: one stored application context, and two readers that turn that
 * context into the strings for access network and carrier. Both readers return a NONE constant
 * where a lookup fails, instead of null.
 */
package com.huawei.rtc.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.huawei.rtc.internal.network.NetworkType;
import com.huawei.rtc.internal.network.NetworkUtils;

/**
 * Holds the application context shared by the engine classes and describes the device's network
 * for the track info sent to native code.
 */
public class HRTCLocSystem {
    /**
     * Null until setContext runs; getCarrier checks for that case, while getAccessNet passes the
     * value on to NetworkUtils.
     */
    private static Context context;

    /**
     * Stores the context every other class reads. The engine constructor sets it first.
     */
    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Returns the access network name: wifi, 2g, 3g, 4g or 5g as classified by NetworkUtils, none
     * when there is no network or no context, and other for an unknown type.
     */
    public static String getAccessNet() {
        NetworkType networkType = NetworkUtils.getNetworkType(getContext());
        // A null type maps to NONE, the same as NETWORK_NO.
        if (null == networkType) {
            return HRTCConstants.HRTC_ACCESS_NET_NONE;
        }
        switch (networkType) {
            case NETWORK_NO:
                return HRTCConstants.HRTC_ACCESS_NET_NONE;
            case NETWORK_WIFI:
                return HRTCConstants.HRTC_ACCESS_NET_WIFI;
            case NETWORK_2G:
                return HRTCConstants.HRTC_ACCESS_NET_2G;
            case NETWORK_3G:
                return HRTCConstants.HRTC_ACCESS_NET_3G;
            case NETWORK_4G:
                return HRTCConstants.HRTC_ACCESS_NET_4G;
            case NETWORK_5G:
                return HRTCConstants.HRTC_ACCESS_NET_5G;
            // Catches NETWORK_UNKNOWN and any member added to NetworkType later; NETWORK_UNKNOWN,
            // for example, gives HRTC_ACCESS_NET_OTHER.
            default:
                return HRTCConstants.HRTC_ACCESS_NET_OTHER;
        }
    }

    /**
     * Returns the network operator name from the TelephonyManager, or HRTC_CARRIER_NONE when there
     * is no context, no telephony service or no name.
     */
    public static String getCarrier() {
        // Read once, so the null check and the service lookup use the same context.
        Context ctx = getContext();
        if (null == ctx) {
            return HRTCConstants.HRTC_CARRIER_NONE;
        }
        TelephonyManager telephonyManager =
            (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            return HRTCConstants.HRTC_CARRIER_NONE;
        }
        String carrier = telephonyManager.getNetworkOperatorName();
        // Only null is replaced; an empty name is returned unchanged.
        if (null == carrier) {
            return HRTCConstants.HRTC_CARRIER_NONE;
        }
        return carrier;
    }
}
