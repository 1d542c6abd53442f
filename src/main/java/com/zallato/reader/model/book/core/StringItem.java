package com.zallato.reader.model.book.core;

/**
 * A value of a property: a string, an array of values, a dictionary of properties or a reference
 * to content.
 */
public class StringItem extends QPItem {
	private final QPItemType type;
	private String value;
	private ListItem array;
	public ListItem dictionary;
	private PageContent reference;

	StringItem(QPItemType type) {
		this.type = type;
		if (type == QPItemType.QPItemDictionary) {
			// Only a dictionary gets its list at once. An array's list is made on the first call
			// to array(), and the reference stays null until set.
			dictionary = new ListItem();
		}
	}

	public static StringItem create(QPItemType type) {
		return new StringItem(type);
	}

	public QPItemType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getText() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ListItem array() {
		if (array == null) {
			array = new ListItem();
		}
		return array;
	}

	public void setReference(PageContent reference) {
		this.reference = reference;
	}

	public PageContent getSource() {
		return reference;
	}

	/**
	 * getSource and asItem both return the reference, which is null unless set.
	 */
	public PageContent asItem() {
		return reference;
	}
}
