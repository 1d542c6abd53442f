package com.zallato.reader.view.book.overlay;

import com.zallato.reader.model.book.core.Annotation;

/**
 * What an overlay of the media index plays.
 */
public class MediaOverlayItem extends com.zallato.reader.view.book.media.MediaOverlayItem {

	/**
	 * Adds nothing to the media package's item: url and online come from it.
	 */
	public MediaOverlayItem(Annotation annotation) {
		super(annotation);
	}
}
