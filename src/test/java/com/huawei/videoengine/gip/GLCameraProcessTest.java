/*
 * Tests GLCameraProcess, which runs GL filter chains on its own queue thread. startProcess starts
 * the thread, frames are posted to it, and stopProcess ends it and nulls both filter runners. The
 * callback records each output as text: bytes, a buffer with its remaining count, or a texture
 * with its size. Some tests call onRunnableQueueStart and onRunnableQueueStop on the test thread
 * instead, to inspect the chains that the input and output formats choose without starting a
 * thread. hold and drain use runOnQueue to block the thread or to wait until its queue is empty.
 */
package com.huawei.videoengine.gip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.huawei.rtc.internal.HRTCEngineImpl;
import com.huawei.videoengine.gip.GLCameraProcess.InputFormat;
import com.huawei.videoengine.gip.GLCameraProcess.OutputFormat;
import com.huawei.videoengine.gles.GLDrawerImpl;
import com.huawei.videoengine.utils.QueueThreads;

import java.nio.Buffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLCameraProcessTest {
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;

    /**
     * Thread-safe because the GL thread appends while the test reads.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final GLCameraProcess.Callback callback = new GLCameraProcess.Callback() {
        @Override
        public void onProcessEnd(byte[] dst, int length) {
            results.add("bytes " + length);
        }

        @Override
        public void onProcessEnd(Buffer buffer, int length) {
            // remaining shows how many bytes the buffer passed to the callback holds.
            results.add("buffer " + length + " of " + buffer.remaining());
        }

        @Override
        public void onProcessEndWithTexture(long eglContextHandle, int texture, int width,
                int height, int timestamp) {
            results.add("texture " + width + "x" + height);
        }
    };
    private Set<Thread> existingThreads;

    @Before
    public void setUp() {
        HRTCEngineImpl.loadLibs();
        existingThreads = QueueThreads.since(existingThreads);
    }

    @After
    public void tearDown() throws InterruptedException {
        QueueThreads.join(QueueThreads.since(existingThreads));
    }

    private GLCameraProcess create(InputFormat input, OutputFormat output) {
        GLCameraProcess process = new GLCameraProcess(callback, input);
        process.setOutputFormat(output);
        // A 64x48 output, the same size as the NV21 frames fed in.
        process.setOutputSize(WIDTH, HEIGHT);
        return process;
    }

    private static void drain(GLCameraProcess process) throws InterruptedException {
        // Counted down by a task queued after all earlier ones; waiting fails after five seconds.
        CountDownLatch drained = new CountDownLatch(1);
        process.runOnQueue(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));
    }

    /** Queues a task that keeps the GL thread busy until the returned latch is counted down. */
    static CountDownLatch hold(Consumer<Runnable> queue) {
        CountDownLatch gate = new CountDownLatch(1);
        queue.accept(() -> {
            try {
                // The wait is bounded, so a test that never opens the gate cannot block the thread
                // forever.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /** Stops the process and runs whileBusy before its GL thread gets to the stop. */
    private void stop(GLCameraProcess process, Runnable whileBusy) throws InterruptedException {
        Set<Thread> threads = QueueThreads.since(existingThreads);
        // Exactly one thread should be running for this process.
        assertEquals(1, threads.size());
        // The gate keeps the GL thread busy, so whileBusy runs after stopProcess returns but
        // before the thread handles the stop.
        CountDownLatch gate = hold(process::runOnQueue);
        process.stopProcess();
        whileBusy.run();
        gate.countDown();
        QueueThreads.join(threads);
        // Afterwards no thread started by the test may remain.
        assertTrue(QueueThreads.since(existingThreads).isEmpty());
        assertNull(process.defaultFiltersRunner);
        assertNull(process.effectFiltersRunner);
    }

    /**
     * Filter class names in chain order, joined by spaces, so a chain can be compared as one
     * string.
     */
    private static String names(GLFiltersRunner runner) {
        return runner.getFilters().stream().map(filter -> filter.getClass().getSimpleName())
                .collect(Collectors.joining(" "));
    }

    @Test
    public void startedProcessTurnsNv21FramesIntoI420AndStopReleasesIt() throws Exception {
        GLCameraProcess process = create(InputFormat.INPUT_FORMAT_NV21, OutputFormat.RAW);
        process.startProcess();
        // A second startProcess must not start another thread; stop later checks for exactly one.
        process.startProcess();
        drain(process);
        assertTrue(process.isStarted());
        assertNotNull(process.getSharedSurfaceTexture());

        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        process.processNV21(frame, 0);
        process.processNV21(frame, 0);
        drain(process);
        // NV21 in and I420 out at the same size: 4608 bytes, all of them remaining in the buffer.
        String i420 = "buffer " + frame.length + " of " + frame.length;
        assertEquals(Arrays.asList(i420, i420), results);

        // A frame sent after stopProcess while the thread is still busy is dropped, as are the
        // frames sent after it exits, so the count stays 2.
        stop(process, () -> process.processNV21(frame, 0));
        process.processNV21(frame, 0);
        process.process(frame, 0);
        assertFalse(process.isStarted());
        assertEquals(2, results.size());
    }

    @Test
    public void filterChainsFollowTheInputAndOutputFormats() {
        // NV21 input converts through I444 to compact I420, and the effect chain puts face beauty
        // between those steps.
        String nv21 = "GLFilter2TexNV21ToI444 GLFilterI444ToCompactI420";
        String nv21Effect = "GLFilter2TexNV21ToI444 GLFilterFaceBeauty GLFilterI444ToCompactI420";
        String rgba = "GLFilterRGBAToI444 GLFilterI444ToCompactI420";
        String rgbaEffect = "GLFilterRGBAToI444 GLFilterFaceBeauty GLFilterI444ToCompactI420";
        assertChains(InputFormat.INPUT_FORMAT_NV21, OutputFormat.RAW, nv21, nv21Effect);
        assertChains(InputFormat.INPUT_FORMAT_NV21, OutputFormat.TEXTURE, nv21, nv21Effect);
        assertChains(InputFormat.INPUT_FORMAT_OES_TEXTURE, OutputFormat.PBO, rgba, rgbaEffect);
        // Texture in and texture out with no effect needs only a bypass filter.
        assertChains(InputFormat.INPUT_FORMAT_OES_TEXTURE, OutputFormat.TEXTURE, "GLFilterBypass",
                rgbaEffect);
    }

    private void assertChains(InputFormat input, OutputFormat output, String defaultChain,
            String effectChain) {
        GLCameraProcess process = create(input, output);
        // Runs the queue-thread setup on the test thread, so the chains can be read directly.
        process.onRunnableQueueStart();
        try {
            assertEquals(defaultChain, names(process.defaultFiltersRunner));
            assertEquals(effectChain, names(process.effectFiltersRunner));
            // After setup, the active runner is the default chain.
            assertSame(process.defaultFiltersRunner, process.filtersRunner);
        } finally {
            // Runs even when an assertion fails, so whatever setup made is released.
            process.onRunnableQueueStop();
        }
    }

    @Test
    public void rotationSetsTheFirstFilterMatrixAndSizeForTextureOutputOnly() throws Exception {
        GLCameraProcess process = create(InputFormat.INPUT_FORMAT_OES_TEXTURE,
                OutputFormat.TEXTURE);
        process.setRotation(90);
        process.startProcess();
        drain(process);
        GLFilter first = process.filtersRunner.getFirstFilter();
        // The first filter's matrix is the one for rotation plus 180 degrees: 90 gives 270, 270
        // gives 90, 180 gives the default and 0 gives 180.
        assertArrayEquals(GLDrawerImpl.VERTEX_MATRIX_ROTATE_270, first.drawerMatrix, 0f);
        process.processOESTexture(process.getTextureID4surfaceTexture());
        drain(process);
        // The 64x48 output comes out as 48x64 because a 90-degree rotation swaps width and height.
        assertEquals(Arrays.asList("texture 48x64"), results);

        process.setRotation(270);
        // On a running process, setRotation changes the matrix at once, without draining the
        // queue.
        assertArrayEquals(GLDrawerImpl.VERTEX_MATRIX_ROTATE_90, first.drawerMatrix, 0f);
        process.setRotation(180);
        assertArrayEquals(GLDrawerImpl.DEFAULT_VERTEX_MATRIX, first.drawerMatrix, 0f);
        // At 180 degrees the output width stays 64, since no swap is needed.
        assertEquals(WIDTH, first.getOutputWidth());
        process.setRotation(0);
        assertArrayEquals(GLDrawerImpl.VERTEX_MATRIX_ROTATE_180, first.drawerMatrix, 0f);
        stop(process, () -> { });

        // Raw output ignores rotation: the matrix stays the default and the width stays 64.
        GLCameraProcess raw = create(InputFormat.INPUT_FORMAT_OES_TEXTURE, OutputFormat.RAW);
        raw.setRotation(90);
        raw.onRunnableQueueStart();
        try {
            first = raw.filtersRunner.getFirstFilter();
            assertArrayEquals(GLDrawerImpl.DEFAULT_VERTEX_MATRIX, first.drawerMatrix, 0f);
            assertEquals(WIDTH, first.getOutputWidth());
        } finally {
            raw.onRunnableQueueStop();
        }
    }

    @Test
    public void frameQueuedBeforeStopLetsTheThreadReleaseItsFilters() throws Exception {
        GLCameraProcess process = create(InputFormat.INPUT_FORMAT_OES_TEXTURE,
                OutputFormat.TEXTURE);
        process.startProcess();
        drain(process);
        CountDownLatch gate = hold(process::runOnQueue);
        // The frame task sits behind the gate, so it runs only after stopProcess has been called.
        process.runOnQueue(() -> process.processOESTexture(process.getTextureID4surfaceTexture()));
        Set<Thread> threads = QueueThreads.since(existingThreads);
        process.stopProcess();
        gate.countDown();
        QueueThreads.join(threads);
        // Even with a frame pending when the stop arrived, the thread still frees its filter
        // runners.
        assertNull(process.defaultFiltersRunner);
    }
}
