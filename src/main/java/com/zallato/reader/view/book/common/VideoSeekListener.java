package com.zallato.reader.view.book.common;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;

/**
 * The progress bar of a video bar: moving it seeks the video.
 */
class VideoSeekListener implements SeekBar.OnSeekBarChangeListener {
	private final QPVideoControlBar bar;

	VideoSeekListener(QPVideoControlBar bar) {
		this.bar = bar;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		MediaPlayer player = TimerRunnable.playerOf(bar);
		// Only drags by the user seek, so progress set by the timer never seeks back. The max
		// check avoids dividing by zero.
		if (fromUser && player != null && seekBar.getMax() > 0) {
			try {
				// Maps progress back to milliseconds: 250 of max 1000 on a 120,000 ms video seeks
				// to 30,000. The long math keeps the product from overflowing.
				player.seekTo((int) ((long) progress * player.getDuration() / seekBar.getMax()));
				bar.loadingBar.setVisibility(View.VISIBLE);
			} catch (IllegalStateException e) {
				// not prepared yet: nothing to seek
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
