package com.zallato.reader.view.book;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the reader's own posted work on the main thread.
 */
class MainHandler extends Handler {

	MainHandler(QPPDFReaderActivity reader) {
		// Bound to the main looper, so posted work runs on the UI thread whichever thread posts
		// it.
		super(Looper.getMainLooper());
	}
}
