package com.zallato.reader.model.book.core;

/**
 * An entry of the media index: a labelled overlay on a page.
 */
public class IndexEntry extends OutlineNode {

	/**
	 * An entry is always a leaf, and its label is its title.
	 */
	IndexEntry() {
		super(true);
	}

	public String getLabel() {
		return getTitle();
	}
}
