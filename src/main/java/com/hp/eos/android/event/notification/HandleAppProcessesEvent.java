package com.hp.eos.android.event.notification;

/**
 * The app came to the foreground ("OnForeground") or went to the background ("OnBackground").
 */
public class HandleAppProcessesEvent extends BroadcastEvent {

    /**
     * The type string is itself the event name, and no arguments are passed.
     */
    public HandleAppProcessesEvent(String type) {
        super(type);
    }
}
