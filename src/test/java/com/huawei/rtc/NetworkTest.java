/*
 * Checks that connectivity broadcasts pass through NetworkChangeReceiver to registered observers
 * and to HRTCLocSystem, and how NetworkUtils.getNetworkType classifies the active network.
 * Robolectric shadows supply the active NetworkInfo and the operator name, and every broadcast is
 * followed by idling the main looper so the receiver has run before anything is asserted. The
 * observer is registered per test and removed in tearDown along with the engine, so nothing
 * carries into the next test.
 */
package com.huawei.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.huawei.rtc.internal.network.NetworkChangeObserver;
import com.huawei.rtc.internal.network.NetworkChangeReceiver;
import com.huawei.rtc.internal.network.NetworkType;
import com.huawei.rtc.internal.network.NetworkUtils;
import com.huawei.rtc.utils.HRTCLocSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Each callback appends one line, so the list records both the order of changes and the
     * reported type.
     */
    private final List<String> changes = new ArrayList<>();
    private final NetworkChangeObserver observer = new NetworkChangeObserver() {
        @Override
        public void onNetworkDisconnected() {
            changes.add("disconnected");
        }

        @Override
        public void onNetworkConnected(NetworkType type) {
            changes.add("connected " + type);
        }
    };
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        NetworkChangeReceiver.registerObserver(observer);
    }

    @After
    public void tearDown() {
        NetworkChangeReceiver.unregisterObserver(observer);
        HRTCEngine.destroy();
    }

    private void setNetwork(int type, int subtype, String subtypeName, boolean available) {
        // The shadow fixes type, subtype and availability; setSubtype adds the name that
        // classification reads when the subtype number alone does not decide.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
            available, NetworkInfo.State.CONNECTED);
        info.setSubtype(subtype, subtypeName);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private void broadcast() {
        // Delivery is queued on the main looper, so the idle call is what runs the receiver.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityBroadcastsReachObserversAndLocSystem() {
        HRTCEngine.create(context, "app-key", "app-id", new EngineEventRecorder());
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, "", true);
        broadcast();
        // A WiFi network sets the access net to "wifi" and the carrier to the operator name set
        // just above.
        assertEquals("wifi", HRTCLocSystem.getAccessNet());
        assertEquals("Carrier", HRTCLocSystem.getCarrier());

        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        broadcast();
        // With no active network the access net becomes "none" and observers hear one disconnect.
        assertEquals("none", HRTCLocSystem.getAccessNet());

        HRTCEngine.destroy();
        // Sent after the engine is destroyed, this broadcast adds no entry, so the list ends with
        // the single disconnect.
        broadcast();
        assertEquals(List.of("connected NETWORK_WIFI", "disconnected"), changes);
    }

    @Test
    public void networkTypeFollowsTypeSubtypeAndSubtypeName() {
        // A null context gives null, while a real context with no active network gives NETWORK_NO
        // at the end.
        assertNull(NetworkUtils.getNetworkType(null));
        // Rows are type, subtype, subtype name, availability and expected type. An unavailable
        // network is NETWORK_NO even on WiFi, a type other than WiFi or mobile is NETWORK_UNKNOWN,
        // and mobile is classed by subtype or, for subtype 0, by name regardless of case, so both
        // cdma-evdo spellings give 3G and wimax gives NETWORK_UNKNOWN.
        Object[][] cases = {
            {ConnectivityManager.TYPE_WIFI, 0, "", false, NetworkType.NETWORK_NO},
            {ConnectivityManager.TYPE_ETHERNET, 0, "", true, NetworkType.NETWORK_UNKNOWN},
            {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "", true, NetworkType.NETWORK_2G},
            {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP, "", true, NetworkType.NETWORK_3G},
            {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_IWLAN, "", true, NetworkType.NETWORK_4G},
            {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "NR", true, NetworkType.NETWORK_5G},
            {ConnectivityManager.TYPE_MOBILE, 0, "GPRS", true, NetworkType.NETWORK_2G},
            {ConnectivityManager.TYPE_MOBILE, 0, "cdma-evdo", true, NetworkType.NETWORK_3G},
            {ConnectivityManager.TYPE_MOBILE, 0, "CDMA-EVDO", true, NetworkType.NETWORK_3G},
            {ConnectivityManager.TYPE_MOBILE, 0, "td-scdma", true, NetworkType.NETWORK_3G},
            {ConnectivityManager.TYPE_MOBILE, 0, "HSPA+", true, NetworkType.NETWORK_4G},
            {ConnectivityManager.TYPE_MOBILE, 0, "lte_ca", true, NetworkType.NETWORK_4G},
            {ConnectivityManager.TYPE_MOBILE, 0, "5G", true, NetworkType.NETWORK_5G},
            {ConnectivityManager.TYPE_MOBILE, 0, "wimax", true, NetworkType.NETWORK_UNKNOWN},
        };
        for (Object[] item : cases) {
            setNetwork((Integer) item[0], (Integer) item[1], (String) item[2], (Boolean) item[3]);
            // The message names the row's inputs, so a failure shows which case broke.
            assertEquals(item[0] + " " + item[1] + " " + item[2], item[4], NetworkUtils.getNetworkType(context));
        }
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(NetworkType.NETWORK_NO, NetworkUtils.getNetworkType(context));
    }
}
