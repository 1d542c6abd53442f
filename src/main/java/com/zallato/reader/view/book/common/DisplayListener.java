package com.zallato.reader.view.book.common;

/**
 * Told when an overlay fills the reader's full screen layer and when it leaves it.
 */
public interface DisplayListener {

	/**
	 * true when an overlay moves onto the full screen layer, false when it leaves it.
	 */
	void fullScreenChanged(boolean fullScreen);
}
