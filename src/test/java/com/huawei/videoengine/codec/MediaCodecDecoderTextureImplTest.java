/*
 * Tests MediaCodecDecoderTextureImpl against a Robolectric shadow AVC decoder that copies input to
 * output and records each nonempty input as a decoded frame. Frames go in by writing the decoder's
 * input buffer, describing it with setFrameInfo and calling onFrame. The codec callbacks arrive on
 * the main looper, which the test pumps by hand. QueueThreads snapshots the threads alive before
 * each test, so that the threads the decoder starts can be found, joined and checked for exit
 * after uninit.
 */
package com.huawei.videoengine.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.opengl.GLES20;
import android.os.Looper;

import com.huawei.rtc.internal.HRTCEngineImpl;
import com.huawei.videoengine.utils.QueueThreads;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecDecoderTextureImplTest {
    private final MediaCodecDecoderTextureImpl decoder = new MediaCodecDecoderTextureImpl();
    /**
     * Written from the codec callback and read by the test's polling loop, so a thread-safe list
     * is used.
     */
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    private Set<Thread> existingThreads;

    @Before
    public void setUp() {
        HRTCEngineImpl.loadLibs();
        // Taken before the decoder runs, this set is the baseline that later since calls compare
        // against to find the threads this test started.
        existingThreads = QueueThreads.since(existingThreads);
        ShadowMediaCodec.addDecoder(MediaCodecUtils.MimeTypes.VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (input, output) -> {
                    byte[] bytes = new byte[input.remaining()];
                    input.get(bytes);
                    output.put(bytes);
                    // Empty buffers still pass through, but they are not counted as decoded
                    // frames.
                    if (bytes.length > 0) {
                        decoded.add(bytes);
                    }
                }));
    }

    @After
    public void tearDown() throws InterruptedException {
        decoder.uninit();
        QueueThreads.join(QueueThreads.since(existingThreads));
        // Removes the AVC decoder, so the next test's addDecoder starts from an empty list.
        ShadowMediaCodec.clearCodecs();
    }

    private int feed(byte[] frame, long time, int keyFrame) {
        // An absolute put writes the frame at the start of the decoder's own buffer and leaves the
        // buffer's position unchanged.
        decoder.getInputBuffer().put(0, frame);
        // Length, timestamp, key-frame flag and a 640x480 size describe the bytes just written.
        decoder.setFrameInfo(frame.length, time, keyFrame, 640, 480);
        return decoder.onFrame();
    }

    /**
     * The codec's callbacks arrive on the main looper, which this runs task by task until a frame
     * is decoded or five seconds pass.
     */
    private void awaitDecoded() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 5000;
        while (decoded.isEmpty() && System.currentTimeMillis() < deadline) {
            if (looper.isIdle()) {
                // Nothing is queued yet, so the loop waits briefly for the codec to post its next
                // callback instead of spinning.
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }

    @Test
    public void initDecodesFramesGivenToOnFrameAndUninitStopsIt() throws Exception {
        decoder.registerNativeObject(7);
        assertEquals(0, decoder.init(0, null, 640, 480, 30));
        // Six bytes that the shadow codec returns unchanged, so the output must equal them.
        byte[] frame = {0, 0, 0, 1, 0x65, 9};
        assertEquals(0, feed(frame, 1000, 1));
        awaitDecoded();
        assertEquals(1, decoded.size());
        assertArrayEquals(frame, decoded.get(0));

        Set<Thread> threads = QueueThreads.since(existingThreads);
        // init starts exactly one thread, and uninit must end it within five seconds.
        assertEquals(1, threads.size());
        decoder.uninit();
        for (Thread thread : threads) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
        // uninit drops the input buffer, so feed after uninit would throw a NullPointerException.
        assertNull(decoder.getInputBuffer());
    }

    @Test
    public void onFrameChecksStateInputAndQueueSize() {
        // Before init, onFrame returns 0.
        assertEquals(0, decoder.onFrame());
        assertEquals(0, decoder.init(0, null, 640, 480, 30));

        // A zero-length frame is refused with -1 thirty times; the thirty-first refusal answers
        // -100 instead.
        decoder.setFrameInfo(0, 1, 0, 640, 480);
        for (int i = 0; i < 30; i++) {
            assertEquals(-1, decoder.onFrame());
        }
        assertEquals(-100, decoder.onFrame());

        byte[] frame = {1, 2, 3, 4};
        // With no callbacks pumped, thirty-one frames are accepted. After that, non-key frames get
        // -100 until a key frame (flag 1) is accepted, and later frames are accepted again.
        for (int i = 0; i < 31; i++) {
            assertEquals(0, feed(frame, 2 + i, 0));
        }
        assertEquals(-100, feed(frame, 40, 0));
        assertEquals(-100, feed(frame, 41, 0));
        assertEquals(0, feed(frame, 42, 1));
        assertEquals(0, feed(frame, 43, 0));

        // A codec error reported through the callback makes even a key frame fail with -1.
        decoder.onError(null, ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "codec failed")));
        assertEquals(-1, feed(frame, 44, 1));
    }

    /** GLES20 reporting an error after every call, so that no OES texture can be made. */
    @Implements(GLES20.class)
    public static class FailingGLES20 {
        @Implementation
        protected static int glGetError() {
            return GLES20.GL_OUT_OF_MEMORY;
        }
    }

    @Test
    @Config(shadows = FailingGLES20.class)
    public void uninitAfterTheTextureFailedReleasesTheEglContext() throws Exception {
        assertEquals(0, decoder.init(0, null, 640, 480, 30));
        Set<Thread> threads = QueueThreads.since(existingThreads);
        decoder.uninit();
        // Waits for the decoder's thread to finish, so eglCore is read only after its release has
        // run.
        QueueThreads.join(threads);
        // Read by reflection: the EGL context must be dropped even though making the texture
        // failed.
        assertNull(ReflectionHelpers.getField(decoder, "eglCore"));
    }

    @Test
    public void secondInitWithoutUninitStillDecodes() throws Exception {
        assertEquals(0, decoder.init(0, null, 640, 480, 30));
        // A second init on a running decoder returns 0, and the frame still comes out exactly
        // once.
        assertEquals(0, decoder.init(0, null, 640, 480, 30));
        byte[] frame = {0, 0, 0, 1, 0x65, 9};
        assertEquals(0, feed(frame, 1000, 1));
        awaitDecoded();
        assertEquals(1, decoded.size());
    }
}
