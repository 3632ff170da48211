/*
 * Runs one renderer through the life of a fake Robolectric surface. It checks that a RunnableQueue
 * render thread exists only while the surface does, that native GL state is set up and torn down
 * with it, and how many GL programs are made, counted by program ids. A last part checks how
 * TextureRenderer scales its draw rectangle.
 */
package com.huawei.videoengine.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.view.SurfaceHolder;

import com.huawei.rtc.HRTCEngine;
import com.huawei.rtc.internal.HRTCEngineImpl;
import com.huawei.videoengine.utils.QueueThreads;

import java.nio.FloatBuffer;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoRenderGLESImplTest {
    private VideoRenderGLESImpl view;
    private ShadowSurfaceView.FakeSurfaceHolder holder;
    private Set<Thread> existingThreads;

    @Before
    public void setUp() {
        HRTCEngineImpl.loadLibs();
        // JUnit makes a new instance per test, so existingThreads is null here and the call
        // records every queue thread already alive as the baseline.
        existingThreads = QueueThreads.since(existingThreads);
        view = (VideoRenderGLESImpl) HRTCEngine.createRenderer(RuntimeEnvironment.getApplication());
        holder = shadowOf(view).getFakeSurfaceHolder();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Ending the surface lets any render thread stop, and the join then waits up to five
        // seconds for each queue thread started since setUp.
        destroySurface();
        QueueThreads.join(QueueThreads.since(existingThreads));
    }

    private void destroySurface() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    private boolean nativeGlCreated() {
        return ReflectionHelpers.getField(view, "openGLCreated");
    }

    @Test
    public void renderThreadLivesWithTheSurfaceAndDrawsOnlyWhileItExists() throws Exception {
        // Robolectric's GLES20 numbers programs in order, so the next id counts those made since.
        int programs = GLES20.glCreateProgram();
        // Before any surface exists, these calls must start no queue thread.
        view.registerNativeObject(42);
        view.reDraw();
        view.drawFrame(3, false, 640, 480, 0, false, false, 0);
        assertTrue(QueueThreads.since(existingThreads).isEmpty());

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 240);
        Set<Thread> renderThreads = QueueThreads.since(existingThreads);
        // Creating and sizing the surface starts exactly one new render thread.
        assertEquals(1, renderThreads.size());

        view.reDraw();
        long deadline = System.currentTimeMillis() + 5000;
        // GL setup runs on the render thread, so the test polls its flag for up to five seconds.
        while (!nativeGlCreated() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(nativeGlCreated());

        // Another shared context rebuilds EGL and draws the texture with a new program.
        view.drawFrame(3, true, 640, 480, 90, true, false, 7);
        destroySurface();
        for (Thread thread : renderThreads) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
        assertFalse(nativeGlCreated());
        // The probe took id programs, so with nothing made since, the next id would be programs +
        // 1; programs + 2 means exactly one program was created.
        assertEquals(programs + 2, GLES20.glCreateProgram());

        view.reDraw();
        view.drawFrame(3, false, 640, 480, 0, false, false, 7);
        assertTrue(QueueThreads.since(existingThreads).isEmpty());
        // The check above took programs + 2, so programs + 3 shows that drawing with no surface
        // made no program.
        assertEquals(programs + 3, GLES20.glCreateProgram());

        // A 640x360 texture fills a 480x360 view's width; after a resize to 640x360 it fills all.
        VideoRenderGLESImpl.TextureRenderer renderer = new VideoRenderGLESImpl.TextureRenderer();
        VideoRenderGLESImpl.Renderer.RenderingInput input = new VideoRenderGLESImpl.Renderer.RenderingInput();
        input.width = 640;
        input.height = 360;
        renderer.onResize(480, 360);
        renderer.onDrawFrame(input);
        FloatBuffer rect = ReflectionHelpers.getField(renderer, "drawRect");
        // Fitting a width of 640 into 480 scales the height of 360 to 270, and 270 / 360 = 0.75.
        assertEquals(0.75f, rect.get(7), 1e-6f);
        renderer.onResize(640, 360);
        renderer.onDrawFrame(input);
        assertEquals(1f, rect.get(7), 1e-6f);
        renderer.onDestroyed();
    }
}
