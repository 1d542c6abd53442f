package com.zallato.reader.model.book.core;

/**
 * The kinds of value a property holds: a string, an array, a dictionary or a reference to content.
 */
public enum QPItemType {
	/**
	 * Only a dictionary value gets its list when it is made; an array value gets its list on first
	 * use.
	 */
	QPItemString, QPItemArray, QPItemDictionary, QPItemReference
}
