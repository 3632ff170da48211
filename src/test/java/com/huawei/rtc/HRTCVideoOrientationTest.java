/*
 * Turns the orientation singleton through its private listener and records the rotation pair after
 * each angle, to check how device angle, camera facing and layout combine. setUp joins a video
 * room in portrait and feeds 270 so each test starts from the same direction; tearDown resets the
 * singleton's layout and camera because it lives on across engines and tests.
 */
package com.huawei.rtc;

import static org.junit.Assert.assertEquals;

import android.view.OrientationEventListener;

import com.huawei.rtc.internal.HRTCVideoOrientation;
import com.huawei.rtc.models.HRTCUserInfo;
import com.huawei.rtc.utils.HRTCEnums;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Rotations are read from the fields orientationChanged hands to jniSwitchCamera, which the
 * stand-in only prints.
 */
@RunWith(RobolectricTestRunner.class)
public class HRTCVideoOrientationTest {
    private HRTCEngine engine;
    private OrientationEventListener listener;

    @Before
    public void setUp() {
        engine = HRTCEngine.create(RuntimeEnvironment.getApplication(), "app-key", "app-id",
            new EngineEventRecorder());
        engine.setLayoutDirect(HRTCVideoOrientation.LAYOUT_PORTRAIT);
        HRTCUserInfo user = new HRTCUserInfo();
        user.setUserId("alice");
        user.setSignature("signature");
        assertEquals(0, engine.joinRoom(user, "room-1", HRTCEnums.HRTCMediaType.HRTC_MEDIA_TYPE_VIDEO));
        // The listener is private, so reflection fetches it and angles are fed without any sensor.
        listener = ReflectionHelpers.getField(HRTCVideoOrientation.getInstance(), "orientationEventListener");
        listener.onOrientationChanged(270);
    }

    @After
    public void tearDown() {
        HRTCEngine.destroy();
        HRTCVideoOrientation.getInstance().setLayoutDirect(HRTCVideoOrientation.LAYOUT_PORTRAIT);
        HRTCVideoOrientation.getInstance().setCurCameraIndex(HRTCVideoOrientation.FRONT_CAMERA);
    }

    private static String rotations() {
        HRTCVideoOrientation orientation = HRTCVideoOrientation.getInstance();
        return ReflectionHelpers.getField(orientation, "remoteCaptureRotation") + "/"
            + ReflectionHelpers.getField(orientation, "localDisplayRotation");
    }

    private String turn(int... angles) {
        StringBuilder seen = new StringBuilder();
        for (int angle : angles) {
            listener.onOrientationChanged(angle);
            seen.append(seen.length() == 0 ? "" : " ").append(rotations());
        }
        return seen.toString();
    }

    @Test
    public void rotationsFollowDirectionCameraAndLayout() {
        assertEquals(0, engine.switchCamera());
        // In portrait the first value steps 1, 2, 3, 0 after one switch and 3, 2, 1, 0 after the
        // second, while the second value is 0, 3, 2, 1 for both cameras.
        assertEquals("1/0 2/3 3/2 0/1", turn(0, 90, 180, 270));
        assertEquals(0, engine.switchCamera());
        assertEquals("3/0 2/3 1/2 0/1", turn(0, 90, 180, 270));

        // Landscape changes only the second value, one step lower than in portrait, so angle 0
        // gives 3 instead of 0.
        engine.setLayoutDirect(HRTCVideoOrientation.LAYOUT_LANDSCAPE);
        assertEquals(0, engine.switchCamera());
        assertEquals("1/3 2/2 3/1 0/0", turn(0, 90, 180, 270));
        assertEquals(0, engine.switchCamera());
        assertEquals("3/3 2/2 1/1 0/0", turn(0, 90, 180, 270));
    }

    @Test
    public void directionChangesOnlyPastTheHysteresisBands() {
        // A direction changes only 25 degrees past the midpoint to its neighbour: leaving 0 for 90
        // takes 70 (midpoint 45), going back takes 20, and -1 keeps the current direction.
        assertEquals("3/0 3/0 2/3", turn(0, 69, 70));
        assertEquals("2/3 2/3 3/0", turn(21, -1, 20));
        // The same band holds across 0: reaching 270 takes 290 (315 minus 25), and 339 or 201 keep
        // 270 until 200 moves it to 180.
        assertEquals("3/0 0/1 0/1 0/1 1/2", turn(291, 290, 201, 339, 200));
        assertEquals("1/2 1/2 2/3", turn(111, 249, 110));
        assertEquals(90000005, HRTCVideoOrientation.getInstance().orientationChanged(false, false));

        // Once the room is left the fields stop changing: a turn to 180 still reads the
        // 90-direction pair 2/3.
        engine.leaveRoom();
        assertEquals("2/3", turn(180));
    }
}
