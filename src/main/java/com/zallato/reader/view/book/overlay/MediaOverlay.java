package com.zallato.reader.view.book.overlay;

import com.zallato.reader.model.book.core.Annotation;

/**
 * An audio overlay, or the base of a video one: what it plays.
 */
public class MediaOverlay extends Overlay {
	public final String url;

	public MediaOverlay(Annotation info) {
		super(info);
		// Web addresses are kept as given, and book paths are put under the base path.
		url = new MediaOverlayItem(info).url;
	}
}
