/*
 * Turns drags on an audio bar's progress bar into seeks of the playback.
 */
package com.zallato.reader.view.book.common;

import android.media.MediaPlayer;
import android.widget.SeekBar;

/**
 * The progress bar of an audio bar: moving it seeks its overlay's playback.
 */
class AudioSeekListener implements SeekBar.OnSeekBarChangeListener {
	private final QPAudioControlBar bar;

	AudioSeekListener(QPAudioControlBar bar) {
		this.bar = bar;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		MediaPlayer player = ProgressTicker.playerOf(bar);
		// Only user drags seek, so progress set by code does not feed back into the player.
		if (fromUser && player != null && seekBar.getMax() > 0) {
			// Maps progress proportionally into the track: with max 1000 and duration 200000 ms,
			// progress 250 seeks to 50000 ms. The long product avoids int overflow.
			player.seekTo((int) ((long) progress * player.getDuration() / seekBar.getMax()));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
