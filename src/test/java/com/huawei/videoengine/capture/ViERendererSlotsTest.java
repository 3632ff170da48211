/*
 * Exercises ViERenderer's static table of sixteen surface slots. getIndexOfSurface returns a
 * view's existing slot or puts it in the first free one, and answers -1 when all are taken.
 * setSurfaceNullFromIndex frees a slot and ignores indexes outside 0 to 15. setLocalRenderer
 * points at a slot whose view's holder then becomes the local renderer.
 */
package com.huawei.videoengine.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.SurfaceView;

import com.huawei.rtc.internal.HRTCEngineImpl;
import com.huawei.videoengine.ViERenderer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The view slots of ViERenderer that local and remote views are put in.
 */
@RunWith(RobolectricTestRunner.class)
public class ViERendererSlotsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ViERenderer.clearSurfaceList();
        // Also resets the local renderer index, since the test points it at slot 3.
        ViERenderer.setLocalRenderer(-1);
    }

    @Test
    public void slotsAreSharedFilledAndFreed() {
        HRTCEngineImpl.loadLibs();
        SurfaceView[] views = new SurfaceView[16];
        for (int i = 0; i < views.length; i++) {
            views[i] = new SurfaceView(context);
            assertEquals(i, ViERenderer.getIndexOfSurface(views[i]));
        }
        assertEquals(5, ViERenderer.getIndexOfSurface(views[5]));
        assertEquals(-1, ViERenderer.getIndexOfSurface(new SurfaceView(context)));

        ViERenderer.setSurfaceNullFromIndex(-1);
        // Index -1 is before the first slot and 16 is past the last; both are ignored, so the
        // table stays full.
        ViERenderer.setSurfaceNullFromIndex(16);
        ViERenderer.setSurfaceNullFromIndex(3);
        SurfaceView late = new SurfaceView(context);
        assertEquals(3, ViERenderer.getIndexOfSurface(late));
        assertEquals(-1, ViERenderer.getIndexOfSurface(new SurfaceView(context)));

        ViERenderer.setLocalRenderer(3);
        assertSame(late.getHolder(), ViERenderer.getLocalRenderer());
        // Freeing the slot the local renderer points at makes getLocalRenderer return null too.
        ViERenderer.setSurfaceNullFromIndex(3);
        assertNull(ViERenderer.getLocalRenderer());
        ViERenderer.setLocalRenderer(16);
        assertNull(ViERenderer.getLocalRenderer());

        ViERenderer.clearSurfaceList();
        // After clearing, any view starts again at slot 0.
        assertEquals(0, ViERenderer.getIndexOfSurface(views[15]));
    }
}
