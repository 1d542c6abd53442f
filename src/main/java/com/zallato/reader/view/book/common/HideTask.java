/*
 * Hides a video bar's controls and marks them hidden.
 */
package com.zallato.reader.view.book.common;

import android.view.View;

/**
 * Hides a video bar's controls.
 */
class HideTask implements Runnable {
	private final QPVideoControlBar bar;

	HideTask(QPVideoControlBar bar) {
		this.bar = bar;
	}

	@Override
	public void run() {
		bar.controllerLayout.setVisibility(View.GONE);
		// Keeps the hidden flag in step with the controls' visibility.
		bar.hidden = true;
	}
}
