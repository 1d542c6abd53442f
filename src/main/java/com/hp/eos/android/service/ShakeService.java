/*
 * Turns strong accelerometer readings into a broadcast "Shake" event, sent no more than once per
 * INTERVAL. The listener lives in a static field, and each new instance unregisters the previous
 * listener before registering its own, so instances do not stack listeners. Calling stop
 * unregisters the listener and clears the field.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.notification.BroadcastEvent;

/**
 * Tells the scripts when the device is shaken: the event "Shake", at most once a second.
 */
public class ShakeService {

    /** Acceleration, in g, that counts as a shake. */
    private static final float THRESHOLD = 2.5f;
    /**
     * Milliseconds that must pass between two Shake events.
     */
    private static final long INTERVAL = 1000;

    public static SensorEventListener mShakeListener;

    private final SensorManager manager;

    public ShakeService(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (manager == null) {
            return;
        }
        if (mShakeListener != null) {
            manager.unregisterListener(mShakeListener);
        }
        mShakeListener = new SensorEventListener() {
            // Starts at 0, so the first strong reading always passes the interval check.
            private long last;

            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0], y = event.values[1], z = event.values[2];
                // Example: a reading of (20, 15, 10) m/s² has a magnitude of about 26.9; divided
                // by 9.81 that is about 2.74 g, which is above 2.5, so it counts as a shake.
                double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
                long now = System.currentTimeMillis();
                if (g > THRESHOLD && now - last > INTERVAL) {
                    last = now;
                    CAPManager.sendEvent(new BroadcastEvent("Shake"));
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            manager.registerListener(mShakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /** Stops listening to the accelerometer. */
    public void stop() {
        if (manager != null && mShakeListener != null) {
            manager.unregisterListener(mShakeListener);
        }
        // The field is cleared even when there is no sensor manager, so a later constructor has
        // nothing left to unregister.
        mShakeListener = null;
    }
}
