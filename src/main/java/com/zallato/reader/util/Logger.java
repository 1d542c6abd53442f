package com.zallato.reader.util;

import com.zallato.reader.support.ReaderLog;

/**
 * The log of the reader's views; writes to the reader's log.
 */
public class Logger {

	public static void log(String tag, String message) {
		// Passed on unchanged, so messages go at debug level.
		ReaderLog.log(tag, message);
	}
}
