package com.zallato.reader.view.book.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an audio bar's progress updates on the main thread.
 */
class AudioHandler extends Handler {

	AudioHandler(QPAudioControlBar bar) {
		// Bound to the main looper, so progress updates touch the bar's views on the UI thread.
		super(Looper.getMainLooper());
	}
}
