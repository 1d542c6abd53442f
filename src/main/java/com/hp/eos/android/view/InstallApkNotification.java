/*
 * Posts and removes a status-bar notification that, when tapped, opens a downloaded APK with the
 * system package installer. Icons and strings are looked up by name at run time in the app's own
 * package. The integer id of the string resource named app_name serves as both the PendingIntent
 * request code and the notification id, so notifyInstall and cancal address the same notification.
 */
package com.hp.eos.android.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class InstallApkNotification {
	private NotificationManager notificationManager;
	private Notification notification;
	private Context context;

	public InstallApkNotification(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(context.getResources().getIdentifier(
				"icon", "drawable", context.getPackageName()), context
				.getResources().getString(
						context.getResources().getIdentifier("app_downloaded",
								"string", context.getPackageName())), System
				.currentTimeMillis());
	}

	// 下载完成后提示安装
	public void notifyInstall(String fileStr) {
		Intent fileIntent = new Intent(Intent.ACTION_VIEW);
		fileIntent.setDataAndType(Uri.parse("file://" + fileStr),
				"application/vnd.android.package-archive");
		// FLAG_UPDATE_CURRENT keeps one pending intent for this request code, so each call
		// replaces the file the tap will open.
		PendingIntent contentItent = PendingIntent.getActivity(
				context,
				context.getResources().getIdentifier("app_name", "string",
						context.getPackageName()), fileIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentItent;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(context.getApplicationInfo().icon)
				.setContentText(
						context.getResources().getString(
								context.getResources().getIdentifier(
										"app_downloaded", "string",
										context.getPackageName())))
				.setContentTitle(
						context.getResources().getString(
								context.getResources().getIdentifier(
										"app_name", "string",
										context.getPackageName())));
		mBuilder.setContentIntent(contentItent);
		notificationManager.notify(context.getResources().getIdentifier(
				"app_name", "string", context.getPackageName()), mBuilder.build());
	}
	
	/**
	 * Has no effect if notifyInstall has not yet posted the notification.
	 */
	public void cancal(){
		notificationManager.cancel(context.getResources().getIdentifier(
				"app_name", "string",
				context.getPackageName()));
	}
}
