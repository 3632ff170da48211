/*
 * Works by difference: call since(null) before the work to take a baseline, then since(baseline)
 * afterwards to get only the new queue threads, then join them.
 */
package com.huawei.videoengine.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds the RunnableQueue threads a test started, so that it can wait for them to end.
 */
public final class QueueThreads {
    private QueueThreads() {
    }

    /**
     * The RunnableQueue threads alive now, less those in before (none when null).
     */
    public static Set<Thread> since(Set<Thread> before) {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof RunnableQueue) {
                threads.add(thread);
            }
        }
        if (before != null) {
            // Thread keeps Object equality, so removal is by identity.
            threads.removeAll(before);
        }
        return threads;
    }

    /**
     * Waits up to five seconds for each thread to end.
     */
    public static void join(Set<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            // A timed join returns quietly if the thread is still alive after five seconds.
            thread.join(5000);
        }
    }
}
