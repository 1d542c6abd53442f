/*
 * Sends the reader's messages to the Android log at debug level.
 */
package com.zallato.reader.support;

import android.util.Log;

/**
 * The reader's log.
 */
public class ReaderLog {

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
