/*
 * Runs off the main thread to read a video's duration and first frame into its bar, then signals
 * the bar's handler.
 */
package com.zallato.reader.view.book.common;

import android.media.MediaMetadataRetriever;

import com.zallato.reader.util.Logger;

import java.util.HashMap;

/**
 * Reads a video's length and first frame off the main thread and hands them to its bar.
 */
class FrameLoader implements Runnable {
	private final QPVideoControlBar bar;

	FrameLoader(QPVideoControlBar bar) {
		this.bar = bar;
	}

	@Override
	public void run() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String url = bar.overlay.url;
			// Network URLs use the overload that takes a header map, and anything else is read as
			// a local path.
			if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (length != null) {
				bar.duration = Long.parseLong(length);
			}
			bar.frameBitmap = retriever.getFrameAtTime(0);
			// Sent only after the duration and frame are stored, so the handler finds them set.
			bar.handler.sendEmptyMessage(UiHandler.FIRST_FRAME);
		} catch (RuntimeException e) {
			Logger.log("zallato", "no first frame of " + bar.overlay.url + ": " + e);
		} finally {
			// Release is in finally, so the retriever is freed even when reading fails.
			try {
				retriever.release();
			} catch (Exception e) {
				// already released
			}
		}
	}
}
