package com.zallato.reader.model.book.core;

/**
 * The overlays of a book as the content file lists them.
 */
public class OverlayList extends ListItem {

	/**
	 * The parser argument is not kept.
	 */
	OverlayList(QPParserBase parser) {
	}
}
