/*
 * Holds shared state for capture through android.hardware.Camera: the opened camera, the native
 * context, a capture id and the current device record. setParam configures the camera in one
 * batch. It sets the preview format and size, and continuous-video focus where supported. It also
 * picks the supported fps range that holds the wanted rate with the nearest upper bound.
 * controlFlashLight switches torch mode under a static lock shared by every instance. setParam
 * does not take that lock. Both methods need camera set first: controlFlashLight returns -1
 * without it, while setParam would throw.
 */
package com.huawei.videoengine.capture;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.VideoCaptureDeviceInfo;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 此类实现android.hardware.Camera相关接口
 */
public class VideoCaptureBase {

    private final static String TAG = "hme_engine_java[CamB]";
    protected static final String model = Build.MODEL;
    /**
     * 当前是否在预览
     */
    protected boolean isRunning = false;
    /**
     * 预览ID
     */
    protected int captureID = 0;
    protected Camera camera = null;
    protected long nativeContext = 0;

    VideoCaptureDeviceInfo.AndroidVideoCaptureDevice currentDevice =
            null;

    /**
     * Static, so one lock serializes work across all instances in the process; in the code here
     * only controlFlashLight takes it.
     */
    static final ReentrantLock captureSysLock =
            new ReentrantLock();

    VideoCaptureBase() {
    }

    /**
     * 准备预览参数
     */
    int setParam(int desiredImageFormat, int frameWidth, int frameHeight, int fps) {
        // Returns -1 only when the parameters cannot be read and 0 otherwise; an exception from
        // setParameters at the end is not caught here and reaches the caller.
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "getCameraParameters: android.hardware.Camera.getParameters: " + e);
            return -1;
        }

        parameters.setPreviewFormat(desiredImageFormat);
        parameters.setPreviewSize(frameWidth, frameHeight);

        if (parameters.getSupportedFocusModes()
                .contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // Camera fps ranges are in thousandths of a frame per second, so a request of 15 becomes
        // 15000.
        int wantedFramePreviewFps = fps * 1000;
        int minFps = 0;
        int maxFps = 0;
        // Starting the gap at 30000 means only a range whose upper bound is less than 30 fps above
        // the wanted rate can be chosen.
        int gapValue = 30000;
        List<int[]> supportedFpsRanges = parameters.getSupportedPreviewFpsRange();

        if (supportedFpsRanges != null) {
            for (int i = 0; i < supportedFpsRanges.size(); i++) {
                int[] curRange = supportedFpsRanges.get(i);
                // Keeps the containing range with the smallest upper bound; ties keep the earlier
                // one. Example with wanted 15000 and ranges [15000,30000], [5000,24000],
                // [7500,15000]: the gaps are 15000, 9000 and 0, so each replaces the last and
                // [7500,15000] is set.
                if (wantedFramePreviewFps >= curRange[0] && wantedFramePreviewFps <= curRange[1]) {
                    if ((curRange[1] - wantedFramePreviewFps) < gapValue) {
                        gapValue = curRange[1] - wantedFramePreviewFps;
                        minFps = curRange[0];
                        maxFps = curRange[1];
                    }
                }
            }
            // When no range holds the wanted rate, the camera keeps the range it has.
            if (maxFps != 0) {
                parameters.setPreviewFpsRange(minFps, maxFps);
            }
        } else {
            // On this path the fps argument is ignored and a fixed 30 frames per second is
            // requested.
            parameters.setPreviewFrameRate(30);
        }

        if (Build.VERSION.SDK_INT > 8) {
            int fpsRange[] = new int[2];
            // Reads back the range held in the parameters object, which may be the one just chosen
            // above; the camera has not received it yet.
            parameters.getPreviewFpsRange(fpsRange);

            LogUtils.d(TAG, "minFps:" + fpsRange[0] + " maxFps:" + fpsRange[1] + " model:" + model);

            // On these two models the chosen range is replaced by 5000 to 20000, that is 5 to 20
            // fps.
            if (model.equals("XT910") || model.equals("XT928")) {
                parameters.setPreviewFpsRange(5000, 20000);
            }

        }
        // Every change above reaches the camera only through this single call, so an early return
        // leaves the camera untouched.
        camera.setParameters(parameters);
        return 0;
    }

    /**
     * 开关闪光灯
     */
    int controlFlashLight(boolean OpenFlashLight) {
        LogUtils.d(TAG, "OpenFlashLight:" + OpenFlashLight);
        // The lock covers the null check, the read and the write, so no other locked caller can
        // change parameters in between. The finally releases it on every path, including the early
        // -1 return.
        captureSysLock.lock();
        try {
            if (this.camera == null) {
                LogUtils.e(TAG, "Camera not initialized!!!captureID: " + this.captureID);
                return -1;
            }
            Camera.Parameters localParams = this.camera.getParameters();

            if (true == OpenFlashLight) {
                localParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                LogUtils.i(TAG, "open device FlashLight!");
            } else {
                localParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                LogUtils.i(TAG, "close device FlashLight!");
            }
            this.camera.setParameters(localParams);
        } catch (Exception ex) {
            LogUtils.e(TAG, "Failed to OpenFlashLight");
            Log.e(TAG, "Message" + ex.getMessage());
            return -1;
        } finally {
            captureSysLock.unlock();
        }
        return 0;
    }

}
