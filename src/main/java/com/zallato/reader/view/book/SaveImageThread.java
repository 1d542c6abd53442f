package com.zallato.reader.view.book;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.concurrent.CountDownLatch;

/**
 * Draws an HTML page's web view into a picture on the main thread, then saves the picture from
 * this thread.
 */
class SaveImageThread extends Thread {
	private final QPHtmlWidgetOverlayJSInterface js;

	SaveImageThread(QPHtmlWidgetOverlayJSInterface js) {
		this.js = js;
	}

	@Override
	public void run() {
		final Bitmap[] picture = new Bitmap[1];
		final CountDownLatch drawn = new CountDownLatch(1);
		// A view must be drawn on the main thread, so the drawing is posted there while this
		// thread waits.
		js.webView.post(new Runnable() {
			@Override
			public void run() {
				int width = js.webView.getWidth();
				int height = js.webView.getHeight();
				// A web view not yet laid out has no size; nothing is saved then.
				if (width > 0 && height > 0) {
					picture[0] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					js.webView.draw(new Canvas(picture[0]));
				}
				// Counted down even when nothing was drawn, so the wait always ends.
				drawn.countDown();
			}
		});
		try {
			drawn.await();
		} catch (InterruptedException e) {
			// When interrupted, gives up without saving.
			return;
		}
		if (picture[0] != null) {
			js.saveImage(picture[0]);
		}
	}
}
