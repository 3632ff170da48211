/*
 * Turns connectivity broadcasts into observer callbacks. A single static receiver is added and
 * removed with a context through the synchronized register and unregister methods. On every
 * broadcast it classifies the network again and passes the result to a static observer list.
 * Observers and the receiver have separate lifecycles: observers can be registered before the
 * receiver exists, and they hear events only while it is registered.
 */
package com.huawei.rtc.internal.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives connectivity broadcasts and hands each change to the registered observers. One
 * receiver instance is registered at a time, and each observer is held once.
 */
@SuppressWarnings("deprecation")
public class NetworkChangeReceiver extends BroadcastReceiver {
    static final String TAG = NetworkChangeReceiver.class.getSimpleName();

    /**
     * Copy-on-write, so an observer may unregister itself while being notified.
     */
    private static final List<NetworkChangeObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * The registered receiver, or null when none is registered.
     */
    private static NetworkChangeReceiver receiver;

    /**
     * NETWORK_NO is reported as a disconnect; any other type as a connect with that type.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read; the type is looked up again on each broadcast, so the callback
        // reflects the state at delivery time.
        NetworkType networkType = NetworkUtils.getNetworkType(context);
        Log.i(TAG, "network changed, type:" + networkType);
        // Each broadcast sends exactly one of the two callbacks to every observer; for example,
        // NETWORK_WIFI calls onNetworkConnected(NETWORK_WIFI) on each one.
        if (networkType == NetworkType.NETWORK_NO) {
            for (NetworkChangeObserver observer : observers) {
                observer.onNetworkDisconnected();
            }
        } else {
            for (NetworkChangeObserver observer : observers) {
                observer.onNetworkConnected(networkType);
            }
        }
    }

    /**
     * Adds the observer unless it is already registered.
     */
    public static void registerObserver(NetworkChangeObserver observer) {
        // contains uses equals, so an observer equal to one already held is not added again.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static void unregisterObserver(NetworkChangeObserver observer) {
        // Removing an observer that is not held leaves the list unchanged.
        observers.remove(observer);
    }

    /**
     * Registers the receiver for CONNECTIVITY_ACTION with the context. Does nothing when it is
     * already registered.
     */
    public static synchronized void registerReceiver(Context context) {
        if (null != receiver) {
            return;
        }
        receiver = new NetworkChangeReceiver();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Unregisters the receiver from the context. Does nothing when it is not registered.
     */
    public static synchronized void unregisterReceiver(Context context) {
        if (null == receiver) {
            return;
        }
        context.unregisterReceiver(receiver);
        receiver = null;
    }
}
