/*
 * Robolectric tests check local notifications, both shown at once and scheduled through
 * AlarmManager. Shadows of the notification and alarm managers let each test inspect what was
 * posted or scheduled. A scheduled notification only appears when its alarm's intent reaches
 * LocalNotificationReceiver, which the test calls by hand. The cancel test checks both alarms and
 * shown notifications.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.hp.eos.android.data.EOSMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LUA_LocalNotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final LUA_LocalNotificationService service = new LUA_LocalNotificationService(app);

    private static EOSMap params(String title, String text) {
        EOSMap params = new EOSMap();
        params.put("title", title);
        params.put("text", text);
        return params;
    }

    @Test
    public void showsNowOnItsChannel() {
        // show returns the id it posted under, and every call must get a new id, so a second show
        // never replaces the first.
        int id = service.show(params("Sale", "Starts today"));
        Notification shown = notifications.getNotification(id);
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts today", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("localnotification", shown.getChannelId());
        assertTrue(service.show(params("Again", "")) != id);
    }

    @Test
    public void postsAScheduledOneWhenItsAlarmFires() {
        EOSMap params = params("Reminder", "Visit the store");
        // Lua numbers arrive as doubles; "time" is in seconds since 1970, and "id" chooses the
        // notification id that schedule returns.
        params.put("id", 5.0);
        params.put("time", 2000000000.0);
        assertEquals(5, service.schedule(params));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 2000000000 seconds become 2000000000000 milliseconds for the alarm.
        assertEquals(2000000000000L, alarm.getTriggerAtMs());
        // Scheduling alone must post nothing.
        assertNull(notifications.getNotification(5));

        // The intent saved in the alarm's PendingIntent is handed to the receiver directly,
        // standing for the alarm firing.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new LocalNotificationReceiver().onReceive(app, fired);
        assertEquals("Visit the store", notifications.getNotification(5).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelsScheduledAndShownOnes() {
        EOSMap later = params("Later", "");
        // "delay" is in seconds from now; scheduling the same map twice must give two alarms with
        // different ids, since cancelling the first leaves one.
        later.put("delay", 60.0);
        int scheduled = service.schedule(later);
        service.schedule(later);
        service.show(params("Now", ""));
        service.cancel(scheduled);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // cancelAll must clear the remaining alarm and the notification already shown.
        service.cancelAll();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notifications.size());
    }
}
