package com.zallato.reader.model.book.core;

/**
 * A reference to content: its target, its options, its title and, once the book is loaded, the
 * path of its resource file relative to the book folder.
 */
public class PageContent extends QPItem {
	public final QPReferenceType referenceType;
	public final PageTarget target = new PageTarget();
	public final ListItem attributes = new ListItem();
	/**
	 * attributeGroup is the same list as attributes.
	 */
	public final ListItem attributeGroup = attributes;
	public final StringItem title = StringItem.create(QPItemType.QPItemString);
	public final StringItem path = StringItem.create(QPItemType.QPItemString);

	PageContent(QPReferenceType referenceType) {
		this.referenceType = referenceType;
	}

	public static PageContent create(QPReferenceType referenceType) {
		return new PageContent(referenceType);
	}

	/** Sets the path from the resource's name and type: "name:type" is the file name.type. */
	void resolve() {
		String name = target.getResourceName();
		if (name != null) {
			String type = target.getResourceType();
			// "cover" with type "jpg" gives "cover.jpg"; with a null or empty type it gives
			// "cover".
			path.setValue(type == null || type.isEmpty() ? name : name + "." + type);
		}
	}
}
