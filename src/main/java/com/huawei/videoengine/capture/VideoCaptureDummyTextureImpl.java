/*
 * Runs an Android Camera preview into a SurfaceTexture built on a fixed texture name, so the
 * engine gets frames through the inherited preview callback and not through the texture.
 * startCapture sets up the beauty processor and records the requested capability. It then attaches
 * the texture and the callback, applies the format and starts the preview. stopCapture undoes
 * these steps. startCapture, stopCapture and setPreviewRotation each hold captureSysLock, so
 * starts, stops and rotation changes run one at a time.
 */
package com.huawei.videoengine.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.VideoCaptureDeviceInfo;
import com.huawei.videoengine.gip.GLBeautyProcessNv21ToNv21;

public class VideoCaptureDummyTextureImpl extends VideoCapturePreviewCallbackImpl
{
    private static final String TAG = "hme_engine_java[CamTex]";

    /**
     * Passed to setParam on every start that gets as far as camera setup.
     */
    private int config_PIXEL_FORMAT = ImageFormat.NV21;
    /**
     * Only the SurfaceTexture constructor uses this; the preview needs a target surface, and
     * frames are read through setPreviewCallback(this).
     */
    private int dummyTextureId = 0x1234ABCD;
    private SurfaceTexture mSurfaceTexture = null;


    public VideoCaptureDummyTextureImpl(int id, long context, Camera camera, VideoCaptureDeviceInfo.AndroidVideoCaptureDevice device) {
        super(id, context, camera, device);
    }

    @Override
    public int initCapture(int id, Context context) {
        return 0;
    }

    @Override
    public int startCapture(int width, int height, int frameRate, int previewImageType) {

        LogUtils.i(TAG, "StartCapture width:" + width + " height:" + height + " fps:" + frameRate + " previewImageType:" + previewImageType);

        try {
            captureSysLock.lock();

            // The processor is kept across starts until stopCapture sets it to null, and its
            // output comes back to this object.
            if (beautyProcess == null) {
                beautyProcess = new GLBeautyProcessNv21ToNv21();
            }

            beautyProcess.setOutputCallback(this);
            beautyProcess.configureOutputSize(width, height);

            // When preprocessing is off, the processor is configured but never started.
            if (enablePreProcess) {
                beautyProcess.enableBeauty(true);
                beautyProcess.start();
            }

            // The capability is recorded before the camera check, so a start that fails on a
            // missing camera still stores the requested size.
            currentCapability.width = width;
            currentCapability.height = height;
            currentCapability.maxFPS = frameRate;

            try {
                if (camera == null) {
                    LogUtils.e(TAG, "Camera not initialized camera:" + captureID);
                    return -1;
                }

                // One texture serves every start until stopCapture releases it.
                if (mSurfaceTexture == null) {
                    mSurfaceTexture = new SurfaceTexture(dummyTextureId);
                }

                if (mSurfaceTexture == null) {
                    LogUtils.e(TAG, "SurfaceTexture is null");
                }

                // No frame listener is set because frames are taken from the preview callback.
                mSurfaceTexture.setOnFrameAvailableListener(null);

                // A second start returns here after updating the capability but before setParam. A
                // start at 1280x720 while 640x480 is running stores 1280x720 in the capability,
                // but the preview keeps its old format.
                if (isRunning) {
                    //already started
                    return 0;
                }

                try {
                    // If either call throws, -1 is returned and the finally block still releases
                    // the lock.
                    camera.setPreviewTexture(mSurfaceTexture);
                    camera.setPreviewCallback(this);
                } catch (Exception ex) {
                    LogUtils.e(TAG, "startCapture exception:" + ex);
                    return -1;
                }

                if (0 != setParam(config_PIXEL_FORMAT, width, height, frameRate)) {
                    return -1;
                }

                // For example, 640x480 at 12 bits per pixel gives 640*480*12/8 = 460800 bytes per
                // frame.
                expectedFrameSize = width * height * pixelFormat.bitsPerPixel / 8;

                camera.startPreview();
                // isRunning is set only after startPreview returns, so a throw leaves it false.
                isRunning = true;

            } finally {
                captureSysLock.unlock();
            }
        } catch (RuntimeException e) {
            throw e;
        }

        return 0;
    }

    @Override
    public int stopCapture() {
        LogUtils.i(TAG, "Enter java StopCapture! isRunning:" + isRunning);

        captureSysLock.lock();
        try {
            // Clearing the processor makes the next start create a new one.
            if (beautyProcess != null) {
                beautyProcess.stop();
                beautyProcess =null;
            }

            if (camera != null) {
                // The callback is removed before stopPreview, so no frame is delivered into a
                // stopping capture.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                isRunning = false;
            }
            if (mSurfaceTexture != null) {
                // Releasing the texture makes the next start build a new one.
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
        } finally {
            captureSysLock.unlock();
        }

        return 0;
    }

    @Override
    public int destroyCapture() {
        return  super.destroyCapture();
    }


    @Override
    public int resetCaptureFormat(int width, int height, int frameRate) {
        return 0;
    }

    @Override
    public int openFlashLight(boolean isOpenFlashLight) {
        return controlFlashLight(isOpenFlashLight);
    }

    @Override
    public int setPreviewRotation(int rotation) {
        LogUtils.i(TAG, "SetPreviewRotation start, rotation=" + rotation);
        captureSysLock.lock();
        try {
            // The parameters are read, changed and written back, so other camera settings are
            // kept.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(rotation);
            camera.setParameters(parameters);
        } catch (Exception e) {
            LogUtils.e(TAG, "SetPreviewRotation fail..");
            return 0;
        } finally {
            captureSysLock.unlock();
        }

        return 0;
    }
}
