package com.hp.eos.android.service;

import android.content.Context;

import com.hp.eos.luajava.LuaFunction;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.RangeNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The "beacon" service: ranges beacon regions through AltBeacon's BeaconManager and hands each
 * scan's beacons to the script that asked for the region. A region is a table with uuid and,
 * optionally, major and minor; a missing one matches any value.
 */
public class LUA_BeaconService implements IService, RangeNotifier {

    private final Context context;
    /**
     * Keyed by the id region() builds from the identifiers; concurrent, since scan results read
     * these maps while scripts start and stop regions.
     */
    private final Map<String, Region> regions = new ConcurrentHashMap<String, Region>();
    private final Map<String, LuaFunction> callbacks = new ConcurrentHashMap<String, LuaFunction>();

    public LUA_BeaconService(Context context) {
        this.context = context;
    }

    /**
     * Starts ranging {@code region}; after each scan {@code callback(beacons)} gets a list of tables
     * with uuid, major, minor, distance (metres), rssi and txPower. Replaces an earlier callback for
     * the same region.
     */
    public void startRanging(Map<String, Object> region, LuaFunction callback) {
        Region r = region(region);
        regions.put(r.getUniqueId(), r);
        // Equal tables give equal ids, so starting a region again replaces its callback rather
        // than adding one.
        callbacks.put(r.getUniqueId(), callback);
        BeaconManager manager = BeaconManager.getInstanceForApplication(context);
        manager.addRangeNotifier(this);
        manager.startRangingBeacons(r);
    }

    public void stopRanging(Map<String, Object> region) {
        String id = region(region).getUniqueId();
        Region r = regions.remove(id);
        callbacks.remove(id);
        // Stopping a region never started does nothing.
        if (r != null) {
            BeaconManager.getInstanceForApplication(context).stopRangingBeacons(r);
        }
    }

    /** Stops every region this service ranges. */
    public void stopRanging() {
        BeaconManager manager = BeaconManager.getInstanceForApplication(context);
        // Stops a copy of the regions, then clears both maps.
        for (Region r : new ArrayList<Region>(regions.values())) {
            manager.stopRangingBeacons(r);
        }
        regions.clear();
        callbacks.clear();
    }

    /** Hands the beacons to the callback of the script's region with the same identifiers, if any. */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        LuaFunction callback = null;
        // No break: when several ranged regions match, the last one in map order supplies the
        // callback.
        for (Map.Entry<String, Region> ranged : regions.entrySet()) {
            if (ranged.getValue().hasSameIdentifiers(region)) {
                callback = callbacks.get(ranged.getKey());
            }
        }
        if (callback == null) {
            // A scan for a region stopped meanwhile has no callback and is dropped.
            return;
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Beacon beacon : beacons) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("uuid", beacon.getId1().toString());
            // Beacons with fewer identifiers get null for a missing major or minor.
            map.put("major", beacon.getIdentifiers().size() > 1 ? beacon.getId2().toInt() : null);
            map.put("minor", beacon.getIdentifiers().size() > 2 ? beacon.getId3().toInt() : null);
            // An estimate in metres, from rssi and txPower.
            map.put("distance", beacon.getDistance());
            map.put("rssi", beacon.getRssi());
            map.put("txPower", beacon.getTxPower());
            list.add(map);
        }
        callback.executeWithoutReturnValue(list);
    }

    /** The region of a script's table, named by its identifiers so that equal tables give equal regions. */
    private static Region region(Map<String, Object> table) {
        // A missing key gives a null identifier, which matches any value; major and minor must be
        // numbers.
        Identifier uuid = table.get("uuid") == null ? null : Identifier.parse(table.get("uuid").toString());
        Identifier major = table.get("major") == null ? null : Identifier.fromInt(((Number) table.get("major")).intValue());
        Identifier minor = table.get("minor") == null ? null : Identifier.fromInt(((Number) table.get("minor")).intValue());
        // Example: uuid U alone gives the id "beacon:U:null:null".
        return new Region("beacon:" + uuid + ":" + major + ":" + minor, uuid, major, minor);
    }
}
