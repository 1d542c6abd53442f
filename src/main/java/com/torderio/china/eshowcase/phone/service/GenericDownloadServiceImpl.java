/*
 * Keeps one in-memory GenericDownloadInfo per infoId in downloadInfos, backed by a SQLite download
 * table in the sandbox root. The constructor opens the shared handle that every method reaches
 * through openDatabase. On first run it creates the table; otherwise it reloads all rows, pausing
 * running tasks not marked autostart and resuming the rest. add, query and the control methods
 * look in the cache first, and query falls back to the table and caches what it finds. Statuses
 * are stored as DownloadStatus ordinals, so the enum order is part of the stored format.
 */
package com.torderio.china.eshowcase.phone.service;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Encapsulate the downloading feature. Each download task is wrapped as a
 * {@link GenericDownloadInfo} object and its state is kept in a SQLite database.
 */
public class GenericDownloadServiceImpl implements IService, LuaTableCompatible, GenericDownloadService {
	private String TAG = getClass().getName();
	private Map<String, GenericDownloadInfo> downloadInfos;
	/**
	 * A single static handle shared with GenericDownloadInfo; it is reassigned by each constructor
	 * call and closed when the runtime stops.
	 */
	private static SQLiteDatabase database;
	public final static File SQLITE_FILE = new File(GlobalSandbox.sandbox().getRoot(), "generic_download.sqlite");

	public enum DownloadStatus {
		DownloadStatusUnknown, DownloadStatusStop, DownloadStatusPause, DownloadStatusRunning, DownloadStatusComplete;

		/**
		 * Inverse of ordinal() for values read back from the table; anything outside 0 to 4
		 * becomes Unknown.
		 */
		public static DownloadStatus valueOf(int value) {
			DownloadStatus status;
			switch (value) {
			case 0: {
				status = DownloadStatusUnknown;
				break;
			}
			case 1: {
				status = DownloadStatusStop;
				break;
			}
			case 2: {
				status = DownloadStatusPause;
				break;
			}
			case 3: {
				status = DownloadStatusRunning;
				break;
			}
			case 4: {
				status = DownloadStatusComplete;
				break;
			}
			default: {
				status = DownloadStatusUnknown;
			}
			}
			return status;
		}
	}

	public GenericDownloadServiceImpl() {
		database = SQLiteDatabase.openOrCreateDatabase(SQLITE_FILE, null);
		RuntimeContext.addListener(new RuntimeContext.RuntimeContextListener() {
			public void onSystemStart() {
			}

			public void onSystemStop() {
				database.close();
			}
		});
		downloadInfos = new HashMap<>();
		Cursor c = null;
		try {
			database = GenericDownloadServiceImpl.openDatabase();
			// Version 0 means a fresh file: create the table and set version 1 so later starts
			// take the reload path.
			if (database.getVersion() == 0) {
				database.execSQL("create table download (infoId text, urlString text, path text,status number,progress integer,autostart integer)");
				database.setVersion(1);
			} else {
				// Before reloading, rows left running without autostart become paused, so only
				// autostart rows are resumed below.
				database.execSQL("update download set status=? where autostart=0 and status=?", new Object[] { DownloadStatus.DownloadStatusPause.ordinal(),
						DownloadStatus.DownloadStatusRunning.ordinal() });
				c = database.rawQuery("select infoId,path,urlString,status,progress from download", null);
				while (c.moveToNext()) {
					GenericDownloadInfo info = new GenericDownloadInfo();
					info.setInfoId(c.getString(0));
					info.setPath(c.getString(1));
					info.setUrl(c.getString(2));
					info.setStatus(DownloadStatus.valueOf(c.getInt(3)));
					info.setProgress(c.getInt(4));
					downloadInfos.put(info.getInfoId(), info);
					// resume may complete the task at once if its file already exists at path.
					if (info.getStatus() == DownloadStatus.DownloadStatusRunning) {
						info.resume();
					}
				}
			}
		} catch (SQLException e) {
			// SQL errors are only logged; the service then keeps whatever rows were loaded before
			// the failure.
			Log.e(TAG, e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (database != null) {
				GenericDownloadServiceImpl.closeDatabase(database);
			}
		}
	}

	public boolean singleton() {
		return true;
	}

	public LuaTable toLuaTable() {
		LuaTable table = new LuaTable();
		for (DownloadStatus status : DownloadStatus.values()) {
			// Keys drop the leading Download: for example, DownloadStatusPause becomes
			// StatusPause, mapped to 2.
			table.map.put(status.toString().substring("Download".length()), status.ordinal());
		}
		return table;
	}

	public GenericDownloadInfo add(String url, String infoId, String defaultPath, boolean autoStart) {
		SQLiteDatabase database = null;
		Cursor c = null;
		GenericDownloadInfo info = null;
		// With no path given, the file goes under the temp root, as <tempRoot>/download/<infoId>.
		if (defaultPath == null || defaultPath.isEmpty()) {
			File file = GlobalSandbox.sandbox().getTempRoot();
			defaultPath = file.getAbsolutePath() + File.separator + "download";
			defaultPath = defaultPath + File.separatorChar + infoId;
		}
		try {
			database = GenericDownloadServiceImpl.openDatabase();
			c = database.rawQuery("select infoId,path,urlString,status from download where infoId=?", new String[] { infoId });
			// An existing row is reused, either as the cached object or one rebuilt from the row,
			// and only its URL is replaced. The stored path is kept and defaultPath is ignored.
			if (c.moveToNext()) {
				String infoIdStr = c.getString(0);
				info = downloadInfos.get(infoIdStr);
				if (info == null) {
					info = new GenericDownloadInfo();
					info.setInfoId(c.getString(0));
					info.setPath(c.getString(1));
					info.setUrl(c.getString(2));
					info.setStatus(DownloadStatus.valueOf(c.getInt(3)));
					info.addRedirectListener(new GenericRedirectListener() {
						@Override
						public void redirect(GenericDownloadInfo info, String url) {
							updateUrl(info.getInfoId(), info.getUrl());
						}
					});
					downloadInfos.put(infoIdStr, info);
				}
				info.setUrl(url);
			}
			if (info != null) {
				// autoStart is only stored here and add never starts a transfer; the flag decides,
				// at the next service start, whether a running row is resumed.
				database.execSQL("update  download  set urlString=?,autostart=? where infoId=?", new Object[] { url, autoStart ? 1 : 0, info.getInfoId() });
			} else {
				info = new GenericDownloadInfo();
				info.setInfoId(infoId);
				info.setUrl(url);
				info.setPath(defaultPath);
				// New tasks start as Unknown until resume is called.
				info.setStatus(DownloadStatus.DownloadStatusUnknown);
				info.addRedirectListener(new GenericRedirectListener() {
					@Override
					public void redirect(GenericDownloadInfo info, String url) {
						updateUrl(info.getInfoId(), info.getUrl());
					}
				});
				downloadInfos.put(info.getInfoId(), info);
				database.execSQL("insert into download (infoId,path,status,urlString,autostart) values(?,?,?,?,?)",
						new Object[] { infoId, info.getPath(), info.getStatus().ordinal(), info.getUrl(), autoStart ? 1 : 0 });
			}

		} catch (Exception e) {
			// Errors are logged and whatever info was built so far is returned, which may be null.
			Log.e(TAG, e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (database != null) {
				GenericDownloadServiceImpl.closeDatabase(database);
			}

		}
		return info;
	}

	public EOSList allDownloadInfos() {
		EOSList list = new EOSList();
		SQLiteDatabase database = null;
		Cursor c = null;
		try {
			database = GenericDownloadServiceImpl.openDatabase();
			// Returns fresh objects, not the cached ones, for rows whose infoId matches the LIKE
			// prefix; these objects carry no redirect listener.
			c = database.rawQuery("select infoId,path,urlString,status,progress from download where infoid like 'vide%'", new String[] {});
			while (c.moveToNext()) {
				GenericDownloadInfo info = new GenericDownloadInfo();
				info.setInfoId(c.getString(0));
				info.setPath(c.getString(1));
				info.setUrl(c.getString(2));
				info.setStatus(DownloadStatus.valueOf(c.getInt(3)));
				info.setProgress(c.getInt(4));
				list.add(info);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (database != null) {
				GenericDownloadServiceImpl.closeDatabase(database);
			}
		}
		return list;
	}

	public GenericDownloadInfo query(String infoId) {
		// The cached object is returned when present, so all callers share one instance per
		// infoId.
		GenericDownloadInfo info = downloadInfos.get(infoId);
		if (info == null) {
			SQLiteDatabase database = null;
			Cursor c = null;
			try {
				database = GenericDownloadServiceImpl.openDatabase();
				c = database.rawQuery("select infoId,path,urlString,status,progress from download where infoId=?", new String[] { infoId });
				// With no matching row the result is null and nothing is cached.
				if (c.getCount() > 0 && c.moveToNext()) {
					info = new GenericDownloadInfo();
					info.setInfoId(c.getString(0));
					info.setPath(c.getString(1));
					info.setUrl(c.getString(2));
					info.setStatus(DownloadStatus.valueOf(c.getInt(3)));
					info.setProgress(c.getInt(4));
					// Persists a redirected URL so the next reload uses it.
					info.addRedirectListener(new GenericRedirectListener() {
						@Override
						public void redirect(GenericDownloadInfo info, String url) {
							updateUrl(info.getInfoId(), info.getUrl());
						}
					});

					downloadInfos.put(infoId, info);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (c != null) {
					c.close();
				}
				if (database != null) {
					GenericDownloadServiceImpl.closeDatabase(database);
				}
			}
			return info;
		} else {
			return info;
		}
	}

	/**
	 * Failures are silently ignored.
	 */
	public void updateUrl(String infoId, String url) {
		SQLiteDatabase database = null;
		try {
			database = GenericDownloadServiceImpl.openDatabase();
			database.execSQL("update download set urlString=? where infoId=?", new Object[] { url, infoId });
		} catch (Exception e) {

		} finally {
			if (database != null) {
				GenericDownloadServiceImpl.closeDatabase(database);
			}
		}
	}

	public boolean delete(String infoId) {
		GenericDownloadInfo info = query(infoId);
		if (info != null) {
			// A running task is stopped first so its transfer is aborted before its row and files
			// disappear.
			if(info.getStatus() == DownloadStatus.DownloadStatusRunning) {
				info.stop();
			}
			downloadInfos.remove(infoId);
			SQLiteDatabase database = null;
			try {
				database = GenericDownloadServiceImpl.openDatabase();
				database.execSQL("delete from download where infoId=?", new Object[] { infoId });
				// Removes both the partial file with the .part suffix and the finished file at
				// path.
				FileUtils.deleteQuietly(new File(info.getPath() + ".part"));
				FileUtils.deleteQuietly(new File(info.getPath()));
				// true only when the delete statement ran; an unknown infoId or a failure gives
				// false.
				return true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (database != null) {
					GenericDownloadServiceImpl.closeDatabase(database);
				}
			}
		}
		return false;
	}

	/**
	 * Only tasks already in the cache are checked; rows never loaded stay as stored.
	 */
	public void pauseAll() {
		for (Map.Entry<String, GenericDownloadInfo> entry : downloadInfos.entrySet()) {
			GenericDownloadInfo info = entry.getValue();
			if (info != null && info.getStatus() == DownloadStatus.DownloadStatusRunning) {
				info.pause();
			}
		}
	}

	@Override
	public GenericDownloadInfo pause(String infoId) {
		GenericDownloadInfo info = this.query(infoId);
		if (info == null) {
		} else if (info != null) {
			info.pause();
		}
		if (info != null && info.getStatus() == DownloadStatus.DownloadStatusRunning) {
			info.pause();
		}
		return info;
	}

	@Override
	public GenericDownloadInfo resume(String infoId) {
		GenericDownloadInfo info = this.query(infoId);
		if (info == null) {
		} else {
			info.resume();
		}
		return info;
	}

	@Override
	public GenericDownloadInfo stop(String infoId) {
		GenericDownloadInfo info = this.query(infoId);
		if (info == null) {
		} else {
			// Only running or paused tasks are stopped; others are returned unchanged.
			if (info.getStatus() == DownloadStatus.DownloadStatusRunning || info.getStatus() == DownloadStatus.DownloadStatusPause) {
				info.stop();
			}
		}
		return info;
	}

	/**
	 * Returns the shared handle opened in the constructor rather than opening a new connection.
	 */
	public static SQLiteDatabase openDatabase() {
		return database;
	}

	/**
	 * Leaves the handle open, so the open/close pairs around each statement keep reusing one
	 * connection.
	 */
	public static void closeDatabase(SQLiteDatabase db) {

	}
}
