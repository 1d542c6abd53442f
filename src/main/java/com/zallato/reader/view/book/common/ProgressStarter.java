package com.zallato.reader.view.book.common;

import android.os.Handler;

/**
 * Updates an audio bar's progress every second while its overlay plays.
 */
class ProgressStarter implements Runnable {
	private final QPAudioControlBar bar;
	private final Handler handler;

	ProgressStarter(QPAudioControlBar bar, Handler handler) {
		this.bar = bar;
		this.handler = handler;
	}

	@Override
	public void run() {
		if (bar.playing) {
			new ProgressTicker(bar).run();
			// Posts itself again each second while the bar plays; once playing is false it stops
			// and must be posted anew.
			handler.postDelayed(this, 1000);
		}
	}
}
