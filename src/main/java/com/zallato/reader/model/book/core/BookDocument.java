package com.zallato.reader.model.book.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * A book read from its content file: its pages in order, its properties, its table of contents
 * (page outline), its media index (overlay outline) and the content references of all of them.
 */
public class BookDocument extends QPItem {
	private final Object source;
	private final PageList2 pages = new PageList2();
	public final ListItem resources = new ListItem();
	public final ListItem contents = new ListItem();
	/**
	 * The table of contents root is a content node, while the overlay outline root comes from
	 * create(false), which makes an IndexSection.
	 */
	private final OutlineNode pageOutline = new ContentOutlineNode(false);
	private final OutlineNode overlayOutline = OutlineNode.create(false);
	/**
	 * The index shares the overlay outline's child list, so every section added to the outline is
	 * also in the index.
	 */
	private final Index index = new Index(overlayOutline.children);

	public BookDocument(Object source) {
		this.source = source;
	}

	/**
	 * Reads a book from the plain text of its content file; a file that is not well-formed XML,
	 * whose root is not the book's, or whose elements lack what they need, is refused.
	 */
	public static BookDocument parse(InputStream in) throws IOException {
		return QPStates.read(in);
	}

	public PageList2 getPages() {
		return pages;
	}

	public PageList2 getOverlays() {
		return pages;
	}

	/** The string value of a book property, or null. */
	public String getProperty(String name) {
		// Properties are found by name; when names repeat, the first one wins.
		ImageResource property = (ImageResource) resources.getByKey(name);
		return property == null ? null : property.value.getValue();
	}

	/** Gives every content reference the path of its resource file. */
	public void finishLoading() {
		// Run once parsing has filled contents. A reference without a resource name keeps its path
		// as it was.
		for (Object content : contents.items) {
			((PageContent) content).resolve();
		}
	}

	public OutlineNode getPageOutline() {
		return pageOutline;
	}

	public OutlineNode getOutline() {
		return pageOutline;
	}

	public OutlineNode getOverlayOutline() {
		return overlayOutline;
	}

	public Index getIndex() {
		return index;
	}

	/** The media index: the sections of the overlay outline. */
	public static class Index {
		public final NodeList sections;

		Index(NodeList sections) {
			this.sections = sections;
		}
	}
}
