package com.zallato.reader.view.book;

import com.zallato.reader.view.book.common.DisplayListener;

/**
 * Stops page turning while an overlay fills the full screen layer.
 */
class DisplayListenerImpl implements DisplayListener {
	private final QPPDFReaderActivity reader;

	DisplayListenerImpl(QPPDFReaderActivity reader) {
		this.reader = reader;
	}

	@Override
	public void fullScreenChanged(boolean fullScreen) {
		// Ignored while the document view has not been made.
		if (reader.mDocView != null) {
			reader.mDocView.turnPageEnabled = !fullScreen;
		}
	}
}
