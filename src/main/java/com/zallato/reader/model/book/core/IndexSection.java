package com.zallato.reader.model.book.core;

/**
 * A section of the media index, holding its entries.
 */
public class IndexSection extends OutlineNode {
	/**
	 * This is the same list as children, so entries and children never differ.
	 */
	public final NodeList entries = children;

	IndexSection() {
		super(false);
	}
}
