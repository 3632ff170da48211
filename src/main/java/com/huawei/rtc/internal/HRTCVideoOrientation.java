/*
 * Tracks device rotation and turns it into the rotation values the native camera layer takes. A
 * lazily created single instance owns an OrientationEventListener that is enabled only while
 * orientationEventList holds at least one object. Each sensor reading is stored in curOrientation
 * and, when that list is non-empty, is run through orientationChanged. That method maps the angle
 * to one of four directions with hysteresis, picks remote and local rotation values from the
 * direction, the layout and the camera, and passes them to jniSwitchCamera.
 */
package com.huawei.rtc.internal;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.huawei.rtc.utils.HRTCConstants;
import com.huawei.rtc.utils.HRTCLocSystem;

import java.util.ArrayList;
import java.util.List;

public final class HRTCVideoOrientation {
    /**
     * Hysteresis bounds: a held direction is left only once the angle passes 25 degrees beyond its
     * normal band. For example, portrait-up (normally below 45 or from 315 on) is recomputed only
     * at angles from 70 to 290.
     */
    private static final int COMPARE_ANGLE_DOWN = 110;
    private static final int COMPARE_ANGLE_DOWN_REVERSE = 250;
    private static final int COMPARE_ANGLE_RIGHT = 160;
    private static final int COMPARE_ANGLE_UP = 70;
    private static final int COMPARE_ANGLE_UP_REVERSE = 290;
    private static final int CURR_ANGLE_DOWN = 135;
    private static final int CURR_ANGLE_UP = 315;
    public static final int FRONT_CAMERA = 1;
    public static final int LAYOUT_LANDSCAPE = 0;
    public static final int LAYOUT_PORTRAIT = 1;
    public static final int LAYOUT_REVERSE_LANDSCAPE = 3;
    private static final int ORIENTATION_LANDSCAPE_LEFT = 1;
    private static final int ORIENTATION_LANDSCAPE_RIGHT = 2;
    private static final int ORIENTATION_PORTRAIT_DOWN = 3;
    private static final int ORIENTATION_PORTRAIT_UP = 0;
    private static final int ORIENTATION_UNKNOWN = -1;
    public static final int WND_TYPE_LOCAL = 1;
    private static HRTCVideoOrientation instance = null;
    private int curCameraIndex = FRONT_CAMERA;
    private int curOrientation;
    private int layoutDirect = LAYOUT_PORTRAIT;
    /**
     * Starting at unknown forces the first reading to compute a direction and push it to native
     * code.
     */
    private int lastDirection = ORIENTATION_UNKNOWN;
    private OrientationEventListener orientationEventListener = null;
    private final List<Object> orientationEventList = new ArrayList<>();
    private int localDisplayRotation = 0;
    private int remoteCaptureRotation = 0;

    /**
     * The constructor builds the listener with HRTCLocSystem.getContext(), so that context must be
     * available on the first call.
     */
    public static HRTCVideoOrientation getInstance() {
        if (null == instance) {
            instance = new HRTCVideoOrientation();
        }
        return instance;
    }

    private HRTCVideoOrientation() {
        initVideoRotation();
    }

    public void setLayoutDirect(int direct) {
        this.layoutDirect = direct;
    }

    /**
     * The sensor listener is enabled only when the list goes from empty to its first entry, and
     * adding an object already present leaves the list unchanged.
     */
    public void addOrientationEvent(Object ev) {
        if (this.orientationEventList.isEmpty()) {
            this.orientationEventListener.enable();
        }
        if (!this.orientationEventList.contains(ev)) {
            this.orientationEventList.add(ev);
        }
    }

    public void removeOrientationEvent(Object ev) {
        // Resetting lastDirection means the first reading after observers register again always
        // counts as a change and updates native code; the listener is disabled once the list is
        // empty.
        this.lastDirection = ORIENTATION_UNKNOWN;
        this.orientationEventList.remove(ev);
        if (this.orientationEventList.isEmpty()) {
            this.orientationEventListener.disable();
        }
    }

    /**
     * Returns the jniSwitchCamera result when it acts, and HRTC_ERR_CODE_PARAM_ERROR when the
     * direction is unchanged and neither flag is set. Before any sensor reading, curOrientation is
     * 0, which maps to portrait-up.
     */
    public int orientationChanged(boolean forceUpdate, boolean screenOrientation) {
        int direction = getOrientation(this.curOrientation);
        if (forceUpdate || direction != this.lastDirection || screenOrientation) {
            setOrientation(direction);
            return dealOrentation(this.remoteCaptureRotation, this.localDisplayRotation);
        }
        return HRTCConstants.HRTCErrorCode.HRTC_ERR_CODE_PARAM_ERROR;
    }

    private void initVideoRotation() {
        this.orientationEventListener = new OrientationEventListener(HRTCLocSystem.getContext(),
            SensorManager.SENSOR_DELAY_NORMAL) {
            @Override // android.view.OrientationEventListener
            public void onOrientationChanged(int orientation) {
                // The listener reports -1 when the device lies too flat for an angle, and such
                // readings keep the previous curOrientation.
                if (orientation == HRTCVideoOrientation.ORIENTATION_UNKNOWN) {
                    return;
                }
                HRTCVideoOrientation.this.curOrientation = orientation;
                if (!HRTCVideoOrientation.this.orientationEventList.isEmpty()) {
                    HRTCVideoOrientation.this.orientationChanged(false, false);
                }
            }
        };
    }

    /**
     * Example: with lastDirection portrait-up, an angle of 60 is inside the dead zone and keeps
     * portrait-up, while 80 triggers a recompute and yields landscape-right.
     */
    private int getOrientation(int orientation) {
        boolean needCompute = false;
        if (this.lastDirection == ORIENTATION_PORTRAIT_UP) {
            if (orientation >= COMPARE_ANGLE_UP && orientation <= COMPARE_ANGLE_UP_REVERSE) {
                needCompute = true;
            }
        } else if (this.lastDirection == ORIENTATION_LANDSCAPE_RIGHT) {
            if (orientation <= 20 || orientation >= COMPARE_ANGLE_RIGHT) {
                needCompute = true;
            }
        } else if (this.lastDirection == ORIENTATION_PORTRAIT_DOWN) {
            if (orientation <= COMPARE_ANGLE_DOWN || orientation >= COMPARE_ANGLE_DOWN_REVERSE) {
                needCompute = true;
            }
        } else if (this.lastDirection == ORIENTATION_LANDSCAPE_LEFT) {
            if (orientation >= 340 || orientation <= 200) {
                needCompute = true;
            }
        } else {
            needCompute = true;
        }
        if (!needCompute) {
            return this.lastDirection;
        }
        // Normal bands: below 45 or 315 to 360 is portrait-up, 45 to 134 landscape-right, 135 to
        // 224 portrait-down, and 225 to 314 landscape-left.
        if (orientation < 45 || (orientation >= CURR_ANGLE_UP && orientation <= 360)) {
            return ORIENTATION_PORTRAIT_UP;
        }
        if (orientation < CURR_ANGLE_DOWN) {
            return ORIENTATION_LANDSCAPE_RIGHT;
        }
        if (orientation < 225) {
            return ORIENTATION_PORTRAIT_DOWN;
        }
        // Listener angles never exceed 359, so unknown comes back here only for values above 360.
        return orientation < CURR_ANGLE_UP ? ORIENTATION_LANDSCAPE_LEFT : ORIENTATION_UNKNOWN;
    }

    private void setOrientation(int orientation) {
        switch (orientation) {
            case ORIENTATION_PORTRAIT_UP:
                setOrientationPortraitUp();
                break;
            case ORIENTATION_LANDSCAPE_LEFT:
                setOrientationLandscapeLeft();
                break;
            case ORIENTATION_LANDSCAPE_RIGHT:
                setOrientationLandscapeRight();
                break;
            case ORIENTATION_PORTRAIT_DOWN:
                setOrientationPortraitDown();
                break;
        }
        // Stored even when the direction is unknown; in that case the switch leaves both rotation
        // values as they were.
        this.lastDirection = orientation;
    }

    /**
     * In landscape orientations the camera does not affect the values; only the local display
     * value depends on the layout.
     */
    private void setOrientationLandscapeLeft() {
        if (isLayoutPortrait()) {
            this.remoteCaptureRotation = 0;
            this.localDisplayRotation = 1;
            return;
        }
        this.remoteCaptureRotation = 0;
        this.localDisplayRotation = 0;
    }

    private void setOrientationLandscapeRight() {
        if (isLayoutPortrait()) {
            this.remoteCaptureRotation = 2;
            this.localDisplayRotation = 3;
            return;
        }
        this.remoteCaptureRotation = 2;
        this.localDisplayRotation = 2;
    }

    /**
     * In portrait orientations the remote value depends only on the camera (front 3, back 1) and
     * the local value only on the layout.
     */
    private void setOrientationPortraitUp() {
        if (isLayoutPortrait()) {
            if (isFrontCamera()) {
                this.remoteCaptureRotation = 3;
                this.localDisplayRotation = 0;
                return;
            }
            this.remoteCaptureRotation = 1;
            this.localDisplayRotation = 0;
            return;
        }
        if (isFrontCamera()) {
            this.remoteCaptureRotation = 3;
            this.localDisplayRotation = 3;
            return;
        }
        this.remoteCaptureRotation = 1;
        this.localDisplayRotation = 3;
    }

    private void setOrientationPortraitDown() {
        if (isLayoutPortrait()) {
            if (isFrontCamera()) {
                this.remoteCaptureRotation = 1;
                this.localDisplayRotation = 2;
                return;
            }
            this.remoteCaptureRotation = 3;
            this.localDisplayRotation = 2;
            return;
        }
        if (isFrontCamera()) {
            this.remoteCaptureRotation = 1;
            this.localDisplayRotation = 1;
            return;
        }
        this.remoteCaptureRotation = 3;
        this.localDisplayRotation = 1;
    }

    private boolean isLayoutPortrait() {
        return this.layoutDirect == LAYOUT_PORTRAIT;
    }

    private boolean isFrontCamera() {
        return FRONT_CAMERA == this.curCameraIndex;
    }

    /**
     * The window type is always WND_TYPE_LOCAL, and the camera index comes from the stored field.
     */
    private int dealOrentation(int remoteRotation, int localRotation) {
        return switchCamera(this.curCameraIndex, remoteRotation, WND_TYPE_LOCAL, localRotation);
    }

    private int switchCamera(int cameraId, int remoteRotation, int localWindowType, int localRotation) {
        return jniSwitchCamera(cameraId, remoteRotation, localWindowType, localRotation);
    }

    public int getCurCameraIndex() {
        return this.curCameraIndex;
    }

    /**
     * Changing the camera does not recompute the rotation values; call orientationChanged with
     * forceUpdate so the new camera reaches native code. The same applies to setLayoutDirect.
     */
    public void setCurCameraIndex(int curCameraIndex) {
        this.curCameraIndex = curCameraIndex;
    }

    private native int jniSwitchCamera(int cameraId, int remoteRotation, int localWindowType, int localRotation);
}
