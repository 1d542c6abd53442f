/*
 * Registers itself with the local broadcast manager at construction for the single action given as
 * type. Video or audio broadcasts are turned into one of three abstract playback callbacks chosen
 * by the message's play state. The owner calls unregisterReceiver to detach it.
 */
package com.zallato.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zallato.reader.view.book.model.MediaState;
import com.zallato.reader.view.book.model.QPMediaMessage;

abstract public class QPMediaReciver extends BroadcastReceiver {
	private Context context;
	public static final String TYPE_VIDEO = "video";//视频元素的type
	public static final String TYPE_AUDIO = "audio";//音频元素的type
	/**
	 * Registration happens here, so events arrive as soon as the instance exists; type should be
	 * TYPE_VIDEO or TYPE_AUDIO, since onReceive ignores every other action.
	 */
	public QPMediaReciver(Context context, String type) {
		this.context = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction(type);
		LocalBroadcastManager.getInstance(this.context).registerReceiver(this, filter);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(QPMediaReciver.TYPE_VIDEO) || intent.getAction().equals(QPMediaReciver.TYPE_AUDIO)) {
			Log.d("test", "media update");
			QPMediaMessage mediaMessage = (QPMediaMessage) intent.getSerializableExtra("overlayInfo");
			// The message is read from the overlayInfo extra; a play state other than these three
			// reaches no callback.
			if (mediaMessage.playState == MediaState.PLAYING) {
				mediaStartPlay(mediaMessage);
			} else if (mediaMessage.playState == MediaState.PAUSE) {
				mediaPausePlay(mediaMessage);
			} else if (mediaMessage.playState == MediaState.STOP) {	
				mediaStopPlay(mediaMessage);
			}
		}
			
	}
	
	/**
	 * Unregisters through the same context stored at construction.
	 */
	public void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
	}
	
	abstract public void mediaStartPlay(QPMediaMessage mediaMessage);
	abstract public void mediaPausePlay(QPMediaMessage mediaMessage);
	abstract public void mediaStopPlay(QPMediaMessage mediaMessage);
}
