/*
 * Converts an outline node into a flat record with title, description, page index and an optional
 * thumbnail path for display.
 */
package com.zallato.reader.view.book.model;

import com.zallato.reader.common.ReaderEnvironment;
import com.zallato.reader.model.book.core.ContentOutlineNode;
import com.zallato.reader.model.book.core.ImageResource;

/**
 * 目录的封装类
 */
public class QPContentOutlineItem {
	public String title;
	public String description;
	public int page;
	public String thumbnailResource;
	public int level;

	public static QPContentOutlineItem parseOutline(ContentOutlineNode node) {
		QPContentOutlineItem qpItem = new QPContentOutlineItem();
		if (node.getTitle() != null) {
			qpItem.title = node.getTitle();
		}
		if (node.getDescription() != null) {
			qpItem.description = node.getDescription();
		}
		// The node must have a location with an anchor, since both are read without a null check.
		qpItem.page = node.getLocation().anchor.pageIndex;
		if (node.attributes != null) {
			ImageResource ir = (ImageResource) node.attributes.get("thumbnail");
			if (ir != null) {
				// The thumbnail path is the reader base path joined to the image's source path,
				// with no separator added.
				qpItem.thumbnailResource = ReaderEnvironment.getBasePath()
						+ ir.content.getSource().path.getValue();
			}
		}
		return qpItem;
	}
}
