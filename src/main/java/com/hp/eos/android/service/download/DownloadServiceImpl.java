/*
 * Keeps a saved list of downloads in a SQLite table under the sandbox root, plus an in-memory map
 * from id to DownloadInfo, so callers can add, look up, pause, resume, stop or delete downloads by
 * id. The constructor opens the shared database and either creates the table or restores saved
 * rows, restarting autostart downloads. It also registers a listener that closes the database when
 * the system stops. Later methods all use that static handle, checking the map first, falling back
 * to the table and caching what they load.
 */
package com.hp.eos.android.service.download;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.BaseService;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * 下载服务的实现.
 */
public class DownloadServiceImpl implements IService, LuaTableCompatible,DownloadService {

	/**
	 * Constants are stored by ordinal in the status column, so their order must not change;
	 * valueOf(int) maps stored numbers back.
	 */
	public enum DownloadStatus {
		DownloadStatusUnknown, DownloadStatusStop, DownloadStatusPause, DownloadStatusRunning, DownloadStatusComplete;

		public static DownloadStatus valueOf(int index) {
			switch (index) {
			case 0:
				return DownloadStatusUnknown;
			case 1:
				return DownloadStatusStop;
			case 2:
				return DownloadStatusPause;
			case 3:
				return DownloadStatusRunning;
			case 4:
				return DownloadStatusComplete;
			}
			// Any number outside 0..4 read from the table falls back to Unknown rather than
			// throwing.
			return DownloadStatusUnknown;
		}

	}

	/**
	 * Resolved when the class loads, so the sandbox must already be set up by then.
	 */
	public static final File SQLITE_FILE = new File(GlobalSandbox.sandbox().getRoot(), "download.sqlite");

	private String TAG = this.getClass().getName();

	private Map<String, DownloadInfo> downloadInfos;

	/**
	 * Shared by all instances and static helpers; each construction reopens it and replaces the
	 * previous handle.
	 */
	private static SQLiteDatabase database;

	public DownloadServiceImpl() {

		// Must be opened before the loading below, since openDatabase only hands back this field.
		database = SQLiteDatabase.openOrCreateDatabase(SQLITE_FILE, null);
		RuntimeContext.addListener(new RuntimeContext.RuntimeContextListener() {

			@Override
			public void onSystemStop() {
				database.close();
			}

			@Override
			public void onSystemStart() {

			}
		});

		downloadInfos = new HashMap<String, DownloadInfo>();

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase();
			// SQLite user version 0 means a fresh file: create the table and mark version 1 so
			// later starts take the restore branch.
			if (db.getVersion() == 0) { // initialize
				db.execSQL("create table download (id text, url text,cachekey text, path text,status number,progress integer,autostart integer)");
				db.setVersion(1);
			} else {

				// Downloads left running without autostart are demoted to paused, so only
				// autostart rows still show Running and get resumed in the loop below.
				db.execSQL("update download set status=? where autostart=0 and status=?", new Object[] { DownloadStatus.DownloadStatusPause.ordinal(),
						DownloadStatus.DownloadStatusRunning.ordinal() });

				cursor = db.rawQuery("select id,path,url,status,progress from download", null);
				while (cursor.moveToNext()) {
					DownloadInfo downloadInfo = new DownloadInfo();
					downloadInfo.setId(cursor.getString(0));
					downloadInfo.setPath(cursor.getString(1));
					downloadInfo.setUrl(cursor.getString(2));
					downloadInfo.setStatus(DownloadStatus.valueOf(cursor.getInt(3)));
					downloadInfo.setProgress(cursor.getInt(4));

					downloadInfos.put(downloadInfo.getId(), downloadInfo);

					if (downloadInfo.getStatus() == DownloadStatus.DownloadStatusRunning)
						downloadInfo.resume();
				}
			}

		} catch (SQLException e) {
			// A failed setup is only logged; the service is still constructed with whatever rows
			// were loaded so far.
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				closeDatabase(db);
		}
	}

	@Override
	public boolean singleton() {
		return true;
	}

	@Override
	public LuaTable toLuaTable() {
		LuaTable table = new LuaTable();
		for (DownloadStatus status : DownloadStatus.values()) {
			// Drops the 8-character "Download" prefix, so DownloadStatusPause becomes the key
			// "StatusPause" mapped to 2.
			table.map.put(status.toString().substring("Download".length()), status.ordinal());
		}
		return table;
	}

	@Override
	public DownloadInfo add(String url) {
		// The URL doubles as cache key, so adding the same URL twice returns the same download.
		return this.add(url, url);
	}
	
	@Override
	public DownloadInfo add(String url, String cachekey) {
		return this.add(url, cachekey, false);
	}
	
	/**
	 * Downloads are matched by cache key: an existing row is reused with its URL and autostart
	 * flag overwritten, otherwise a new row with a random UUID id is inserted. On any exception
	 * the error is logged and whatever di holds is returned, possibly null.
	 */
	public DownloadInfo add(String url, String cachekey, boolean autostart) {
		DownloadInfo di = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		if (cachekey==null) cachekey = url;
		try {
			db = openDatabase();
			cursor = db.rawQuery("select id,path,url,status from download where cachekey=?", new String[] { cachekey });

			if (cursor.moveToNext()) {

				String id = cursor.getString(0);
				// Prefer the live instance from the map so callers share its state; rebuild from
				// the row only when it is not cached.
				di = downloadInfos.get(id);
				if (di == null) {
					di = new DownloadInfo();
					di.setId(cursor.getString(0));
					di.setPath(cursor.getString(1));
					di.setUrl(cursor.getString(2));
					di.setStatus(DownloadStatus.valueOf(cursor.getInt(3)));

					// Writes the download's current URL to the table when it follows a redirect.
					di.addRedirectListener(new RedirectListener() {
						@Override
						public void redirect(DownloadInfo di, String url) {
							updateUrl(di.getId(), di.getUrl());
						}
					});

					downloadInfos.put(id, di);
				}
				di.setUrl(url);
			}

			if (di != null) { // 更新缓存
				db.execSQL("update  download  set url=?,autostart=? where id=?", new Object[] { url, autostart?1:0, di.getId() });
				return di;
			} else { // 插入新实例
				di = new DownloadInfo();
			}

			di.setId(UUID.randomUUID().toString());
			di.setUrl(url);

			// The file name is the MD5 of the cache key, so the path for a key stays the same even
			// if its URL changes.
			di.setPath(new StringBuilder(GlobalSandbox.sandbox().getRoot().getAbsolutePath()).append(File.separator).append("download").append(File.separator).append(BaseService.baseService.md5String(cachekey)).toString());

			// Unknown has ordinal 0, which is what gets written to the status column.
			di.setStatus(DownloadStatus.DownloadStatusUnknown);
			di.addRedirectListener(new RedirectListener() {
				@Override
				public void redirect(DownloadInfo di, String url) {
					updateUrl(di.getId(), di.getUrl());
				}
			});
			downloadInfos.put(di.getId(), di);

			db.execSQL("insert into download (id,path,status,url,cachekey,autostart) values(?,?,?,?,?,?)", new Object[] { di.getId(), di.getPath(), di.getStatus().ordinal(), di.getUrl(), cachekey, autostart?1:0 });

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				closeDatabase(db);
		}

		return di;
	}

	@Override
	public DownloadInfo query(String id) {
		DownloadInfo di = downloadInfos.get(id);
		if (di == null) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = openDatabase();
				cursor = db.rawQuery("select id,path,url,status from download where id=?", new String[] { id });
				if (cursor.getCount() > 0) {
					if (cursor.moveToNext()) {
						di = new DownloadInfo();
						di.setId(cursor.getString(0));
						di.setPath(cursor.getString(1));
						di.setUrl(cursor.getString(2));
						di.setStatus(DownloadStatus.valueOf(cursor.getInt(3)));

						di.addRedirectListener(new RedirectListener() {
							@Override
							public void redirect(DownloadInfo di, String url) {
								updateUrl(di.getId(), di.getUrl());
							}
						});

						downloadInfos.put(id, di);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (cursor != null)
					cursor.close();
				if (db != null)
					closeDatabase(db);
			}
		}
		return di;
	}

	@Override
	public boolean delete(String id) {
		// Going through query also finds rows not yet in memory, so stored downloads can be
		// deleted after a restart.
		DownloadInfo di = query(id);
		if (di != null) {
			if (di.getStatus() == DownloadStatus.DownloadStatusRunning)
				di.stop();
			downloadInfos.remove(id);
			SQLiteDatabase db = null;
			try {
				db = openDatabase();
				db.execSQL("delete from download where id=?", new Object[] { id });
				// Removes both the partial ".part" file and the finished file; deleteQuietly
				// ignores files that do not exist.
				FileUtils.deleteQuietly(new File(new StringBuilder(di.getPath()).append(".part").toString()));
				FileUtils.deleteQuietly(new File(di.getPath()));
				return true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (db != null)
					closeDatabase(db);
			}
		}
		// False when the id is unknown or deleting the row threw.
		return false;
	}

	@Override
	public void updateUrl(String id, String url) {
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			db.execSQL("update download set url=? where id=?", new Object[] { url, id });
		} catch (Exception e) {

		} finally {
			if (db != null)
				closeDatabase(db);
		}
	}

	@Override
	public DownloadInfo pause(String id) {
		DownloadInfo di = query(id);
		if (di != null)
			di.pause();
		return di;
	}

	@Override
	public DownloadInfo resume(String id) {
		DownloadInfo di = query(id);
		if (di != null)
			di.resume();
		return di;
	}

	@Override
	public DownloadInfo stop(String id) {
		DownloadInfo di = query(id);
		if (di != null)
			di.stop();
		return di;
	}

	/**
	 * Returns the handle opened in the constructor, or null if no instance has been created yet.
	 */
	public static SQLiteDatabase openDatabase() {
		return database;
	}

	// The shared database stays open; it is closed when the system stops.
	public static void closeDatabase(SQLiteDatabase db) {
	}

	@Override
	public void pauseAll() {
		for (Map.Entry<String, DownloadInfo> entry : downloadInfos.entrySet()) {
			DownloadInfo di = entry.getValue();
			if (di != null && di.getStatus() == DownloadStatus.DownloadStatusRunning) {
				di.pause();
			}
		}
	}




}
