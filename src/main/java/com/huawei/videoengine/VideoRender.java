package com.huawei.videoengine;

public interface VideoRender {

    void drawFrame(int textureId,
                   boolean zorderMediaOverlay,
                   int textureWidth,
                   int textureHeight,
                   int viewportWidth,
                   boolean autoRotation,
                   boolean openGl,
                   long timems);

    void getRemoteSurface();

    /**
     * The native object is passed by its address as a long; deregistering takes no argument.
     */
    void registerNativeObject(long nativeObjectAddress);

    void deRegisterNativeObject();

    void javaUpdateResFreeFlag();

    void reDraw();
}
