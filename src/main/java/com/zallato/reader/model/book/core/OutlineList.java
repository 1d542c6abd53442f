package com.zallato.reader.model.book.core;

/**
 * The entries of an outline as the content file lists them; sorted by number.
 */
public class OutlineList extends ListItem {

	/**
	 * The parser is not used; every call makes an empty list.
	 */
	public static OutlineList create(QPParserBase parser) {
		return new OutlineList();
	}
}
