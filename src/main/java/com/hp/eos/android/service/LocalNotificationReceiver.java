/*
 * Turns a delivered alarm intent into a notification: reads the id, title and text extras, posts
 * them through LUA_LocalNotificationService, then calls its forget with the same id.
 */
package com.hp.eos.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms of {@link LUA_LocalNotificationService} and posts their notifications.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the id extra reads as 0.
        int id = intent.getIntExtra(LUA_LocalNotificationService.EXTRA_ID, 0);
        LUA_LocalNotificationService.post(context, id, intent.getStringExtra(LUA_LocalNotificationService.EXTRA_TITLE),
                intent.getStringExtra(LUA_LocalNotificationService.EXTRA_TEXT));
        LUA_LocalNotificationService.forget(context, id);
    }
}
