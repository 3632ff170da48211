/*
 * Callbacks reporting loss of connectivity, or a new connection and its type.
 */
package com.huawei.rtc.internal.network;

public interface NetworkChangeObserver {

    /**
     * 网络中断
     */
    void onNetworkDisconnected();

    /**
     * 网络连接
     */
    void onNetworkConnected(NetworkType type);

}
