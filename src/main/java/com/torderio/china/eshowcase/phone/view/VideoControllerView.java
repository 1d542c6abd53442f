/*
 * Builds the bar in code and ties it to a MediaPlayerControl and the download service. Clicks and
 * seeks call the player directly, so setMediaPlayer must come first; positions are read only once
 * mMediaPlayerValid is set. One main-thread handler carries the once-a-second progress loop that
 * show() restarts and the hide timer it rearms, and hide() stops the loop. The download button
 * follows the video's record through a handler the service posts progress to.
 */
package com.torderio.china.eshowcase.phone.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hp.eos.android.service.ESRegistry;
import com.torderio.china.eshowcase.phone.MediaPlayerActivity;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.service.GenericDownloadInfo;
import com.torderio.china.eshowcase.phone.service.GenericDownloadService;
import com.torderio.china.eshowcase.phone.service.GenericDownloadServiceImpl.DownloadStatus;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The video player's control bar, laid over the video at its bottom: play/pause, a seek bar with
 * the times, and a download area that stores the video through the "genericdownload" service. It
 * shows on {@link #show()} and hides again after a few seconds, with the player's nav bar and
 * "check video" button.
 */
public class VideoControllerView extends FrameLayout {

	/** What the bar controls. */
	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void toggleFullScreen();
	}

	/**
	 * Milliseconds the bar stays after show(), unless a seek drag holds it open.
	 */
	private static final int SHOW_TIME = 3000;

	/** The player's "check video" button, shown with the bar once a download was started. */
	public Button mCheckDownloadBtn;
	/** The player's nav bar, hidden with the bar. */
	public FrameLayout mNavBar;
	/**
	 * Set once a download is started here; this class never clears it.
	 */
	public boolean mShouldDisplayCheckDownloadBtn;
	/** Set once the player is prepared: only then are its position and duration asked. */
	public boolean mMediaPlayerValid;

	private final MediaPlayerActivity.VideoInfo videoInfo;
	private MediaPlayerControl player;
	private final LinearLayout bar;
	private final Button pauseButton;
	private final SeekBar seekBar;
	private final TextView timeText;
	private final LinearLayout downloadArea;
	private final Button downloadButton;
	/**
	 * True while the seek thumb is held: progress updates and the hide timer wait, so the thumb is
	 * not pulled away from the finger.
	 */
	private boolean dragging;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable hider = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			updatePauseButton();
			updateProgress();
			// Reposts itself only while the bar is visible, and hide() also removes it, so the
			// loop ends either way.
			if (getVisibility() == VISIBLE) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	/** Shows the download's progress (arg1, of 1000) that the download service reports. */
	private final Handler downloadProgress = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// arg1 at 1000 or above counts as complete, anything lower as running.
			showDownload(msg.arg1 >= 1000 ? DownloadStatus.DownloadStatusComplete : DownloadStatus.DownloadStatusRunning,
					msg.arg1);
		}
	};

	public VideoControllerView(Context context, MediaPlayerActivity.VideoInfo videoInfo) {
		super(context);
		this.videoInfo = videoInfo;
		setVisibility(GONE);

		bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.argb(160, 0, 0, 0));
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		pauseButton = new Button(context);
		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.start();
				}
				updatePauseButton();
				show();
			}
		});
		bar.addView(pauseButton);

		seekBar = new SeekBar(context);
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; setProgress from updateProgress also reaches this
				// listener, with fromUser false.
				if (fromUser && mMediaPlayerValid && player.canSeekForward()) {
					// Long arithmetic, since an hour, 3,600,000 ms, times 1000 passes int's range;
					// progress 250 of it seeks to 900,000 ms.
					player.seekTo((int) ((long) player.getDuration() * progress / 1000));
					updateProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Cancels the hide timer so the bar stays during the drag; onStopTrackingTouch
				// rearms it through show().
				dragging = true;
				handler.removeCallbacks(hider);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				dragging = false;
				show();
			}
		});
		// Zero width with weight 1 gives the seek bar all the room the buttons and times leave.
		bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		timeText = new TextView(context);
		timeText.setTextColor(Color.WHITE);
		bar.addView(timeText);

		downloadArea = new LinearLayout(context);
		downloadButton = new Button(context);
		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload();
			}
		});
		downloadArea.addView(downloadButton);
		bar.addView(downloadArea);

		updatePauseButton();
		// A record the service already holds for this video is followed at once, so the button
		// shows its state and receives its progress.
		GenericDownloadInfo info = download();
		if (info == null) {
			downloadButton.setText(R.string.media_player_download);
		} else {
			follow(info);
		}
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		updatePauseButton();
	}

	/** Puts the bar over {@code anchor}, filling it. */
	public void setAnchorView(ViewGroup anchor) {
		// A view can have only one parent, so it is detached from any earlier one first.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		anchor.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void hideDownloadAreaView() {
		downloadArea.setVisibility(GONE);
	}

	/** Shows the download area when the video can be downloaded. */
	public void showDownloadAreaView() {
		downloadArea.setVisibility(videoInfo.canDownload && videoInfo.infoId != null ? VISIBLE : GONE);
	}

	/** Shows the bar for a few seconds. */
	public void show() {
		setVisibility(VISIBLE);
		bringToFront();
		updatePauseButton();
		// Removing before posting keeps a single progress loop however often show() is called.
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
		handler.removeCallbacks(hider);
		if (!dragging) {
			handler.postDelayed(hider, SHOW_TIME);
		}
	}

	/** Hides the bar with the nav bar and the "check video" button. */
	public void hide() {
		setVisibility(GONE);
		handler.removeCallbacks(progressUpdater);
		if (mNavBar != null) {
			mNavBar.setVisibility(INVISIBLE);
		}
		if (mCheckDownloadBtn != null) {
			mCheckDownloadBtn.setVisibility(INVISIBLE);
		}
	}

	/** Sizes the bar for a video view of {@code width} x {@code height} px, from a 1136 x 600 design. */
	public void adjustUI(int width, int height, double screenInches) {
		// Scales from the 1136 x 600 design: a 1920 x 1080 view gets a 126 px bar, 33 px side
		// padding and 44.1 px text.
		int barHeight = height * 70 / 600;
		bar.getLayoutParams().height = barHeight;
		bar.setLayoutParams(bar.getLayoutParams());
		bar.setPadding(width * 20 / 1136, 0, width * 20 / 1136, 0);
		float textSize = barHeight * 0.35f;
		pauseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	private void updatePauseButton() {
		boolean playing = player != null && player.isPlaying();
		pauseButton.setText(playing ? R.string.media_player_pause : R.string.media_player_play);
		// Enabled to start when paused; while playing, only when the player can pause.
		pauseButton.setEnabled(player != null && (!playing || player.canPause()));
	}

	private void updateProgress() {
		if (player == null || !mMediaPlayerValid || dragging) {
			return;
		}
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		// A zero or negative duration leaves the bar as it is rather than dividing by zero.
		if (duration > 0) {
			// Position 90,000 of 360,000 ms gives 250.
			seekBar.setProgress((int) (1000L * position / duration));
		}
		seekBar.setSecondaryProgress(player.getBufferPercentage() * 10);
		timeText.setText(time(position) + " / " + time(duration));
	}

	private static String time(int millis) {
		// Whole seconds, truncated: 3,725,000 ms shows as 1:02:05, 125,000 ms as 02:05.
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	private GenericDownloadService downloadService() {
		return (GenericDownloadService) ESRegistry.getInstance().getService("genericdownload");
	}

	/** The video's download record, or null. */
	private GenericDownloadInfo download() {
		// Without an infoId there is nothing to look up, so the service is not fetched.
		GenericDownloadService service = videoInfo.infoId == null ? null : downloadService();
		return service == null ? null : service.query(videoInfo.infoId);
	}

	/** Downloads the video (or resumes its download), and offers to check the downloaded videos. */
	private void startDownload() {
		GenericDownloadService service = downloadService();
		if (service == null || videoInfo.infoId == null) {
			return;
		}
		GenericDownloadInfo info = service.query(videoInfo.infoId);
		if (info == null) {
			// A record is created only when the service holds none for this id, so a second click
			// reuses it.
			info = service.add(videoInfo.movieUrl, videoInfo.infoId, null, true);
		}
		// Any status but complete or running is resumed, so a click on a running download starts
		// nothing new.
		if (info.getStatus() != DownloadStatus.DownloadStatusComplete && info.getStatus() != DownloadStatus.DownloadStatusRunning) {
			info.resume();
		}
		follow(info);
		mShouldDisplayCheckDownloadBtn = true;
		if (mCheckDownloadBtn != null) {
			mCheckDownloadBtn.setVisibility(VISIBLE);
		}
		show();
	}

	private void follow(GenericDownloadInfo info) {
		// The record holds the handler only weakly, so it does not by itself keep this view alive.
		info.nativeProgressHandler = new WeakReference<Handler>(downloadProgress);
		showDownload(info.getStatus(), info.getProgress());
	}

	private void showDownload(DownloadStatus status, int progress) {
		if (status == DownloadStatus.DownloadStatusComplete) {
			// A finished download disables the button, and nothing here enables it again.
			downloadButton.setText(R.string.media_player_downloaded);
			downloadButton.setEnabled(false);
		} else if (status == DownloadStatus.DownloadStatusRunning) {
			// Tenths of a percent become the percent shown: 455 shows 45.
			downloadButton.setText(getResources().getString(R.string.media_player_downloading, progress / 10));
		} else {
			downloadButton.setText(R.string.media_player_download);
		}
	}
}
