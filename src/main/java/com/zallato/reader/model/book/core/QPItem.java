package com.zallato.reader.model.book.core;

/**
 * An element of a book's model: a page, an overlay, an outline entry, a property or a value.
 */
public class QPItem {

	/** The key a list finds this item by, or null. */
	String key() {
		// Null means a list can never find this item by key.
		return null;
	}

	/** Where this item goes when its list is sorted. */
	int order() {
		return 0;
	}
}
