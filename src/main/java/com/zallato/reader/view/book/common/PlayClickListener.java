package com.zallato.reader.view.book.common;

import android.view.View;

import com.zallato.reader.view.book.media.MediaOverlayItem;

/**
 * The play button of an audio bar: pauses its overlay while it plays, resumes it while paused,
 * else starts it.
 */
class PlayClickListener implements View.OnClickListener {
	private final QPAudioControlBar bar;

	PlayClickListener(QPAudioControlBar bar) {
		this.bar = bar;
	}

	@Override
	public void onClick(View v) {
		MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
		// Only the overlay the manager holds is paused or resumed; any other overlay starts fresh,
		// stopping whatever played.
		if (manager.isActive(bar.overlay.info)) {
			if (bar.playing) {
				manager.pause();
			} else {
				manager.resume();
			}
		} else {
			bar.setMediaPlayer(manager.play(new MediaOverlayItem(bar.overlay.info),
					MediaPlaySource.CONTROLLER_PLAY));
		}
	}
}
