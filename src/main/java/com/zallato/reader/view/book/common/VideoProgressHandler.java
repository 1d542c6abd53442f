package com.zallato.reader.view.book.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows on the main thread where a video is: the message's arg1 is the position and arg2 the
 * length, in milliseconds.
 */
class VideoProgressHandler extends Handler {
	private final QPVideoControlBar bar;

	VideoProgressHandler(QPVideoControlBar bar) {
		super(Looper.getMainLooper());
		this.bar = bar;
	}

	@Override
	public void handleMessage(Message msg) {
		int position = msg.arg1;
		int length = msg.arg2;
		// A length of zero means the length is not known yet. It leaves the bar and the duration
		// unchanged, but the time text still updates.
		if (length > 0) {
			bar.duration = length;
			// The product is taken as a long, because 3,600,000 ms times a max of 1000 overflows
			// an int. Position 30,000 of length 120,000 with max 1000 gives 250.
			bar.progressBar.setProgress((int) ((long) position * bar.progressBar.getMax() / length));
		}
		bar.progressText.setText(bar.formatTime(position));
	}
}
