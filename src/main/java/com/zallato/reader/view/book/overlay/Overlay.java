package com.zallato.reader.view.book.overlay;

import com.zallato.reader.model.book.core.Annotation;

/**
 * An overlay shown on a page: its annotation and the zoom a pinch gave it.
 */
public class Overlay {
	public final Annotation info;
	/**
	 * Null until a pinch creates it. Later pinches update its scale in place.
	 */
	public Zoom zoom;

	public Overlay(Annotation info) {
		this.info = info;
	}

	/** A size of the book's page in pixels at a scale. */
	public double scaleSize(float size, float scale) {
		// For example, size 200 at scale 1.5 gives 300 pixels.
		return size * scale;
	}
}
