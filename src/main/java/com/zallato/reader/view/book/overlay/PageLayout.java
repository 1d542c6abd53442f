package com.zallato.reader.view.book.overlay;

/**
 * How a page is shown: the scale from the book's page size to the pixels on screen.
 */
public class PageLayout {
	/**
	 * A pinch can zoom an overlay from this scale up to three times it.
	 */
	public final float scale;

	public PageLayout(float scale) {
		this.scale = scale;
	}
}
