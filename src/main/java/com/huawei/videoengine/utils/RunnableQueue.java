package com.huawei.videoengine.utils;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Sequentially execute thread class
 */

public class RunnableQueue extends Thread {
    private static String TAG = "hme_engine_java";
    // queue
    private final LinkedBlockingDeque<Runnable> runnableQueue = new LinkedBlockingDeque<>();
    // Flag
    private volatile boolean isStarted = false;
    // Callback reference
    private Callback callback = null;
    private volatile boolean isStopping = false;

    /**
     * Construction method
     */
    public RunnableQueue() {
        this(null);
    }

    /**
     * Construction method
     *
     * @param callback Callback function
     */
    public RunnableQueue(Callback callback) {
        this.callback = callback;
    }

    /**
     * Main execution function
     */
    @Override
    public void run() {
        // Set the thread name.
        setName(TAG);

        if (callback != null) {
            callback.onRunnableQueueStart();
        }

        // Set only after onRunnableQueueStart returns, so isRunning() is false during that
        // callback.
        isStarted = true;
        while (isStarted) {
            try {
                runnableQueue.take().run();
            } catch (InterruptedException | RuntimeException e) {
                // Neither an interrupt nor a failing task ends the loop; only the stopThread task
                // does.
                e.printStackTrace();
            }
        }

        if (callback != null) {
            callback.onRunnableQueueStop();
        }
    }

    /**
     * Start Thread
     */
    public final void startThread() {
        isStopping = false;
        // Thread.start throws IllegalThreadStateException on a second call, so a stopped queue
        // cannot be started again.
        start();
    }

    /**
     * Stop thread
     */
    public final void stopThread() {
        isStopping = true;
        // Queued as an ordinary task, so runnables already queued before this call still run, and
        // anything queued after it is never run.
        runOnThread(new Runnable() {
            @Override
            public void run() {
                isStarted = false;
            }
        });
    }

    /**
     * Add processing function
     *
     * @param runnable Callback function
     */
    public void runOnThread(Runnable runnable) {
        // Null tasks are dropped. The deque is unbounded, so offer accepts every task.
        if (runnable == null) {
            return;
        }

        synchronized (runnableQueue) {
            runnableQueue.offer(runnable);
        }
    }

    /**
     * Get the Running Status
     *
     * @return isStarted
     */
    public final boolean isRunning() {
        return isStarted;
    }

    /**
     * Get the Stopping Status
     *
     * @return isStopping
     */
    public final boolean isStopping() {
        return isStopping;
    }

    /**
     * Waits up to the given time for the thread to end.
     *
     * @param millis Time in milliseconds
     */
    public final void waiting(long millis) {
        try {
            // join(0) waits with no limit. After a timeout this returns while the thread may still
            // be running.
            join(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Interface class
     */
    public interface Callback {
        /**
         * When the RunnableQueue is started, this function is executed before cyclic processing.
         */
        void onRunnableQueueStart();

        /**
         * When the RunnableQueue stops, this function is executed after cyclic processing.
         */
        void onRunnableQueueStop();
    }

}
