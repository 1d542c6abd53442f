package com.zallato.reader.common;

import com.zallato.reader.support.BookStorage;

/**
 * Where the open book's files are.
 */
public class ReaderEnvironment {

	/** The book folder with a closing slash, to which resource paths are relative. */
	public static String getBasePath() {
		// With no book path set, string concatenation gives "null/".
		return BookStorage.getBookPath() + "/";
	}
}
