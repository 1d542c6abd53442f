package com.zallato.reader.model.book.core;

/**
 * A named option of a content reference, such as the page of a PDF file a page shows.
 */
public class PageAttribute extends QPItem {
	private final String name;
	private Object value;

	public PageAttribute(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Null until text arrives; the parser appends each piece of text to the value.
	 */
	public Object getValue() {
		return value;
	}

	@Override
	String key() {
		return name;
	}
}
