/*
 * Robolectric tests check how the location service reads stored fixes and how it calls Lua
 * callbacks when new fixes arrive. The shadow LocationManager controls which providers are enabled
 * and delivers simulated fixes. Callbacks run once the main looper is idled. A Lua state holds the
 * service as a global, and the callbacks' results are read back from it.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.hp.eos.luajava.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LUA_LocationServiceImplTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final LUA_LocationServiceImpl service = new LUA_LocationServiceImpl(app);

    private static Location at(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12);
        location.setTime(time);
        return location;
    }

    @Test
    public void givesTheNewestKnownLocation() {
        // With no providers enabled and no stored fixes, getLastLocation returns null.
        assertNull(service.getLastLocation());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 31.2, 121.5, 1000));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 39.9, 116.4, 5000));
        // Each provider is asked and the fix with the latest time wins: network at 5000 beats GPS
        // at 1000, so latitude is 39.9.
        assertEquals(39.9, service.getLastLocation().get("latitude"));
        // The time is given in seconds: 5000 ms becomes 5.0.
        assertEquals(5.0, service.getLastLocation().get("time"));
    }

    @Test
    public void reportsFixesToTheScriptOnceOrUntilStopped() {
        LuaState L = new LuaState();
        L.setGlobal("location", service);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, requestLocation returns false at once and registers nothing.
        assertEquals(false, L.doString("return location:requestLocation(function(t) end)", "t")[0]);

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        L.doString("once, every = 0, 0\n"
                + "location:requestLocation(function(t) once = once + 1 end)\n"
                + "location:startUpdates(function(t) every = every + 1; lat, acc = t.latitude, t.accuracy end)", "t");
        // Two fixes are delivered: the one-shot callback must count only the first, while the
        // update callback counts both and keeps the second's values.
        locations.simulateLocation(at(LocationManager.GPS_PROVIDER, 31.2, 121.5, 1000));
        locations.simulateLocation(at(LocationManager.GPS_PROVIDER, 31.3, 121.6, 2000));
        // Fixes reach the callbacks through the main looper, so it must be idled before the Lua
        // counters are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.0, L.doString("return once", "t")[0]);
        assertEquals(2.0, L.doString("return every", "t")[0]);
        assertEquals(31.3, L.doString("return lat", "t")[0]);
        // The accuracy 12 from the helper arrives in Lua as the number 12.0.
        assertEquals(12.0, L.doString("return acc", "t")[0]);

        // After stopUpdates, a further fix must not reach the callback.
        L.doString("location:stopUpdates()", "t");
        locations.simulateLocation(at(LocationManager.GPS_PROVIDER, 31.4, 121.7, 3000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2.0, L.doString("return every", "t")[0]);
        // No listener may remain, so the one-shot request must also have removed its own listener
        // after its first fix.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
