/*
 * Inflates an audio control bar (play toggle, seek bar and an elapsed/total time label) for one
 * media overlay and keeps it in step with playback messages broadcast locally under that overlay's
 * id. The constructor inflates the layout, wires the listeners, reads the clip length from the
 * media's metadata and registers the object as a receiver, so release() must be called to
 * unregister it. onReceive moves the controls between playing, paused and stopped states and
 * toggles the playing flag through startProgress and stopProgress. The MediaPlayer is supplied
 * from outside through setMediaPlayer and the reference is dropped on STOP.
 */
package com.zallato.reader.view.book.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zallato.reader.util.Logger;
import com.zallato.reader.util.ResourceHelper;
import com.zallato.reader.view.book.overlay.MediaHost;
import com.zallato.reader.view.book.overlay.MediaOverlay;
import com.zallato.reader.view.book.model.MediaState;
import com.zallato.reader.view.book.model.QPMediaMessage;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class QPAudioControlBar extends BroadcastReceiver
{
	private Context context;
	private RelativeLayout controlBar;
	
	private ToggleButton playButton;
	SeekBar seekBar;
	TextView progressText;
	
	View.OnClickListener clickListener = new PlayClickListener(this);
	SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener(this);
	
	boolean playing = false;
	
	MediaOverlay overlay;
	MediaPlayer mediaPlayer;
	Handler handler = new AudioHandler(this);
	/**
	 * Length in milliseconds from METADATA_KEY_DURATION; stays 0 when the metadata read fails, and
	 * formatTime then shows a total of 00:00:00.
	 */
	private long duration;
	
	public QPAudioControlBar(final Context context, final MediaHost configParams) 
	{
		this.context = context;
		overlay = (MediaOverlay) configParams.overlay;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutId = ResourceHelper.getLayoutId(context, "audio_controller_bar_layout");
		controlBar = (RelativeLayout) inflater.inflate(layoutId, null);
		initViews();
		// The filter's action is the overlay id, so only broadcasts sent with that exact action
		// reach onReceive.
		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(overlay.info.id));
	}
	
	private void initViews()
	{
		playButton = (ToggleButton) controlBar.findViewById(ResourceHelper.getViewId(context, "start_audio_btn"));
		seekBar = (SeekBar) controlBar.findViewById(ResourceHelper.getViewId(context, "audio_progress"));
		progressText = (TextView) controlBar.findViewById(ResourceHelper.getViewId(context, "audio_progress_text"));
		playButton.setOnClickListener(clickListener);
		seekBar.setOnSeekBarChangeListener(seekListener);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			String url = overlay.url; 
			// Every occurrence of "m3u8" is replaced, so a URL such as ".../track.m3u8" is read as
			// ".../track.mp3" for the metadata lookup only; overlay.url itself is left unchanged.
			if (overlay.url != null && overlay.url.contains("m3u8"))
			{
				url = url.replace("m3u8", "mp3");
			}
			retriever.setDataSource(url);
			// Long.parseLong throws on a null or non-numeric duration, which jumps to the catch
			// and skips the first ProgressTicker post below.
			duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			progressText.setText(formatTime(0));
			handler.postDelayed(new ProgressTicker(this), 1000);
		}
		catch (Exception e)
		{
			Logger.log("test", "invilid URL "+overlay.url);
		}
		finally
		{
			try
			{
				// Released in finally so the retriever is freed whether or not setDataSource or
				// parsing failed; an error from release itself is ignored.
				retriever.release();
			}
			catch (Exception ignored)
			{
			}
		}
	}
	
	public String formatTime(int time)
	{
		// GMT keeps the local time zone offset out of the clock, so 65000 ms with a 3600000 ms
		// duration gives "00:01:05/01:00:00"; HH is the hour of day, so values of 24 hours or more
		// wrap around.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		String result = sdf.format(time);
		String totalLength = sdf.format(duration);
		return result + "/" + totalLength; 
	}
	
	public  void startProgress()
	{
		playing = true;
		// A new Handler binds to the calling thread's Looper, so this must be called on a thread
		// that has one, such as the main thread.
		Handler handler = new Handler();
		handler.post(new ProgressStarter(this, handler));
		
	}

	public void setMediaPlayer(MediaPlayer mediaPlayer)
	{
		this.mediaPlayer = mediaPlayer;
	}
	
	public void stopProgress()
	{
		playing = false;
	}
	
	public RelativeLayout getControlBar()
	{
		return controlBar;
	}

	public void resetControls()
	{
		playButton.setChecked(false);
		// Unlike the STOP branch of onReceive, this shows the plain time with no "/total" part.
		progressText.setText("00:00:00");
		stopProgress();
	}
	
	public void release()
	{
		resetControls();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Both the action and the payload's overlay id and page number must match before any
		// control changes.
		if (intent.getAction().equals(overlay.info.id))
		{
			QPMediaMessage message = (QPMediaMessage) intent.getSerializableExtra("overlayInfo");
			if (overlay.info.id.equals(message.overlayId) && overlay.info.getPage().getPageNumber() == message.pageNum)
			{
				if (message.playState == MediaState.PLAYING)
				{
					playButton.setChecked(true);
					startProgress();
				}
				else if (message.playState == MediaState.PAUSE)
				{
					playButton.setChecked(false);
					stopProgress();
				}
				else if (message.playState == MediaState.STOP)
				{
					playButton.setChecked(false);
					seekBar.setProgress(0);
					progressText.setText(formatTime(0));
					stopProgress();
					// The stopped player is forgotten, so setMediaPlayer has to supply a player
					// again before it is used.
					mediaPlayer = null;
				}
			}
		}
	}
	
	
}
