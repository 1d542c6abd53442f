package com.zallato.reader.view.book.common;

import android.media.MediaPlayer;
import android.os.Handler;

/**
 * Sends a video's position to its bar every second while the bar's timer runs.
 */
class TimerRunnable implements Runnable {
	private final QPVideoControlBar bar;
	private final Handler handler;

	TimerRunnable(QPVideoControlBar bar, Handler handler) {
		this.bar = bar;
		this.handler = handler;
	}

	@Override
	public void run() {
		// This ends the loop: once the timer is off, this run does not post itself again.
		if (!bar.timerRunning) {
			return;
		}
		MediaPlayer player = playerOf(bar);
		if (player != null) {
			// When either call throws, this tick sends nothing, yet the next tick is still posted
			// below.
			try {
				bar.progressHandler.obtainMessage(0, player.getCurrentPosition(), player.getDuration()).sendToTarget();
			} catch (IllegalStateException e) {
				// still preparing, or released
			}
		}
		// Reposts itself once a second for as long as timerRunning stays true.
		handler.postDelayed(this, 1000);
	}

	/** The player of the bar's video: the one the bar holds, or the one playing it. */
	static MediaPlayer playerOf(QPVideoControlBar bar) {
		if (bar.player != null) {
			return bar.player;
		}
		// A bar with no player of its own uses the shared manager's player, but only while that
		// manager plays this overlay's annotation; otherwise it gets null.
		MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
		return manager.isActive(bar.overlay.info) ? manager.player : null;
	}
}
