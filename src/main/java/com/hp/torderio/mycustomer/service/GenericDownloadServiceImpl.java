/*
 * Tracks file downloads in a SQLite table stored in the sandbox root, and caches
 * GenericDownloadInfo objects in memory under their infoId. The constructor opens one static
 * connection and creates the table on first run. On later runs it reloads every row and resumes
 * downloads still marked running. The add, query, delete, pause, resume and stop methods check the
 * cache first and fall back to the table, and redirect listeners write a changed URL back through
 * updateUrl. Each database step wraps openDatabase and closeDatabase around that shared
 * connection, which closes only when the sandbox stops, and toLuaTable exposes the status numbers
 * to Lua.
 */
package com.hp.torderio.mycustomer.service;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class GenericDownloadServiceImpl implements IService,LuaTableCompatible,GenericDownloadService
{
	public static final File SQLITE_FILE = new File(GlobalSandbox.sandbox().getRoot(),"generic_download.sqlite");
	/**
	 * Statuses are stored in the status column as ordinals, so the declaration order here fixes
	 * the numbers already written to the table.
	 */
	public static enum DownloadStatus {
		DownloadStatusUnknown,DownloadStatusStop,DownloadStatusPause, DownloadStatusRunning, DownloadStatusComplete;
		/**
		 * Maps a stored ordinal back to its constant, so valueOf(x.ordinal()) returns x. For
		 * example, 3 gives DownloadStatusRunning, while 7 or -1 falls through to
		 * DownloadStatusUnknown.
		 */
		public static DownloadStatus valueOf(int value)
		{
			switch (value) {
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
			
			return DownloadStatusUnknown;
		}
	}

	private String TAG = getClass().getName();
	/**
	 * One connection is shared by every instance and static helper, and each construction reopens
	 * it and replaces it.
	 */
	private static SQLiteDatabase database;
	/**
	 * Cache keyed by infoId. The constructor, add and query fill it, and delete removes from it,
	 * so later calls reuse the same object and its listeners.
	 */
	private Map<String, GenericDownloadInfo> downloadInfos;

	public GenericDownloadServiceImpl()
	{
		Log.d(TAG, "create magadb" + SQLITE_FILE);
		// This has to run before any table work, because openDatabase only returns this field.
		database = SQLiteDatabase.openOrCreateDatabase(SQLITE_FILE, null);
		Log.d(TAG, "create magadb over");
		// Closes the shared connection when the sandbox stops, which is the only place it is
		// closed.
		GlobalSandbox.sandbox().addListener(new GlobalSandbox.RuntimeContextListener() {

			@Override
			public void onSystemStop() {
				database.close();
			}

			@Override
			public void onSystemStart() {
			}
		});
		downloadInfos = new HashMap<String, GenericDownloadInfo>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = GenericDownloadServiceImpl.openDatabase();
			// Version 0 means a new file, so the table is created and the version set to 1, and
			// later starts take the reload branch.
			if (db.getVersion() == 0) {
				db.execSQL("create table download (infoId text, urlString text, path text,status number,progress integer,autostart integer)");
				db.setVersion(1);
			} else {
				// Demotes running rows without autostart to paused, so the loop below resumes only
				// autostart rows. A row with status 3 and autostart 0 becomes 2 and stays idle,
				// while one with autostart 1 keeps 3 and is resumed.
				db.execSQL(
						"update download set status=? where autostart=0 and status=?",
						new Object[] { DownloadStatus.DownloadStatusPause.ordinal(),
								DownloadStatus.DownloadStatusRunning.ordinal() });
				cursor = db
						.rawQuery(
								"select infoId,path,urlString,status,progress from download",
								null);
				while (cursor.moveToNext()) {
					GenericDownloadInfo info = new GenericDownloadInfo();
					info.setInfoId(cursor.getString(0));
					info.setPath(cursor.getString(1));
					info.setUrl(cursor.getString(2));
					info.setStatus(DownloadStatus.valueOf(cursor.getInt(3)));
					info.setProgress(cursor.getInt(4));
					downloadInfos.put(info.getInfoId(), info);
					if (info.getStatus() == DownloadStatus.DownloadStatusRunning) {
						info.resume();
					}
				}
			}

		} catch (SQLException e) {
			// On an SQL error the cache keeps whatever rows were loaded before the failure.
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();

			}
			if (db != null) {
				GenericDownloadServiceImpl.closeDatabase(db);
			}
		}

	}

	@Override
	public LuaTable toLuaTable() {
		LuaTable table = new LuaTable();
		for (DownloadStatus status : DownloadStatus.values())
		{
			// key without the "Download" prefix, e.g. "StatusRunning"
			table.map.put(status.toString().substring(8), status.ordinal());		}
		return table;
	}

	
	@Override
	public GenericDownloadInfo add(String url, String infoId, String path,
			boolean autoStart) {
		// A null or empty path defaults to <tempRoot>/download/<infoId>. It is only used when no
		// row exists yet.
		if (path == null || "".equals(path)) {
			String base = GlobalSandbox.sandbox().getTempRoot()
					.getAbsolutePath()
					+ File.separator + "download";
			path = base + File.separatorChar + infoId;
		}
		GenericDownloadInfo info = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			db = openDatabase();
			cursor = db
					.rawQuery(
							"select infoId,path,urlString,status from download where infoId=?",
							new String[] { infoId });
			// For an existing row the cached object is reused, or built from the row, and the
			// stored path is kept. Only the URL is replaced with the new argument.
			if (cursor.moveToNext()) {
				String tmpInfoId = cursor.getString(0);
				info = downloadInfos.get(tmpInfoId);
				if (info == null) {
					info = new GenericDownloadInfo();
					info.setInfoId(cursor.getString(0));
					info.setPath(cursor.getString(1));
					info.setUrl(cursor.getString(2));
					info.setStatus(DownloadStatus.valueOf(cursor.getInt(3)));
					info.addRedirectListener(new GenericRedirectListener() {

						@Override
						public void redirect(GenericDownloadInfo info, String url) {
							updateUrl(info.getInfoId(),info.getUrl());
						}
					});
					downloadInfos.put(tmpInfoId, info);
				}
				info.setUrl(url);
			}
			// When no row matches, a new entry starts as Unknown and is inserted with autostart
			// stored as 1 or 0.
			if (info == null) {
				info = new GenericDownloadInfo();
				info.setInfoId(infoId);
				info.setUrl(url);
				info.setPath(path);
				info.setStatus(DownloadStatus.DownloadStatusUnknown);
				info.addRedirectListener(new GenericRedirectListener() {

					@Override
					public void redirect(GenericDownloadInfo info, String url) {
						updateUrl(info.getInfoId(),info.getUrl());
					}
				});
				downloadInfos.put(info.getInfoId(), info);

				db.execSQL(
						"insert into download (infoId,path,status,urlString,autostart) values(?,?,?,?,?)",
						new Object[] { infoId, info.getPath(),
								info.getStatus().ordinal(), info.getUrl(),autoStart?1:0 });

			} else {
				// An existing row gets the new URL and autostart flag, but its status and path are
				// left as they are.
				db.execSQL("update  download  set urlString=?,autostart=? where infoId=?",
								new Object[] {url,  autoStart?1:0, info.getInfoId()});
			}
		} catch (Exception e) {
			// Any exception is logged, and the method still returns whatever info was built so
			// far, which may be null.
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();

			}
			if (db != null) {
				GenericDownloadServiceImpl.closeDatabase(db);
			}
		}
		return info;
	}

	@Override
	public EOSList allDownloadInfos() {
		// Builds new objects on every call rather than the cached ones, so they carry no redirect
		// listener.
		EOSList infos = new EOSList();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = GenericDownloadServiceImpl.openDatabase();
			cursor = db
					.rawQuery(
							// only entries whose id starts with "vide"
							"select infoId,path,urlString,status,progress from download where infoid like 'vide%'",
							new String[] {});
			while (cursor.moveToNext()) {
				GenericDownloadInfo info = new GenericDownloadInfo();
				info.setInfoId(cursor.getString(0));
				info.setPath(cursor.getString(1));
				info.setUrl(cursor.getString(2));
				info.setStatus(DownloadStatus.valueOf(cursor.getInt(3)));
				info.setProgress(cursor.getInt(4));
				infos.add(info);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				GenericDownloadServiceImpl.closeDatabase(db);
			}
		}
		return infos;
	}

	@Override
	public GenericDownloadInfo query(String infoId) {
		// A cache hit returns at once. On a miss the row is loaded, given a redirect listener and
		// cached, and null is returned when no row exists or the read fails.
		GenericDownloadInfo info = downloadInfos.get(infoId);
		if (info == null) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = GenericDownloadServiceImpl.openDatabase();
				cursor = db
						.rawQuery(
								"select infoId,path,urlString,status,progress from download where infoId=?",
								new String[] { infoId });
				if (cursor.getCount() > 0 && cursor.moveToNext()) {
					info = new GenericDownloadInfo();
					info.setInfoId(cursor.getString(0));
					info.setPath(cursor.getString(1));
					info.setUrl(cursor.getString(2));
					info.setStatus(DownloadStatus.valueOf(cursor.getInt(3)));
					info.setProgress(cursor.getInt(4));
					info.addRedirectListener(new GenericRedirectListener() {

						@Override
						public void redirect(GenericDownloadInfo info, String url) {
							updateUrl(info.getInfoId(),info.getUrl());
						}
					});
					downloadInfos.put(infoId, info);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null)
					GenericDownloadServiceImpl.closeDatabase(db);
			}
		}
		return info;
	}
	
	/**
	 * Called from redirect listeners to store the info's current URL. Exceptions are dropped
	 * without logging.
	 */
	public void updateUrl(String infoId, String url)
	{
		SQLiteDatabase db = null;
		try {
			db = GenericDownloadServiceImpl.openDatabase();
			db.execSQL("update download set urlString=? where infoId=?",
					new Object[] {url , infoId });
		} catch (Exception e) {
		} finally {
			if (db != null) {
				GenericDownloadServiceImpl.closeDatabase(db);
			}
		}
		
	}

	@Override
	public boolean delete(String infoId) {
		// Going through query means ids not yet cached are found in the table as well.
		GenericDownloadInfo info = query(infoId);
		if (info == null)
			return false;
		if (info.getStatus() == DownloadStatus.DownloadStatusRunning) {
			info.stop();
		}
		// The entry leaves the cache before the row is deleted, so a database failure returns
		// false with the cache entry already gone.
		downloadInfos.remove(infoId);
		SQLiteDatabase db = null;
		try {
			db = GenericDownloadServiceImpl.openDatabase();
			db.execSQL("delete from download where infoId=?",
					new Object[] { infoId });
			// Removes both the partial download file with the .part suffix and the finished file.
			// deleteQuietly ignores missing files.
			FileUtils.deleteQuietly(new File(info.getPath()+".part"));
			FileUtils.deleteQuietly(new File(info.getPath()));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return false;
		} finally {
			if (db != null) {
				GenericDownloadServiceImpl.closeDatabase(db);
			}
		}
		return true;
	}
	
	/**
	 * Covers only cached entries, so rows never loaded into memory are left untouched.
	 */
	public void pauseAll()
	{
		Set<Entry<String,GenericDownloadInfo>> sets = downloadInfos.entrySet();
		for (Iterator<Entry<String, GenericDownloadInfo>> it = sets.iterator(); it.hasNext();) {
			Entry<String, GenericDownloadInfo> entry = it.next();
			GenericDownloadInfo obj = entry.getValue();
			if (obj != null && obj.getStatus() == DownloadStatus.DownloadStatusRunning) {
				obj.pause();
			}
		}
	}

	@Override
	public GenericDownloadInfo pause(String infoId) {
		GenericDownloadInfo info = this.query(infoId);
		if (info != null) {
			// Pause is called on any entry found, then again if its status still reads Running
			// afterwards. An unknown id returns null.
			info.pause();
		}
		if (info != null && info.getStatus() == DownloadStatus.DownloadStatusRunning) {
			info.pause();
		}
		return info;
	}

	@Override
	public GenericDownloadInfo resume(String infoId) {
		GenericDownloadInfo info = query(infoId);
		if (info == null)
			return null;
		// Resume is called whatever the current status is.
		info.resume();
		return info;
	}

	@Override
	public GenericDownloadInfo stop(String infoId) {
		GenericDownloadInfo info = query(infoId);
		if (info == null)
			return null;
		// Stop is called only from Running or Pause, so Unknown, Stop and Complete entries come
		// back unchanged.
		if (info.getStatus() == DownloadStatus.DownloadStatusRunning
				|| info.getStatus() == DownloadStatus.DownloadStatusPause)
			info.stop();
		return info;
	}

	// the shared connection stays open until the system stops
	public static SQLiteDatabase openDatabase() {
		return database;
	}

	/**
	 * Returns without closing, so the shared connection stays usable for the next openDatabase
	 * call.
	 */
	public static void closeDatabase(SQLiteDatabase db) {
		return;
	}

	@Override
	public boolean singleton() {
		return true;
	}

}
