package com.torderio.china.eshowcase.phone.live;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.FrameModel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.widget.FrameWidget;
import com.hp.eos.luajava.LuaFunction;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.utils.PopwindowCtrl;
import com.torderio.china.eshowcase.phone.live.utils.SystemUtil;
import com.torderio.china.eshowcase.phone.live.widget.VideoPlayerController;
import com.torderio.china.eshowcase.phone.service.LUA_LivePlayerService;

import java.util.List;
import java.util.Map;

/**
 * The replay player (status 2), laid over the current activity like the live room: in portrait
 * the page top bar (close, title, share when {@code params.canShared}, favourite) over a 16:9
 * video with the VideoPlayerController's bars (play/pause, seek bar, download, full screen); in
 * landscape the video fills the screen and the controls' own top bar takes the page's place. It
 * plays {@code url} at once, from {@code playbackTime} seconds when given, and the controls tell
 * {@code onPlaybackTimeChanged} how far it got. Closing (or the back key) stops it, restores the
 * activity's orientation and calls {@code closeCallBack}.
 */
public class VideoViewContainer extends FrameLayout implements ActivityListener, LUA_LivePlayerService.PlayerContainer {

    private final Activity activity;
    private final Map params;
    private final AppSandbox appSandbox;
    private final int requestedOrientation;

    private final View topBar;
    private final View videoArea;
    private final VideoView videoView;
    private final VideoPlayerController controller;
    private final ImageView collect;
    private final Object trackingData;

    private boolean destroyed;
    private boolean playingBeforePause;
    private FrameWidget frameWidget;

    public VideoViewContainer(Context context, Map params, AppSandbox appSandbox) {
        super(context);
        this.activity = (Activity) context;
        this.params = params;
        this.appSandbox = appSandbox;
        requestedOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        addView(LayoutInflater.from(context).inflate(R.layout.activity_video_view, this, false));

        topBar = findViewById(R.id.video_container_top);
        videoArea = findViewById(R.id.video_area);
        videoView = (VideoView) findViewById(R.id.video_view);
        controller = (VideoPlayerController) findViewById(R.id.video_controller);
        collect = (ImageView) topBar.findViewById(R.id.pl_p_controller_collect);
        trackingData = params.get("trackingData");

        String url = text(params.get("url"));
        ((TextView) topBar.findViewById(R.id.pl_controller_title)).setText(text(params.get("title")));
        controller.setLuaParams(params);
        controller.setTrackingData(trackingData);
        controller.setPath(url, appSandbox);
        controller.setTitle(text(params.get("title")));
        controller.setPerson(text(params.get("info")));
        final int startSeconds = params.get("playbackTime") instanceof Number ? ((Number) params.get("playbackTime")).intValue() : 0;
        controller.setPlaybackTime(startSeconds, params.get("onPlaybackTimeChanged"));
        controller.setOptionClickListener(clickListener);
        controller.initMessages(this, null);

        Map apiParams = (Map) params.get("params");
        boolean canShare = apiParams != null && Boolean.TRUE.equals(apiParams.get("canShared"));
        View share = topBar.findViewById(R.id.pl_p_controller_share);
        share.setVisibility(canShare ? VISIBLE : INVISIBLE);
        controller.pl_controller_share.setVisibility(canShare ? VISIBLE : GONE);
        share.setOnClickListener(clickListener);
        topBar.findViewById(R.id.pl_controller_close).setOnClickListener(clickListener);
        collect.setOnClickListener(clickListener);

        videoView.setMediaController(controller);
        // VideoView hands itself to its controls only once it has opened the file
        controller.setMediaPlayer(videoView);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (startSeconds > 0) {
                    videoView.seekTo(startSeconds * 1000);
                }
                controller.show();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                controller.updatePausePlay();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getContext(), R.string.live_paly_fail_tips, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        layOut(false);
        if (TextUtils.isEmpty(url)) {
            controller.showPastStatePathEmpty();
        } else {
            controller.showPastState();
            videoView.setVideoPath(url);
            videoView.start();
        }
        ActivityLifeManager.registerActivityLife(this);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Portrait: the page top bar below the status bar over a 16:9 video; landscape: the video alone. */
    private void layOut(boolean landscape) {
        topBar.setVisibility(landscape ? GONE : VISIBLE);
        setPadding(0, landscape ? 0 : DeviceServiceImpl.getstatusBarHeight(), 0, 0);
        ViewGroup.LayoutParams area = videoArea.getLayoutParams();
        area.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (SystemUtil.getScreenWidth(getContext()) * 0.565);
        videoArea.setLayoutParams(area);
        controller.changerOrientation(landscape);
        controller.resetIcon();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.LayoutParams size = getLayoutParams();
        if (size != null) {
            size.width = ViewGroup.LayoutParams.MATCH_PARENT;
            size.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(size);
        }
        layOut(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pl_controller_close:
                    // in landscape, close only turns back to portrait
                    if (isPortrait()) {
                        onDestroy();
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                case R.id.pause:
                    controller.doPauseResume();
                    break;
                case R.id.pl_controller_fullscreen:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case R.id.pl_controller_share:
                case R.id.pl_p_controller_share:
                    PopwindowCtrl.showSharePopupWindow(activity, VideoViewContainer.this, params, appSandbox, trackingData, isPortrait(), false);
                    break;
                case R.id.pl_controller_collect:
                case R.id.pl_p_controller_collect:
                    boolean like = !"like".equals(collect.getTag());
                    setFavorite(like);
                    if (controller.lua_OnFavoriteClick != null) {
                        controller.lua_OnFavoriteClick.executeWithoutReturnValue(like);
                    }
                    break;
                case R.id.pl_past_download_btn:
                    controller.downLoadVideo();
                    break;
                case R.id.pl_changewifi_btn:
                    controller.setShowWifiChange(false);
                    setPause(false);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void setPause(boolean pause) {
        controller.setPause(pause);
    }

    @Override
    public void setInfo(String info) {
        controller.setPerson(info);
    }

    @Override
    public void setDownloadStatus(String state) {
        controller.setDownloadStatus(state);
    }

    @Override
    public void setFavorite(boolean like) {
        collect.setTag(like ? "like" : "no");
        collect.setImageResource(like ? R.drawable.pl_p_collect_h : R.drawable.pl_p_collect_n);
        controller.pl_controller_collect.setTag(like ? "like" : "no");
        controller.pl_controller_collect.setImageResource(like ? R.drawable.pl_collect_h : R.drawable.pl_collect_n);
    }

    @Override
    public boolean isDestory() {
        return destroyed;
    }

    /** Lays page {@code pageId} of app {@code appId} over the whole window, in a frame of its own. */
    @Override
    public void pushFrameWidget(String appId, String pageId) {
        popFrameWidget();
        FrameModel model = new FrameModel();
        model.appId = appId;
        model.pageId = pageId;
        List<PageSandbox> pages = appSandbox.getPageSandboxs();
        frameWidget = new FrameWidget(model, pages.get(pages.size() - 1));
        ESize size = appSandbox.getGlobalSandbox().deviceService.getAppWindowSize();
        ERect rect = frameWidget.measureRect(appSandbox.scale.getRefSize(size));
        frameWidget.setCurrentRect(new ERect(0, 0, rect.width, rect.height));
        frameWidget.createView();
        frameWidget.reloadRect();
        ((ViewGroup) activity.getWindow().getDecorView()).addView(frameWidget.innerView(),
                new ViewGroup.LayoutParams((int) size.width, (int) size.height));
    }

    @Override
    public void popFrameWidget() {
        if (frameWidget != null) {
            ((ViewGroup) activity.getWindow().getDecorView()).removeView(frameWidget.innerView());
            frameWidget.onDestroy();
            frameWidget = null;
        }
    }

    @Override
    public void onPause() {
        playingBeforePause = videoView.isPlaying();
        controller.setPause(true);
    }

    @Override
    public void onResume() {
        if (playingBeforePause) {
            playingBeforePause = false;
            controller.setPause(false);
        }
    }

    /** The back key takes a pushed page away first; else the player closes. */
    @Override
    public boolean onDestroy() {
        if (frameWidget != null) {
            popFrameWidget();
            return true;
        }
        if (!destroyed) {
            destroyed = true;
            ActivityLifeManager.unRegisterActivityLife(this);
            videoView.stopPlayback();
            controller.onDestroy();
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            activity.setRequestedOrientation(requestedOrientation);
            if (params.get("closeCallBack") instanceof LuaFunction) {
                ((LuaFunction) params.get("closeCallBack")).executeWithoutReturnValue();
            }
        }
        return false;
    }
}
