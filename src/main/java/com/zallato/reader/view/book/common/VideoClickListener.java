package com.zallato.reader.view.book.common;

import android.view.View;

import com.zallato.reader.util.ResourceHelper;

/**
 * The buttons of a video bar: the full screen button moves the video onto the reader's full screen
 * layer and back; the others pause, resume or start the video.
 */
class VideoClickListener implements View.OnClickListener {
	private final QPVideoControlBar bar;

	VideoClickListener(QPVideoControlBar bar) {
		this.bar = bar;
	}

	@Override
	public void onClick(View v) {
		// View ids are looked up by name at run time, so this compares against whatever id the
		// resource helper returns for that name.
		if (v.getId() == ResourceHelper.getViewId(bar.context, "media_full_screen_btn")) {
			bar.fullScreen = !bar.fullScreen;
			if (bar.fullScreen) {
				bar.config.fullScreenLayout.show(bar.getView());
			} else {
				bar.config.fullScreenLayout.restore();
			}
			// The button's checked state and the display listener are updated after the layer has
			// changed.
			bar.fullScreenButton.setChecked(bar.fullScreen);
			bar.config.display.fullScreenChanged(bar.fullScreen);
			return;
		}
		MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
		// A click pauses or resumes only when the shared manager is playing this overlay's
		// annotation. Otherwise it starts this video.
		if (manager.isActive(bar.overlay.info)) {
			if (manager.isPlaying()) {
				manager.pause();
			} else {
				manager.resume();
			}
		} else {
			// The cover is hidden and the loading bar shown before the player is attached.
			bar.coverImage.setVisibility(View.GONE);
			bar.loadingBar.setVisibility(View.VISIBLE);
			bar.attachPlayer();
		}
	}
}
