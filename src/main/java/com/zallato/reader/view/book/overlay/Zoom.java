package com.zallato.reader.view.book.overlay;

/**
 * The scale a pinch gave an overlay.
 */
public class Zoom {
	/**
	 * ZoomListener keeps this between the page scale and three times it.
	 */
	public float scale;

	public Zoom(float scale) {
		this.scale = scale;
	}
}
