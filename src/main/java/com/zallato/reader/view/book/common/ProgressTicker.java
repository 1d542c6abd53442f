package com.zallato.reader.view.book.common;

import android.media.MediaPlayer;

/**
 * Shows once where the playback of an audio bar's overlay is, on its progress bar and text.
 */
class ProgressTicker implements Runnable {
	private final QPAudioControlBar bar;

	ProgressTicker(QPAudioControlBar bar) {
		this.bar = bar;
	}

	@Override
	public void run() {
		MediaPlayer player = playerOf(bar);
		int position = 0;
		int length = 0;
		try {
			if (player != null) {
				position = player.getCurrentPosition();
				length = player.getDuration();
			}
		} catch (IllegalStateException e) {
			// still preparing, or released: nothing played yet
		}
		// Position as a share of max: 45000 of 180000 ms on a max of 100 gives 25; long math keeps
		// the product from overflowing.
		bar.seekBar.setProgress(length > 0 ? (int) ((long) position * bar.seekBar.getMax() / length) : 0);
		bar.progressText.setText(bar.formatTime(position));
	}

	/** The player of the bar's overlay: the one the bar started, or the one playing it. */
	static MediaPlayer playerOf(QPAudioControlBar bar) {
		// The player the bar started comes first; otherwise the manager's, while it holds this
		// overlay.
		if (bar.mediaPlayer != null) {
			return bar.mediaPlayer;
		}
		MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
		return manager.isActive(bar.overlay.info) ? manager.player : null;
	}
}
