/*
 * Tracks one download: its URL, target path, byte counts, status and a progress value on a 0 to
 * 1000 scale, mirrored by id into the download table. resume either marks the download complete
 * when the file already exists or runs Run on a shared ten-thread pool. There Downloader reports
 * bytes through a ProgressMonitor that drives updateProgress and updateStatus. Each update writes
 * the database first, then calls each still-valid Lua watcher with this object and the new value,
 * dropping invalid ones. setUrl builds downloadRequest, which resume, pause and stop pass to
 * Downloader.
 */
package com.hp.eos.android.service.download;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.download.DownloadServiceImpl.DownloadStatus;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaFunctionWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public class DownloadInfo extends AbstractLuaTableCompatible implements IDownloadInfo{
	private static final Executor EXECUTORS = Executors.newFixedThreadPool(10);
	private long currentSize;
	private long totalSize;
	private String url;
	private String path;
	private DownloadStatus status;
	private int progress;
	private String id;

	private Run run;
	private List<LuaFunction> progressWatchers = new ArrayList<LuaFunction>(); 
	private List<LuaFunction> statusWatchers = new ArrayList<LuaFunction>();
	private Downloader.UUURL downloadRequest;
	private RedirectListener redirectListener;
	
	public void stop() {
		this.updateStatus(DownloadStatus.DownloadStatusStop);
		Downloader.getInstance().abortRequest(downloadRequest);
	}

	public void pause() {
		this.updateStatus(DownloadStatus.DownloadStatusPause);
		Downloader.getInstance().abortRequest(downloadRequest);
	}

	public void resume() {
		// A second resume while a run is in flight does nothing.
		if (status == DownloadStatus.DownloadStatusRunning && run != null) {
			return;
		}
		File file = new File(path);
		// An existing file at path counts as finished: both sizes take its length and progress
		// goes to 1000 without any download.
		if (file.exists()) {
			currentSize = totalSize = file.length();
			updateProgress(1000);
			this.updateStatus(DownloadStatus.DownloadStatusComplete);
		} else {
			this.updateStatus(DownloadStatus.DownloadStatusRunning);
			run = new Run();
			Downloader.getInstance().prepareRequest(downloadRequest);
			EXECUTORS.execute(run);
		}
	}

	private class Run implements Runnable {
		@Override
		public void run() {
			Downloader.getInstance().download(
					downloadRequest,
					path,
					new ProgressMonitor() {
						
						@Override
						public long perform(long size) {
							// Clamped so currentSize never passes totalSize; e.g. totalSize 2000,
							// currentSize 500, perform(500) gives 1000 and progress 1000*1000/2000
							// = 500.
							currentSize = Math.min(currentSize + size, totalSize);
							// At totalSize the update is skipped and done() reports 1000; with
							// totalSize 0 the sum clamps to 0, so this return also avoids dividing
							// by zero.
							if(currentSize == totalSize) {
								return currentSize;
							}
							DownloadInfo.this.updateProgress((int) (currentSize * 1000 / totalSize));
							return currentSize;
						}
						
						@Override
						public void init(long total) {
							
						}
						
						@Override
						public void init(long total, long current) {
							Log.d(TAG, "total length:" + total + "  currentSize:" + current);
							// Sizes from the downloader replace the ones held here, so a resumed
							// transfer counts on from current bytes.
							totalSize = total;
							currentSize = current;	
						}
						
						@Override
						public void done() {
							currentSize = totalSize;
							DownloadInfo.this.updateProgress(1000);
							DownloadInfo.this.updateStatus(DownloadStatus.DownloadStatusComplete);
						}
						
						@Override
						public void cancel() {
							// A cancelled transfer is recorded as paused, not stopped.
							DownloadInfo.this.updateStatus(DownloadStatus.DownloadStatusPause);
						}
					}, new RedirectListener(){

						@Override
						public void redirect(DownloadInfo info,
								String newLocation) {
							// A null info means this download.
							if(info == null){
								info = DownloadInfo.this;
							}
							// Only a changed location updates url and is passed on to that info's
							// listener; downloadRequest is left as setUrl built it.
							if (!StringUtils.equals(info.url, newLocation)) {
								info.url = newLocation;
								if (info.redirectListener != null) {
									info.redirectListener.redirect(info, newLocation);
								}
							}
						}
			});
		}
	}

	public void updateStatus(DownloadStatus status){
		this.status = status;
		SQLiteDatabase database = DownloadServiceImpl.openDatabase();
        // Status is stored as the enum ordinal, the same value the watchers receive.
        database.execSQL("update download set status=? where id=?", new Object[] {status.ordinal(), id});
        DownloadServiceImpl.closeDatabase(database);
        ArrayList<LuaFunction> funcs;
        // Watchers are copied under the lock and called outside it, so a callback that adds a
        // watcher does not disturb the loop.
        synchronized (statusWatchers) {
        	funcs = new ArrayList<LuaFunction>(statusWatchers);
        }
		for(Iterator<LuaFunction> it = funcs.iterator(); it.hasNext();){
			LuaFunction func = it.next();
			if(func.isValid()){
				func.executeWithoutReturnValue(this, status.ordinal());
			}else{
				synchronized (statusWatchers) {
					statusWatchers.remove(func);
				}
			}
		}
	}

	public void updateProgress(int value){
		this.progress = value;
		SQLiteDatabase database = DownloadServiceImpl.openDatabase();
        // 1000 means done: status becomes Complete in the same row update, though only progress
        // watchers are called here.
        if (progress == 1000) {
        	this.status = DownloadStatus.DownloadStatusComplete;
        	database.execSQL("update download set progress=?,status=? where id=?", new Object[] {progress,status.ordinal(), id});
        	
        }else{
        	database.execSQL("update download set progress=? where id=?", new Object[] {progress, id});
        }
        DownloadServiceImpl.closeDatabase(database);
        ArrayList<LuaFunction> funcs;
        synchronized (progressWatchers) {
        	funcs = new ArrayList<LuaFunction>(progressWatchers);
        }
		for(Iterator<LuaFunction> it = funcs.iterator(); it.hasNext();){
			LuaFunction func = it.next();
			if(func.isValid()){
				func.executeWithoutReturnValue(this, progress);
			}else{
				synchronized (progressWatchers) {
					progressWatchers.remove(func);
				}
			}
		}
	}
	
	/**
	 * 添加进度变化时的回调方法。<br>
	 * 
	 * @param watcher - 响应动作。<br>
	 */
	@Override
	public LuaFunctionWatcher addProgressWatcher(final LuaFunction watcher) {
		synchronized (progressWatchers) {
			progressWatchers.add(watcher);
		}
		return new LuaFunctionWatcher(watcher);
	}
	
	/**
	 * 添加状态变化时的回调方法。<br>
	 * 
	 * @param watcher - 响应动作。<br>
	 */
	@Override
	public LuaFunctionWatcher addStatusWatcher(final LuaFunction watcher) {
		synchronized (statusWatchers) {
			statusWatchers.add(watcher);
		}
		return new LuaFunctionWatcher(watcher);
	}

	public long getSize() {
		return totalSize;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setUrl(String url) {
		this.url = url;
		// Each URL gets a new request object.
		downloadRequest = new Downloader.UUURL(url);
	}
	
	public void setPath(String path) {
		this.path = path;
		// A new path clears the size until init or, in resume, the file's length sets it again.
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
		return status.ordinal();
	}

	public long _LUA_getSize() {
		return totalSize;
	}

	public void setStatus(DownloadStatus status) {
		this.status = status;
	}
	
	public void addRedirectListener(RedirectListener listener){
		// Replaces any earlier listener; only one is kept.
		redirectListener = listener;
	}
	
}
