package com.zallato.reader.view.book.overlay;

/**
 * What a media control bar is made for: its overlay and the layout of its page.
 */
public class MediaHost {
	/**
	 * Both are fixed at construction. The overlay's zoom can still change.
	 */
	public final Overlay overlay;
	public final PageLayout layout;

	public MediaHost(Overlay overlay, PageLayout layout) {
		this.overlay = overlay;
		this.layout = layout;
	}
}
