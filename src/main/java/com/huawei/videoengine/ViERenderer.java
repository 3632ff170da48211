/*
 * Keeps up to sixteen views in a static array so that native code can refer to a view by a small
 * int. getIndexOfSurface claims slots, and setSurfaceNullFromIndex or clearSurfaceList release
 * them. One slot can be marked local, so that getLocalRenderer can hand out its SurfaceHolder.
 * Every method that touches the array or the local index is synchronized on the class.
 */
package com.huawei.videoengine;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.videoengine.render.VideoRenderGLESImpl;

/**
 * Registry of the views video is drawn into. Each view sits in a numbered slot, and the slot index
 * is what the Java API and the native engine pass to each other.
 */
public class ViERenderer {

    private static final String TAG = "hme_engine_java[ViER]";

    /**
     * Number of view slots; getIndexOfSurface returns -1 once all are taken.
     */
    private static final int MAX_SURFACE_NUM = 16;

    /**
     * Shared by all callers in the process; a slot holds its view until it is freed.
     */
    private static final SurfaceView[] surfaceList = new SurfaceView[MAX_SURFACE_NUM];

    /**
     * Slot of the local view as named by the engine; -1 until it names one.
     */
    private static int localRendererIndex = -1;

    /**
     * Returns a VideoRenderGLESImpl when useOpenGLES2 is true, else a plain SurfaceView.
     */
    public static SurfaceView createRenderer(Context context, boolean useOpenGLES2) {
        if (useOpenGLES2) {
            return new VideoRenderGLESImpl(context);
        }
        return new SurfaceView(context);
    }

    /**
     * Returns the slot that already holds the view, else puts it into the lowest free slot and
     * returns that. Returns -1 when every slot is taken.
     */
    public static synchronized int getIndexOfSurface(SurfaceView surfaceView) {
        for (int i = 0; i < MAX_SURFACE_NUM; i++) {
            // Compared by identity, so the same view always maps back to its slot. A null argument
            // matches the first free slot here, which is returned without being claimed.
            if (surfaceList[i] == surfaceView) {
                return i;
            }
        }
        for (int i = 0; i < MAX_SURFACE_NUM; i++) {
            // The lowest free index wins; with 0 and 2 taken and 1 freed, for example, a new view
            // gets 1.
            if (surfaceList[i] == null) {
                surfaceList[i] = surfaceView;
                LogUtils.i(TAG, "add surface to slot " + i);
                return i;
            }
        }
        LogUtils.e(TAG, "no free surface slot!");
        return -1;
    }

    /**
     * Frees the slot. An index out of range (the engine can hand back -1) is ignored.
     */
    public static synchronized void setSurfaceNullFromIndex(int index) {
        if (index < 0 || index >= MAX_SURFACE_NUM) {
            return;
        }
        surfaceList[index] = null;
        LogUtils.i(TAG, "free surface slot " + index);
    }

    /**
     * Frees every slot.
     */
    public static synchronized void clearSurfaceList() {
        for (int i = 0; i < MAX_SURFACE_NUM; i++) {
            // localRendererIndex is left as it is, so getLocalRenderer returns null until that
            // slot is filled again.
            surfaceList[i] = null;
        }
        LogUtils.i(TAG, "clear surface list");
    }

    /**
     * Names the slot of the local view. The engine calls this when local video is set up.
     */
    public static synchronized void setLocalRenderer(int index) {
        LogUtils.i(TAG, "set local renderer slot " + index);
        localRendererIndex = index;
    }

    /**
     * Returns the SurfaceHolder of the view in the slot named by setLocalRenderer, or null when
     * that slot is free or out of range.
     */
    public static synchronized SurfaceHolder getLocalRenderer() {
        if (localRendererIndex < 0 || localRendererIndex >= MAX_SURFACE_NUM) {
            return null;
        }
        // The index names a slot, not a view: if the slot was freed and then given to another
        // view, that view's holder is returned.
        SurfaceView localView = surfaceList[localRendererIndex];
        if (localView == null) {
            return null;
        }
        return localView.getHolder();
    }
}
