package com.zallato.reader.view.book.common;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import com.zallato.reader.model.book.core.Annotation;
import com.zallato.reader.support.ReaderLog;
import com.zallato.reader.support.ReaderSession;
import com.zallato.reader.view.book.QPPDFReaderActivity;
import com.zallato.reader.view.book.QPPDFReaderListener;
import com.zallato.reader.view.book.media.MediaOverlayItem;
import com.zallato.reader.view.book.model.MediaState;
import com.zallato.reader.view.book.model.QPMediaMessage;
import com.zallato.reader.view.book.model.ScreenState;
import com.zallato.reader.view.book.overlay.VideoOverlay;

import java.io.IOException;

/**
 * Plays one audio or video overlay of the book at a time. Each change (playing, paused, stopped,
 * screen turned) is broadcast locally as a QPMediaMessage under the overlay's id, for its control
 * bar, and under its type ("audio", "video"), for the host.
 */
public class MediaPlaybackManager {
	/**
	 * One manager for the whole app, so one overlay plays at a time.
	 */
	private static final MediaPlaybackManager instance = new MediaPlaybackManager();

	/**
	 * The player of the current overlay; null when nothing plays.
	 */
	public MediaPlayer player;
	private Annotation current;
	/**
	 * False until onPrepared. Pause and resume check it, since pausing or starting an unprepared
	 * player is an illegal state.
	 */
	private boolean prepared;
	private ScreenState screenState;

	public static MediaPlaybackManager getInstance() {
		return instance;
	}

	/** Starts playing an overlay, stopping the one playing before; null if it has nothing to play. */
	public MediaPlayer play(MediaOverlayItem item, MediaPlaySource source) {
		if (item == null || item.url == null) {
			return null;
		}
		// Stops first: the old player is freed and its STOP sent before the new one is made.
		stop();
		String url = item.url;
		QPPDFReaderListener listener = ReaderSession.getInstance().listener;
		// An online overlay is played from a local copy when the host names one; null keeps the
		// URL.
		if (item.online && listener != null) {
			String local = listener.localPathForOnlineMedia(pageOf(item.annotation), item.url,
					item.annotation.getType());
			if (local != null) {
				url = local;
			}
		}
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(url);
		} catch (IOException | RuntimeException e) {
			ReaderLog.log("zallato", "cannot play " + url + ": " + e);
			mediaPlayer.release();
			return null;
		}
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Ignores callbacks from a player that a later play or stop has replaced.
				if (mp == player) {
					prepared = true;
					mp.start();
					send(current, MediaState.PLAYING);
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == player) {
					stop();
				}
			}
		});
		// Set before prepareAsync, so the prepared callback finds this player current.
		player = mediaPlayer;
		current = item.annotation;
		mediaPlayer.prepareAsync();
		return mediaPlayer;
	}

	/** The player of a video overlay, which starts playing it unless it already plays. */
	public MediaPlayer getPlayer(VideoOverlay overlay, MediaPlaySource source) {
		if (isActive(overlay.info)) {
			return player;
		}
		return play(new MediaOverlayItem(overlay.info), source);
	}

	/** Whether this annotation is the one playing or paused. */
	public boolean isActive(Annotation annotation) {
		// Ids are compared together with page numbers: equal ids on different pages are different
		// overlays.
		return current != null && annotation != null && current.id.equals(annotation.id)
				&& pageOf(current) == pageOf(annotation);
	}

	/** Whether the overlay of that id on that page (counted from 1) is the one playing or paused. */
	public boolean isCurrent(int page, String overlayId) {
		return current != null && current.id.equals(overlayId) && pageOf(current) == page;
	}

	/** Whether the overlay playing is prepared and not paused. */
	public boolean isPlaying() {
		// prepared is true only while player is set, so this never reads a null player.
		return prepared && player.isPlaying();
	}

	public void pause() {
		if (prepared && player.isPlaying()) {
			player.pause();
			send(current, MediaState.PAUSE);
		}
	}

	public void resume() {
		if (prepared && !player.isPlaying()) {
			player.start();
			send(current, MediaState.PLAYING);
		}
	}

	/** Tells the overlay playing how the screen is turned. */
	public void setScreenState(ScreenState state) {
		screenState = state;
		if (current != null) {
			// A null play state tells receivers only that the screen turned.
			send(current, null);
		}
	}

	/** Stops and frees the player. */
	public void release() {
		stop();
		screenState = null;
	}

	private void stop() {
		if (player != null) {
			// Kept so STOP goes out for the overlay that stopped, after current is cleared.
			Annotation stopped = current;
			player.release();
			player = null;
			prepared = false;
			current = null;
			send(stopped, MediaState.STOP);
		}
	}

	private void send(Annotation annotation, MediaState state) {
		Context context = QPPDFReaderActivity.mContext;
		// Nothing is sent while the reader has no context.
		if (annotation == null || context == null) {
			return;
		}
		QPMediaMessage message = new QPMediaMessage();
		message.overlayId = annotation.id;
		message.pageNum = pageOf(annotation);
		message.playState = state;
		message.screenState = screenState;
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
		// Once under the overlay's id for its control bar, then under its type for the host.
		broadcasts.sendBroadcast(new Intent(annotation.id).putExtra(QPMediaMessage.FLAG, message));
		if (annotation.getType() != null) {
			broadcasts.sendBroadcast(new Intent(annotation.getType()).putExtra(QPMediaMessage.FLAG, message));
		}
	}

	private static int pageOf(Annotation annotation) {
		// Page 0 for an annotation without a page.
		return annotation.getPage() == null ? 0 : annotation.getPage().getPageNumber();
	}
}
