/*
 * Decodes H.264 or HEVC with MediaCodec in asynchronous mode, renders into an OES texture and
 * hands that texture to native code. init allocates a 2 MiB direct input buffer, creates the
 * decoder, registers this object for its callbacks and starts a RunnableQueue whose start hook
 * builds the EGL context, texture and Surface and then configures and starts the decoder. Native
 * code writes a compressed frame into inputBuffer, calls setFrameInfo, then onFrame, which copies
 * it into bufferQueue; onInputBufferAvailable drains that queue into the codec. Each rendered
 * output wakes onFrameAvailable, which latches the image on the queue thread and calls
 * JNIBridge.provideDecodeTexture. uninit stops the queue thread, whose stop hook releases codec
 * and GL objects.
 */
package com.huawei.videoengine.codec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.huawei.videoengine.JNIBridge;
import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.MediaCodecDecoder;
import com.huawei.videoengine.gip.GLUtils;
import com.huawei.videoengine.gles.EglCore;
import com.huawei.videoengine.utils.RunnableQueue;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class MediaCodecDecoderTextureImpl extends MediaCodec.Callback implements MediaCodecDecoder, RunnableQueue.Callback, SurfaceTexture.OnFrameAvailableListener {

    private static String TAG = "hme_engine_java[MCDtex]";

    /**
     * Device model, compared in onRunnableQueueStart to choose model-specific configure options.
     */
    private static final String Model = Build.MODEL;// 型号
    /**
     * Default SurfaceTexture buffer size of 1920x1080, set before the decoder knows the stream
     * size.
     */
    private static final int DEFAULT_WIDTH = 1920;
    private static final int DEFAULT_HEIGHT = 1080;

    /**
     * -1 means no texture exists, before start or after stop.
     */
    private int oesTextureId = -1;
    private SurfaceTexture surfaceTexture = null;
    private Surface decodeSurface = null;
    private EglCore eglCore = null;
    private EGLSurface eglSurface = null;

    private RunnableQueue runnableQueue = null;

    private MediaCodec decoder = null;
    private MediaFormat mediaFormat = null;
    /**
     * 0 selects AVC; any other value selects HEVC.
     */
    private int codecType = 0;

    /**
     * Set on the queue thread once the decoder has started; starting covers the gap from init
     * until then, and onFrame accepts frames while either is true.
     */
    private boolean started = false;

    /**
     * Native code writes each compressed frame here from position 0; onFrame reads inputDataLen
     * bytes and rewinds.
     */
    private ByteBuffer inputBuffer = null;
    private ByteBuffer outputBuffer = null;
    private byte[] tempBuffer = null;
    private long nativeObject = 0;
    private int inputDataLen = 0;
    /**
     * 1 marks a key frame; any other value is a non-key frame.
     */
    private int isKeyFrame = 0;
    private int inputWidth = 0;
    private int inputHeight = 0;
    /**
     * Used both as the frame's presentation time for the codec and as the key into timeStampMap.
     */
    private long renderTime = 0;
    /**
     * When set, the next onFrame returns -100 to ask native code for a key frame and clears it.
     */
    private boolean needKeyFrame = false;
    // Set when the codec reports an error it cannot go on from; init clears it.
    private volatile boolean codecError = false;

    // Filled by the native caller's thread and emptied by the codec's callback thread.
    private Map<Long, Long> timeStampMap = new ConcurrentHashMap<Long, Long>();
    private final LinkedList<Integer> inputList = new LinkedList<>();

    /**
     * Only logs; all resources are made in init and onRunnableQueueStart.
     */
    public MediaCodecDecoderTextureImpl() {
        LogUtils.i(TAG, "new MediaCodec Decoder TextureImpl");
    }

    @Override
    public void onRunnableQueueStart() {
        LogUtils.i(TAG, "EGL start!");
        eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        eglSurface = eglCore.createOffscreenSurface(1, 1);
        eglCore.makeCurrent(eglSurface);

        oesTextureId = GLUtils.createOESTexture();
        // Returning here leaves the decoder unconfigured with started false and starting true, so
        // onFrame keeps queuing frames that the codec never asks for.
        if (oesTextureId < 0) {
            LogUtils.e(TAG, "fail to create OES texture!");
            return;
        }
        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setDefaultBufferSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        decodeSurface = new Surface(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(this);

        // Flag 0 and an untouched format apply to every model not listed below.
        int flag = 0;
        Log.i(TAG, "Model:"+Model);
        if (Model.equalsIgnoreCase("HEGE-550") || Model.equalsIgnoreCase("HEGE-560")) {
            LogUtils.i(TAG, "enable fast-output-mode for hegel");
            flag = MediaCodec.CONFIGURE_FLAG_USE_BLOCK_MODEL;
        }
        if (Model.equalsIgnoreCase("PLAT-760")) {
            mediaFormat.setString("vendor.hisi.fast-output-mode", "true");
            LogUtils.i(TAG, "enable fast-output-mode for plato");
        }

        decoder.configure(mediaFormat, decodeSurface, null, flag);
        decoder.start();
        started = true;
        // Frames queued by onFrame while starting was true are now fed by the codec's input
        // callbacks.
        starting = false;
        needKeyFrame = false;

        // Puts the position back at 0 so the next frame native code writes is read from the start.
        inputBuffer.rewind();
        LogUtils.i(TAG, "EGL start success!");
    }

    @Override
    public void onRunnableQueueStop() {
        started = false;
        // The listener is removed before the surface is released, so no new frame work is posted
        // against released objects. Both are missing when the OES texture could not be made.
        if (null != surfaceTexture) {
            surfaceTexture.setOnFrameAvailableListener(null);
        }
        try {
            // A null decoder throws here, is caught, and is skipped by the null check in finally.
            decoder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A codec in its error state fails stop, and still has to be released.
            if (null != decoder) {
                decoder.release();
            }
        }
        decoder = null;
        if (null != surfaceTexture) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        oesTextureId = -1;
        if (null != decodeSurface) {
            decodeSurface.release();
            decodeSurface = null;
        }
        // eglCore is set in onRunnableQueueStart before any step that can return early, so it
        // exists here once start has run.
        eglCore.releaseSurface(eglSurface);
        eglCore.release();
        eglSurface = null;
        eglCore = null;

        LogUtils.i(TAG, "EGL stop!");
    }

    /**
     * Makes onInputBufferAvailable log only the first input request; init does not reset it.
     */
    private boolean firstIndex = true;

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        runnableQueue.runOnThread(new Runnable() {
            @Override
            public void run() {
                surfaceTexture.updateTexImage();
                // Native code receives the EGL context handle and texture id, the texture holding
                // the newest decoded image.
                JNIBridge.provideDecodeTexture(nativeObject, eglCore.getEglContext().getNativeHandle(), oesTextureId);
            }
        });
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        try{
            FrameInfo frameInfo = bufferQueue.poll();// 取队头
            ByteBuffer inBuffer = codec.getInputBuffer(index);

            if (firstIndex) {
                LogUtils.i(TAG, "first index, frame:" + frameInfo);
                firstIndex = false;
            }

            if (null != frameInfo && null != inBuffer && null != frameInfo.buffer) {
                inBuffer.put(frameInfo.buffer);
                // The frame's renderTime becomes the presentation time, which comes back in
                // onOutputBufferAvailable's BufferInfo.
                codec.queueInputBuffer(index, 0, frameInfo.dateLen, frameInfo.timestamp, 0);
            } else {
                codec.queueInputBuffer(index, 0, 0, 0, 0);
            }

        } catch (IllegalStateException e) {
            LogUtils.e(TAG, "decoder is not ready or stopped!");
        }
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        long timestampOut = info.presentationTimeUs;
        try {
            Long timeStampIn = timeStampMap.get(timestampOut);
            if (null != timeStampIn) {
                timeStampMap.remove(timestampOut);
            } else {
                LogUtils.i(TAG, "no find timestamp " + timestampOut);
            }

            //释放buffer 并渲染
            // Rendering to decodeSurface is what triggers onFrameAvailable.
            decoder.releaseOutputBuffer(index, true);
        } catch (Exception e) {
            LogUtils.e("MediaCodecDecoderImpl", "decode onOutputBufferAvailable failed exception = " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        int w = format.getInteger(MediaFormat.KEY_WIDTH);
        int h = format.getInteger(MediaFormat.KEY_HEIGHT);
        LogUtils.i(TAG, "Decode size changed: " + w + "x" + h);
        JNIBridge.setDecodedSize(nativeObject, w, h);
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        e.printStackTrace();
        if (!e.isTransient()) {
            codecError = true;
        }
    }

    @Override
    public int init(int type, SurfaceView decoderSurfaceView, int maxWidth, int maxHeight, int fps) {
        LogUtils.i("MediaCodecDecoderImpl", "Enter init. width " + maxWidth + "  height " + maxHeight);

        try {
            // 2 * 1024 * 1024 = 2,097,152 bytes, the most one compressed frame can take.
            inputBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);
            outputBuffer = ByteBuffer.allocateDirect(1);
            tempBuffer = new byte[2 * 1024 * 1024];
        } catch (Exception e) {
            LogUtils.e(TAG, "Allocate failed!");
            inputBuffer = null;
            outputBuffer = null;
            tempBuffer = null;
            return -1;
        }
        inputList.clear();
        codecError = false;

        codecType = type;
        if (0 == codecType) {
            mediaFormat = MediaFormat.createVideoFormat(MediaCodecUtils.MimeTypes.VIDEO_AVC, maxWidth, maxHeight);
        } else {
            mediaFormat = MediaFormat.createVideoFormat(MediaCodecUtils.MimeTypes.VIDEO_HEVC, maxWidth, maxHeight);
        }

        // A previous queue thread is stopped and waited for before a new decoder and thread
        // replace them, since its stop releases the decoder.
        if (null != runnableQueue) {
            runnableQueue.stopThread();
            runnableQueue.waiting(1000);
            runnableQueue = null;
        }

        try {
            if (0 == codecType) {
                decoder = MediaCodec.createDecoderByType(MediaCodecUtils.MimeTypes.VIDEO_AVC);
            } else {
                decoder = MediaCodec.createDecoderByType(MediaCodecUtils.MimeTypes.VIDEO_HEVC);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "create decoder exception!");
            e.printStackTrace();
            return -1;
        }

        // setCallback comes before configure, which puts the codec in asynchronous mode.
        decoder.setCallback(this);

        runnableQueue = new RunnableQueue(this);
        runnableQueue.startThread();
        // Set after the queue thread is started so onFrame accepts frames before the codec is
        // running.
        starting = true;

        return 0;
    }

    @Override
    public void uninit() {
        LogUtils.i(TAG, "Decoder uninit");

        if (null != runnableQueue) {
            runnableQueue.stopThread();
            runnableQueue.waiting(1000);
        }

        inputBuffer = null;
        outputBuffer = null;
        tempBuffer = null;

        mediaFormat = null;
        nativeObject = 0;
        inputList.clear();
    }

    /**
     * One compressed frame copied out of inputBuffer; dateLen is its byte count and timestamp its
     * presentation time.
     */
    public class FrameInfo {
        public int dateLen = 0;
        public long timestamp = 0;
        public boolean isKeyframe = false;
        public int width = 0;
        public int height = 0;
        public byte[] buffer = null;
    }

    /**
     * Filled by onFrame and drained by onInputBufferAvailable on the codec's callback thread;
     * LinkedBlockingQueue is thread-safe for this.
     */
    private final LinkedBlockingQueue<FrameInfo> bufferQueue = new LinkedBlockingQueue<>();
    /**
     * Counts bad or failed frames since the last key-frame request.
     */
    private int stateErrorCnt = 0;
    private boolean starting = false;

    @Override
    public void setFrameInfo(int frameSize, long time, int keyFrame, int outWidth, int outHeight) {
        inputDataLen = frameSize;
        renderTime = time;
        isKeyFrame = keyFrame;
        inputWidth = outWidth;
        inputHeight = outHeight;

        long timestampIn = System.currentTimeMillis();
        timeStampMap.put(renderTime, timestampIn);
    }

    @Override
    public void registerNativeObject(long nativeObj) {
        nativeObject = nativeObj;
    }

    @Override
    public int onFrame() {
        if (!started && !starting) {
            LogUtils.i(TAG, "not start!");
            return 0;
        }
        if (codecError) {
            LogUtils.e(TAG, "decoder failed!");
            return -1;
        }

        boolean stateError = false;
        if (inputDataLen <= 0 || 0 == inputWidth || 0 == inputHeight) {
            LogUtils.e(TAG, "input error: data length=" + inputDataLen + "frame size " + inputWidth + "x" + inputHeight);
            stateError = true;
            stateErrorCnt++;
        }

        // For example, the 31st bad input makes the count 31 > 30: the queue is cleared, and that
        // same call returns -100 with the count reset to 0.
        if (stateErrorCnt > 30) {
            LogUtils.i(TAG, "too much error, request key!");
            stateErrorCnt = 0;
            needKeyFrame = true;
            bufferQueue.clear();
        }

        if (1 == isKeyFrame) {//关键帧加入前，清空队列
            LogUtils.i(TAG, "recv keyframe clear buffer!");
            bufferQueue.clear();
        }

        // A key frame has just emptied the queue, so only a non-key frame can reach this branch.
        // With 31 frames waiting, a non-key frame is dropped and a key frame is requested.
        if (bufferQueue.size() > 30) {//超过缓冲队列上限，丢弃数据并请求关键帧
            LogUtils.i(TAG, "too much catch data, skip data!");
            if (1 != isKeyFrame) {
                needKeyFrame = true;
                stateError = true;
            }
        }

        // Checked before stateError, so a key-frame request wins even when the current input is
        // bad.
        if (needKeyFrame) {
            stateErrorCnt = 0;
            needKeyFrame = false;
            LogUtils.i(TAG, "request keyframe!");
            return -100;
        }

        if (stateError) {
            return -1;
        }

        try {
            FrameInfo item = new FrameInfo();
            item.width = inputWidth;
            item.height = inputHeight;
            item.isKeyframe = (1 == isKeyFrame);
            item.timestamp = renderTime;
            item.dateLen = inputDataLen;
            // If inputDataLen is more than the buffer holds, get throws BufferUnderflowException,
            // which is counted as an error and the frame is dropped.
            item.buffer = new byte[inputDataLen];

            inputBuffer.get(item.buffer);
            inputBuffer.rewind();
            bufferQueue.add(item);
        } catch (Exception e) {
            stateErrorCnt++;
            e.printStackTrace();
            LogUtils.e(TAG, "Fail to add data to queue!");
        }
        return 0;
    }

    @Override
    public int setDisplayMode(int displayMode) {
        return 0;
    }

    @Override
    public int setDisplayOrientation(int degrees) {
        return 0;
    }

    @Override
    public int setDisplayMirror(int mirror_horz, int mirror_vert) {
        return 0;
    }

    @Override
    public int setRenderScaleRate(float rate, float dx, float dy) {
        return 0;
    }

    @Override
    public ByteBuffer getInputBuffer() {
        return inputBuffer;
    }

    @Override
    public ByteBuffer getOutputBuffer() {
        return outputBuffer;
    }
}
