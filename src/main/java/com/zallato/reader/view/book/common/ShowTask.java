/*
 * Makes the control layout visible and clears the bar's hidden flag, so the next tap hides them.
 */
package com.zallato.reader.view.book.common;

import android.view.View;

/**
 * Shows a video bar's controls.
 */
class ShowTask implements Runnable {
	private final QPVideoControlBar bar;

	ShowTask(QPVideoControlBar bar) {
		this.bar = bar;
	}

	@Override
	public void run() {
		bar.controllerLayout.setVisibility(View.VISIBLE);
		bar.hidden = false;
	}
}
