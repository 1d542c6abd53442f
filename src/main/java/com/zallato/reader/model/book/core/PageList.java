package com.zallato.reader.model.book.core;

/**
 * The pages of a book as the content file lists them; sorted by page number.
 */
public class PageList extends ListItem {

	/**
	 * The parser argument is not kept.
	 */
	PageList(QPParserBase parser) {
	}
}
