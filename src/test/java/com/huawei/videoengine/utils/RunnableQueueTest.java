/*
 * Checks the RunnableQueue thread lifecycle. Queued tasks run in submission order between the
 * start and stop callbacks, null and throwing tasks do not end the queue, tasks submitted after
 * stopThread never run, and an interrupt does not stop it. Tasks and callbacks write to one shared
 * event list, which the test thread reads at the end.
 */
package com.huawei.videoengine.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.rtc.internal.HRTCEngineImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunnableQueueTest {
    /**
     * Written from the queue thread and read from the test thread, hence a thread-safe list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final RunnableQueue queue = new RunnableQueue(new RunnableQueue.Callback() {
        @Override
        public void onRunnableQueueStart() {
            events.add("start");
        }

        @Override
        public void onRunnableQueueStop() {
            events.add("stop");
        }
    });

    @Before
    public void setUp() {
        HRTCEngineImpl.loadLibs();
    }

    @After
    public void tearDown() {
        queue.stopThread();
        // Stopping and waiting after every test keeps a queue thread from outliving its test.
        queue.waiting(5000);
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void tasksRunInOrderAndStopRunsOnlyWhatWasQueuedBeforeIt() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        // Queued before startThread, yet it still runs first, right after the start callback.
        queue.runOnThread(() -> events.add("1"));
        queue.startThread();
        // Holds the queue thread on the gate so that the next tasks all queue up behind it before
        // stopThread.
        queue.runOnThread(() -> {
            running.countDown();
            await(gate);
        });
        assertTrue(running.await(5, TimeUnit.SECONDS));
        queue.runOnThread(() -> events.add("2"));
        // The null task and the throwing task leave no event, and 3 still runs after them.
        queue.runOnThread(null);
        queue.runOnThread(() -> {
            throw new IllegalStateException("a failing task");
        });
        queue.runOnThread(() -> events.add("3"));
        queue.stopThread();
        // Submitted after stopThread, so it never runs.
        queue.runOnThread(() -> events.add("late"));
        gate.countDown();
        queue.waiting(5000);

        assertFalse(queue.isAlive());
        assertFalse(queue.isRunning());
        assertTrue(queue.isStopping());
        assertEquals(Arrays.asList("start", "1", "2", "3", "stop"), events);
    }

    @Test
    public void interruptDoesNotEndTheQueue() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        queue.startThread();
        queue.runOnThread(first::countDown);
        assertTrue(first.await(5, TimeUnit.SECONDS));
        queue.interrupt();
        queue.runOnThread(second::countDown);

        assertTrue(second.await(5, TimeUnit.SECONDS));
        assertTrue(queue.isRunning());
    }
}
