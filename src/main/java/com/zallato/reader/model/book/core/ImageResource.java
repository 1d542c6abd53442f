package com.zallato.reader.model.book.core;

/**
 * A named property of a book, page, overlay or outline entry, with its value.
 */
public class ImageResource extends QPItem {
	public final String name;
	public final StringItem value;
	public final StringItem content;

	ImageResource(String name, QPItemType type) {
		this.name = name;
		this.value = StringItem.create(type);
		// content is the same object as value, so a change through either one shows in both.
		this.content = value;
	}

	public static ImageResource create(String name, QPItemType type) {
		return new ImageResource(name, type);
	}

	@Override
	String key() {
		return name;
	}
}
