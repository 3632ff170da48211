/*
 * Captures YUV frames through the camera2 API and hands the three planes of each frame to native
 * code. initCapture opens a camera on a background HandlerThread and waits up to 2000 ms for the
 * state callback. startCapture then posts two messages to that thread: the first stores the size,
 * and the second builds a 30-image YUV_420_888 ImageReader and a session with a repeating record
 * request that targets it. Native code hears of events through JNIBridge.msgSendCamera2, with code
 * 1 when the camera opens and code 2 when a session is ready. stopCapture closes an existing
 * session and its reader; destroyCapture also stops the thread and closes the device.
 */
package com.huawei.videoengine.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.huawei.videoengine.JNIBridge;
import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.ViERenderer;
import com.huawei.videoengine.VideoCapture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VideoCaptureCamera2Impl implements VideoCapture {

    private static final String TAG = "hme_engine_java[cam2]";
    /**
     * Passed to setRepeatingRequest; it does nothing with completed captures.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
        }
    };
    private static final String PREFIXSTEP = "#step#";
    /**
     * Serves as the handler message that carries width in arg1 and height in arg2, and as the code
     * sent to native code when the camera opens.
     */
    private static final int MSG_CAPTURE_SIZE = 1;

    private static final int MSG_INIT_IMAGEREADER = 4;
    private String mCameraId;
    /**
     * Native peer address, passed back with every JNIBridge call in this class.
     */
    private long mNativeClassInstance;
    private HandlerThread mCapturePreviewThread;
    private ImageReader mImageReader = null;
    private SurfaceHolder mlocalPreview = null;
    public TotalCaptureResult result;

    public VideoCaptureCamera2Impl(long nativeContext) {
        Log.i(TAG, "enter VideoCapture2Android!");
        init();
        this.mNativeClassInstance = nativeContext;
    }

    private void init() {
    }
    /**
     * initCapture drops every permit before openCamera, and onOpened, onError or onDisconnected
     * gives one back, so the timed acquire in initCapture waits for the open to end.
     */
    private Semaphore semCameraOpened = new Semaphore(1);
    private CaptureRequest.Builder mPreviewBuilder;
    private CameraDevice mCameraDevice;
    // Camera.StateCallback 相机状态更新
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            LogUtils.i(TAG, PREFIXSTEP + "CameraDevice onOpen");
            mCameraDevice = camera;
            // Native code is notified before the permit is released, so this message goes out
            // before the wait in initCapture ends.
            JNIBridge.msgSendCamera2(MSG_CAPTURE_SIZE, mNativeClassInstance);
            semCameraOpened.release();

        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            LogUtils.i(TAG, PREFIXSTEP + " CameraDevice onDisconnected");
            camera.close();
            mCameraDevice = null;
            semCameraOpened.release();

        }

        @Override
        public void onError(CameraDevice camera, int error) {
            LogUtils.e(TAG, PREFIXSTEP + "cameraDevice onError:" + error);
            camera.close();
            mCameraDevice = null;
            semCameraOpened.release();
        }
    };
    private CameraCaptureSession mCaptureSession = null;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private CameraManager manager;

    /**
     * Camera state callbacks, session callbacks, image callbacks and the size and init messages
     * all run on this one thread. mCapW and mCapH are therefore written and read there in message
     * order. If no looper is available, the thread is stopped and the handler stays null, so
     * startCapture later returns -1.
     */
    private void startBackgroundThread() {
        LogUtils.i(TAG, PREFIXSTEP + "startBackgroundThread");
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();

        Looper thisLooper = mBackgroundThread.getLooper();

        if (thisLooper == null) {
            stopBackgroundThread();
            LogUtils.e(TAG, "startBackgroundThread getLooper err!");
            return;
        }

        mBackgroundHandler = new Handler(thisLooper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_CAPTURE_SIZE:
                        mCapW = msg.arg1;
                        mCapH = msg.arg2;
                        // 必须先设置好call size，然后才可以createCaptureSession
                        break;

                    // One Looper handles messages in posting order, so this runs after the
                    // MSG_CAPTURE_SIZE message that startCapture posts first and sees the new
                    // size.
                    case MSG_INIT_IMAGEREADER:
                        backInitCaptureSession();
                        break;

                    default:
                        break;
                }
            }
        };

    }

    /**
     * quitSafely lets messages already due finish before the looper ends, and join waits for the
     * thread to exit. If the join is interrupted, both fields stay set.
     */
    private void stopBackgroundThread() {
        LogUtils.i(TAG, PREFIXSTEP + "stopBackgroundThread");
        // No thread is left when initCapture never started one or an earlier destroy ended it.
        if (mBackgroundThread == null) {
            return;
        }
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static final int CMD_CREATE_CAPTURE_SESSION = 2;

    /**
     * When a session exists, only code 2 is re-sent to native code. Otherwise both the device and
     * the reader are needed; if either is null this logs and returns, and native code gets no code
     * 2.
     */
    private void createCaptureSession() {
        if (mCaptureSession != null) {
            JNIBridge.msgSendCamera2(CMD_CREATE_CAPTURE_SESSION, mNativeClassInstance);
            LogUtils.i(TAG, "capture session exist, no need create ");
            return;
        }
        LogUtils.i(TAG, PREFIXSTEP + "capture session create");
        if (null == mCameraDevice || null == mImageReader) {
            LogUtils.e(TAG, "cameraDevice or imageReader is null, can not create capture session");
            return;
        }
        try {
            // Uses the record template, and the reader surface is the only output and request
            // target, so every frame goes to mImageReader.
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> surfaces = new ArrayList<Surface>();

            Surface readerSurface = mImageReader.getSurface();
            surfaces.add(readerSurface);
            mPreviewBuilder.addTarget(readerSurface);

            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    LogUtils.i(TAG, PREFIXSTEP + "capture session onConfigured");
                    // The session is stored only here, after configuration succeeds. On
                    // onConfigureFailed it stays null, and no code 2 is sent.
                    mCaptureSession = session;
                    JNIBridge.msgSendCamera2(CMD_CREATE_CAPTURE_SESSION, mNativeClassInstance);
                    try {
                        setUpCaptureRequestBuilder(mPreviewBuilder);
                        // stopCapture and destroyCapture quit this thread when they close the
                        // session.
                        mCapturePreviewThread = new HandlerThread("CameraPreview");
                        mCapturePreviewThread.start();

                        // Callbacks go to the background handler, and the request repeats until
                        // stopCapture calls stopRepeating or the session is closed.
                        mCaptureSession.setRepeatingRequest(mPreviewBuilder.build(), mCaptureCallback, mBackgroundHandler); // repeating循环调用的
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, "camera access exception!");
                    }
                    LogUtils.i(TAG, "setRepeatingRequest success!");
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, PREFIXSTEP + "capture session onConfigureFailed");
                }

                @Override
                public void onReady(CameraCaptureSession session) {
                    super.onReady(session);
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void setUpCaptureRequestBuilder(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    }

    @Override
    public int enableBeauty(boolean beautyOn) {
        return 0;
    }

    @Override
    public int initCapture(int cameraId, Context ctx) {
        Log.i(TAG, PREFIXSTEP + " allocateCamera");
        this.manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        if (this.manager == null) {
            LogUtils.e(TAG, "get camera manager failed");
            return -1;
        }
        // The thread starts before any check below. On these early returns it keeps running until
        // destroyCapture stops it.
        startBackgroundThread();
        try {

            // Example: with two cameras, ids 0 and 1 pass, and 2 returns -1.
            if (cameraId >= this.manager.getCameraIdList().length || this.manager.getCameraIdList().length == 0) {
                LogUtils.e(TAG, "the cameraId:" + cameraId + " is beyond the cameraList length");
                return -1;
            }
            mCameraId = this.manager.getCameraIdList()[cameraId];
            LogUtils.i(TAG, "use camera: " + mCameraId);
            // Drops permits left by an earlier open, so the acquire below waits for this one.
            semCameraOpened.drainPermits();
            this.manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
            try {
                // Waits at most 2000 ms. Without an opened camera by then this method returns -1.
                if (semCameraOpened.tryAcquire(2000, TimeUnit.MILLISECONDS)) {
                    // A successful acquire puts the permit back, so the count returns to one for
                    // later use.
                    semCameraOpened.release();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupted!");
            }
        } catch (CameraAccessException e) {
            LogUtils.e(TAG, "CameraAccessException, maybe cameraDevice has been disconnected");
            e.printStackTrace();
        } catch (NullPointerException e) {
            LogUtils.e(TAG, "NULL PointerEx");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "Illegal argument exception");
            e.printStackTrace();
        }
        // The result depends on the device field, not on the wait. After a timeout it is 0 only if
        // onOpened has already run; after onError or onDisconnected it is -1.
        return mCameraDevice == null ? -1 : 0;
    }

    private int mCapW = 0;
    private int mCapH = 0;

    ImageReader.OnImageAvailableListener mImageAvailable = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage drops older queued images, so only the newest frame is sent; null
            // means no image is ready.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }

            Image.Plane[] planes = image.getPlanes();
            // Reads planes 0 to 2, the layout YUV_420_888 gives. Each buffer, pixel stride and row
            // stride is passed as it is, so native code must handle padded rows and interleaved
            // chroma.
            JNIBridge.provideCamera2Frame(image.getWidth(), image.getHeight(), planes[0].getBuffer(),
                    planes[0].getPixelStride(), planes[0].getRowStride(), planes[1].getBuffer(),
                    planes[1].getPixelStride(), planes[1].getRowStride(), planes[2].getBuffer(),
                    planes[2].getPixelStride(), planes[2].getRowStride(), mNativeClassInstance);
            // Closing returns the image to the reader's queue, so native code cannot use these
            // buffers after provideCamera2Frame returns.
            image.close();
        }
    };

    /**
     * w and h reach ImageReader unchanged; the stream configuration map is only checked for
     * presence, not matched against the size. No reader is made when the map is missing or a
     * reader already exists. In that second case the old reader keeps its old size until
     * stopCapture or destroyCapture clears it.
     */
    private void prepareImageReader(int w, int h) throws Exception {
        int preferedWidth = w;
        int preferedHeight = h;
        String cameraId = this.mCameraId;
        final int imageFormat = ImageFormat.YUV_420_888;
        CameraManager manager = this.manager;
        CameraCharacteristics cameraCharacteristics;
        StreamConfigurationMap ccm = null;
        cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
        ccm = cameraCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (ccm == null) {
            LogUtils.e(TAG, "No StreamConfigurationMap available");
            return;
        }
        if (this.mImageReader != null) {
            LogUtils.e(TAG, "mImageReader already created");
            return;
        }
        // The last argument is maxImages, the most images the app can hold from this reader at
        // once.
        mImageReader = ImageReader.newInstance(preferedWidth, preferedHeight, imageFormat, 30); // force 30 images
        if (mImageReader == null) {
            LogUtils.e(TAG, "ImageReader create failed");
        } else {
            mImageReader.setOnImageAvailableListener(mImageAvailable, mBackgroundHandler);
        }
        this.mlocalPreview = ViERenderer.getLocalRenderer();
        if (mlocalPreview == null) {
            Log.e(TAG, "LocalRenderer preview NULL");
        }

        LogUtils.i(TAG, "prepareImageReader w " + preferedWidth + "h " + h);
    }

    /**
     * Exceptions from reader setup are only printed. createCaptureSession then returns early if no
     * reader exists, and this always returns 0.
     */
    private int backInitCaptureSession() {
        try {
            prepareImageReader(mCapW, mCapH); // 一定要已经获取到了mCapW,mCapH
        } catch (Exception e) {

            e.printStackTrace();
        }
        createCaptureSession();
        return 0;
    }

    @Override
    public int startCapture(int captureWidth, int captureHeight, int maxFrameRate, int previewImageType) {
        LogUtils.i(TAG, PREFIXSTEP + "startCapture " + captureWidth + "x" + captureHeight);
        if (mBackgroundHandler == null) {
            Log.e(TAG, "backThreadHandler is null");
            return -1;
        }
        mBackgroundHandler.sendMessage(mBackgroundHandler.obtainMessage(MSG_CAPTURE_SIZE, captureWidth, captureHeight));
        mBackgroundHandler.sendMessage(mBackgroundHandler.obtainMessage(MSG_INIT_IMAGEREADER));
        return 0;
    }

    @Override
    public int stopCapture() {
        LogUtils.i(TAG, PREFIXSTEP + " stop capture");
        if (mCaptureSession == null) {
            LogUtils.i(TAG, "capture session is null");
        } else {
            try {
                mCaptureSession.stopRepeating();
                mCaptureSession.close();
                mCaptureSession = null;
                LogUtils.i(TAG, PREFIXSTEP + "after stopRepeating");
                mCapturePreviewThread.quit();
                LogUtils.i(TAG, PREFIXSTEP + "after previewThread quit");
                if (null != mImageReader) {
                    mImageReader.close();
                    mImageReader = null;
                }

            } catch (CameraAccessException e) {
                e.printStackTrace();
                LogUtils.i(TAG, PREFIXSTEP + "stopcapture exception");
            } catch (IllegalStateException e) {
                e.printStackTrace();
                LogUtils.i(TAG, PREFIXSTEP + "stopcapture exception 2");
            }
        }
        LogUtils.i(TAG, PREFIXSTEP + "after stop capture");
        return 0;
    }

    @Override
    public int destroyCapture() {
        Log.i(TAG, PREFIXSTEP + "destroy");
        // The background thread stops first, so messages already queued finish before the session,
        // device and reader are closed. Each close has its own try, so one failure does not skip
        // the rest.
        stopBackgroundThread();
        try {
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
                mCapturePreviewThread.quit();
            }
        } catch (IllegalStateException e) {
            Log.i(TAG, PREFIXSTEP + "captureSession close failed");
        }
        try {
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (IllegalStateException e) {
            Log.i(TAG, PREFIXSTEP + "mCameraDevice close failed");
        }

        try {
            if (null != mImageReader) {
                mImageReader.close();
                mImageReader = null;
            }
        } catch (IllegalStateException e) {
            Log.i(TAG, PREFIXSTEP + "release mImageReader");
        }
        return 0;
    }

    @Override
    public int setPreviewRotation(int deviceRotation) {
        Log.i(TAG, PREFIXSTEP + " rotate preview: r" + deviceRotation);
        return 0;
    }

    @Override
    public int resetCaptureFormat(int width, int height, int frameRate) {
        return 0;
    }

    @Override
    public int openFlashLight(boolean flashLightOn) {
        return 0;
    }
}
