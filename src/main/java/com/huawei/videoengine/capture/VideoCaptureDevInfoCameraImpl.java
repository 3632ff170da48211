/*
 * Lists the device's cameras through the legacy android.hardware.Camera API and answers the
 * capture engine's questions about capability, orientation and allocation. init fills deviceList
 * with one entry per camera index and names each entry by index, facing and mounting orientation;
 * every lookup matches against those names. Capabilities are read lazily. The camera is opened on
 * a CameraThread and polled every 20 ms until it appears or a timeout passes. addDeviceInfo then
 * turns the preview parameters into a format-by-size table stored on the device. allocateCamera
 * keeps the opened camera, applies per-model capability fixes and passes the camera to
 * VideoCaptureFactory.
 */
package com.huawei.videoengine.capture;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.huawei.videoengine.CaptureCapabilityAndroid;
import com.huawei.videoengine.LogFile;
import com.huawei.videoengine.LogUtils;
import com.huawei.videoengine.VideoCapture;
import com.huawei.videoengine.VideoCaptureDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class VideoCaptureDevInfoCameraImpl implements
		VideoCaptureDeviceInfo {
	
	private static final String TAG = "hme_engine_java";
	/**
	 * Read once at class load; init compares it with one model name and addDeviceInfo logs it.
	 */
	private static final String model = Build.MODEL;
	private static int LOGLEVEL = 0;
	/**
	 * VERBOSE and DEBUG are computed once from LOGLEVEL during class initialisation, so with
	 * LOGLEVEL at 0 both stay false.
	 */
	private static boolean VERBOSE = LOGLEVEL > 2;
	private static boolean DEBUG = LOGLEVEL > 1;
	/**
	 * Set from the factory argument; allocateCamera has its own id parameter that shadows this
	 * field.
	 */
	private int id;
	private List<AndroidVideoCaptureDevice> deviceList;
	/**
	 * Set to true only by a successful allocateCamera; while it is false, numberOfDevices rescans
	 * the cameras.
	 */
	private boolean cameraOpen = false;

	/**
	 * The instance is returned only when init reports 0; every path of init returns 0, even when
	 * no camera is found, so an instance with an empty list can come back.
	 */
	public static VideoCaptureDeviceInfo createVideoCaptureDeviceInfoAndroid(
			int id, Context context) {
		LogUtils.i(TAG, "create device info enter.");
		VideoCaptureDevInfoCameraImpl self = new VideoCaptureDevInfoCameraImpl(
				id, context);
		if (self != null && 0 == self.init()) {
			return self;
		} else {
			LogUtils.e(TAG, "Failed to create device info.");
		}

		return null;
	}

	private VideoCaptureDevInfoCameraImpl(int in_id, Context context) {
		id = in_id;
		LogUtils.d(TAG, "id" + id + ", context" + context);
		deviceList = new ArrayList<AndroidVideoCaptureDevice>();
	}

	public String getDeviceUniqueName(int deviceNumber) {
		// An index outside the list, such as -1 or size(), gives null rather than an exception.
		if (deviceNumber < 0 || deviceNumber >= deviceList.size()) {
			return null;
		}
		return deviceList.get(deviceNumber).deviceUniqueName;
	}

	public int numberOfDevices() {
		// init builds a new deviceList, so each rescan also drops any capability tables that
		// earlier getCapabilityArray calls cached on the old entries.
		if(!cameraOpen)
		{
			LogUtils.i(TAG, "NumberOfDevices : To init camera info");
			init();
		}
		return deviceList.size();
	}

	/**
	 * Returns the cached table when one exists, otherwise it opens the camera once to read it. An
	 * unknown id, a timeout or an exception gives an empty array, while null parameter lists in
	 * addDeviceInfo leave the table null and null is returned.
	 */
	public CaptureCapabilityAndroid[] getCapabilityArray(String deviceUniqueId) {
		CaptureCapabilityAndroid[] result = new CaptureCapabilityAndroid[0];
		try
		{
			LogUtils.d(TAG, "GetCapabilityArray " + deviceUniqueId);
			for (AndroidVideoCaptureDevice device : deviceList) {
				if (device.deviceUniqueName.equals(deviceUniqueId)) {
					if(device.captureCapabilies == null)
					{
						//Camera.open may block, so open it on a worker thread and poll
						CameraThread CameraOpen = new CameraThread(device.index);
						CameraOpen.start();
						int overTime = 0;
						while (true) {
							if (null != CameraOpen.camera)
							{
								Camera camera = CameraOpen.camera;
								try {
									addDeviceInfo(device, camera);
								} finally {
									// Only the parameters were needed, so the camera is released
									// right away, also when reading them fails.
									camera.release();
								}
								return device.captureCapabilies;
							}
							Thread.sleep(20);
							overTime++;
							// After 101 polls of 20 ms, about 2 s, the wait gives up.
							if( overTime > 100)
							{
								// The thread may still be blocked in Camera.open; abandon makes it
								// release a camera that opens later, so that camera is not held.
								CameraOpen.abandon();
								LogUtils.d(TAG, "GetCapabilityArray Failed for open camera overtime!");
								return result;
							}
						}
					}
					return device.captureCapabilies;
				}
			}
		}
		catch (Exception ex) {
			LogUtils.e(TAG,"GetCapabilityArray Failed to open camera- ex " + ex.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * Returns the mounting orientation recorded by init, or -1 when no name matches; runtime
	 * exceptions are rethrown to the caller.
	 */
	public int getOrientation(String deviceUniqueId) {
		try
		{
			for (AndroidVideoCaptureDevice device : deviceList) {
				if (device.deviceUniqueName.equals(deviceUniqueId)) {
					LogUtils.d("rotation",
							"java_GetOrientation device.orientation: "
							+ device.orientation);
					return device.orientation;
				}
			}
		}
		catch(RuntimeException e)
		{
			throw e;
		}
		catch(Exception ex)
		{
			LogUtils.e("Logerr", "IOException");
		}
		return -1;
	}

	public VideoCapture allocateCamera(int id, long context, int captureType,
			String deviceUniqueId) {
		Camera camera = null;
		VideoCapture newCaptureAndroid = null;
		AndroidVideoCaptureDevice deviceAndroid = null;

		try {
			LogUtils.i(TAG,"AllocateCamera " + deviceUniqueId);
			for (AndroidVideoCaptureDevice device : deviceList) {
				if (device.deviceUniqueName.equals(deviceUniqueId)) {
					deviceAndroid = device;
					// Every frontCameraType value takes the same path.
					switch (device.frontCameraType) {
					case Android23:
					default:
						// Default camera
						//Camera.open may block, so open it on a worker thread and poll
						CameraThread CameraOpen = new CameraThread(device.index);
						CameraOpen.start();
						int overTime = 0;
						Log.i(TAG,"AllocateCamera : new CameraThread!");
						while (true) {
							try {
								if (null != CameraOpen.camera)
								{
									camera = CameraOpen.camera;
									break;
								}
								Thread.sleep(20);
								overTime++;
								// 200 polls of 20 ms give the 4 s limit, twice the one in
								// getCapabilityArray.
								if( overTime > 200)	//4s
								{
									LogUtils.e(TAG,"AllocateCamera Failed for open camera overtime!");
									CameraOpen.abandon();
									if(camera != null)
									{
										camera.release();
										camera = null;
									}
									return null;
								}
							} catch (Exception ex) {
								if(LogFile.isOpenLogcat())
									Log.e(TAG, "Failed to get camera right :"+ ex.getLocalizedMessage());
								return null;
							}
						}
						// The table must be filled before VerifyCapabilities, which iterates over
						// it; a null table makes that loop throw, and the catch below then
						// releases the camera.
						addDeviceInfo(device, camera);
						try {
							VerifyCapabilities(device);
						} catch (Exception ex) {
							if(LogFile.isOpenLogcat())
								Log.e(TAG, "Failed to VerifyCapabilities ex::"+ ex.getLocalizedMessage());
							camera.release();
							camera=null;
							return null;
						}
						break;
					}
				}
			}
			// Reached with no camera when no device name matched deviceUniqueId.
			if (camera == null) {
				return null;
			}

			if (VERBOSE)
			{
				LogUtils.i(TAG, "AllocateCamera - creating VideoCapture");
			}
			// Keeps numberOfDevices from calling init again, which would replace deviceList while
			// the allocated device entry is in use.
			cameraOpen = true;
			LogUtils.i(TAG, "AllocateCamera - camera type:" + captureType);
			// 101 selects the ordinary capture, 102 the dummy-texture capture and 103 the
			// surface-texture capture; any other value falls back to ordinary.
			if( captureType == 101)
			{
				newCaptureAndroid = VideoCaptureFactory.createCapture(VideoCaptureFactory.CaptureType.CAP_ORDINARY, id, context, camera, deviceAndroid);
			}
			else if( captureType == 102)
			{
				newCaptureAndroid = VideoCaptureFactory.createCapture(VideoCaptureFactory.CaptureType.CAP_DUMMY_TEXTURE, id, context, camera, deviceAndroid);
			}
			else if( captureType == 103)
			{
				newCaptureAndroid = VideoCaptureFactory.createCapture(VideoCaptureFactory.CaptureType.CAP_SURFACETEXTURE, id, context, camera, deviceAndroid);
			}
			else
			{
				newCaptureAndroid = VideoCaptureFactory.createCapture(VideoCaptureFactory.CaptureType.CAP_ORDINARY, id, context, camera, deviceAndroid);
			}
		} catch (RuntimeException e) {
			// Also covers runtime failures inside the factory; the opened camera is released so it
			// is not left held.
			LogUtils.e(TAG,"RuntimeException! camera is error!");
			if(camera != null)
				camera.release();
			return null;
		} catch (Exception ex) {
			LogUtils.e(TAG,
					"AllocateCamera Failed to open camera- ex " + ex.getLocalizedMessage());
			if(camera != null)
			{
				camera.release();
				camera=null;
			}
			return null;
		}
		return newCaptureAndroid;
	}

	/**
	 * Rebuilds the list from the hardware indices. A camera whose info cannot be read is logged
	 * and skipped, so each entry keeps its real index even when there are gaps. A front camera at
	 * index 1 mounted at 270 becomes "Camera 1, Facing front, Orientation 270".
	 */
	private int init() {
		int index;

		int valid_id = 0;
		
		deviceList = new ArrayList<AndroidVideoCaptureDevice>();;
		for (index = 0; index < Camera.getNumberOfCameras(); ++index) {
			try
			{
				AndroidVideoCaptureDevice newDevice = new AndroidVideoCaptureDevice();
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(index, info);
				newDevice.index = index;
				
				// Camera info
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					newDevice.deviceUniqueName = "Camera " + index
							+ ", Facing back"+", Orientation "+info.orientation;
					LogUtils.d(TAG,"back Camera, orientation: "+info.orientation);
				} else {
					newDevice.deviceUniqueName = "Camera " + index
							+ ", Facing front"+", Orientation "+info.orientation;
					// Only non-back cameras get a type here; back cameras keep the default from
					// AndroidVideoCaptureDevice.
					newDevice.frontCameraType = FrontFacingCameraType.Android23;
					LogUtils.d(TAG,"front Camera, orientation: "+info.orientation);
				}
				newDevice.orientation = info.orientation;
				deviceList.add(newDevice);
				valid_id++;
				
				// On this model the scan stops right after the second camera is added, so the list
				// holds at most two entries.
				if (model.equals("LG-P920")) {
					// Not use the camera 2 of the phone
					if (2 == valid_id) {
						LogUtils.e(TAG, "Not use the camera 2 of LG-P920");
						break;
					}
				}
			}
			catch(Exception ex)
			{
				LogUtils.e(TAG,
					"Failed to init VideoCaptureDeviceInfo ex::" + ex.getLocalizedMessage());
			}
		}
		
		// Both branches return 0; the empty case is only logged.
		if(0 == valid_id)
		{
			LogUtils.e(TAG, "no valid Camera!");
			return 0;
		}

		return 0;
	}

	/**
	 * Builds one entry per (format, size) pair, grouped by format. With formats [A, B] and sizes
	 * [s0, s1, s2], entries 0–2 hold A with s0–s2 and entries 3–5 hold B. If rates or sizes are
	 * null, or there are no formats, the device table is left as it was and null is returned.
	 */
	private CaptureCapabilityAndroid[] addDeviceInfo(AndroidVideoCaptureDevice androidDevice, Camera camera) {
		CaptureCapabilityAndroid[] result = null;
		
		Camera.Parameters parameters = camera.getParameters();

		List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();

		List<Integer> frameRateList = parameters
				.getSupportedPreviewFrameRates();

		if (frameRateList == null || supportedSizes == null) {
			Log.e(TAG, "framerate or sizes is null");
			return null;
		}

		List<Integer> supportedFormats = parameters.getSupportedPreviewFormats();

		//*** deal with diff format ***
		int nFormats = supportedFormats.size();
	
		int iMaxSizePerFormat = supportedSizes.size();

		if(LogFile.isOpenLogcat())
		{
			Log.d(TAG,"addDeviceInfo: suport format num:" + nFormats
					+ "  iMaxSizePerFormat:" + iMaxSizePerFormat);
		}

		// A single maximum applies to every entry: rates [15, 30] give maxFPS 30 for all sizes and
		// formats.
		int maxFrameRate = 0;
		for (Integer frameRate : frameRateList) {
			if(VERBOSE)
			{
				if(LogFile.isOpenLogcat())
					Log.d(TAG, "VideoCaptureDeviceInfoImpl:frameRate "+ frameRate);
			}

			if (frameRate > maxFrameRate) {
				maxFrameRate = frameRate;
			}
		}

		if (nFormats > 0) {
			int nTotalSize = 0;
			int iCurTotalSize = 0;
			int iCurFormatIndex = 0;
			nTotalSize = iMaxSizePerFormat * nFormats;
			
			if(LogFile.isOpenLogcat())
             	Log.d(TAG, "addDeviceInfo!!model is " + model);
			androidDevice.captureCapabilies = new CaptureCapabilityAndroid[nTotalSize];
			for(Integer curFormat : supportedFormats) //foreach different kind of format
			{
				if(LogFile.isOpenLogcat())
		             Log.d(TAG, "Add capture Device Info! suport format:" + curFormat);
				// Start of this format's block, e.g. the second format with 3 sizes starts at 3.
				iCurTotalSize = iCurFormatIndex * iMaxSizePerFormat;
				for ( int i = iCurTotalSize;
					  i < iCurTotalSize + iMaxSizePerFormat;
					  ++i) //foreach support size
				{
					Camera.Size curSize = supportedSizes.get(i - iCurTotalSize);
					if(LogFile.isOpenLogcat())
                         Log.d(TAG, "cur size("+(i-iCurTotalSize)+"):" + curSize.width + "x" + curSize.height);
					androidDevice.captureCapabilies[i] = new CaptureCapabilityAndroid();
					androidDevice.captureCapabilies[i].height = curSize.height;
					androidDevice.captureCapabilies[i].width = curSize.width;
					androidDevice.captureCapabilies[i].maxFPS = maxFrameRate;
					
					androidDevice.captureCapabilies[i].VRawType = curFormat;
				}
				
				iCurFormatIndex++;
			}
			
			result = androidDevice.captureCapabilies;
		}

		return result;
	}

	/**
	 * Applies per-model adjustments. Two devices get 352x288, 176x144 and 320x240 at 15 fps added
	 * when those sizes are missing, and one device has every entry capped at 15 fps.
	 */
	private void VerifyCapabilities(AndroidVideoCaptureDevice device) {
                if (Build.DEVICE.equals("GT-I9000") && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			CaptureCapabilityAndroid specificCapability = new CaptureCapabilityAndroid();
			specificCapability.width = 352;
			specificCapability.height = 288;
			specificCapability.maxFPS = 15;
			addDeviceSpecificCapability(device, specificCapability);

			specificCapability = new CaptureCapabilityAndroid();
			specificCapability.width = 176;
			specificCapability.height = 144;
			specificCapability.maxFPS = 15;
			addDeviceSpecificCapability(device, specificCapability);

			specificCapability = new CaptureCapabilityAndroid();
			specificCapability.width = 320;
			specificCapability.height = 240;
			specificCapability.maxFPS = 15;
			addDeviceSpecificCapability(device, specificCapability);
		}
		
                if (Build.DEVICE.equals("crespo")) {
			CaptureCapabilityAndroid specificCapability = new CaptureCapabilityAndroid();
			specificCapability.width = 352;
			specificCapability.height = 288;
			specificCapability.maxFPS = 15;
			addDeviceSpecificCapability(device,specificCapability);

			specificCapability = new CaptureCapabilityAndroid();
			specificCapability.width = 176;
			specificCapability.height = 144;
			specificCapability.maxFPS = 15;
			addDeviceSpecificCapability(device,specificCapability);

			specificCapability = new CaptureCapabilityAndroid();
			specificCapability.width = 320;
			specificCapability.height = 240;
			specificCapability.maxFPS = 15;
			addDeviceSpecificCapability(device,specificCapability);
		}

		// Limit every capability to 15 fps on this device
                if (Build.MANUFACTURER.equals("motorola")&&
                     Build.DEVICE.equals("umts_sholes")) {
			for (CaptureCapabilityAndroid capability : device.captureCapabilies) {
				capability.maxFPS = 15;
			}
		}
	}

	/**
	 * A match needs only width and height; format and fps are ignored, so an existing 176x144 in
	 * any format blocks the addition.
	 */
	private void addDeviceSpecificCapability(AndroidVideoCaptureDevice device,
			CaptureCapabilityAndroid specificCapability) {
		boolean foundCapability = false;
		for (CaptureCapabilityAndroid capability : device.captureCapabilies) {
			if (capability.width == specificCapability.width
					&& capability.height == specificCapability.height) {
				foundCapability = true;
				break;
			}
		}
		if (foundCapability) {
			return;
		}

		// The new entry goes at index 0 and the rest shift up by one: a table of 3 becomes 4.
		// After the three calls above, 320x240, 176x144 and 352x288 lead the table in that order.
		CaptureCapabilityAndroid[] newArray = new CaptureCapabilityAndroid[device.captureCapabilies.length + 1];
		for (int i = 0; i < device.captureCapabilies.length; i++) {
			newArray[i + 1] = device.captureCapabilies[i];
		}

		newArray[0] = specificCapability;
		device.captureCapabilies = newArray;
	}

	/**
	 * Opens one camera index on a worker thread so the caller can poll with a timeout; camera is
	 * volatile so the polling thread sees the assignment.
	 */
	static class CameraThread extends Thread {
		int index = 0;
		
		public volatile Camera camera = null;
		/**
		 * Read and written only while holding this thread's monitor, in abandon and in run.
		 */
		private boolean abandoned = false;

		public CameraThread(int indexT) {
			index = indexT;
		}

		/**
		 * Called when the poller gives up: a camera opened by then or later is released, since
		 * the platform cannot stop the thread.
		 */
		synchronized void abandon() {
			abandoned = true;
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}

		@Override
		public void run() {
			setName("HMEV-Capture");
			try {
				Camera opened = Camera.open(index);
				// Under the same lock as abandon: either the camera is published first and abandon
				// releases it, or abandon runs first and the camera is released here.
				synchronized (this) {
					if (abandoned) {
						opened.release();
					} else {
						camera = opened;
					}
				}
			} catch (Exception ex) {
				// On failure camera stays null, so the poller waits until its timeout.
				LogUtils.e(TAG,"Failed to open camera@@@@@@@"
						+ ex.getLocalizedMessage());
			}
		}
	}
}
