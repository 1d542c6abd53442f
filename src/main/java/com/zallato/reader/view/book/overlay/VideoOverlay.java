package com.zallato.reader.view.book.overlay;

import com.zallato.reader.common.ReaderEnvironment;
import com.zallato.reader.model.book.core.Annotation;

/**
 * A video overlay: whether it shows its start button and its controls, and its cover and
 * decoration pictures (files of the book), from the annotation's properties.
 */
public class VideoOverlay extends MediaOverlay {
	public final boolean hideStartButton;
	public final boolean showController;
	public final String coverPath;
	public final String decorationPath;

	public VideoOverlay(Annotation info) {
		super(info);
		// The start button is hidden only when the property is exactly "true". A missing property
		// shows it.
		hideStartButton = "true".equals(info.getProperty("hideStartButton"));
		// Controls show unless the property is exactly "false", so a missing property means they
		// are shown.
		showController = !"false".equals(info.getProperty("showController"));
		coverPath = file(info.getProperty("cover"));
		decorationPath = file(info.getProperty("decoration"));
	}

	/**
	 * A missing picture stays null instead of becoming the bare base path.
	 */
	private static String file(String name) {
		return name == null ? null : ReaderEnvironment.getBasePath() + name;
	}
}
