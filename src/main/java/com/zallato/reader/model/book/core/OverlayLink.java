package com.zallato.reader.model.book.core;

/**
 * An overlay as the content file lists it, with the page (counted from 0) it goes on.
 */
public class OverlayLink extends QPItem {
	private final Annotation overlay;
	private int page;

	public OverlayLink(Annotation overlay) {
		this.overlay = overlay;
	}

	public Annotation getOverlay() {
		return overlay;
	}

	public Annotation getWidget() {
		return overlay;
	}

	public void setPage(int page) {
		this.page = page;
	}

	/** The key of its page in the book's pages: the page's number, counted from 1. */
	public String getOverlayKey() {
		// The file counts pages from 0 and the book's keys count from 1, so page 0 gives key "1".
		return String.valueOf(page + 1);
	}
}
