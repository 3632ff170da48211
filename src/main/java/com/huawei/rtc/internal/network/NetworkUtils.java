/*
 * Classifies the device's active network as Wi-Fi, a cellular generation, none or unknown.
 * getNetworkType reads the active NetworkInfo through getActiveNetworkInfo and splits on its type.
 * For a mobile network it maps the numeric subtype through a switch. When that number is not
 * listed, it falls back to matching the subtype name text. The class holds no state, all its
 * methods are static, and it cannot be instantiated.
 */
package com.huawei.rtc.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * NetworkInfo and the ConnectivityManager type constants are deprecated on newer Android levels,
 * so those warnings are silenced for the whole class.
 */
@SuppressWarnings("deprecation")
public class NetworkUtils {
    static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * Throwing here blocks instances even when the constructor is reached through reflection.
     */
    private NetworkUtils() {
        throw new UnsupportedOperationException("not support new NetworkUitls!");
    }

    /**
     * Returns null for a null context; otherwise it passes through what getActiveNetworkInfo
     * gives, which is null when no default network is active.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        if (null == context) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * 获取设备联网类型
     */
    public static NetworkType getNetworkType(Context context) {
        // A null context yields null, a different result from NETWORK_NO.
        if (null == context) {
            return null;
        }
        // NETWORK_NO stays the result when there is no active network or it is not available.
        NetworkType networkType = NetworkType.NETWORK_NO;
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null && info.isAvailable()) {
            Log.i(TAG,
                    "getNetworkType type:" + info.getType() + ", subtype:" + info.getSubtype() + ", subtypename:"
                            + info.getSubtypeName());

            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = NetworkType.NETWORK_WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                int subType = info.getSubtype();
                // Known subtype numbers map straight to a generation. Numbers not listed, such as
                // NR or an unknown subtype, fall to the name checks in default.
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GSM:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA: // 电信的2G时代网络CDMA--CDMA 1x
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = NetworkType.NETWORK_2G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP: // HSPAP是UMTS的升级版，而3G跨越了GSM/WCDMA和CDMA两大阵营，并非GSM的升级，电信的CDMA EVDO也是3G
                        networkType = NetworkType.NETWORK_3G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE: // 4G
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        networkType = NetworkType.NETWORK_4G;
                        break;
                    default:
                        String subTypeName = info.getSubtypeName();
                        // Tests run in order and ignore case. "cdma" is a prefix test on the first
                        // four characters only, so "CDMA - EvDo rev. A" is 3G. Every other name
                        // must match exactly, so "HSPA+" misses "hspa" and reaches the 4G test.
                        if (subTypeName.equalsIgnoreCase("gsm") || subTypeName.equalsIgnoreCase("gprs")
                                || subTypeName.equalsIgnoreCase("edge") || subTypeName.equalsIgnoreCase("2g")) {
                            networkType = NetworkType.NETWORK_2G;
                        } else if (subTypeName.regionMatches(true, 0, "cdma", 0, 4) || subTypeName.equalsIgnoreCase("umts")
                                || subTypeName.equalsIgnoreCase("1xrtt") || subTypeName.equalsIgnoreCase("ehrpd")
                                || subTypeName.equalsIgnoreCase("hsupa") || subTypeName.equalsIgnoreCase("hsdpa")
                                || subTypeName.equalsIgnoreCase("hspa") || subTypeName.equalsIgnoreCase("3g")
                                || subTypeName.equalsIgnoreCase("TD-SCDMA")
                                || subTypeName.equalsIgnoreCase("WCDMA")
                                || subTypeName.equalsIgnoreCase("CDMA2000")) {
                            networkType = NetworkType.NETWORK_3G;
                        } else if (subTypeName.equalsIgnoreCase("lte") || subTypeName.equalsIgnoreCase("umb")
                                || subTypeName.equalsIgnoreCase("hspa+") 
                                || subTypeName.equalsIgnoreCase("4g")
                                || subTypeName.equalsIgnoreCase("lte_ca")) {
                            networkType = NetworkType.NETWORK_4G;
                        } else if (subTypeName.equalsIgnoreCase("5g") || subTypeName.equalsIgnoreCase("nr") ) {
                          // 5G is reached only through this name check, since no subtype number in
                          // the switch yields NETWORK_5G.
                          networkType = NetworkType.NETWORK_5G;
                        } else {
                            // A name matching none of the lists gives NETWORK_UNKNOWN, not
                            // NETWORK_NO, because the network is still available.
                            networkType = NetworkType.NETWORK_UNKNOWN;
                        }
                }
            } else {
                // Available networks that are neither Wi-Fi nor mobile, such as Ethernet, are
                // reported as unknown.
                networkType = NetworkType.NETWORK_UNKNOWN;
            }
        }
        return networkType;
    }

}
