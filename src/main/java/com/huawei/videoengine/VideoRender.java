/*
 * Declares a renderer that draws one texture frame, OES or not, with a rotation and left-right or
 * up-down mirroring, and that binds to and unbinds from a native object address.
 */
package com.huawei.videoengine;

public interface VideoRender {

    void drawFrame(int textureId,
                   boolean isOes,
                   int textureWidth,
                   int textureHeight,
                   int rotateDegree,
                   boolean lrMirror,
                   boolean udMirror,
                   long sharedEGLContext);

    void getRemoteSurface();

    void registerNativeObject(long nativeObjectAddress);

    void deRegisterNativeObject();

    void javaUpdateResFreeFlag();

    void reDraw();
}
