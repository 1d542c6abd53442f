/*
 * Started service that downloads the file named by the intent's "url" extra to the path in its
 * "storage" extra on one background thread, with progress shown in a notification and an install
 * notification once done. If the target file already exists, it only posts the install
 * notification. If a download is still running, it shows a toast instead. The running flag is read
 * and set when a start command arrives and cleared by the worker's done and cancel callbacks. The
 * service cannot be bound, since onBind returns null.
 */
package com.hp.eos.android.deamon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.hp.eos.android.activity.BootstrapActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.service.HttpServiceImpl;
import com.hp.eos.android.view.DownloadNotification;
import com.hp.eos.android.view.InstallApkNotification;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {

	/**
	 * A single worker thread, so queued downloads run one at a time.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	private boolean running;


	private String url;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, int startId) {
		// A null intent carries no extras, so nothing is started.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		final DownloadNotification notification = new DownloadNotification(getApplicationContext(), BootstrapActivity.class);
		final InstallApkNotification installApkNotification = new InstallApkNotification(getApplicationContext());

		if (intent.getStringExtra("url") == null || intent.getStringExtra("storage") == null) {
			Log.w(getClass().getName(), "url invalidate or storage invalidate");
			return super.onStartCommand(intent, flags, startId);
		}

		// An existing file counts as a finished download and goes straight to the install step.
		if (new File(intent.getStringExtra("storage")).exists()) {
			installApkNotification.notifyInstall(intent.getStringExtra("storage"));
			Log.i(getClass().getName(), "apk exist......................");
		} else if (running) {
			Toast.makeText(this, RuntimeContext.getString("ds_lable_loading"), Toast.LENGTH_SHORT).show();
		} else {
			running = true;
			url = intent.getStringExtra("url");
			// One-element arrays let the anonymous callbacks update the counters they capture as
			// final.
			final long[] max = new long[1];
			final long[] current = new long[] { 0 };

			executorService.execute(new Runnable() {

				@Override
				public void run() {
					notification.notifyDownload(0);
					new HttpServiceImpl() {
						@Override
						protected java.io.File getTempFile(String url, boolean hashWithQuery) {
							if (!hashWithQuery && url.contains("?")) {
								url = url.substring(0, url.indexOf("?"));
							}
							return new java.io.File(intent.getStringExtra("storage"));
						}
					}.download(url, new ProgressMonitor() {

						@Override
						public long perform(long length) {
							current[0] += length;
							// Percentage of bytes received: with max 2,000,000 and current 500,000
							// this gives 25.
							notification.notifyDownload((int) (current[0] * 100f / max[0]));
							return 0;
						}

						@Override
						public void init(long maxValue, long value) {
							max[0] = maxValue;
							current[0] = value;
						}

						@Override
						public void init(long max) {
							// A fresh download starts counting from zero.
							init(max, 0);
						}

						@Override
						public void done() {
							// Clearing running allows the next start command to begin a new
							// download.
							running = false;
							notification.cancal();

							installApkNotification.notifyInstall(intent.getStringExtra("storage"));

							current[0] = 0;
							max[0] = 0;
						}

						@Override
						public void cancel() {
							// Same cleanup as done, but no install notification is posted.
							running = false;
							notification.cancal();

							current[0] = 0;
							max[0] = 0;
						}

					});
				}
			});
		}

		// Every path returns the superclass's default start mode.
		return super.onStartCommand(intent, flags, startId);
	}
}
