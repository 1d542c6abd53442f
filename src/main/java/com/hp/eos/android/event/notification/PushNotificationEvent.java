package com.hp.eos.android.event.notification;

/**
 * The payload of a push notification that opened the app.
 */
public class PushNotificationEvent extends BroadcastEvent {

    public PushNotificationEvent(String payload) {
        // Scripts get the payload as one unparsed string argument.
        super("PushNotification", payload);
    }
}
