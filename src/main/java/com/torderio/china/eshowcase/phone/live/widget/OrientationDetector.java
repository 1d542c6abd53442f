package com.torderio.china.eshowcase.phone.live.widget;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Tells how the device is held, from the orientation sensor: each angle falls in the quarter
 * around 0, 90, 180 or 270 degrees, and the listener hears of a new quarter only.
 */
public class OrientationDetector {

    public enum Direction {
        PORTRAIT, REVERSE_PORTRAIT, LANDSCAPE, REVERSE_LANDSCAPE
    }

    public interface OrientationChangeListener {
        void onOrientationChanged(int degree, Direction direction);
    }

    private final OrientationEventListener sensor;
    private OrientationChangeListener listener;
    private Direction current;

    public OrientationDetector(Context context) {
        sensor = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degree) {
                // Every raw reading goes through changed(), which filters out repeats.
                changed(degree);
            }
        };
    }

    /** A null listener stops the reports. */
    public void setOrientationChangeListener(OrientationChangeListener listener) {
        this.listener = listener;
    }

    public void enable() {
        // The sensor sends nothing until it is enabled, and keeps sending until disable() is
        // called.
        sensor.enable();
    }

    public void disable() {
        sensor.disable();
    }

    /**
     * A device turned clockwise by 90 degrees shows its screen in reverse landscape, by 270 in
     * landscape: 80 degrees is REVERSE_LANDSCAPE, 280 is LANDSCAPE, 350 is PORTRAIT.
     */
    void changed(int degree) {
        // The sensor gives this value when it cannot tell the angle. Returning keeps the last
        // direction.
        if (degree == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        Direction direction;
        // The boundaries are 45 for REVERSE_LANDSCAPE, 135 for REVERSE_PORTRAIT, 225 for LANDSCAPE
        // and 315 back to PORTRAIT.
        if (degree >= 315 || degree < 45) {
            direction = Direction.PORTRAIT;
        } else if (degree < 135) {
            direction = Direction.REVERSE_LANDSCAPE;
        } else if (degree < 225) {
            direction = Direction.REVERSE_PORTRAIT;
        } else {
            direction = Direction.LANDSCAPE;
        }
        // current starts null, so the first known angle is always reported.
        if (direction != current) {
            current = direction;
            if (listener != null) {
                listener.onOrientationChanged(degree, direction);
            }
        }
    }
}
