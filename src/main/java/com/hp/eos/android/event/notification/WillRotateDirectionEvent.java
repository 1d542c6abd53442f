package com.hp.eos.android.event.notification;

/**
 * The screen is about to turn: "left" (landscape) or "portrait".
 */
public class WillRotateDirectionEvent extends BroadcastEvent {

    public WillRotateDirectionEvent(String direction) {
        // Scripts get the direction string as their one argument.
        super("WillRotateDirection", direction);
    }
}
