// Stand-in for the video view of the Qiniu PLDroidPlayer 1.x SDK, which no registry serves. It
// shows no picture: a path is opened on the main looper after setVideoPath (a null or empty path,
// or a local file that is not there, reports the SDK's error code), then it is prepared and plays
// on a PLMediaPlayer clock. The buffering indicator shows until playback starts.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLMediaPlayer;

import java.io.File;

public class PLVideoTextureView extends FrameLayout implements IMediaController.MediaPlayerControl {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private PLMediaPlayer player;
    private boolean prepared;
    /** start() was asked for and pause() or stopPlayback() didn't take it back. */
    private boolean startWanted;

    private AVOptions options;
    private View bufferingIndicator;
    private PLMediaPlayer.OnPreparedListener onPreparedListener;
    private PLMediaPlayer.OnErrorListener onErrorListener;

    public PLVideoTextureView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /** Gives the controls this view as their player; null takes them away. */
    public void setMediaController(IMediaController controller) {
        if (controller != null) {
            controller.setMediaPlayer(this);
        }
    }

    /** There is no picture to fit. */
    public void setDisplayAspectRatio(int ratio) {
    }

    public void setAVOptions(AVOptions options) {
        this.options = options;
    }

    public void setBufferingIndicator(View view) {
        bufferingIndicator = view;
    }

    public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(PLMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** The stand-in's streams have no known length, so they never complete. */
    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener listener) {
    }

    public void setVideoPath(String path) {
        final PLMediaPlayer opening;
        synchronized (this) {
            opening = new PLMediaPlayer(path);
            player = opening;
            prepared = false;
        }
        showBuffering(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                open(opening);
            }
        });
    }

    private void open(PLMediaPlayer opening) {
        synchronized (this) {
            if (player != opening) {
                return;
            }
        }
        int error = check(opening.getDataSource());
        if (error != 0) {
            synchronized (this) {
                player = null;
            }
            if (onErrorListener != null) {
                onErrorListener.onError(opening, error);
            }
            return;
        }
        boolean play;
        synchronized (this) {
            prepared = true;
            play = startWanted || options == null || options.getInteger("start-on-prepared", 1) == 1;
        }
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(opening);
        }
        if (play) {
            start();
        }
    }

    /** 0 when the path can be opened, else the SDK's error code. */
    private static int check(String path) {
        if (path == null || path.trim().isEmpty()) {
            return PLMediaPlayer.ERROR_CODE_INVALID_URI;
        }
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            String file = uri.getScheme() == null ? path : uri.getPath();
            if (file == null || !new File(file).exists()) {
                return PLMediaPlayer.ERROR_CODE_404_NOT_FOUND;
            }
        }
        return 0;
    }

    private void showBuffering(boolean show) {
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void start() {
        boolean started = false;
        synchronized (this) {
            startWanted = true;
            if (player != null && prepared) {
                player.start();
                started = true;
            }
        }
        if (started) {
            showBuffering(false);
        }
    }

    @Override
    public synchronized void pause() {
        startWanted = false;
        if (player != null) {
            player.pause();
        }
    }

    /** May be called from any thread. */
    public synchronized void stopPlayback() {
        if (player != null) {
            player.pause();
        }
        player = null;
        prepared = false;
        startWanted = false;
    }

    @Override
    public synchronized boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    @Override
    public synchronized long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    @Override
    public synchronized long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    @Override
    public synchronized void seekTo(long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    /** Nothing is buffered: the stream is never read. */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }
}
