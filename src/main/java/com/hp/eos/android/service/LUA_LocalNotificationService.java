package com.hp.eos.android.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The "localnotification" service: posts notifications now or at a given time. A scheduled one
 * is an alarm that {@link LocalNotificationReceiver} turns into the notification; the ids of the
 * pending ones are kept in preferences so that cancelAll finds them.
 */
public class LUA_LocalNotificationService implements IService {

    static final String EXTRA_ID = "id";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_TEXT = "text";

    private static final String CHANNEL_ID = "localnotification";
    private static final String PREFERENCES = "localnotification";
    private static final String SCHEDULED = "scheduled";
    private static final String NEXT_ID = "nextId";

    private final Context context;

    public LUA_LocalNotificationService(Context context) {
        this.context = context;
    }

    /**
     * Posts a notification at a time. {@code params}: id (optional), title, text, and time
     * (seconds since 1970) or delay (seconds from now). Gives the id; posting again under an id
     * replaces the notification.
     */
    public int schedule(Map<String, Object> params) {
        int id = id(params);
        // "time" wins over "delay". Both are seconds and may be fractional: delay 1.5 fires 1500
        // ms from now. With neither given, the delay is 0, meaning now.
        long at = params.get("time") != null ? (long) (number(params.get("time")) * 1000)
                : System.currentTimeMillis() + (long) (number(params.get("delay")) * 1000);
        Intent intent = alarmIntent();
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, string(params.get("title")));
        intent.putExtra(EXTRA_TEXT, string(params.get("text")));
        // The id is the request code, so each id has its own PendingIntent. Scheduling an id again
        // updates its extras and replaces its alarm. FLAG_IMMUTABLE is required from API 31.
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            // setAndAllowWhileIdle can fire during Doze, where plain set may be held back.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        } else {
            alarms.set(AlarmManager.RTC_WAKEUP, at, pending);
        }
        // Preferences' own set must not be changed in place, so a copy is edited and written back.
        Set<String> ids = scheduled(context);
        ids.add(String.valueOf(id));
        preferences(context).edit().putStringSet(SCHEDULED, ids).apply();
        return id;
    }

    /** Posts a notification now; {@code params} as for schedule, without a time. Gives the id. */
    public int show(Map<String, Object> params) {
        int id = id(params);
        post(context, id, string(params.get("title")), string(params.get("text")));
        return id;
    }

    /** Removes the notification {@code id}, shown or still scheduled. */
    public void cancel(int id) {
        PendingIntent pending = PendingIntent.getBroadcast(context, id, alarmIntent(),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            // Cancelling the PendingIntent too makes a later FLAG_NO_CREATE lookup for this id
            // return null.
            pending.cancel();
        }
        forget(context, id);
        notifications(context).cancel(id);
    }

    /** Removes every notification of this service, shown or still scheduled. */
    public void cancelAll() {
        // This loops over a copy, so the forget inside cancel can rewrite the stored set
        // meanwhile.
        for (String id : scheduled(context)) {
            cancel(Integer.parseInt(id));
        }
        // Also clears notifications posted by show, whose ids were never in the scheduled set.
        notifications(context).cancelAll();
    }

    /** Shows the notification; tapping it opens the app. */
    static void post(Context context, int id, String title, String text) {
        NotificationManager manager = notifications(context);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            // Creating an existing channel again changes nothing but its name, so doing it on
            // every post is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The icon is 0 when the app declares none, and a notification needs a small icon.
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // The id as request code gives each notification its own content intent.
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
    }

    /** Drops {@code id} from the scheduled ones. */
    static void forget(Context context, int id) {
        Set<String> ids = scheduled(context);
        ids.remove(String.valueOf(id));
        preferences(context).edit().putStringSet(SCHEDULED, ids).apply();
    }

    /** A copy of the ids still scheduled. */
    private static Set<String> scheduled(Context context) {
        return new HashSet<String>(preferences(context).getStringSet(SCHEDULED, new HashSet<String>()));
    }

    private Intent alarmIntent() {
        return new Intent(context, LocalNotificationReceiver.class);
    }

    /** The id given in {@code params}, or the next one of this service's own. */
    private int id(Map<String, Object> params) {
        if (params.get("id") != null) {
            // A fractional id is truncated: 3.9 becomes 3.
            return (int) number(params.get("id"));
        }
        SharedPreferences preferences = preferences(context);
        // Generated ids start at 1 and keep counting across launches.
        int id = preferences.getInt(NEXT_ID, 1);
        preferences.edit().putInt(NEXT_ID, id + 1).apply();
        return id;
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static double number(Object value) {
        // Strings are parsed as numbers; null counts as 0.
        return value instanceof Number ? ((Number) value).doubleValue() : value == null ? 0 : Double.parseDouble(value.toString());
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }
}
