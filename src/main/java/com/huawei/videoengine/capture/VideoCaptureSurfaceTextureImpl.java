/*
 * Captures camera preview through a GL processor and hands each processed result to native code.
 * The constructor stores the camera, device and native context and builds a GLCameraProcess that
 * takes an OES texture in and is set to give a texture out. startCapture sizes and starts the
 * processor, then queues a task that binds the processor's shared SurfaceTexture to the camera,
 * applies parameters and starts preview. After that, each new camera image posts work to the
 * processor queue, and results return through processCallback to JNIBridge with nativeContext.
 * captureSysLock orders camera changes among start, destroy and rotation.
 */
package com.huawei.videoengine.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.huawei.videoengine.JNIBridge;
import com.huawei.videoengine.LogFile;
import com.huawei.videoengine.VideoCapture;
import com.huawei.videoengine.VideoCaptureDeviceInfo;
import com.huawei.videoengine.gip.GLCameraProcess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class VideoCaptureSurfaceTextureImpl extends VideoCaptureBase implements VideoCapture {

    private static final String TAG = "hme_engine_java";

    /**
     * Passed to setParam by setupCameraParam as the preview format.
     */
    private int config_PIXEL_FORMAT = ImageFormat.NV21;
    private GLCameraProcess cameraProcess;

    /**
     * Runs when the camera has produced an image; the texture work is handed to the processor
     * queue rather than done on the calling thread.
     */
    private SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
            cameraProcess.runOnQueue(new Runnable() {
                @Override
                public void run() {
                    // updateTexImage latches the newest camera image into the texture before it
                    // is processed.
                    if (surfaceTexture != null) {
                        surfaceTexture.updateTexImage();
                    }
                    cameraProcess.processOESTexture(cameraProcess.getTextureID4surfaceTexture());
                }
            });
        }
    };

    /**
     * nativeContext is read at call time, so results arriving after destroyCapture has zeroed it
     * are passed on with 0.
     */
    private GLCameraProcess.Callback processCallback = new GLCameraProcess.Callback(){
        @Override
        public void onProcessEnd(byte[] data, int length) {
            JNIBridge.provideCameraFrame(data, length, 0, nativeContext);
        }

        @Override
        public void onProcessEnd(Buffer buffer, int length) {
            // The cast requires the processor to hand over a ByteBuffer; any other Buffer type
            // throws ClassCastException here.
            JNIBridge.provideCameraFrameBuffer((ByteBuffer) buffer, length, 0, nativeContext);
        }

        @Override
        public void onProcessEndWithTexture(long eglContextHandle, int texture, int width, int height, int timestamp) {
            JNIBridge.provideCameraTexture(eglContextHandle, texture, width, height, timestamp, nativeContext);
        }
    };

    public VideoCaptureSurfaceTextureImpl(int captureId, long nativeId, Camera camera,
            VideoCaptureDeviceInfo.AndroidVideoCaptureDevice device) {
        Log.i(TAG, "CREATE capture");
        captureSysLock.lock();
        try {
            captureID = captureId;
            nativeContext = nativeId;
            this.camera = camera;
            currentDevice = device;
            // The processor is created once per object and reused by every start and stop cycle.
            cameraProcess = new GLCameraProcess(processCallback, GLCameraProcess.InputFormat.INPUT_FORMAT_OES_TEXTURE);
            cameraProcess.setOutputFormat(GLCameraProcess.OutputFormat.TEXTURE);
        } finally {
            captureSysLock.unlock();
        }
    }

    @Override
    public int initCapture(int captureId, Context context) {
        return 0;
    }

    @Override
    public int startCapture(final int width, final int height, final int framerate, int previewImageType) {
        Log.i(TAG, "startCapture: " + width + "x" + height + "@" + framerate);
        try {
            captureSysLock.lock();

            // The output size is set before startProcess, and both happen before the camera check,
            // so a -1 return still leaves the processor running.
            cameraProcess.setOutputSize(width, height);
            cameraProcess.startProcess();

            if (null == camera) {
                if (LogFile.isOpenLogcat()) {
                    Log.e(TAG, String.format(Locale.US, "Camera not initialized %d",
                            captureID));
                }
                return -1;
            }

            cameraProcess.runOnQueue(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "setPreviewTexture");
                    SurfaceTexture sharedSurfaceTexture = cameraProcess.getSharedSurfaceTexture();
                    sharedSurfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);

                    // isRunning keeps a repeated startCapture from starting preview twice. The
                    // lock keeps destroyCapture from releasing the camera meanwhile.
                    captureSysLock.lock();
                    try {
                        if (null != camera && !isRunning) {
                            try {
                                camera.setPreviewTexture(cameraProcess.getSharedSurfaceTexture());
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Leaving here keeps isRunning false, so a later startCapture can
                                // try the binding again.
                                return;
                            }
                            // Parameters are applied after the texture is bound and before preview
                            // starts.
                            setupCameraParam(width, height, framerate);
                            camera.startPreview();
                            Log.i(TAG, "start preview");
                            isRunning = true;
                        }
                    } finally {
                        captureSysLock.unlock();
                    }
                }
            });
        } finally {
            captureSysLock.unlock();
        }
        return 0;
    }

    @Override
    public int stopCapture() {
        cameraProcess.stopProcess();
        if (null != camera) {
            try {
                camera.setPreviewTexture(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera.stopPreview();
            isRunning = false;
        }
        return 0;
    }

    @Override
    public int destroyCapture() {
        captureSysLock.lock();
        try {
            // Also stops the processor of a start whose queued preview has not run yet.
            stopCapture();
            try {
                if (null != camera) {
                    camera.release();
                    camera = null;
                    // Zeroing nativeContext happens only when a camera was actually released.
                    nativeContext = 0;
                } else {
                    if (LogFile.isOpenLogcat()) {
                        Log.d(TAG, "camera already free!");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            captureSysLock.unlock();
        }
        return 0;
    }

    @Override
    public int resetCaptureFormat(int width, int height, int framerate) {
        return 0;
    }

    @Override
    public int openFlashLight(boolean isFlashLightOpen) {
        // Delegates to controlFlashLight and returns its result.
        return controlFlashLight(isFlashLightOpen);
    }

    @Override
    public int setPreviewRotation(int rotation) {
        Log.i(TAG, "set rotation: " + rotation);
        captureSysLock.lock();
        try{
            cameraProcess.setRotation(rotation);
        } finally {
            captureSysLock.unlock();
        }
        return 0;
    }

    @Override
    public int enableBeauty(boolean enable) {
        return 0;
    }

    /**
     * Returns setParam's result with the fixed NV21 format; startCapture does not read it.
     */
    private int setupCameraParam(int width, int height, int framerate) {
        return setParam(config_PIXEL_FORMAT, width, height, framerate);
    }
}
