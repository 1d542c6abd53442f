package com.zallato.reader.view.book.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows on the main thread a video's first frame once it is read.
 */
class UiHandler extends Handler {
	static final int FIRST_FRAME = 1;
	private final QPVideoControlBar bar;

	UiHandler(QPVideoControlBar bar) {
		// Bound to the main looper, so the view updates below run on the UI thread whichever
		// thread sends the message.
		super(Looper.getMainLooper());
		this.bar = bar;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == FIRST_FRAME) {
			if (bar.frameBitmap != null) {
				bar.firstFrameView.setImageBitmap(bar.frameBitmap);
				bar.hasFirstFrame = true;
			}
			// The time reads zero even when no frame bitmap was read.
			bar.progressText.setText(bar.formatTime(0));
		}
	}
}
