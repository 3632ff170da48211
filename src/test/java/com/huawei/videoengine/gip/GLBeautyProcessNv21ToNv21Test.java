/*
 * Tests GLBeautyProcessNv21ToNv21 with a 64x48 frame. With beauty off, processNV21 hands the
 * caller's own array straight to the output callback with format 12. With beauty on and start
 * called, the frame goes to a GL queue thread that delivers a new array with format 0. The
 * callback records length, format and data. runOnQueue tasks both wait for the queue to empty and
 * hold the thread busy.
 */
package com.huawei.videoengine.gip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.huawei.rtc.internal.HRTCEngineImpl;
import com.huawei.videoengine.utils.QueueThreads;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLBeautyProcessNv21ToNv21Test {
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;
    /**
     * 3072 luma bytes plus 1536 chroma bytes gives 4608 bytes per frame.
     */
    private static final int FRAME_LENGTH = WIDTH * HEIGHT * 3 / 2;

    private final GLBeautyProcessNv21ToNv21 process = new GLBeautyProcessNv21ToNv21();
    private final List<String> outputs = new CopyOnWriteArrayList<>();
    private final List<byte[]> outputData = new CopyOnWriteArrayList<>();
    private final byte[] frame = new byte[FRAME_LENGTH];
    private Set<Thread> existingThreads;

    @Before
    public void setUp() {
        HRTCEngineImpl.loadLibs();
        existingThreads = QueueThreads.since(existingThreads);
        process.setOutputCallback((data, length, format) -> {
            outputs.add(length + " format " + format);
            outputData.add(data);
        });
        process.configureOutputSize(WIDTH, HEIGHT);
    }

    @After
    public void tearDown() throws InterruptedException {
        process.stop();
        QueueThreads.join(QueueThreads.since(existingThreads));
    }

    /**
     * Queues a latch countdown behind everything already queued; when it fires, the earlier frames
     * have been handled.
     */
    private void drainQueue() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        process.runOnQueue(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void framesGoStraightOutWithBeautyOffAndThroughTheGlQueueWithItOn() throws Exception {
        process.processNV21(frame, FRAME_LENGTH);
        assertEquals(Arrays.asList(FRAME_LENGTH + " format 12"), outputs);
        assertSame(frame, outputData.get(0));

        process.enableBeauty(true);
        process.start();
        process.processNV21(frame, FRAME_LENGTH);
        // Two frames go in on the queue, yet the assertion below sees only one new output line.
        process.processNV21(frame, FRAME_LENGTH);
        drainQueue();
        assertEquals(Arrays.asList(FRAME_LENGTH + " format 12", FRAME_LENGTH + " format 0"),
                outputs);
        // With beauty on, the output is a new array, not the input.
        assertNotSame(frame, outputData.get(1));

        Set<Thread> threads = QueueThreads.since(existingThreads);
        assertEquals(1, threads.size());
        process.stop();
        QueueThreads.join(threads);
        assertTrue(QueueThreads.since(existingThreads).isEmpty());
        // stop also clears the filters runner once the GL thread has exited.
        assertNull(process.filtersRunner);
    }

    @Test
    public void framesBeyondThreePendingAreDropped() throws Exception {
        process.enableBeauty(true);
        process.start();
        // Blocks the GL thread with a waiting task, so all five frames arrive before any is drawn.
        CountDownLatch gate = GLCameraProcessTest.hold(process::runOnQueue);
        for (int i = 0; i < 5; i++) {
            process.processNV21(frame, FRAME_LENGTH);
        }
        // Opening the gate lets the pending frames run, of which only three were kept.
        gate.countDown();
        drainQueue();

        // Three frames were drawn; the first of a run is never delivered.
        assertEquals(2, outputs.size());
    }
}
