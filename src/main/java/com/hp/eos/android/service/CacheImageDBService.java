/*
 * Opens the sandbox's image cache database at construction and creates the images table when it is
 * absent, then reads and writes one row per URL key. load maps a row's six columns onto a DBCache,
 * and save writes a DBCache back, replacing any row with the same key. Both methods synchronize on
 * the service, so calls from several threads never interleave on the one shared connection.
 */
package com.hp.eos.android.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;

/**
 * The image cache: downloaded images with their ETag and expiry, by the hash of their URL, in a
 * SQLite database in the sandbox's root.
 */
public class CacheImageDBService {

    private static final String DATABASE = "imagecache.sqlite";

    private final SQLiteDatabase db;

    public CacheImageDBService(GlobalSandbox globalSandbox) {
        db = globalSandbox.openOrCreateDatabase(DATABASE);
        db.execSQL("CREATE TABLE IF NOT EXISTS images (url_key TEXT PRIMARY KEY, etag TEXT, header TEXT, type TEXT,"
                + " expired INTEGER, cacheable INTEGER, data BLOB)");
    }

    /** The cached image of this URL hash; null when there is none. */
    public synchronized DBCache load(String urlKey) {
        // The column order here fixes the cursor indexes read below: 0 is etag and 5 is data.
        Cursor c = db.rawQuery("SELECT etag, header, type, expired, cacheable, data FROM images WHERE url_key = ?",
                new String[]{urlKey});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            DBCache cache = new DBCache();
            cache.url_key = urlKey;
            cache.etag = c.getString(0);
            cache.header = c.getString(1);
            cache.type = c.getString(2);
            cache.expired = c.getLong(3);
            cache.cacheable = c.getShort(4);
            cache.data = c.getBlob(5);
            return cache;
        } finally {
            c.close();
        }
    }

    public synchronized void save(DBCache cache) {
        ContentValues row = new ContentValues();
        row.put("url_key", cache.url_key);
        row.put("etag", cache.etag);
        row.put("header", cache.header);
        row.put("type", cache.type);
        row.put("expired", cache.expired);
        row.put("cacheable", cache.cacheable);
        row.put("data", cache.data);
        // url_key is the primary key, so CONFLICT_REPLACE deletes the old row and inserts this
        // one; a refreshed image overwrites every column, blob included.
        db.insertWithOnConflict("images", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
