package com.zallato.reader.model.book.core;

/**
 * The overlays of a page; an overlay added to it is attached to the page.
 */
public class AnnotationList extends ListItem {
	private final OverlayItem page;

	AnnotationList(OverlayItem page) {
		this.page = page;
	}

	@Override
	public void add(QPItem item) {
		// Only overlays may be added here, because anything else fails the cast to Annotation.
		super.add(item);
		((Annotation) item).attachTo(page);
	}
}
