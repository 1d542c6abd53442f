package com.zallato.reader.model.book.core;

/**
 * An entry of the table of contents, pointing at a page.
 */
public class ContentOutlineNode extends OutlineNode {

	/**
	 * OutlineNode.create never makes this class, so table of contents nodes are made through this
	 * constructor.
	 */
	public ContentOutlineNode(boolean leaf) {
		super(leaf);
	}
}
