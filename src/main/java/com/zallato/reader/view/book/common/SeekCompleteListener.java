package com.zallato.reader.view.book.common;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Hides a video bar's loading spinner once a seek is done.
 */
class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
	private final QPVideoControlBar bar;

	SeekCompleteListener(QPVideoControlBar bar) {
		this.bar = bar;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Hidden on every completed seek.
		bar.loadingBar.setVisibility(View.GONE);
	}
}
