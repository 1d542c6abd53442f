package com.zallato.reader.model.book.core;

/**
 * What a content reference points at: a page, an overlay of a page, or a resource file of the book.
 */
public enum QPReferenceType {
	/**
	 * A page's own content is a resource reference, while an outline node's content starts as a
	 * page reference.
	 */
	QPReferencePage, QPReferenceOverlay, QPReferenceResource
}
