package com.zallato.reader.model.book.core;

/**
 * A list of named properties.
 */
public class PropertyList extends ListItem {

	/**
	 * The context is not kept; every call makes an empty list.
	 */
	public static PropertyList create(PropertyContext context) {
		return new PropertyList();
	}

	/** The property of that name, or null. */
	public ImageResource get(String name) {
		return (ImageResource) getByKey(name);
	}
}
