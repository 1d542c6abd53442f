package com.zallato.reader.view.book;

import android.os.AsyncTask;

import com.zallato.reader.support.ReaderLog;
import com.zallato.reader.support.ReaderSession;

/**
 * Reads the book off the main thread (its content file, then its metaData); then shows its pages
 * from the start page (counted from 1) and tells the host the book is parsed. A content file that
 * cannot be read is refused: the reader stays without pages and the host is not told.
 */
class ParseContentTask extends AsyncTask<Integer, Void, Boolean> {
	private final QPPDFReaderActivity reader;
	private final int startPage;

	ParseContentTask(QPPDFReaderActivity reader, int startPage) {
		this.reader = reader;
		this.startPage = startPage;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		try {
			reader.decodeContentFile();
		} catch (RuntimeException e) {
			ReaderLog.log("zallato", "book refused: " + e);
			reader.document = null;
			ReaderSession.getInstance().document = null;
			return false;
		}
		if (reader.document == null) {
			return false;
		}
		reader.setMetadata();
		return true;
	}

	@Override
	protected void onPostExecute(Boolean parsed) {
		// Runs on the main thread; the loading view goes whether or not the book was read.
		reader.parentLayout.removeView(reader.loadingView);
		if (!parsed) {
			return;
		}
		// Set before createUI, so the UI is built from this book's pages.
		reader.pages = reader.document.getPages();
		reader.createUI(startPage);
		QPPDFReaderListener listener = ReaderSession.getInstance().listener;
		if (listener != null) {
			listener.documentParsed();
		}
	}
}
