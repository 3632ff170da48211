/*
 * Turns connectivity callbacks into a state code for native code: a disconnect or NETWORK_NO sends
 * the unreachable state, and Wi-Fi sends the Wi-Fi state. Every other type, including unknown and
 * a null type, sends the cellular state.
 */
package com.huawei.rtc.internal.network;

import android.util.Log;

public class NetworkChangeManager implements NetworkChangeObserver {

    /**
     * Native code receives each constant's ordinal, so reordering or inserting constants changes
     * every value sent.
     */
    enum HRTCNetWorkState {
      HRTC_UNREACHABLE,
        //值为1，但枚举值是从0开始，HRTC_WIFI值为1
        HRTC_WIFI,
        //值为2，但枚举值是从0开始，HRTC_WWLAN值为2
        HRTC_WWLAN
    }

    @Override
    public void onNetworkDisconnected() {
        jniNetWorkChanged(HRTCNetWorkState.HRTC_UNREACHABLE.ordinal());
    }

    @Override
    public void onNetworkConnected(NetworkType networkType) {
        Log.i("NetworkChangeManager", "networkType:" + networkType);
        if(networkType == NetworkType.NETWORK_NO){
            jniNetWorkChanged(HRTCNetWorkState.HRTC_UNREACHABLE.ordinal());
        } else if (networkType == NetworkType.NETWORK_WIFI) {
            jniNetWorkChanged(HRTCNetWorkState.HRTC_WIFI.ordinal());
        }else {
            jniNetWorkChanged(HRTCNetWorkState.HRTC_WWLAN.ordinal());
        }
    }

    private native int jniNetWorkChanged(int curNw);
}
