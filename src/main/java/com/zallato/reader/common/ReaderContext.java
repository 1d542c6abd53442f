package com.zallato.reader.common;

import com.zallato.reader.model.book.core.BookDocument;
import com.zallato.reader.support.ReaderSession;

/**
 * The open book, as the reader session holds it now.
 */
public class ReaderContext {
	public BookDocument bookModel;

	/**
	 * Each call makes a new context holding the session's book at that moment; it is null once the
	 * session is released.
	 */
	public static ReaderContext getInstance() {
		ReaderContext context = new ReaderContext();
		context.bookModel = ReaderSession.getInstance().document;
		return context;
	}
}
