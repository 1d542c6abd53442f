/*
 * Plays a local audio file or a network stream through Android MediaPlayer for Lua scripts and
 * calls back into three Lua functions set by loadFunc. play(path) resolves non-network paths
 * through the script's sandbox, releases any previous player, registers listeners and prepares
 * asynchronously; playback starts in the prepared callback. onWaiting fires while a stream
 * prepares or stalls, onPlaying when playback starts or buffering catches up, and onCompleted with
 * true on a normal end or false on error. setCurrentState must supply the Lua state before a local
 * path is played.
 */
package com.hp.torderio.mycustomer.service;

import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.URLUtil;

import com.android.lame.RecMicToMp3;
import com.hp.eos.android.sandbox.DefaultSandbox;
import com.hp.eos.android.service.IService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.IOException;

public class LUA_AudioPlayerService implements IService,LuaTableCompatibleState{

	MediaPlayer mediaPlayer;
	public Object onPlaying;
	public Object onCompleted;
	public Object onWaiting;
	/**
	 * Last buffering percent reported (0 to 100); getCurrentTime compares it with the playback
	 * percent to detect a stall.
	 */
	private float cached;
	private LuaState state;
	/**
	 * Set to WAIT_STATE after onWaiting fires, and to -1 once buffering resumes and onPlaying has
	 * been called.
	 */
	public int mCurrentState;
	public static int  PLAY_STATE=1;
	public static int  WAIT_STATE=2;
	private float duration;
	public String path;
	private int rate=8000;
	private DefaultSandbox defaultSandbox;
	/**
	 * onError returns false, which lets MediaPlayer also call the completion listener; this flag
	 * stops that call from reporting success.
	 */
	public boolean isError;

	private RecMicToMp3 mRecMicToMp3;

	public void loadFunc(Object onPlaying,Object onCompleted,Object onWaiting){
		this.onPlaying = onPlaying;
		this.onCompleted = onCompleted;
		this.onWaiting = onWaiting;
	}

	public void play(String path){
		isError = false;
		// The field keeps the caller's original string; the resolved sandbox path is used only for
		// setDataSource.
		this.path = path;
		if(!URLUtil.isNetworkUrl(path)){
			defaultSandbox = OSUtils.getSandbox(state);
			path = defaultSandbox.getAppSandbox().resolveFile(path).getAbsolutePath();
		}
		if(mediaPlayer != null){
			try {
				if(mediaPlayer.isPlaying()){
					mediaPlayer.reset();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
		}
		duration = 0;
		cached = 0;
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mediaPlayer.start();
				if(onPlaying instanceof LuaFunction){
					((LuaFunction)onPlaying).executeWithoutReturnValue(true);
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(onCompleted instanceof LuaFunction && !isError){
					((LuaFunction) onCompleted).executeWithoutReturnValue(true);
				}
			}
		});

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				isError = true;
				if(onCompleted instanceof LuaFunction){
					((LuaFunction) onCompleted).executeWithoutReturnValue(false);
				}
				try{
					if(mediaPlayer != null){
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}catch (Exception e) {
				}
				return false;
			}
		});
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Once cached reaches 100 it stops changing. onPlaying fires only while waiting
				// and when the percent has grown by at least one point, e.g. cached 40 and an
				// update of 41.
				if(cached!=100){
					if(percent-cached>=1 && onPlaying instanceof LuaFunction && mCurrentState == WAIT_STATE){
						((LuaFunction) onPlaying).executeWithoutReturnValue(true);
						mCurrentState = -1;
					}
					cached = percent;
				}
			}
		});
		try{
			Log.i("audioPlayerservice", "play path--->"+path);
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepareAsync();
			// onWaiting fires as soon as preparation is requested, before it finishes; the wait
			// state is set only if onWaiting is a function.
			if(onWaiting instanceof LuaFunction){
				((LuaFunction) onWaiting).executeWithoutReturnValue(true);
				mCurrentState = WAIT_STATE;
			}
		}catch (final IOException e) {
			e.printStackTrace();
			isError = true;
			if(onCompleted instanceof LuaFunction){
				((LuaFunction) onCompleted).executeWithoutReturnValue(false);
			}
		}

	}

	public void play(){
		try {
			if(mediaPlayer != null){
				mediaPlayer.start();
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public boolean isPlaying(){
		if(mediaPlayer != null){
			return mediaPlayer.isPlaying();
		}
		return false;
	}

	public void pause(){
		try{
			if(mediaPlayer != null){
				mediaPlayer.pause();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 音频总长度（秒）
	 */
	public float getDuration(){
		// Read once while playing and then cached until play(path) resets it; before playback
		// starts it returns 0.
		if(mediaPlayer != null && mediaPlayer.isPlaying() && duration == 0){
			duration = (float)mediaPlayer.getDuration()/(float)1000;
			return duration;
		}else{
			return duration;
		}
	}
	/**
	 * 当前播放时间（秒）
	 */
	public float getCurrentTime(){
		if(mediaPlayer != null && mediaPlayer.isPlaying() ){
			float d = (float)mediaPlayer.getCurrentPosition()/(float)1000;
			// For a network path, reaching the buffered percent counts as a stall, and onWaiting
			// fires on every such poll. For example, 30 s of 60 s is 50%, which stalls when cached
			// is 50 or less.
			int percent = (int) (100 * d/getDuration());
			if(URLUtil.isNetworkUrl(path) && percent >= cached){
				if(onWaiting instanceof LuaFunction){
					mCurrentState = WAIT_STATE;
					((LuaFunction) onWaiting).executeWithoutReturnValue(true);
				}
			}
			return d;
		}else{
			return 0;
		}
	}

	public void setCurrentTime(float value){
		if(mediaPlayer != null && mediaPlayer.isPlaying() ){
			// Converts seconds to milliseconds and clamps a value past the end to one second
			// before it: 200 s on a 180 s clip seeks to 179000 ms.
			float time = value*(float)1000;
			if(time > mediaPlayer.getDuration()){
				time = mediaPlayer.getDuration() - 1000;
			}
			mediaPlayer.seekTo((int) time);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try{
			if(mediaPlayer != null){
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}catch (Exception e) {
		}
	}
	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}
	@Override
	public boolean singleton() {
		return true;
	}
}
