package com.zallato.reader.view.book.common;

import android.media.MediaPlayer;

/**
 * Shows how much of a video is loaded as the secondary progress of its bar.
 */
class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
	private final QPVideoControlBar bar;

	BufferingListener(QPVideoControlBar bar) {
		this.bar = bar;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Percent 0 to 100 scaled to the bar's max: 50 on a max of 1000 gives 500.
		bar.progressBar.setSecondaryProgress(percent * bar.progressBar.getMax() / 100);
	}
}
