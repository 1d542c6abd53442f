package com.hp.eos.android.event.notification;

import com.hp.eos.android.adapter.ERect;

/**
 * The soft keyboard opened or closed; its frame in pixels.
 */
public class KeyboardRectChangedEvent extends BroadcastEvent {

    public KeyboardRectChangedEvent(ERect rect) {
        // The same x, y, width and height map that the will-change event sends.
        super("KeyboardRectChanged", KeyboardRectWillChangedEvent.toMap(rect));
    }
}
