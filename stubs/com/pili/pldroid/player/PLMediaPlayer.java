// Stand-in for the player of the Qiniu PLDroidPlayer 1.x SDK, which no registry serves (a jar with
// a native decoder). It can't decode: it keeps the source and a playback clock that runs while it
// plays, and carries the SDK's 1.x listener interfaces.
package com.pili.pldroid.player;

import android.os.SystemClock;

public class PLMediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer mp, int errorCode);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(PLMediaPlayer mp, int percent);
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer mp, int what, int extra);
    }

    /** The source is no URI the player can open. */
    public static final int ERROR_CODE_INVALID_URI = -2;
    /** The source is not there. */
    public static final int ERROR_CODE_404_NOT_FOUND = -875574520;

    private final String dataSource;
    /** Milliseconds played before the current run. */
    private long position;
    /** When the current run began (uptime), or -1 while not playing. */
    private long runningSince = -1;

    public PLMediaPlayer(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSource() {
        return dataSource;
    }

    public synchronized void start() {
        if (runningSince < 0) {
            runningSince = SystemClock.uptimeMillis();
        }
    }

    public synchronized void pause() {
        position = getCurrentPosition();
        runningSince = -1;
    }

    public synchronized boolean isPlaying() {
        return runningSince >= 0;
    }

    public synchronized long getCurrentPosition() {
        return runningSince < 0 ? position : position + SystemClock.uptimeMillis() - runningSince;
    }

    /** Unknown (0): the stream is never read. */
    public long getDuration() {
        return 0;
    }

    public synchronized void seekTo(long msec) {
        position = Math.max(0, msec);
        if (runningSince >= 0) {
            runningSince = SystemClock.uptimeMillis();
        }
    }
}
