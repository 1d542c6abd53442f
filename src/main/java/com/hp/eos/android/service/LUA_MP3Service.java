package com.hp.eos.android.service;

import android.content.Context;
import android.media.MediaPlayer;

import com.android.lame.RecMicToMp3;
import com.hp.eos.luajava.LuaFunction;

import java.io.IOException;

/**
 * The "mp3" service: records the microphone into an MP3 file (through the LAME recorder) and plays
 * audio files, one recording and one playback at a time.
 */
public class LUA_MP3Service implements IService {

    /**
     * The sample rate every recording is made at, handed to the LAME recorder.
     */
    private static final int SAMPLE_RATE = 16000;

    private RecMicToMp3 recorder;
    private MediaPlayer player;

    /** The registration passes the app's context; nothing here needs it. */
    public LUA_MP3Service(Context context) {
    }

    /** Starts recording into {@code path}, ending a recording still running; true once it records. */
    public boolean startRecord(String path) throws IOException {
        // Only one recorder at a time: the one still running is stopped and dropped before a new
        // one takes the microphone.
        stopRecord();
        recorder = new RecMicToMp3(path, SAMPLE_RATE);
        recorder.start();
        // start() reports no failure here, so whether it really records is read back for the
        // caller.
        return recorder.isRecording();
    }

    /** Ends the recording; the file is complete when this returns. */
    public void stopRecord() {
        if (recorder != null) {
            recorder.stop();
            // Cleared so that stopRecord can be called again and isRecording turns false.
            recorder = null;
        }
    }

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    /** Plays {@code path}, in place of what plays now. */
    public void play(String path) throws IOException {
        play(path, null);
    }

    /** Plays {@code path}, in place of what plays now, and calls {@code onComplete(path)} at its end. */
    public void play(final String path, final LuaFunction onComplete) throws IOException {
        stopPlay();
        final MediaPlayer mp = new MediaPlayer();
        // Set before prepare so that release() in the catch below finds it and clears it again.
        player = mp;
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer done) {
                // release clears player only while it is still this one, so a replaced player
                // finishing late leaves the current one alone.
                release(done);
                if (onComplete != null) {
                    onComplete.executeWithoutReturnValue(path);
                }
            }
        });
        try {
            mp.setDataSource(path);
            mp.prepare();
        } catch (IOException e) {
            release(mp);
            throw e;
        }
        mp.start();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** Stops the playback, without calling its onComplete. */
    public synchronized void stopPlay() {
        if (player != null) {
            player.stop();
            release(player);
        }
    }

    /** Ends both the recording and the playback. */
    public void stop() {
        stopRecord();
        stopPlay();
    }

    /**
     * Shares its lock with stopPlay, so a completion and a stop do not clear player at the same
     * time.
     */
    private synchronized void release(MediaPlayer mp) {
        mp.release();
        if (player == mp) {
            player = null;
        }
    }
}
