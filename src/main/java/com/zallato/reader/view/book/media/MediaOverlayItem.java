package com.zallato.reader.view.book.media;

import com.zallato.reader.common.ReaderEnvironment;
import com.zallato.reader.model.book.core.Annotation;

/**
 * What an audio or video overlay plays: its "url" property, a web address (online) or a file of
 * the book.
 */
public class MediaOverlayItem {
	public final Annotation annotation;
	public String url;
	public boolean online;

	public MediaOverlayItem(Annotation annotation) {
		this.annotation = annotation;
		String source = annotation.getProperty("url");
		// Only http and https addresses count as online. Any other value is a path within the
		// book.
		online = source != null && (source.startsWith("http://") || source.startsWith("https://"));
		// A book path gets the base path in front. A missing property leaves url null and online
		// false.
		url = source == null || online ? source : ReaderEnvironment.getBasePath() + source;
	}
}
