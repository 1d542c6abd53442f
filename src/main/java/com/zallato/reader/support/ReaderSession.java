package com.zallato.reader.support;

import android.os.Handler;

import com.zallato.reader.model.book.core.BookDocument;
import com.zallato.reader.view.book.QPPDFReaderListener;

/**
 * The state of the open reader that its parts share: the reader frame's size, the host's
 * listener, the book and the page handler.
 */
public class ReaderSession {
	/**
	 * One session serves the whole process, and each reader that opens reuses its fields.
	 */
	private static final ReaderSession instance = new ReaderSession();

	public int screenWidth;
	public int screenHeight;
	public QPPDFReaderListener listener;
	public BookDocument document;
	public Handler pageHandler;

	public static ReaderSession getInstance() {
		return instance;
	}

	/** Forgets the book and the host when the reader closes. */
	public void release() {
		// The screen size is kept; only the book, the host listener and the handler are dropped.
		listener = null;
		document = null;
		pageHandler = null;
	}
}
