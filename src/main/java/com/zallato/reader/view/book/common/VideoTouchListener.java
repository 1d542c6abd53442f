/*
 * Every touch goes to the bar's pinch detector first, then the finger is tracked from down to up.
 * An up that moved less than the touch slop on both axes, with no pinch in progress, is a tap. A
 * tap toggles the controls by the hidden flag, but only if the overlay shows controls or the bar
 * is full screen.
 */
package com.zallato.reader.view.book.common;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on a video: pinches zoom it; a tap shows or hides its controls.
 */
class VideoTouchListener implements View.OnTouchListener {
	private final QPVideoControlBar bar;

	VideoTouchListener(QPVideoControlBar bar) {
		this.bar = bar;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Fed before the switch, so pinch moves reach the zoom even for actions the switch returns
		// false on.
		bar.scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				bar.touchStartX = bar.touchLastX = event.getX();
				bar.touchStartY = bar.touchLastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				bar.touchLastX = event.getX();
				bar.touchLastY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				boolean tap = Math.abs(bar.touchLastX - bar.touchStartX) < bar.touchSlop
						&& Math.abs(bar.touchLastY - bar.touchStartY) < bar.touchSlop
						&& !bar.scaleDetector.isInProgress();
				if (tap && (bar.overlay.showController || bar.fullScreen)) {
					if (bar.hidden) {
						bar.showControls();
					} else {
						bar.hideControls();
					}
				}
				return true;
			default:
				return false;
		}
	}
}
