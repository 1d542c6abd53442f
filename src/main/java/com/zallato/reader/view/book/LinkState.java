package com.zallato.reader.view.book;

/**
 * How links on the pages are shown.
 */
public enum LinkState {
	/**
	 * Links are shown this way only; it is the single value.
	 */
	DEFAULT
}
