/*
 * Tracks one download task: its URL, target path, progress in thousandths and status, and mirrors
 * each status or progress change into the shared download table, to Lua watchers and to an
 * optional Android Handler. resume either finishes at once when the target file already exists or
 * queues a Run on a fixed pool of ten threads. That Run hands downloadKey and a ProgressMonitor to
 * GenericDownloader, and the monitor's callbacks drive updateProgress and updateStatus. stop and
 * pause record the new status first, then abort the request under the same key. setInfoId must
 * come before setUrl, since setUrl builds the key from both.
 */
package com.torderio.china.eshowcase.phone.service;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaFunctionWatcher;
import com.torderio.china.eshowcase.phone.service.GenericDownloadServiceImpl.DownloadStatus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public class GenericDownloadInfo extends AbstractLuaTableCompatible implements IGenericDownloadInfo {

	private String url;
	private String infoId;
	private String path;
	private long currentSize;
	private long totalSize;
	/**
	 * Progress in thousandths: 0 to 1000, where 1000 means complete.
	 */
	private int progress;
	private DownloadStatus status;
	/**
	 * The same key is passed to prepareRequest, download and abortRequest, so all three refer to
	 * one request; it is rebuilt whenever setUrl runs.
	 */
	private GenericDownloader.UUURL downloadKey;

	private List<LuaFunction> progressWatchers = new ArrayList<>();
	private List<LuaFunction> statusWatchers = new ArrayList<>();
	private GenericRedirectListener redirectListener;
	private Run run;
	/**
	 * Static, so all instances share it: at most ten Runs execute at once and any further ones
	 * wait in the pool's queue.
	 */
	private static final Executor EXECUTORS = Executors.newFixedThreadPool(10);
	/**
	 * Held weakly so this object does not keep the Handler alive; each progress update posts a
	 * Message whose arg1 is the progress value.
	 */
	public WeakReference<Handler> nativeProgressHandler;

	public GenericDownloadInfo() {
	}

	public void stop() {
		updateStatus(DownloadStatus.DownloadStatusStop);
		GenericDownloader.getInstance().abortRequest(downloadKey);
	}

	public void pause() {
		updateStatus(DownloadStatus.DownloadStatusPause);
		GenericDownloader.getInstance().abortRequest(downloadKey);
	}

	public void resume() {
		// A running task that already has a Run is left alone, so repeated resume calls don't
		// start a second transfer.
		if (status == DownloadStatus.DownloadStatusRunning && run != null) {
			return;
		}
		File file = new File(path);
		// A file already at path counts as finished: both sizes come from its length and progress
		// jumps to 1000 without any request.
		if (file.exists()) {
			currentSize = totalSize = file.length();
			updateProgress(1000);
			updateStatus(DownloadStatus.DownloadStatusComplete);
		} else {
			updateStatus(DownloadStatus.DownloadStatusRunning);
			run = new Run();
			GenericDownloader.getInstance().prepareRequest(downloadKey);
			EXECUTORS.execute(run);
		}
	}

	public void updateStatus(DownloadStatus status) {
		this.status = status;
		SQLiteDatabase database = GenericDownloadServiceImpl.openDatabase();
		database.execSQL("update download set status=? where infoId=?", new Object[] { status.ordinal(), infoId });
		GenericDownloadServiceImpl.closeDatabase(database);
		ArrayList<LuaFunction> watchers;
		// Watchers are copied under the list lock and called outside it, so a callback may add
		// watchers without disturbing this loop.
		synchronized (statusWatchers) {
			watchers = new ArrayList<>(statusWatchers);
		}
		for (LuaFunction function : watchers) {
			function.executeWithoutReturnValue(this, status.ordinal());
		}
	}

	public void updateProgress(int currentProgress) {
		this.progress = currentProgress;
		SQLiteDatabase database = GenericDownloadServiceImpl.openDatabase();
		// Reaching 1000 also marks the task complete, both in memory and in the same UPDATE
		// statement.
		if (progress == 1000) {
			status = DownloadStatus.DownloadStatusComplete;
			database.execSQL("update download set progress=?,status=? where infoId=?", new Object[] { progress, status.ordinal(), infoId });
		} else {
			database.execSQL("update download set progress=? where infoId=?", new Object[] { progress, infoId });
		}
		GenericDownloadServiceImpl.closeDatabase(database);
		ArrayList<LuaFunction> watchers;
		synchronized (progressWatchers) {
			watchers = new ArrayList<>(progressWatchers);
		}
		for (LuaFunction function : watchers) {
			function.executeWithoutReturnValue(this, (int)progress);
		}
		if (nativeProgressHandler != null) {
			Handler handler = nativeProgressHandler.get();
			if(handler != null) {
				Message message = new Message();
				message.arg1 = (int) progress;
				handler.sendMessage(message);
			}
		}
	}

	@Override
	public LuaFunctionWatcher addProgressWatcher(LuaFunction function) {
		synchronized (progressWatchers) {
			progressWatchers.add(function);
		}
		return new LuaFunctionWatcher(function);
	}

	@Override
	public LuaFunctionWatcher addStatusWatcher(LuaFunction function) {
		synchronized (statusWatchers) {
			statusWatchers.add(function);
		}
		return new LuaFunctionWatcher(function);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getInfoId() {
		return infoId;
	}

	public void setInfoId(String infoId) {
		this.infoId = infoId;
	}

	public void setUrl(String url) {
		this.url = url;
		// The key combines url with the current infoId, so infoId must already be set; a redirect
		// changes url directly and leaves the key as it was.
		downloadKey = new GenericDownloader.UUURL(url, infoId);
	}

	public void setPath(String path) {
		this.path = path;
		// A new path clears totalSize; init(max, currentSize) sets it again once a download
		// starts.
		this.totalSize = 0;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public DownloadStatus getStatus() {
		return status;
	}

	public int _LUA_getStatus() {
		// Lua sees the status as its ordinal, matching the numbers in the service's Lua table.
		return status.ordinal();
	}

	public void setStatus(DownloadStatus status) {
		this.status = status;
	}

	public void addRedirectListener(GenericRedirectListener redirectListener) {
		this.redirectListener = redirectListener;
	}

	private class Run implements Runnable {

		@Override
		public void run() {
			GenericDownloader.getInstance().download(downloadKey, path, new ProgressMonitor() {
				@Override
				public long perform(long step) {
					// Clamped to totalSize, so progress never passes 1000. For example, 500 of
					// 2000 bytes gives 500*1000/2000 = 250. A step that reaches totalSize skips
					// the update and leaves the value 1000 to done().
					currentSize = Math.min(currentSize + step, totalSize);
					if (currentSize != totalSize) {
						updateProgress((int) (currentSize * 1000L / totalSize));
					}
					return currentSize;
				}

				@Override
				public void init(long max) {

				}

				@Override
				public void init(long max, long currentSize) {
					// Takes the totals from the downloader; a nonzero currentSize lets counting
					// continue from where the transfer starts.
					totalSize = max;
					GenericDownloadInfo.this.currentSize = currentSize;
				}

				@Override
				public void done() {
					currentSize = totalSize;
					updateProgress(1000);
					updateStatus(DownloadStatus.DownloadStatusComplete);
				}

				@Override
				public void cancel() {
					// A cancelled transfer is recorded as paused.
					updateStatus(DownloadStatus.DownloadStatusPause);
				}
			}, new GenericRedirectListener() {
				@Override
				public void redirect(GenericDownloadInfo info, String localUrl) {
					// A null info means the redirect concerns this task. The URL is stored and
					// forwarded only when it actually changes, so repeated reports of the same URL
					// reach the listener once.
					if (info == null) {
						info = GenericDownloadInfo.this;
					}
					if (!StringUtils.equals(info.url, localUrl)) {
						info.url = localUrl;
						if (info.redirectListener != null) {
							info.redirectListener.redirect(info, localUrl);
						}
					}
				}
			});
		}
	}
}
