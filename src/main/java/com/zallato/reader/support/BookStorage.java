package com.zallato.reader.support;

/**
 * The folder of the open book (its content file, metaData and resource files).
 */
public class BookStorage {
	/**
	 * Null until set; ReaderEnvironment.getBasePath appends "/" to it.
	 */
	private static String bookPath;

	public static String getBookPath() {
		return bookPath;
	}

	public static void setBookPath(String path) {
		bookPath = path;
	}
}
