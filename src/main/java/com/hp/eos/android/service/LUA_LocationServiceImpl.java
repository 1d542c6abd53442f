package com.hp.eos.android.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.hp.eos.luajava.LuaFunction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The "location" service: the device's location through LocationManager, as a table with
 * latitude, longitude, accuracy (metres), altitude, speed, bearing, time (seconds since 1970) and
 * provider. GPS is used when it is on, the network provider otherwise.
 */
public class LUA_LocationServiceImpl implements IService {

    private final LocationManager manager;
    private LocationListener updates;
    private final Set<LocationListener> pending = new HashSet<LocationListener>();

    public LUA_LocationServiceImpl(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest location any enabled provider knows, or nil. */
    public Map<String, Object> getLastLocation() {
        Location best = null;
        // Only enabled providers are asked. The newest fix wins, not the most accurate one.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best == null ? null : toMap(best);
    }

    /** Calls {@code callback(location)} once, with the next fix; false when no provider is on. */
    public boolean requestLocation(final LuaFunction callback) {
        String provider = provider();
        if (provider == null) {
            return false;
        }
        LocationListener listener = new Listener() {
            // Per listener, so that each one-shot request answers at most once.
            private boolean done;

            @Override
            public void onLocationChanged(Location location) {
                // a fix already queued may still arrive after removeUpdates
                if (!done) {
                    done = true;
                    manager.removeUpdates(this);
                    // pending holds unanswered one-shot listeners, so stopUpdates can remove them
                    // too.
                    pending.remove(this);
                    callback.executeWithoutReturnValue(toMap(location));
                }
            }
        };
        pending.add(listener);
        // Zero time and distance give the first fix as soon as it comes. Callbacks run on the main
        // thread.
        manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        return true;
    }

    /** Calls {@code callback(location)} on every fix until stopUpdates; false when no provider is on. */
    public boolean startUpdates(LuaFunction callback) {
        return startUpdates(0, 0, callback);
    }

    /**
     * Like {@link #startUpdates(LuaFunction)}, with fixes at least {@code minSeconds} and
     * {@code minMetres} apart. Replaces updates started earlier.
     */
    public boolean startUpdates(double minSeconds, double minMetres, final LuaFunction callback) {
        // Only one repeating listener exists at a time. The old one is removed even when no
        // provider is on for the new one.
        stopRepeating();
        String provider = provider();
        if (provider == null) {
            return false;
        }
        updates = new Listener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.executeWithoutReturnValue(toMap(location));
            }
        };
        // Seconds to milliseconds: 2.5 gives 2500.
        manager.requestLocationUpdates(provider, (long) (minSeconds * 1000), (float) minMetres, updates,
                Looper.getMainLooper());
        return true;
    }

    public void stopUpdates() {
        stopRepeating();
        // One-shot requests are cancelled too; their callbacks never run.
        for (LocationListener listener : pending) {
            manager.removeUpdates(listener);
        }
        pending.clear();
    }

    private void stopRepeating() {
        if (updates != null) {
            manager.removeUpdates(updates);
            updates = null;
        }
    }

    private String provider() {
        // GPS is taken whenever it is enabled, before the network provider.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        } else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }

    private static Map<String, Object> toMap(Location location) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("latitude", location.getLatitude());
        map.put("longitude", location.getLongitude());
        map.put("accuracy", location.getAccuracy());
        map.put("altitude", location.getAltitude());
        map.put("speed", location.getSpeed());
        map.put("bearing", location.getBearing());
        // Milliseconds to fractional seconds, on the same scale as Lua's os.time().
        map.put("time", location.getTime() / 1000.0);
        map.put("provider", location.getProvider());
        return map;
    }

    /** The callbacks that older Android versions require beside onLocationChanged. */
    private abstract static class Listener implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
