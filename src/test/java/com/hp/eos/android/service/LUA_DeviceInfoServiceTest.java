/*
 * Checks LUA_DeviceInfoService against Robolectric's emulated device. Screen size and density
 * follow the qualifiers, the battery reading comes from the sticky battery intent, and the network
 * type comes from the shadow ConnectivityManager. tearDown resets the static batteryLevel so a
 * value set in one test does not leak into another.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * w360dp-h640dp at xhdpi, density 2, gives a screen of 720x1280 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-xhdpi")
public class LUA_DeviceInfoServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LUA_DeviceInfoService service = new LUA_DeviceInfoService(app);

    @After
    public void tearDown() {
        LUA_DeviceInfoService.batteryLevel = null;
    }

    @Test
    public void reportsScreenAndApp() throws Exception {
        Map<String, Object> info = service.getInfo();
        assertEquals(720, info.get("screenWidth"));
        assertEquals(1280, info.get("screenHeight"));
        assertEquals(2f, info.get("density"));
        assertEquals(app.getPackageName(), info.get("packageName"));
    }

    @Test
    public void readsTheCurrentBatteryLevel() {
        // A stale static "90" is set first, so the result must come from the broadcast: level 10
        // on a scale of 50 is 20 percent.
        LUA_DeviceInfoService.batteryLevel = "90";
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(20, service.getBatteryLevel());
    }

    @Test
    public void namesTheActiveNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported as "wifi", and no active network as "none".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", service.getNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("none", service.getNetworkType());
    }
}
