/*
 * Keeps string values per (scope, key) in one SQLite table of the sandbox's database, and the
 * one-argument forms use the global scope. Reads and writes are synchronized on the instance, the
 * composite primary key allows one row per scope and key, and saving null deletes the row.
 */
package com.hp.eos.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hp.eos.android.sandbox.GlobalSandbox;

/**
 * The system database: one SQLite table of (scope, key, value) in the sandbox's root.
 */
public class SystemDatabaseImpl implements SystemDatabase {

    private static final String GLOBAL_SCOPE = "$global";

    private final SQLiteDatabase db;

    public SystemDatabaseImpl(GlobalSandbox sandbox) {
        db = sandbox.openOrCreateDatabase(sandbox.getConfig().getSystemDatabase());
        // IF NOT EXISTS keeps existing rows across runs; the primary key is what makes the replace
        // in save overwrite a row instead of adding one.
        db.execSQL("CREATE TABLE IF NOT EXISTS kv (scope TEXT NOT NULL, key TEXT NOT NULL, value TEXT, PRIMARY KEY (scope, key))");
    }

    @Override
    public String loadString(String key) {
        return loadString(key, GLOBAL_SCOPE);
    }

    @Override
    public synchronized String loadString(String key, String scopeId) {
        Cursor cursor = db.rawQuery("SELECT value FROM kv WHERE scope = ? AND key = ?", new String[]{scopeId, key});
        try {
            // A missing row yields null, and the cursor is closed even when the read fails.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void save(String key, String value) {
        save(key, value, GLOBAL_SCOPE);
    }

    /** A null value removes the key. */
    @Override
    public synchronized void save(String key, String value, String scopeId) {
        if (value == null) {
            db.delete("kv", "scope = ? AND key = ?", new String[]{scopeId, key});
            return;
        }
        ContentValues row = new ContentValues();
        row.put("scope", scopeId);
        row.put("key", key);
        row.put("value", value);
        db.insertWithOnConflict("kv", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
