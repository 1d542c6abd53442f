/*
 * Buffers routed values in a local SQLite table and later sends them to a server as one gzipped
 * JSON POST. asyncPostRoute hands each insert to a single-thread executor and then asks
 * asyncUpload for a run an hour later. The constructor's start listener asks for a run five
 * seconds after system start. asyncUpload keeps at most one pending timer through the tasking
 * flag, and its task runs syncUpload, which groups all rows by route, posts them, and on HTTP 200
 * deletes the rows it read. Every database open uses the shared sqlite file and is closed in the
 * same method.
 */
package com.hp.eos.android.service;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadServiceImpl implements UploadService {

	private static final String TAG = UploadServiceImpl.class.getSimpleName();

	private File sqlite;

	/**
	 * One thread, so queued inserts run one at a time in submission order, off the caller's
	 * thread.
	 */
	private static final ExecutorService SQL_POOL = Executors.newSingleThreadExecutor();

	public UploadServiceImpl() {
		sqlite = new File(GlobalSandbox.sandbox().getRoot(),
				"upload.sqlite");
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(sqlite, null);
		try {
			// A new file reports version 0, so the table is created once and version 1 marks it;
			// later constructions skip the create.
			if (0 == database.getVersion()) {
				database.execSQL("create table upload (route text, value text, id text)");
				database.setVersion(1);
			}
		} catch (SQLException e) {
			Log.w(TAG, e.getMessage());
		} finally {
			database.close();
		}
		RuntimeContext.addListener(new RuntimeContext.RuntimeContextListener() {

			@Override
			public void onSystemStart() {
				//在系统启动的时候运行一次
				UploadServiceImpl.this.asyncUpload(5);
			}

			@Override
			public void onSystemStop() {
				// 暂无实现，不需要在系统结束时运行
			}
		});
	}

	/**
	 * True from scheduling until the task finishes; guarded by this object's monitor, which
	 * syncUpload also holds, so asyncUpload waits while an upload runs.
	 */
	private boolean tasking;

	@Override
	public synchronized void asyncUpload(double s) {
		// While a timer is pending, further calls are ignored whatever their delay: a pending 3600
		// s wait is not shortened by a later call with 5, nor the reverse.
		if (!tasking) {
			tasking = true;
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					try {
						syncUpload();
					} finally {
						// The flag is cleared under the lock, and only after the upload
						// returns or fails, so no second timer starts during a slow POST.
						synchronized (UploadServiceImpl.this) {
							tasking = false;
						}
					}
				}
			};
			// Seconds to milliseconds: 5 gives 5000 ms, 3600 gives 3,600,000 ms.
			timer.schedule(task, (long) (s * 1000));
		}
	}

	@Override
	public boolean asyncPostRoute(final String route,
			final String value, final String id) {
		// A null or empty id is replaced with a random UUID, so every stored row has an id.
		final String localPostId = StringUtils.isEmpty(id) ? UUID.randomUUID()
				.toString() : id;
		SQL_POOL.execute(new Runnable() {

			@Override
			public void run() {
				SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(
						sqlite, null);
				try {
					database.execSQL(
							"insert into upload (route,value,id) values(?, ?, ?)",
							new Object[] { route, value, localPostId });
					// 1小时之后上传
					UploadServiceImpl.this.asyncUpload(3600);
				} catch (Exception e) {
					 Log.e(TAG, "database error", e);
				} finally {
					if (null != database) {
						database.close();
					}
				}
			}
		});
		// Returns true as soon as the insert is queued, before it runs and whether or not it
		// succeeds.
		return true;
	}

	private synchronized void syncUpload() {

		String server = (String) GlobalSandbox.sandbox().get("$server");

		// Without a server or a session id nothing is read or sent, and the rows stay for a later
		// run.
		if (StringUtils.isEmpty(server)) {
			return;
		}
		String sessionId = (String) GlobalSandbox.sandbox().get("$sessionId");

		if (StringUtils.isEmpty(sessionId)) {
			return;
		}
		// 将同样route的聚合在一起
		Map<String, JSONObject> valueMap = new java.util.HashMap<String, JSONObject>();
		int maxid = 0;
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(sqlite,
				null);
		Cursor cur = null;
		try {
			cur = database.rawQuery("select route,value,id,rowid from upload",
					null);
			while (cur.moveToNext()) {// 循环遍历 一条条数据
				try {
					String route = cur.getString(0);
					// 跳过没有route的数据
					if (StringUtils.isEmpty(route)) {
						continue;
					}
					String value = cur.getString(1);
					String id = cur.getString(2);
					int rowid = cur.getInt(3);
					// maxid is raised before the JSON parse below, so a row whose value fails to
					// parse still falls under the final delete; rows skipped for an empty route do
					// not raise it.
					if (rowid > maxid) {
						maxid = rowid;
					}
					JSONObject item = new JSONObject();
					item.put("id", id);
					// The route log carries a JSON object; any other route carries a JSON array.
					if (route.equalsIgnoreCase("log")) {
						item.put("data", new JSONObject(value));
					} else {
						item.put("data", new JSONArray(value));
					}
					JSONObject entry = valueMap.get(route);
					if (entry == null) {
						entry = new JSONObject();
						entry.put("route", route);
						entry.put("values", new JSONArray());
						valueMap.put(route, entry);
					}
					JSONArray values = entry.getJSONArray("values");
					values.put(item);
				} catch (JSONException e) {
					// 忽略无法解析的数据
				}
			}
		} finally {
			if (null != cur) {
				cur.close();
			}
			if (null != database) {
				database.close();
			}
		}
		// The body is an array with one {route, values:[{id, data}]} entry per distinct route;
		// with no rows it is [] and is still posted.
		JSONArray host = new JSONArray();
		for (JSONObject entry : valueMap.values()) {
			host.put(entry);
		}
		String content = host.toString();
		String postUrl = server + "upload/gzip?sessionId=" + sessionId;
		HttpEntity entity = new ByteArrayEntity(compress(content));
		// 同步POST
		HttpResponse response = HttpService.httpService.post(postUrl, entity);
		if (null == response) {
			// 不重试，等下次上传
			return;
		}
		StatusLine sl = response.getStatusLine();
		if (null == sl || sl.getStatusCode() != 200) {
			// 不重试，等下次上传
			return;
		}
		database = SQLiteDatabase.openOrCreateDatabase(sqlite, null);
		try {
			// Removes only rows whose rowid is at most the largest one read; with maxid 0, because
			// no row was counted, nothing is removed.
			database.execSQL("delete from upload where rowid <=" + maxid);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
			// 缓存删除失败，下次还会再上传
		} finally {
			if (null != database) {
				database.close();
			}
		}
	}

	/**
	 * Gzips the string's bytes in the platform default charset; null or empty input, or an
	 * IOException, gives an empty array.
	 */
	private static byte[] compress(String str) {
		if (str == null || str.length() == 0) {
			return new byte[0];
		}
		GZIPOutputStream gos = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			gos = new GZIPOutputStream(out);
			gos.write(str.getBytes());
			// finish writes the gzip trailer before the bytes are taken, so the array holds a
			// complete stream.
			gos.finish();
			return out.toByteArray();
		} catch (IOException e) {
			return new byte[0];
		} finally {
			IOUtils.closeQuietly(gos);
		}
	}
}
