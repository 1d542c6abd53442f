package com.zallato.reader.view.book.overlay;

import com.zallato.reader.view.book.common.DisplayListener;
import com.zallato.reader.view.book.common.FullScreenLayout;

/**
 * What a video control bar is made for: besides its overlay and page layout, the reader's full
 * screen layer and the listener told when a video fills it.
 */
public class VideoHost extends MediaHost {
	/**
	 * The click listener calls show with the bar's view when entering full screen, and restore
	 * when leaving it.
	 */
	public final FullScreenLayout fullScreenLayout;
	public final DisplayListener display;

	/**
	 * Accepts only a VideoOverlay, even though the field keeps the wider Overlay type.
	 */
	public VideoHost(VideoOverlay overlay, PageLayout layout, FullScreenLayout fullScreenLayout,
			DisplayListener display) {
		super(overlay, layout);
		this.fullScreenLayout = fullScreenLayout;
		this.display = display;
	}
}
