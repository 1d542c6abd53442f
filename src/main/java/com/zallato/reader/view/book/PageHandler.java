package com.zallato.reader.view.book;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs page work that the reader's parts post, on the main thread.
 */
class PageHandler extends Handler {

	PageHandler(QPPDFReaderActivity reader) {
		// Bound to the main looper, so posted page work runs on the UI thread.
		super(Looper.getMainLooper());
	}
}
