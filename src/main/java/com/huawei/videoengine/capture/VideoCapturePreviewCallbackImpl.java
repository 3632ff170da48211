/*
 * Captures camera preview frames through the legacy Camera API into three reusable callback
 * buffers and hands each full-size frame to native code through JNIBridge. When beauty is on,
 * frames go to GLBeautyProcessNv21ToNv21 first, and its output callback forwards the result.
 * startCapture picks the preview size, format, frame rate and focus, then registers for the local
 * renderer surface. surfaceCreated installs the buffers and display, and surfaceChanged starts the
 * preview. stopCapture stops the preview and drops the callbacks, and destroyCapture also releases
 * the camera and clears all state. The capture methods and the camera and surface callbacks hold
 * the shared captureSysLock while they touch the camera, the flags and the buffers.
 */
package com.huawei.videoengine.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.huawei.videoengine.CaptureCapabilityAndroid;
import com.huawei.videoengine.JNIBridge;
import com.huawei.videoengine.LogFile;
import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.ViERenderer;
import com.huawei.videoengine.VideoCapture;
import com.huawei.videoengine.VideoCaptureDeviceInfo;
import com.huawei.videoengine.gip.GLBeautyProcessNv21ToNv21;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of Video capture that acquires the preview frame data through the camera preview callback
 * with callback buffers.
 */
public class VideoCapturePreviewCallbackImpl extends VideoCaptureBase implements VideoCapture, Camera.PreviewCallback,
        SurfaceHolder.Callback ,GLBeautyProcessNv21ToNv21.OutputCallback {
    private static String TAG = "hme_engine_java[Cam]";
	private static final String java_version="LOG-iMedia Video BUSINESS 1.2.3.B010";
    /**
     * Read by setPreviewRotation for its front camera type, and cleared by freeResource.
     */
    private VideoCaptureDeviceInfo.AndroidVideoCaptureDevice currentDevice = null;
    // size and image quality
    protected CaptureCapabilityAndroid currentCapability = null;
    
    /**
     * Filled by PixelFormat.getPixelFormatInfo in the constructor and again in checkFormatBits;
     * its bitsPerPixel sizes both expectedFrameSize and the callback buffers.
     */
    PixelFormat  pixelFormat=null;
    /**
     * Default preview format, and the fallback when a requested format is unsupported or unknown.
     */
    private int PIXEL_FORMAT = ImageFormat.NV21 ;
    /**
     * Set in the constructor and cleared by destroyCapture; the surface callbacks touch the camera
     * only while it is true.
     */
    private boolean captureSystemRunFlag=false;
    /**
     * Byte length a preview frame must have to be delivered; onPreviewFrame drops every other
     * length.
     */
    protected int expectedFrameSize=0;
    /**
     * Format chosen by startCapture, which passes it as the format argument of its direct
     * surfaceChanged call.
     */
    private int config_PIXEL_FORMAT=PIXEL_FORMAT;

    /**
     * Passed to JNIBridge.provideCameraFrame as the format of frames that skip the beauty
     * processor.
     */
    private int outputPixelForamt = 12;

    /**
     * Set by surfaceCreated once buffers and display are installed; cleared by startCapture and by
     * a successful startPreview in surfaceChanged. While it is true, surfaceCreated does nothing.
     */
    private boolean isStartPreviewFlag=false;

    private static int LOGLEVEL = Log.VERBOSE;
    /**
     * LOGLEVEL equals Log.VERBOSE, so VERBOSE is false and the per-frame logs in onPreviewFrame
     * stay off unless LOGLEVEL is raised.
     */
    private static boolean VERBOSE	= LOGLEVEL > Log.VERBOSE;
    private static boolean DEBUG	= LOGLEVEL > 1;

    /**
     * Holder from ViERenderer.getLocalRenderer, to which this object adds itself as surface
     * callback.
     */
    private SurfaceHolder localPreview = null;
    
    /**
     * Set once the buffers are handed to the camera; onPreviewFrame then gives each delivered
     * buffer back with addCallbackBuffer so the camera has an array to fill.
     */
    private  boolean ownsBuffers=false;
    /**
     * The camera fills these buffers in turn, and a buffer is queued again only after its frame
     * has been passed on.
     */
    private final static int numCaptureBuffers = 3;
    /**
     * Size of the buffers last allocated; addCallbackBuffersForCamera allocates new arrays only
     * when the requested size differs, and freeResource resets it to 0.
     */
    private int capMemorySize=0;
    private byte[]  g_buffer1;
    private byte[]  g_buffer2;  
    private byte[]  g_buffer3;
    
    /**
     * Chooses whether onPreviewFrame sends frames through beautyProcess; onOutputBeautifiedFrame
     * forwards output only while it is true.
     */
    protected boolean enablePreProcess = false;
    /**
     * Created by startCapture or enableBeauty, and stopped and set to null by stopCapture or by
     * disabling beauty.
     */
    protected GLBeautyProcessNv21ToNv21 beautyProcess = null;


    /**
     * fill in the context, camera, camera ID information, create and get the corresponding resources
     * @param in_captureID id of video capture system
     * @param in_nativeContext native context of the video capture device
     * @param in_camera Camera API
     * @param in_currentDevice  Camera device name and other camera related information 
     */
    public VideoCapturePreviewCallbackImpl(int in_captureID, long in_nativeContext,  Camera in_camera, VideoCaptureDeviceInfo.AndroidVideoCaptureDevice in_currentDevice ) 
	{
        LogUtils.i(TAG, "enter VideoCapturePreviewCallbackImpl!"+" java version:"+java_version);
        
        // Fields are set under the lock shared with the camera and surface callbacks.
        captureSysLock.lock();
        try
        {       
            currentCapability = new CaptureCapabilityAndroid();
            
            pixelFormat = new PixelFormat();
            captureID = in_captureID;
            nativeContext=in_nativeContext;
            camera = in_camera;
            currentDevice = in_currentDevice;
            
            // A bitsPerPixel of -1 marks the format as unknown; the constructor only logs that and
            // still marks the system as running.
            PixelFormat.getPixelFormatInfo(PIXEL_FORMAT, pixelFormat);
            
            captureSystemRunFlag=true;

            if(pixelFormat.bitsPerPixel==-1)
            {
                LogUtils.e(TAG, "VideoCapturePreviewCallbackImpl fail! not support format:"+PIXEL_FORMAT);
            }
        } 
        finally 
        {
            captureSysLock.unlock();
        }       
        LogUtils.i(TAG, "VideoCapturePreviewCallbackImpl.java! leave VideoCapturePreviewCallbackImpl!");
    }

    /**
     *  Initialize the video capture system, no operation here 
     */
	public int initCapture(int i_index, Context appContext){
		return 0;
	}
	
	/**
	 * Configures the camera for capturing; the preview is started once the local preview surface is available.
	 */
    public int startCapture(int width, int height, int maxFPS, int conDefPicFormat)
    {
    	LogUtils.i(TAG, "StartCapture "
                + width + "x" + height + "@" + maxFPS+" previewImageType:"+conDefPicFormat );
        try {
			captureSysLock.lock();

			// The processor is made and sized on every start, even with beauty off, so a later
			// enableBeauty(true) reuses this instance and only enables and starts it.
			if( beautyProcess == null ){
				beautyProcess = new GLBeautyProcessNv21ToNv21() ;
			}
			beautyProcess.setOutputCallback(this);
			beautyProcess.configureOutputSize(width, height);
			if( enablePreProcess ) {
				beautyProcess.enableBeauty(true);
				beautyProcess.start();
			}
            try {
                if (camera == null) {
                    LogUtils.e(TAG, "Camera not initialized camera" + captureID);
                    return -1;
                }

                if(null == currentCapability){
                    LogUtils.e(TAG, "null == currentCapability in StartCapture!");
                    return -1;
                }

                // Stored before the format checks; setPreviewCallback and enableBeauty read these
                // sizes later.
                currentCapability.width = width;
                currentCapability.height = height;
                currentCapability.maxFPS = maxFPS;

                List<Integer> previewFormatsList = camera.getParameters().getSupportedPreviewFormats();
                int previewFormatsNum = previewFormatsList.size();

                if (previewFormatsNum <= 0)
                {
                    LogUtils.e(TAG, "StartCapture: suport format num: "+previewFormatsNum+"is invalid");
                    return -1;
                }
                // The requested format is checked against the camera list first, then
                // checkFormatBits makes sure PixelFormat knows it, falling back to NV21.
                int currentPicFormat = checkLocalSupportedFormat(conDefPicFormat, previewFormatsList);
                {
                    LogUtils.i(TAG,"StartCapture: current format:"+currentPicFormat);
                }

                currentPicFormat = checkFormatBits(currentPicFormat);
                // 0 means neither the chosen format nor NV21 is usable.
                if(currentPicFormat == 0)
                    return -1;

                Camera.Parameters parameters = camera.getParameters();
                if (null == parameters) {
                    LogUtils.e(TAG, "start capture! null == parameters!");
                    return -1;
                }
                parameters.setPreviewSize(currentCapability.width, currentCapability.height);

                parameters.setPreviewFormat(currentPicFormat);

                // Used only when the camera reports no frame rate ranges.
                Integer configFps = checkSupportedFps(maxFPS, parameters);

                // Camera fps ranges are in frames per second times 1000, so a maxFPS of 15 becomes
                // 15000.
                int TargetFps = maxFPS * 1000;
                List<int[]> fpsRangs = parameters.getSupportedPreviewFpsRange();
                if (null != fpsRangs) {
                    MatchPreviewFpsRange matchPreviewFpsRange = new MatchPreviewFpsRange(TargetFps, fpsRangs).invoke();
                    // When no range holds the target, the camera keeps the range it has.
                    if (matchPreviewFpsRange.getMaxFps() != 0) {
                        parameters.setPreviewFpsRange(matchPreviewFpsRange.getMinFps(), matchPreviewFpsRange.getMaxFps());
                    }
                }
                else {
                    // checkSupportedFps gives -1 when the supported rates are unknown, and the
                    // rate is then left as the camera has it.
                    if (configFps > 0) {
                        LogUtils.i(TAG, "configFps:" + configFps + ", InputFrameFps:" + TargetFps);
                        parameters.setPreviewFrameRate(configFps);
                    }
                    else {
                        LogUtils.i(TAG, "configFps <= 0");
                    }
                }

                // Only edits parameters; setParameters below applies the focus mode with the rest.
                setFocusMode(parameters);

                {
                    int bitsPerPixel = pixelFormat.bitsPerPixel;
                    LogUtils.i(TAG, "StartCapture! PIXEL_FORMAT:"+PIXEL_FORMAT+" Config PicFormat: "+conDefPicFormat+
                            "current PicFormat:"+currentPicFormat+" pixelFormat.bitsPerPixel:"+bitsPerPixel);
                }
                // Take the effect of the set 
                camera.setParameters(parameters);              
                // Get the preview display; the surface callbacks start the preview once the surface is ready
                localPreview = ViERenderer.getLocalRenderer();                
                if(localPreview != null)
                    localPreview.addCallback(this);
                else
                    LogUtils.e(TAG, "localPreview null!!");

                // Calculate the expected frame size
                int bufSize = width * height * pixelFormat.bitsPerPixel / 8;

                // Cleared so the next surfaceCreated registers buffers and the display for the new
                // settings. The preview itself is started from the surface callbacks.
                isStartPreviewFlag=false;
                expectedFrameSize = bufSize;
                config_PIXEL_FORMAT = currentPicFormat;
                // addCallback reports nothing for a surface that already exists, as on a start
                // after stopCapture, so the callbacks are called here for such a surface.
                if (localPreview != null && localPreview.getSurface() != null
                        && localPreview.getSurface().isValid()) {
                    // Both calls take captureSysLock again on this thread while startCapture still
                    // holds it.
                    surfaceCreated(localPreview);
                    surfaceChanged(localPreview, config_PIXEL_FORMAT, width, height);
                }
            }
            finally
            {
                captureSysLock.unlock();
            }
        }
        catch (RuntimeException e) {
        	throw e;
        }
        catch (Exception ex) {
			LogUtils.e(TAG, "Failed to start camera");
            return -2;
        }
    	LogUtils.i(TAG, "StartCapture success!");
        return 0;
    }
    
    /**
     * Shut preview data monitor of camera 
     */
    public int stopCapture() 
    {
        LogUtils.i(TAG, "Enter java StopCapture! isRunning:"+isRunning);

        captureSysLock.lock();
        try {
        	// The processor is dropped on every stop, so the next startCapture creates a fresh
        	// one.
        	if (beautyProcess != null) {
        		beautyProcess.stop();
        		beautyProcess = null ;
        	}
            // A running preview is stopped with the flash off, and the frame callback is cleared
            // before the surface callback is removed.
            if (camera != null && isRunning == true) {
            	try {
                    openFlashLight(false);
                    camera.stopPreview();

                    isRunning = false;

                    // setPreviewCallbackWithBuffer exists from API level 8, so older levels clear
                    // the plain callback instead.
                    if(Build.VERSION.SDK_INT >7 ){
        				camera.setPreviewCallbackWithBuffer(null); 
        			} else{
        				camera.setPreviewCallback(null);
        			}
                	// Without this, a later surface event could set up and start the preview again
                	// after the stop.
                	if (localPreview != null){
                   localPreview.removeCallback(this);
                	}
                }
				catch (RuntimeException e) 
				{
				    throw e;
				}
				catch (Exception ex) 
				{
					LogUtils.e(TAG, "Failed to stop camera");

	                return -1;
				}
            } else {
                // With no running preview, only the surface callback is removed; a null camera
                // fails with -1.
                if (camera == null) {
                	LogUtils.e(TAG, "camera==null or camera flag not true in StopCapture! flag: "+isRunning);
                    
                    return -1;
                }
                try {
            	if (localPreview != null){
               localPreview.removeCallback(this);
            	}
                }
            	catch (Exception ex) {
					LogUtils.e(TAG, "Failed to removeCallback!");

					return -1;
				} 
            }
        } 
        catch(RuntimeException e)  
        {
    		LogUtils.e(TAG, "stop camera RuntimeException");
    		
            throw e;        	
        }
        catch(Exception ex)  
        {
            LogUtils.e(TAG, "Failed to stop camera");
            Log.e(TAG, "Message" + ex.getMessage());
        } 
        finally
        {
        	captureSysLock.unlock();
        }       

    	LogUtils.i(TAG, "leave java StopCapture! isRunning:"+isRunning);
        return 0;
    }
    /**
     * destroy real-time video acquisition system
     */
    public int destroyCapture() 
    {
    	LogUtils.i(TAG, "enter destroyCapture!");
        captureSysLock.lock();

        try {
        	LogUtils.i(TAG, "CaptureSystemRunFlag:"+captureSystemRunFlag
                    +" isRunningFlag:"+isRunning);

            // Only the first destroy stops and releases the camera; a repeat call skips straight
            // to freeResource.
            if(true == captureSystemRunFlag)
            {  
            	// Also drops the surface callback and the beauty processor of a start whose
            	// preview never ran.
            	stopCapture();
            	
                try {
                	LogUtils.d(TAG, "before camera.release");

                	if(camera != null){

	                    camera.release();
	                    camera = null ; 
	            		nativeContext = 0 ;
                	}
                	else{
                        LogUtils.d(TAG, "camera already free!");
                	}
                	LogUtils.d(TAG, "after camera.release");
                }
        		catch (RuntimeException e) 
        		{
				    throw e;
        		}
				catch (Exception ex) 
        		{
        			LogUtils.e(TAG, "Failed to delete camera android!");

        			// Cleared even on failure, so the surface callbacks stop touching the camera.
        			captureSystemRunFlag = false;

        			return -1;
        		}
            	captureSystemRunFlag = false;
            }
            // Skipped only when the release threw a checked exception.
            freeResource();
        } 
        finally 
        {
			 captureSysLock.unlock();
        } 

 		LogUtils.i(TAG, "leave destroyCapture!");
        
        return 0;
    }

	
	public int resetCaptureFormat(int width, int height, int maxFPS)
	{
		return 0;
	}
	/**
	 * stopCapture calls this with false before stopping the preview.
	 */
	public int openFlashLight(boolean eableFlag) 
	{ 
		return controlFlashLight(eableFlag);
	}

	/**
	 * set camera frame rotation
	 */
    public int setPreviewRotation(int rotation) 
    {  
    	LogUtils.i(TAG, "SetPreviewRotation start, rotation="+rotation);

        {
            captureSysLock.lock();
        	try
        	{
                if (camera == null) 
                { 	        		
                    LogUtils.e(TAG, "Camera not initialized in SetPreviewRotation!"); 
                    
                    return -1;
                }
                
                int displayRotation = rotation;

			  	// Front cameras of this type get the mirrored angle, e.g. 90 becomes (360-90)%360
			  	// = 270; the two listed models add 180, so 90 gives (360-90+180)%360 = 90. Other
			  	// cameras use the rotation as given.
			  	if(currentDevice.frontCameraType == VideoCaptureDeviceInfo.FrontFacingCameraType.Android23){
			  		if(model.equals("GT-I9001")||model.equals("LG-E730"))	{
			  			displayRotation = (360 - rotation + 180)%360;
					}
			  		else{
                        displayRotation = (360 - rotation)%360;
			  		}
                } 
                                    
                if (LogFile.isOpenLogcat()) Log.i(TAG, "SetPreviewRotation 3");

				camera.setDisplayOrientation(displayRotation);	
        	}
        	catch (Exception e)
        	{ 
            	if(LogFile.isOpenLogcat())Log.e(TAG, "Failed in setPreviewCallback!");
				if(LogFile.isOpenLogcat()){
    				Log.e(TAG, "Message" + e.getMessage());
    			}
				return -1;
        	}
        	finally
        	{
                captureSysLock.unlock();
        	}
        }  
        LogUtils.i(TAG, "SetPreviewRotation end, rotation="+rotation);
        return 0;
    }//End SetPreviewRotation

	public int enableBeauty(boolean enable) {
		LogUtils.i(TAG, "enable beauty: "+enable);

		captureSysLock.lock();
		try{
			// Disabling stops and drops the processor. Enabling makes one sized to
			// currentCapability if none exists, then enables and starts it.
			enablePreProcess = enable ;
			if (beautyProcess != null){
				if( enablePreProcess == false ){
					beautyProcess.stop() ;
					beautyProcess = null ;
				}
			}
			if( enablePreProcess == true){
				if( beautyProcess == null ){
					beautyProcess = new GLBeautyProcessNv21ToNv21() ;
					beautyProcess.setOutputCallback(this);
					beautyProcess.configureOutputSize(currentCapability.width, currentCapability.height);
				}
				beautyProcess.enableBeauty(true) ;
				beautyProcess.start();
			}
		}
		finally {
			captureSysLock.unlock();
		}
		return 0;

	}
       
    // Video capture
    public void onPreviewFrame(byte[] data, Camera camera) 
    {
    	// The lock is held through the JNI or beauty call, so stopCapture and destroyCapture wait
    	// for the frame in progress.
    	captureSysLock.lock();
    	
    	try
    	{
    		// A frame that arrives while the surface is invalid returns here, before its buffer is
    		// queued again with addCallbackBuffer.
    		if(null != localPreview)
    		{
	    		Surface localSurface = localPreview.getSurface();
	    		if(!localSurface.isValid())
	    		{
	    			LogUtils.d(TAG, "Invalid preview surface!");
	    			return;
	    		}
    		}

            if(VERBOSE) LogUtils.d(TAG, "preview frame length "+data.length+" nativeContext="+nativeContext);
		
            // isRunning turns false in stopCapture, so frames still arriving after the stop are
            // dropped.
            if(false == isRunning || null == data || null == camera)
            {
            	return;
            }
            try
            {
            	// Only whole frames pass, e.g. 460800 bytes for 640x480 NV21. A buffer of any
            	// other length is logged and is not queued again.
            	if(data.length == expectedFrameSize)
        		{
        			// The beauty path returns its result through onOutputBeautifiedFrame;
        			// otherwise the raw frame goes straight to native code with outputPixelForamt.
        			if( enablePreProcess && beautyProcess != null ){
        				beautyProcess.processNV21(data,data.length);
        			}else{
            			JNIBridge.provideCameraFrame(data, expectedFrameSize, outputPixelForamt, nativeContext);
        			}
            		if(VERBOSE) LogUtils.d(TAG, "frame delivered");

            		// The camera fills this same array again, so the callee must be done with data
            		// when the call returns.
            		if (ownsBuffers) 
            			camera.addCallbackBuffer(data);
        		}
            	else
            	{
            		LogUtils.d(TAG, "err! frame delivered "
                            +" length "+data.length+" expectedFrameSize="+expectedFrameSize);
            	}
            }
            catch (RuntimeException e) {
            	throw e;
            }           
            catch (Exception ex) {
            	LogUtils.e(TAG, "Failed in onPreviewFrame!");
            }
    	}
    	finally {
    		captureSysLock.unlock();
    	}
    }   
    
    // Starts the camera preview once the preview surface has been changed
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
    	captureSysLock.lock();
    	try
    	{
	        LogUtils.i(TAG, "enter surfaceChanged, format="+format+", " +
	                "widht="+width+", height="+height);
	        LogUtils.i(TAG, "isStartPreviewFlag:"+isStartPreviewFlag+" CaptureSystemRunFlag:"+captureSystemRunFlag);
	    	// The preview starts only while the system is alive, the camera exists and no preview
	    	// runs. The format, width and height arguments are only logged.
	    	if(captureSystemRunFlag == true)
	    	{
	        	try {
	        		if(camera != null)  
	        		{
	        			if(isRunning == false)
	        			{
	                        LogUtils.i(TAG, "before start preview in surfaceChanged!");
	        				camera.startPreview();
	                        LogUtils.i(TAG, "after  start preview in surfaceChanged!");

	        				// Lets onPreviewFrame deliver frames, and clearing isStartPreviewFlag
	        				// lets the next surfaceCreated install buffers and display again.
	        				isRunning = true;

	        				isStartPreviewFlag = false;
	        			}
	        		}
	        		else
	        		{
	        			LogUtils.i(TAG, "capture has destory in surfaceChanged!");
	        		}
	            	
	    		} catch (Exception e) {
	    			LogUtils.e(TAG, "startPreview Failed in surfaceChanged!");
	    			if(LogFile.isOpenLogcat()){
	    				Log.e(TAG, "Message" + e.getMessage());
	    			}

	    			return;
	    		}
	    	}
	    	else
	    	{
	    	    LogUtils.i(TAG, "capture system had destroy in surfaceChanged!");
	    	}
    	}
    	finally
    	{
    		captureSysLock.unlock();
    	}
   	    LogUtils.i(TAG, "leave surfaceChanged");
    }
    
    
    public void surfaceCreated(SurfaceHolder holder){
    	captureSysLock.lock();

    	try {
            LogUtils.i(TAG, "enter surfaceCreated! "
                    + "isRunning:"+isRunning+" isStartPreviewFlag:"+isStartPreviewFlag
                    +" holder:"+holder);

        	// Setup runs once per start cycle, until surfaceChanged or startCapture clears
        	// isStartPreviewFlag.
        	if(captureSystemRunFlag == true&&isStartPreviewFlag==false)
        	{
        		if(camera != null) 
        		{
            		// A running preview is stopped before its buffers and display are replaced;
            		// surfaceChanged starts it again.
            		if(isRunning == true)
            		{
                		camera.stopPreview();
                		
                		isRunning = false;
                		
                		LogUtils.i(TAG, "stop preview!");
            		}
            		
            		isStartPreviewFlag = true;
            		
            		// Buffers and callback are installed before the display, and the preview
            		// starts only in surfaceChanged.
            		setPreviewCallback();
					camera.setPreviewDisplay(holder);
                    LogUtils.i(TAG, "setPreviewDisplay ok!");
        		}
        	}
        	else if(isStartPreviewFlag == true)
        	{
        		LogUtils.i(TAG, "now is starting preview, can't repeat start preview!");
        	}
        	else {
        		LogUtils.e(TAG, "camera has destroyed in surfaceCreated");
        	}
    	}catch (Throwable ex) 
    	{
            LogUtils.e(TAG, "Exception in surfaceCreated()");
            return;
		} finally{
	    	captureSysLock.unlock();
		}      	
        try {
			// Pauses 20 ms after the lock is released here. When startCapture made the call, its
			// own hold on captureSysLock still lasts through the pause.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// ignored
		}
        LogUtils.i(TAG, "leave surfaceCreated! ");
    }
   
    /**
     * Only logs; the preview keeps running until stopCapture.
     */
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
    	LogUtils.i(TAG, "surfaceDestroyed!"
                + " surface:"+this+" holder:"+holder);

    }

    /**
     * The local monitoring the preview frame data: allocates the frame data buffers, adds them to the Camera
     * and registers this object as the preview callback with buffer
     */
    private void setPreviewCallback() 
    {
    	LogUtils.i(TAG, "setPreviewCallback, sdk version:"+Build.VERSION.SDK_INT);
    	try
    	{
            if (camera == null) 
            {
            	LogUtils.e(TAG, String.format(Locale.US,"Camera not initialized in setPreviewCallback!"));
                
                return;
            }

            // Same formula as expectedFrameSize in startCapture, so each buffer holds exactly one
            // frame.
            int bufSize = currentCapability.width * currentCapability.height * pixelFormat.bitsPerPixel / 8;
            addCallbackBuffersForCamera(bufSize);
            // Updated after the buffers are added, so the size check inside compares against the
            // previous allocation.
            capMemorySize = bufSize;            
            ownsBuffers=true;
		
	        // From here the camera delivers frames only into the queued buffers.
	        camera.setPreviewCallbackWithBuffer(this);        
    	}
    	catch (Exception ex) 
    	{
        	LogUtils.e(TAG, "Failed in setPreviewCallback!");
                
        	if(LogFile.isOpenLogcat()){
        		Log.e(TAG, "Message" + ex.getMessage());
        	} 
        }  	
    }
    
    /**
     * Add buffers to the Camera for frame data acquisition; the buffers are reallocated only when the frame size changed
     * @param bufSize Frame data size
     */
    private void addCallbackBuffersForCamera(int bufSize){
	  	  byte[]  buffer = null;
	  	  // Indices 0 to 2 map to the three arrays; the default case serves index 2.
	  	  for (int i = 0; i < numCaptureBuffers; i++) {
				switch (i) {
				case 0:
					// E.g. the first start with 460800 bytes finds capMemorySize 0 and allocates
					// all three; a later start at the same size queues the same arrays again.
					if (capMemorySize != bufSize) {
						g_buffer1 = new byte[bufSize];
					}
					buffer = g_buffer1;
					break;
				case 1:
					if (capMemorySize != bufSize) {
						g_buffer2 = new byte[bufSize];
					}
					buffer = g_buffer2;
					break;
				default:
					if (capMemorySize != bufSize) {
						g_buffer3 = new byte[bufSize];
					}
					buffer = g_buffer3;
					break;

				}
	
				// With a bufSize of 0 and no earlier allocation, capMemorySize is also 0, so
				// nothing is allocated and the null arrays are skipped with a log.
				if (null == buffer)
				{
					LogUtils.e(TAG, "null == buffer in local setPreviewCallback!");
				}
				else
				{
					LogUtils.d(TAG, "start malloc buf! bufSize: "+bufSize+" i: "+i);
					camera.addCallbackBuffer(buffer);
					buffer = null;
				}
			}
	   }
	

    /**
     * Called by destroyCapture; afterwards startCapture returns -1 because the camera is null, and
     * capMemorySize 0 forces new buffers.
     */
    private void freeResource()
    {
    	currentCapability = null;
    	localPreview = null ;

    	captureID = 0 ;  
    	nativeContext = 0;

    	currentDevice = null;

    	pixelFormat = null;

    	camera = null;

    	g_buffer1=null;
    	g_buffer2 = null ;  
    	g_buffer3 = null  ;
    	
    	capMemorySize   = 0  ;
    }
    
    
    /**
     * Set the focus on the Camera's autofocus mode
     */
    private void setFocusMode(Camera.Parameters parameters)
    {
		// Continuous-picture focus is set only from API level 14, and never for the excluded
		// model.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{		
			if(!model.equals("Full Android on exynos4412"))
    		{
				String focusMode = parameters.getFocusMode();
				// When the current mode is already continuous-picture, nothing is changed.
				if(focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				{
					LogUtils.d(TAG, "Default mode is continuous-picture!");
					return;
				}
				
	        	List<String> focesModeList = parameters.getSupportedFocusModes();	    	
	            
    	        Iterator<String> it = focesModeList.iterator(); 
    	        
    	        // The first continuous-picture entry in the supported list is set; otherwise the
    	        // mode stays as it was.
    	        for(; it.hasNext();) 
    	        { 
    	        	String tempValue = it.next(); 
    	        	
    	        	LogUtils.e(TAG, "focesMode:"+tempValue);    	        			
    	        	
    	        	if(tempValue.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
    	        	{
    	        		LogUtils.i(TAG, "Support continuous-picture mode!");
    	        		
    	        		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    	        		
    	        		return;
    	        	}
    	        }
    		}
		}
    }    
    
    /**
    * Check camera supports the frame rate
    * @param iFps :Frame rate
    * @return The supported frame rate closest to iFps, or -1 if the supported frame rates are unknown
    */
    private Integer checkSupportedFps(int iFps, Camera.Parameters parameters)
    {
    	// An exact match wins. Otherwise the closest rate wins, and ties keep the earlier one,
    	// e.g. 24 with [15, 30] first takes 15 (off by 9), then 30 (off by 6). An empty list
    	// returns iFps itself.
    	Integer configFps = iFps;
    	Integer durFps = 0;

    	List<Integer> fpsList = parameters.getSupportedPreviewFrameRates();
    	
    	if(null == fpsList)
    	{
    		return -1;
    	}
    	
    	Iterator<Integer> fpsIt = fpsList.iterator();  
    	
		for(; fpsIt.hasNext();) 
		{   	
			Integer tempFps = fpsIt.next();
			
			if(iFps == tempFps)
			{
				configFps = iFps;
				break;
			}
			
			Integer curDif = Math.abs(iFps - tempFps);
	    	
	    	if(0 == durFps)
	    	{
	    		durFps = curDif;
	    		configFps = tempFps;
	    	}
	    	
	    	if(durFps > curDif)
	    	{
	    		durFps = curDif;
	    		configFps = tempFps;
	    	}
        }
		
		return configFps;
    }
    
	/**
	 * Holds a target and the camera ranges; invoke must run before the getters, which otherwise
	 * return 0.
	 */
	private static class MatchPreviewFpsRange {
		private int inputFrameFps;
		private List<int[]> fpsRangs;
		private  int minFps;
		private int maxFps;

		public MatchPreviewFpsRange(int inputFrameFps, List<int[]> fpsRangs) {
			this.inputFrameFps = inputFrameFps;
			this.fpsRangs = fpsRangs;
		}

		public int getMinFps() {
			return minFps;
		}

		public int getMaxFps() {
			return maxFps;
		}

		/**
		 * Picks the range containing the target that has the highest lower bound, and ties keep
		 * the earlier range. For a target of 30000 with ranges [15000,30000] and [30000,30000],
		 * the second wins with a difference of 0. If no range contains the target, both bounds
		 * stay 0 and startCapture sets no range.
		 */
		public MatchPreviewFpsRange invoke() {

            minFps = 0;
            maxFps = 0;
            // A range whose lower bound lies 30000 or more below the target is never chosen, e.g.
            // target 60000 with [15000, 60000] gives 45000 and is passed over.
            int minDiff = 30 * 1000;
            for (int i = 0; i < fpsRangs.size(); i++) {
                int[] fpsRange = fpsRangs.get(i);
                // Index 0 is the range minimum and index 1 its maximum, both inclusive.
                if (inputFrameFps >= fpsRange[0] && inputFrameFps <= fpsRange[1]) {
                    if ((inputFrameFps - fpsRange[0]) < minDiff) {
                        minDiff = inputFrameFps - fpsRange[0];
                        minFps = fpsRange[0];
                        maxFps = fpsRange[1];
                    }
                }
            }

			return this;
		}
	}

    /**
     * Check if the pixel format is known, falling back to NV21 otherwise
     * @param currentPicFormat :Pixel format
     * @return The usable pixel format, or 0 if neither it nor NV21 is supported
     */
    private int checkFormatBits(int currentPicFormat)
    {
    	 // This fills pixelFormat as a side effect, and a bitsPerPixel of -1 means the format is
    	 // unknown to PixelFormat, which throws for such a format.
    	 try {
    		 PixelFormat.getPixelFormatInfo(currentPicFormat,pixelFormat);
    	 } catch (IllegalArgumentException e) {
    		 // An exception is treated like a -1 bitsPerPixel.
    		 pixelFormat.bitsPerPixel = -1;
    	 }

    	 if(pixelFormat.bitsPerPixel == -1){
    		 LogUtils.i(TAG, "start capture! not support format:"+currentPicFormat);
    		 // E.g. a format unknown to PixelFormat falls back to NV21, and pixelFormat is
    		 // refilled for NV21.
    		 currentPicFormat = PIXEL_FORMAT;//ImageFormat.NV21
    		 PixelFormat.getPixelFormatInfo(currentPicFormat,pixelFormat);
             if(pixelFormat.bitsPerPixel==-1)
             {
            	 LogUtils.e(TAG, "start capture! not support format:NV21");
            	 return 0;
             }
    	 }
    	 
    	 return currentPicFormat;
    }
    
    /**
     * The first pass looks for the requested format. If it is missing, the second pass looks for
     * NV21 and notes the last listed format, e.g. a list [A, B] without NV21 gives B. With an
     * empty list, NV21 is returned.
     */
    private int checkLocalSupportedFormat(int conDefPicFormat, List<Integer> previewFormatsList){
        int  currentPicFormat = conDefPicFormat;
        int  previewFormatsNum = previewFormatsList.size();
        int  defaultPicFormat;
        boolean isSupported    = false;
        
        Iterator<Integer> picFormatIt = null;
        
        LogUtils.d(TAG, "checkLocalSupportedFormat: support format num:"+previewFormatsNum);
        picFormatIt = previewFormatsList.iterator();
        for(;picFormatIt.hasNext();){
            Integer tmpValue = picFormatIt.next();
            LogUtils.d(TAG, "checkLocalSupportedFormat: suport format:"+tmpValue);
            
            if(tmpValue == conDefPicFormat)
            {
                isSupported = true;
            }//End if
        }//End for

        if(isSupported == false)
        {
            LogUtils.e(TAG, "checkLocalSupportedFormat: not support config format: "+currentPicFormat);
            currentPicFormat  = PIXEL_FORMAT;
            // falls back to the last listed format if the default one is not supported either
            defaultPicFormat  = currentPicFormat;

            picFormatIt = previewFormatsList.iterator();
            for(;picFormatIt.hasNext();){
                Integer tmpValue = picFormatIt.next();
                LogUtils.d(TAG, "checkLocalSupportedFormat: suport format:"+tmpValue);

                if(tmpValue == currentPicFormat)
                {
                    isSupported = true;
                }//End if
                defaultPicFormat = tmpValue;
            }//End for

            if(isSupported == false){
                LogUtils.e(TAG, 
                        "checkLocalSupportedFormat: not support default format: "+currentPicFormat);
                currentPicFormat  = defaultPicFormat;
            }//End if
        }//End if

        return currentPicFormat;
    }

	@Override
	public void onOutputBeautifiedFrame(byte[] data, int size, int outputType) {
		captureSysLock.lock();
		try {
			if (enablePreProcess && isRunning) {
				JNIBridge.provideCameraFrame(data, size, outputType, nativeContext);
			}
		} finally {
			captureSysLock.unlock();
		}
	}
}
