package com.hp.eos.android.event.notification;

/**
 * An event for scripts: each page whose script defines a global function of the event's name
 * gets it called with the event's arguments.
 */
public class BroadcastEvent {

    private final String name;
    private final Object[] args;

    /**
     * The argument array is kept as given, not copied; no arguments gives an empty array.
     */
    public BroadcastEvent(String name, Object... args) {
        this.name = name;
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public Object[] getArgs() {
        return args;
    }
}
