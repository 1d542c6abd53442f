package com.hp.eos.android.event.notification;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.data.EOSMap;

/**
 * The soft keyboard is about to open or close; its frame in pixels.
 */
public class KeyboardRectWillChangedEvent extends BroadcastEvent {

    public KeyboardRectWillChangedEvent(ERect rect) {
        super("KeyboardRectWillChange", toMap(rect));
    }

    /**
     * Shared with KeyboardRectChangedEvent so both events carry the same four keys.
     */
    static EOSMap toMap(ERect rect) {
        EOSMap map = new EOSMap();
        map.put("x", rect.x);
        map.put("y", rect.y);
        map.put("width", rect.width);
        map.put("height", rect.height);
        return map;
    }
}
