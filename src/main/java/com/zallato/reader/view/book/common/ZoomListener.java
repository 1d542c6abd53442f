/*
 * Multiplies the overlay's zoom, or the page scale if it has none, by each pinch step, clamped to
 * between the page scale and three times it.
 */
package com.zallato.reader.view.book.common;

import android.view.ScaleGestureDetector;

import com.zallato.reader.view.book.overlay.Overlay;
import com.zallato.reader.view.book.overlay.VideoHost;
import com.zallato.reader.view.book.overlay.Zoom;

/**
 * A pinch on a video zooms its overlay, from the page's scale up to three times that.
 */
class ZoomListener implements ScaleGestureDetector.OnScaleGestureListener {
	private final VideoHost host;

	ZoomListener(VideoHost host) {
		this.host = host;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		Overlay overlay = host.overlay;
		float scale = (overlay.zoom != null ? overlay.zoom.scale : host.layout.scale) * detector.getScaleFactor();
		// With a page scale of 1.5, a factor of 4 gives 6.0, cut to 4.5; a factor of 0.5 gives
		// 0.75, raised to 1.5.
		scale = Math.max(host.layout.scale, Math.min(host.layout.scale * 3, scale));
		if (overlay.zoom == null) {
			overlay.zoom = new Zoom(scale);
		} else {
			overlay.zoom.scale = scale;
		}
		// Returning true makes the detector measure the next factor from this event, so
		// multiplying the stored zoom adds up the steps.
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
