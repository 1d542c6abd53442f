package com.zallato.reader.model.book.core;

/**
 * A page as the content file lists it; sorted by page number.
 */
public class PageItem extends QPItem {
	private final OverlayItem page;

	public PageItem(OverlayItem page) {
		this.page = page;
	}

	public OverlayItem getOverlayItem() {
		return page;
	}

	public OverlayItem getPage() {
		return page;
	}

	@Override
	int order() {
		// The order is read when the list is sorted, so the page number must be set before that.
		return page.getPageNumber();
	}
}
