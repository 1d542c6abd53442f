/*
 * Checks that LUA_BeaconService, started from Lua, adds itself to the AltBeacon BeaconManager's
 * ranging notifiers. It also checks that the service passes each ranged list for the started
 * region to the script's callback as a table of uuid, major, minor and rssi, until stopRanging.
 * Scans are simulated by calling didRangeBeaconsInRegion directly.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hp.eos.luajava.LuaState;

import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LUA_BeaconServiceTest {

    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private final Application app = RuntimeEnvironment.getApplication();
    private final LUA_BeaconService service = new LUA_BeaconService(app);

    /**
     * All beacons share the UUID. Major and minor become the second and third identifiers, and the
     * tx power is fixed.
     */
    private static Beacon beacon(int major, int minor, int rssi) {
        return new Beacon.Builder().setId1(UUID).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setRssi(rssi).setTxPower(-59).build();
    }

    @Test
    public void handsEachScanOfTheRegionToTheScriptUntilStopped() {
        // the library's services come from its own manifest, which the test manifest lacks
        BeaconManager.setManifestCheckingDisabled(true);
        // A bare LuaState is used, with the service exposed as the global beacon.
        LuaState L = new LuaState();
        L.setGlobal("beacon", service);
        L.doString("beacon:startRanging({uuid = '" + UUID + "', major = 1}, function(list) found = list end)", "t");
        assertTrue(BeaconManager.getInstanceForApplication(app).getRangingNotifiers().contains(service));

        // This region matches the filter given from Lua: the UUID, major 1 and any minor.
        Region region = new Region("entered", Identifier.parse(UUID), Identifier.fromInt(1), null);
        // Two beacons give a two-entry list in the same order; Lua numbers come back as Double.
        service.didRangeBeaconsInRegion(Arrays.asList(beacon(1, 7, -60), beacon(1, 8, -70)), region);
        assertEquals(2.0, L.doString("return #found", "t")[0]);
        assertEquals(UUID, L.doString("return found[1].uuid", "t")[0]);
        assertEquals(1.0, L.doString("return found[1].major", "t")[0]);
        assertEquals(8.0, L.doString("return found[2].minor", "t")[0]);
        assertEquals(-70.0, L.doString("return found[2].rssi", "t")[0]);

        // found is cleared, then a scan of a major-2 region and a scan after stopRanging both must
        // leave it nil.
        L.doString("found = nil", "t");
        service.didRangeBeaconsInRegion(Arrays.asList(beacon(2, 1, -60)),
                new Region("other", Identifier.parse(UUID), Identifier.fromInt(2), null));
        L.doString("beacon:stopRanging({uuid = '" + UUID + "', major = 1})", "t");
        service.didRangeBeaconsInRegion(Arrays.asList(beacon(1, 7, -60)), region);
        assertNull(L.doString("return found", "t")[0]);
    }
}
