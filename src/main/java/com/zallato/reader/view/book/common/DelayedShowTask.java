package com.zallato.reader.view.book.common;

import android.view.View;

/**
 * Once a video has started: takes away its spinner, cover and first frame and shows its controls
 * if it has them.
 */
class DelayedShowTask implements Runnable {
	private final QPVideoControlBar bar;

	DelayedShowTask(QPVideoControlBar bar) {
		this.bar = bar;
	}

	@Override
	public void run() {
		bar.loadingBar.setVisibility(View.GONE);
		bar.coverImage.setVisibility(View.GONE);
		bar.firstFrameView.setVisibility(View.GONE);
		// Videos without controls keep them hidden; hidden follows the controls' visibility.
		if (bar.overlay.showController) {
			bar.controllerLayout.setVisibility(View.VISIBLE);
			bar.hidden = false;
		}
	}
}
