/*
 * Declares camera lookups by index or unique id (count, name, capability array, orientation) and a
 * factory that allocates a VideoCapture. It also holds a mutable record for one device, whose
 * front-camera type starts at None and whose index starts at 0.
 */
package com.huawei.videoengine;

public interface VideoCaptureDeviceInfo {

    enum FrontFacingCameraType {
        None, GalaxyS, HTCEvo, Android23,
    }

    int numberOfDevices();

    String getDeviceUniqueName(int index);

    CaptureCapabilityAndroid[] getCapabilityArray(String deviceUniqueId);

    int getOrientation(String deviceUniqueId);

    VideoCapture allocateCamera(int id, long context, int captureType, String deviceUniqueId);

    class AndroidVideoCaptureDevice {
        public String deviceUniqueName;
        public CaptureCapabilityAndroid[] captureCapabilies;
        public FrontFacingCameraType frontCameraType = FrontFacingCameraType.None;
        public int orientation;
        public int index = 0;
    }
}
