/*
 * Shows and updates an ongoing notification with a 0–100 progress bar, built from a layout looked
 * up by name, and can cancel it. The notification id is the resource id of the app_name string.
 * notifyDownload and cancal both use it, so cancal removes the same entry. Tapping the
 * notification opens the Activity class given to the constructor.
 */
package com.hp.eos.android.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class DownloadNotification {

	private NotificationManager notificationManager;
	private Notification notification;
	private Context context;
	private Class<? extends Activity> display;

	@SuppressWarnings({ "deprecation", "static-access" })
	public DownloadNotification(Context context,Class<? extends Activity> clazz) {
		this.context = context;
		this.display = clazz;
		this.notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The small icon is the drawable named icon in the app's own package, and the ticker text
		// is empty.
		this.notification = new Notification(context.getResources().getIdentifier("icon", "drawable", context.getPackageName()), "", System.currentTimeMillis());
	}

	public void notifyDownload(int current) {
		// A fresh RemoteViews is built on every call, so each update replaces the whole content
		// view.
		notification.contentView = new RemoteViews(context.getPackageName(), context.getResources()
				.getIdentifier("eos_notification_download_view", "layout", context.getPackageName()));
		notification.contentView.setProgressBar(
				context.getResources().getIdentifier("notification_download_view_progressbar", "id",context.getPackageName()), 100, current, false);

		Intent intent = new Intent(context, this.display);
		PendingIntent contentIntent = PendingIntent.getActivity(context, context.getResources().getIdentifier("app_name", "string", context.getPackageName()), intent, 0x08000000);
		notification.contentIntent = contentIntent;
		// Overwrites any earlier flags; the ongoing flag keeps the user from clearing the entry.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(context.getResources().getIdentifier("app_name", "string", context.getPackageName()), notification);
	}

	public void cancal() {
		notificationManager.cancel(context.getResources().getIdentifier("app_name", "string",context.getPackageName()));
	}
}
