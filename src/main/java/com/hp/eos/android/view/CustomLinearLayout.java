/*
 * Playback controller bar that connects backward, play/pause and forward buttons and a 0–100 seek
 * bar to a DefaultMediaPlayer and its VideoWidget. setMediaPlayer must be called once the child
 * views exist: it binds the listeners and shows the bar, which hides itself five seconds later.
 * start() begins a Handler loop that polls the player every 500 ms and sets the seek bar to the
 * playback percentage. Dragging the bar seeks the player by the same percentage.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.hp.eos.android.R;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.video.DefaultMediaPlayer;
import com.hp.eos.android.widget.VideoWidget;
import com.hp.eos.animtion.ValueAnimator;

import java.io.IOException;
import java.util.Timer;

public class CustomLinearLayout extends LinearLayout {
	
	DefaultMediaPlayer mPlayer;
	VideoWidget widget;
	
	ImageView video_backward;
	ImageView video_forward;
	ImageView video_play;
	
	SeekBar mSeekBar;
	
	ValueAnimator animator;
	boolean isShow = false;
	
	public CustomLinearLayout(Context context) {
		super(context);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setMediaPlayer(DefaultMediaPlayer player, VideoWidget widget) {
		this.mPlayer = player;
		this.widget = widget;
		initController();
	}
	
	/**
	 * Looks the children up by id, so the layout holding progress, video_backward, video_play and
	 * video_forward must already be inflated inside this view.
	 */
	public void initController() {
		mSeekBar = (SeekBar) findViewById(R.id.progress);
		mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		
		video_backward = (ImageView) findViewById(R.id.video_backward);
		video_play = (ImageView) findViewById(R.id.video_play);
		video_forward = (ImageView) findViewById(R.id.video_forward);
		
		video_backward.setOnClickListener(clickListener);
		video_play.setOnClickListener(clickListener);
		video_forward.setOnClickListener(clickListener);
		
		show();
	}
	
	/**
	 * When paused, the button shows the play icon, so it offers the opposite of the current state.
	 */
	public void setPlayBtn(boolean isPause) {
		if (isPause) {
			this.video_play.setImageResource(R.drawable.vc_play_normal);
		} else {
			this.video_play.setImageResource(R.drawable.vc_pause_normal);
		}
	}
	
	public void show() {
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Returns early while the bar is already visible, so repeated calls don't add
				// extra auto-hide callbacks.
				if (animator != null && animator.isRunning()) {
					return;
				}
				if (isShow) {
					return;
				}
				isShow = true;
				setVisibility(View.VISIBLE);
				
				// auto-hide the controller after five seconds
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						hide();
					}
				}, 5*1000);
			}
		});
	}
	
	public void hide() {
		try {
			isShow = false;
			setVisibility(View.GONE);
		} catch (Exception e) {
			
		}
	}
	
	public OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.video_backward) {
				// 后退
				widget.seekingBackward();
			} else if (id == R.id.video_forward) {
				// 快进
				widget.seekingForward();
			} else if (id == R.id.video_play) {
				// 播放或暂停
				if (widget.isPause) {
					widget.play();
				} else {
					widget.pause();
				}
				// The icon is set from widget.isPause after play() or pause() has run, so it shows
				// the new state.
				setPlayBtn(widget.isPause);
			}
		}
	};
	
	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeking is skipped until the widget reports it has played; after a seek, playback
			// resumes and progress polling starts.
			if (widget.isPlayed) {
				try {
					// Progress is a percentage of duration: at progress 30 and duration 200000 the
					// player seeks to 60000.
					mPlayer.seekTo(seekBar.getProgress() * mPlayer.getDuration()/ 100);
				} catch (IOException e) {
					e.printStackTrace();
				}
				mPlayer.start();
				if (seekTimer == null) {
					start();		
				}
			}
		}
	};


	
	Timer seekTimer;
	public void start(){
		// Removing pending 1001 messages first keeps a single polling chain, because handleMessage
		// reposts itself.
		handler.removeMessages(1001);
		handler.sendEmptyMessageDelayed(1001, 500);
		setPlayBtn(false);
	}
	public void stop(){
		// Dropping the queued message ends the loop, because each tick is what schedules the next
		// one.
		handler.removeMessages(1001);
		setPlayBtn(true);
	}
	/**
	 * Bound to the looper of the thread that constructs this view; it never checks msg.what.
	 */
	Handler handler =new Handler(){
	@Override
		public void handleMessage(Message msg) {
			if(mPlayer!=null && mPlayer.isPlaying()){
				int duration=0;
				try {
					duration = mPlayer.getDuration(); 
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The positive check avoids dividing by zero when getDuration threw or returned 0;
				// a position of 45000 of 180000 gives 25.
				if (duration > 0) {
					int progress=  mPlayer.getCurrentPosition() * 100 / duration;
					mSeekBar.setProgress(progress);
				}
			}
			// Reposts whether or not the player is playing, so polling continues through pauses
			// until stop() removes it.
			handler.sendEmptyMessageDelayed(1001, 500);
		}
	};
}
