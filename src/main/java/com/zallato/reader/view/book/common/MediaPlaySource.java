package com.zallato.reader.view.book.common;

/**
 * Who started a playback: the media index (the host) or an overlay's control bar.
 */
public enum MediaPlaySource {
	/**
	 * INDEX_PLAY when the host starts playback, CONTROLLER_PLAY when a bar's button does.
	 */
	INDEX_PLAY, CONTROLLER_PLAY
}
