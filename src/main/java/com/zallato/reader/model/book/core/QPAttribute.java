package com.zallato.reader.model.book.core;

/**
 * The attributes the book parser reads from the content file's elements, each with its XML name.
 */
enum QPAttribute {
	QPAttributeType("type"),
	QPAttributeTarget("target"),
	QPAttributeName("name"),
	QPAttributeTitle("title"),
	QPAttributePage("page"),
	QPAttributeNumber("number"),
	QPAttributeIsLeaf("isleaf"),
	QPAttributeParent("parent"),
	QPAttributeDesc("desc");

	/**
	 * These are the exact attribute names of the content file; renaming one stops existing files
	 * from reading.
	 */
	final String xmlName;

	QPAttribute(String xmlName) {
		this.xmlName = xmlName;
	}
}
