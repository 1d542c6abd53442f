/*
 * Provides the on-screen controller for a video player: it draws the top and bottom bars, the seek
 * bar, the play/pause and download icons, and a landscape chat list over the video. It works in
 * one of two modes. When built from XML, mRoot is the view itself and show/hide only toggle the
 * bar containers; when built in code, the inflated layout is placed in a PopupWindow anchored to a
 * view. A single Handler drives a 1-second progress loop and a 5-second auto-hide, and the loop
 * reports playback to a Lua callback. Views are bound in initControllerView, reached from
 * onFinishInflate or setAnchorView, and that must happen before setOptionClickListener, the state
 * and orientation methods, or initMessages.
 */
package com.torderio.china.eshowcase.phone.live.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.StatusBarUtil;
import com.hp.eos.luajava.LuaFunction;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.MessageAdapter;
import com.torderio.china.eshowcase.phone.live.VideoViewFragmentListener;
import com.torderio.china.eshowcase.phone.live.utils.DensityUtil;
import com.torderio.china.eshowcase.phone.live.utils.IconUtils;
import com.torderio.china.eshowcase.phone.live.view.ChatRoomFragment;
import com.torderio.china.eshowcase.phone.live.widget.flowanimation.FlowerAnimation;
import com.torderio.china.eshowcase.phone.service.LUA_LivePlayerService;
import com.pili.pldroid.player.IMediaController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mk.mkimlibrary.entity.MKIMMessage;

/**
 * Extends the platform MediaController only for its type and listener hooks; layout, showing,
 * hiding and progress are all reimplemented here, and the Pili-style setMediaPlayer overload is
 * left empty so the platform MediaPlayerControl overload is the one that supplies mPlayer.
 */
public class VideoPlayerController extends android.widget.MediaController implements IMediaController {
    private static final String TAG = "VideoPlayerController";
    /**
     * Layout and view ids that initControllerView looks up inside the controller's own layout.
     */
    private static final int MEDIA_CONTROLLER_ID = R.layout.pl_media_controller;
    private static final int PAUSE_BUTTON_ID = R.id.pause;
    private static final int MEDIACONTROLLER_PROGRESS_ID = R.id.mediacontroller_progress;
    private static final int END_TIME_ID = R.id.time;
    private static final int CURRENT_TIME_ID = R.id.time_current;
    /**
     * Playback control set through setMediaPlayer; every player call goes through it and is
     * guarded against null, since it is unset until the host attaches a player.
     */
    private android.widget.MediaController.MediaPlayerControl mPlayer;
    /**
     * Only created on the code-constructed path; the XML path never touches it.
     */
    private PopupWindow mWindow;
    private int mAnimStyle;
    private View mAnchor;
    private View mRoot;
    private ProgressBar mProgress;
    private TextView mEndTime, mCurrentTime;
    /**
     * Guards the one-time work in show(int) and hide(), and is the value isShowing reports.
     */
    private boolean mShowing;
    /**
     * True while the user holds the seek thumb; setProgress then returns 0 and the progress loop
     * stops rescheduling itself.
     */
    private boolean mDragging;
    /**
     * Static, so it is shared by every instance: setAnchorView(null) sets it to 0 for all later
     * controllers. Only zero versus non-zero matters, because the fade delay itself is a fixed
     * 5000 ms.
     */
    private static int sDefaultTimeout = 10000;
    /**
     * Message codes for mHandler: one hides the bars, the other runs one tick of the progress
     * loop.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private boolean mUseFastForward;
    /**
     * Chooses between the inflated-in-place mode and the PopupWindow mode in show, hide and
     * setAnchorView.
     */
    private boolean mFromXml = false;
    private ImageView mPauseButton;
    private View pl_controller_close;
    public View pl_controller_share;

    private ImageView pl_controller_fullscreen;
    private TextView pl_controller_title;

    private Context mContext;

    private View pl_count_state_live;
    private View pl_count_state_past;

    private View pl_controller_animation_lanspace;
    private View pl_controller_portrait_live_info;
    private ImageView btn_sendFlower_horizontal;
    private View pl_controller_chat_room;
    private ImageView img_chat;
    private ListView mLandscapeListView;
    // 下拉刷新控件
    private SwipeRefreshLayout swipeRefresh;

    private TextView pl_count_state_live_portrait;
    private TextView pl_person;
    private TextView pl_person_portrait;
    public ImageView pl_controller_collect;
    private TextView pl_controller_chat_room_tv;
    private View pl_past_download_btn;
    private ImageView pl_past_download_icon;
    private View pl_past_seekbar_content;

    /**
     * When set, the seek bar stays disabled even if setEnabled(true) is called later.
     */
    private boolean mDisableProgress;
    private View pl_changewifi;
    private View pl_changewifi_btn;
    private AudioManager mAM;

    /**
     * When true, the player seeks while the thumb is dragged and the music stream is muted; when
     * false, it seeks once on release.
     */
    private boolean mInstantSeeking = true;
    /**
     * The most recent pending seek; each progress change cancels it and replaces it, so only a
     * position held for 200 ms is actually sought.
     */
    private Runnable mLastSeekBarRunnable;
    private static final int SEEK_TO_POST_DELAY_MILLIS = 200;
    private OnShownListener mShownListener;
    private OnHiddenListener mHiddenListener;
    /**
     * Key in the system database; while its stored value is empty the first-play guide overlay is
     * shown.
     */
    private static final String ISFIRST = "isfirstplay";
    private View first_btn_know;
    private View video_container_first;

    private View video_container_top;

    private View video_container_bottom;

    private String path;

    /**
     * Delegates to the code constructor, which creates the popup and sets the fast-forward flag to
     * true, then overrides that flag with the caller's value.
     */
    public VideoPlayerController(Context context, boolean useFastForward) {
        this(context);
        mUseFastForward = useFastForward;

    }

    /**
     * disableProgress must be set here, before setAnchorView runs initControllerView, because that
     * is where the seek bar's enabled state is applied.
     */
    public VideoPlayerController(Context context, boolean useFastForward, boolean disableProgress) {
        this(context);
        mUseFastForward = useFastForward;
        mDisableProgress = disableProgress;

    }

    @Override
    public void setMediaPlayer(IMediaController.MediaPlayerControl mediaPlayerControl) {

    }

    /**
     * Uses the application context for the audio service and later for inflation. It returns true
     * unconditionally, so the code-constructed path always creates the popup window.
     */
    private boolean initController(Context context) {
        mUseFastForward = true;
        mContext = context.getApplicationContext();
        mAM = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return true;
    }

    /**
     * Last whole-second position reported to Lua; setPlaybackTime seeds it, and the progress loop
     * compares against it.
     */
    int playbackTime;
    private FlowerAnimation flowerAnimation;

    /**
     * Restores the landscape chat list and its label from chatRoomOpen when fullscreen is entered,
     * so a list closed earlier stays closed.
     */
    private void initChatListVisiliblity() {
        if (chatRoomOpen) {
            pl_controller_chat_room_tv.setText("关闭聊天室");
            mLandscapeListView.setVisibility(VISIBLE);
            swipeRefresh.setVisibility(VISIBLE);
        } else {
            pl_controller_chat_room_tv.setText("打开聊天室");
            mLandscapeListView.setVisibility(GONE);
            swipeRefresh.setVisibility(GONE);
        }
    }

    /**
     * Replay layout: shows the seek row, the past-state label and the download button, and hides
     * the live label. Clearing FADE_OUT first leaves exactly one pending hide, 5 s from now.
     */
    public void showPastState() {
        pl_past_seekbar_content.setVisibility(VISIBLE);
        pl_count_state_past.setVisibility(View.VISIBLE);
        pl_past_download_btn.setVisibility(View.VISIBLE);
        pl_count_state_live.setVisibility(View.GONE);

        mHandler.removeMessages(FADE_OUT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), 5000);

    }

    /**
     * 播放地址为空
     */
    public void showPastStatePathEmpty() {
        // INVISIBLE rather than GONE keeps the seek row's space, so the rest of the bar does not
        // shift when there is no address to seek in.
        pl_past_seekbar_content.setVisibility(INVISIBLE);
        pl_count_state_past.setVisibility(View.VISIBLE);
        pl_past_download_btn.setVisibility(View.VISIBLE);
        pl_count_state_live.setVisibility(View.GONE);

        mHandler.removeMessages(FADE_OUT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), 5000);

    }

    /**
     * 展示正在直播
     */
    public void showLiveState() {
        // The mirror of showPastState: only the live label stays visible. It restarts the same
        // 5-second auto-hide.
        pl_past_seekbar_content.setVisibility(View.GONE);
        pl_count_state_past.setVisibility(View.GONE);
        pl_past_download_btn.setVisibility(View.GONE);
        pl_count_state_live.setVisibility(View.VISIBLE);

        mHandler.removeMessages(FADE_OUT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), 5000);

    }

    /**
     * Stores the address and sandbox for later use by the host; no view changes here.
     */
    public void setPath(String path, AppSandbox appSandbox) {
        this.appSandbox = appSandbox;
        this.path = path;
    }

    ;

    /**
     * On the XML path mRoot was set to this in the constructor, so the children are bound once
     * inflation finishes. On the code path mRoot is still null here and binding waits for
     * setAnchorView.
     */
    @Override
    public void onFinishInflate() {
        if (mRoot != null)
            initControllerView(mRoot);
        super.onFinishInflate();
    }

    /**
     * mFromXml is still false here, so the popup window is always built on this path.
     */
    public VideoPlayerController(Context context) {
        super(context);
        if (!mFromXml && initController(context))
            initFloatingWindow();

        //根据系统分辨率获取状态栏高度
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen; statusBarHeight then keeps
        // its default of 0.
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
    }

    /**
     * XML mode: the controller is its own root and has no popup window, so show and hide only
     * toggle the top and bottom containers.
     */
    public VideoPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mUseFastForward = false;
        mDisableProgress = false;
        mRoot = this;
        mFromXml = true;
        initController(context);
        //根据系统分辨率获取状态栏高度
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
    }

    /**
     * Not focusable, so key focus stays with the activity window. The default platform animation
     * applies until setAnimationStyle changes mAnimStyle.
     */
    private void initFloatingWindow() {
        mWindow = new PopupWindow(mContext);
        mWindow.setFocusable(false);
        mWindow.setBackgroundDrawable(null);
        mWindow.setOutsideTouchable(true);
        mAnimStyle = android.R.style.Animation;
    }

    /**
     * Inflating with this as the root attaches the layout to the controller and returns the
     * controller itself, so mRoot and the popup content are both this view.
     */
    @Override
    protected View makeControllerView() {
        LayoutInflater inflate = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflate.inflate(MEDIA_CONTROLLER_ID, this);
    }

    /**
     * Binds every child view and wires the internal listeners. All later methods assume this has
     * run, because most fields stay null until it does.
     */
    private void initControllerView(View v) {
        // 播放按钮
        mPauseButton = (ImageView) v.findViewById(PAUSE_BUTTON_ID);
        // Focuses the play/pause button so the controller responds to keys; show(int) focuses it
        // again on every reveal.
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
        }
        // 滚动条
        mProgress = (SeekBar) v.findViewById(MEDIACONTROLLER_PROGRESS_ID);
        // The bar's range is 0–1000 (per mille of the duration). For example, 30 s into a 120 s
        // video gives 250.
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
                seeker.setThumbOffset(1);
            }
            mProgress.setMax(1000);
            mProgress.setEnabled(!mDisableProgress);
        }


        // Looked up on this rather than v; both are the same view in either mode, because mRoot is
        // always this controller.
        video_container_top = (View) findViewById(R.id.video_container_top);

        //考虑全屏状态，有的机型是账号顶出去了，dialog白屏，此处需要设置高度为状态栏高度+头部高度
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) video_container_top.getLayoutParams();
        // Top bar height is 45 dp plus the status bar height, and the same amount is used as top
        // padding. For example, if 45 dp is 135 px and the status bar is 72 px, the bar is 207 px
        // high and its content starts 72 px down.
        layoutParams.height = DensityUtil.dp2px(getContext(), 45f) + DeviceServiceImpl.getstatusBarHeight();
        video_container_top.setLayoutParams(layoutParams);

        //状态栏高度加外间距，视频视窗不覆盖虚拟按键
        video_container_top.setPadding(0, DeviceServiceImpl.getstatusBarHeight(), 0, 0);


        video_container_bottom = (View) findViewById(R.id.video_container_bottom);
        video_container_first = (View) findViewById(R.id.video_container_first);

        //全屏时候的结束时间
        mEndTime = (TextView) v.findViewById(END_TIME_ID);
        //全屏时候的开始时间
        mCurrentTime = (TextView) v.findViewById(CURRENT_TIME_ID);
        pl_person = (TextView) v.findViewById(R.id.pl_person);
        pl_controller_title = (TextView) v.findViewById(R.id.pl_controller_title);

        //过去状态整个布局
        pl_past_seekbar_content = (View) v.findViewById(R.id.pl_past_seekbar_content);
        //直播中，过去状态
        pl_count_state_past = (View) v.findViewById(R.id.pl_count_state_past);

        //直播中，正在直播状态
        pl_count_state_live = (View) v.findViewById(R.id.pl_count_state_live);

        pl_past_download_btn = (View) v.findViewById(R.id.pl_past_download_btn);

        first_btn_know = (View) findViewById(R.id.first_btn_know);
        first_btn_know.setOnClickListener(clickListener);
        pl_past_download_icon = (ImageView) v.findViewById(R.id.pl_past_download_icon);
        // The guide overlay appears only until first_btn_know is tapped; that click stores a
        // non-empty value under ISFIRST.
        if (TextUtils.isEmpty(RuntimeContext.getSystemDatabase().loadString(ISFIRST))) {
            video_container_first.setVisibility(VISIBLE);
        } else {
            video_container_first.setVisibility(GONE);
        }

        //默认是隐藏底部bar
        video_container_bottom.setVisibility(GONE);

        //动画
        pl_controller_animation_lanspace = v.findViewById(R.id.pl_controller_animation);
        pl_controller_portrait_live_info = v.findViewById(R.id.pl_controller_portrait_live_info);
        pl_count_state_live_portrait = (TextView) v.findViewById(R.id.pl_count_state_live_portrait);
        pl_person_portrait = (TextView) v.findViewById(R.id.pl_person_portrait);


        pl_controller_chat_room_tv = (TextView) v.findViewById(R.id.pl_controller_chat_room_tv);

        btn_sendFlower_horizontal = (ImageView) v.findViewById(R.id.pl_controller_send_flower);

        pl_controller_chat_room = v.findViewById(R.id.pl_controller_chat_room);
        img_chat = (ImageView) v.findViewById(R.id.img_chat);
        mLandscapeListView = (ListView) v.findViewById(R.id.landscape_message_list);

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        // Returning false leaves scrolling to the list; only the finger lift toggles the bars, the
        // same as a tap elsewhere on the controller.
        mLandscapeListView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setTopBarVisible();
                }
                return false;
            }
        });
        // Must follow the swipeRefresh lookup, because it configures that view.
        initRefreshListener();

        pl_controller_fullscreen = (ImageView) v.findViewById(R.id.pl_controller_fullscreen);

        //如果是横屏、点击隐藏聊天列表

        pl_controller_chat_room.setOnClickListener(clickListener);
        // All three are routed to the internal clickListener, which switches on the view id.
        pl_controller_animation_lanspace.setOnClickListener(clickListener);
        btn_sendFlower_horizontal.setOnClickListener(clickListener);

    }

    /**
     * Pulling down hands the refresh layout to the chat fragment and asks it to load older
     * history. Before initMessages supplies a fragment, pulling does nothing.
     */
    private void initRefreshListener() {
        // 设置下拉宣传的颜色资源。第一个会显示在进度条的起点，最后一个停留在旋转扇子的边缘。
        swipeRefresh.setColorSchemeResources(R.color.swipe_1, R.color.swipe_2);
        // 设置刷新的回调。
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (chatRoomFragment!=null){
                    chatRoomFragment.setRefreshLanspace(swipeRefresh);
                    chatRoomFragment.loadHistoryAsc();
                }
            }
        });
    }

    Map luaParams;

    /**
     * Pulls the download and favorite Lua callbacks and the nested params map. Lua numbers arrive
     * as Double, so an id of 1234.0 becomes eventId "1234"; a missing or non-numeric id is printed
     * and eventId keeps its old value. showChatTab is parsed from its string form, so only "true"
     * in any letter case enables the chat button.
     */
    public void setLuaParams(Map luaParams) {
        this.luaParams = luaParams;
        if (luaParams != null) {
            lua_OnDownloadClick = (LuaFunction) luaParams.get("onDownloadClick");

            lua_OnFavoriteClick = (LuaFunction) luaParams.get("onFavoriteClick");
            apiParams = (Map) luaParams.get("params");
            if (apiParams != null && apiParams.containsKey("status")) {
                try {
                    eventId = "" + (long) ((Double) apiParams.get("id")).doubleValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (apiParams != null && apiParams.containsKey("showChatTab")) {
                showChat = Boolean.valueOf(apiParams.get("showChatTab").toString());
            }
        }
    }

    private Map apiParams;
    /**
     * Kept as a plain Object; the progress loop calls it only when it is a LuaFunction.
     */
    Object onPlaybackTimeChanged;

    /**
     * Releases the Lua callback references and stops the progress loop; call it when the host
     * screen is torn down.
     */
    public void onDestroy() {
        //解除引用
        if (lua_OnFavoriteClick != null)
            OSUtils.unref(lua_OnFavoriteClick);
        if (lua_OnDownloadClick != null)
            OSUtils.unref(lua_OnDownloadClick);

        if (mHandler != null) {
            mHandler.removeMessages(SHOW_PROGRESS);
        }
    }

    public LuaFunction lua_OnFavoriteClick;

    public LuaFunction lua_OnDownloadClick;

    /**
     * Runs the Lua download callback and uses its first return value, as a string, as the new
     * status. For example, "running" gives the loading icon; a call with no return values leaves
     * the icon as it was.
     */
    public void downLoadVideo() {
        if (lua_OnDownloadClick == null)
            return;
        Object[] objects = lua_OnDownloadClick.executeWithReturnValues();
        if (objects != null && objects.length > 0) {
            String tag = "" + objects[0];
            setDownloadStatus(tag);
        }
    }

    /**
     * Seeds the reporting baseline, so the first callback fires only once playback passes time + 5
     * s.
     */
    public void setPlaybackTime(int time, Object onPlaybackTimeChanged) {
        this.playbackTime = time;
        this.onPlaybackTimeChanged = onPlaybackTimeChanged;
    }

    /**
     * 绑定一些头部分享和关闭收藏等
     *
     * @param onClickListener
     */
    public void setOptionClickListener(OnClickListener onClickListener) {
        // Must run after initControllerView, because it reuses the download button, the fullscreen
        // button and the pause button bound there. A single external listener receives all these
        // clicks, separate from the internal clickListener.
        pl_controller_close = (View) findViewById(R.id.pl_controller_close);
        //分享按钮
        pl_controller_share = (View) findViewById(R.id.pl_controller_share);
        //收藏按钮
        pl_controller_collect = (ImageView) findViewById(R.id.pl_controller_collect);

        pl_past_download_btn.setOnClickListener(onClickListener);
        pl_controller_close.setOnClickListener(onClickListener);
        pl_controller_share.setOnClickListener(onClickListener);
        pl_controller_collect.setOnClickListener(onClickListener);
        pl_controller_fullscreen.setOnClickListener(onClickListener);
        //wifi视图
        pl_changewifi = (View) findViewById(R.id.pl_changewifi);
        pl_changewifi_btn = pl_changewifi.findViewById(R.id.pl_changewifi_btn);
        pl_changewifi_btn.setOnClickListener(onClickListener);
        //播放暂停
        mPauseButton.setOnClickListener(onClickListener);
    }

    /**
     * 是否展示不是wifi状态
     *
     * @param show
     */
    public void setShowWifiChange(boolean show) {
        // Depends on setOptionClickListener having bound pl_changewifi first.
        if (show) {
            pl_changewifi.setVisibility(VISIBLE);
        } else pl_changewifi.setVisibility(GONE);
    }

    /**
     * Writes the same text to both the landscape and the portrait labels, so either orientation
     * stays current.
     */
    public void setPerson(String person) {

        pl_person.setText(person);
        pl_person_portrait.setText(person);

    }

    /**
     * Remembered so that resetIcon can redraw the icon for the new orientation without asking Lua
     * again.
     */
    private String currentDownStatus;

    public void resetIcon() {
        setDownloadStatus(currentDownStatus);
        updatePausePlay();
    }

    /**
     * Icons are chosen per orientation. Any tag other than running, suspended or completed,
     * including null, shows the default download icon.
     */
    public void setDownloadStatus(String tag) {
        this.currentDownStatus = tag;
        Configuration mConfiguration = getResources().getConfiguration();
        if ("running".equals(tag)) {
            pl_past_download_icon.setImageResource(IconUtils.getDownloadLoading(mConfiguration.orientation));
        } else if ("suspended".equals(tag)) {
            pl_past_download_icon.setImageResource(IconUtils.getDownloadPauseIcon(mConfiguration.orientation));
        } else if ("completed".equals(tag)) {
            pl_past_download_icon.setImageResource(IconUtils.getDownloadFinish(mConfiguration.orientation));
        } else {
            pl_past_download_icon.setImageResource(IconUtils.getDownload(mConfiguration.orientation));
        }
    }

    public void setTitle(String title) {
        pl_controller_title.setText(title);
    }

    /**
     * Only affects seek-bar drags made after this call.
     */
    public void setInstantSeeking(boolean seekWhenDragging) {
        mInstantSeeking = seekWhenDragging;
    }

    /**
     * Only ever disables the button; re-enabling is left to setEnabled.
     */
    private void disableUnsupportedButtons() {
        try {
            if (mPauseButton != null && mPlayer != null && !mPlayer.canPause()) {
                mPauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // We were given an old version of the interface, that doesn't have
            // the canPause/canSeekXYZ methods. This is OK, it just means we
            // assume the media can be paused and seeked, and so we don't disable
            // the buttons.
        }
    }

    public void setAnimationStyle(int animationStyle) {
        mAnimStyle = animationStyle;
    }

    public void setOnShownListener(OnShownListener l) {
        mShownListener = l;
    }

    public void setOnHiddenListener(OnHiddenListener l) {
        mHiddenListener = l;
    }

    /**
     * Samples the player and returns the position in ms, or 0 with no player or while dragging.
     * For example, position 45000 of 180000 sets the bar to 250, and a buffer of 40% sets the
     * secondary bar to 400. With a duration of 0 or less the primary bar is left alone, but the
     * values are still stored for the seek listener.
     */
    private long setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        long position = mPlayer.getCurrentPosition();
        long duration = mPlayer.getDuration();
        if (mProgress != null) {
            if (duration > 0) {
                long pos = 1000L * position / duration;
                mProgress.setProgress((int) pos);
            }
            int percent = mPlayer.getBufferPercentage();
            mProgress.setSecondaryProgress(percent * 10);
        }

        mDuration = duration;
        currentPos = position;

        if (mEndTime != null)
            mEndTime.setText(generateTime(mDuration));
        if (mCurrentTime != null)
            mCurrentTime.setText(generateTime(position));

        return position;
    }

    /**
     * Returns the position in ms from the most recent setProgress sample, not a fresh read from
     * the player.
     */
    public long getCurrentDuration() {
        return currentPos;
    }

    private long currentPos;
    private long mDuration;

    /**
     * Formats ms as mm:ss, or h:mm:ss from one hour up. For example, 65000 gives "01:05" and
     * 3725000 gives "1:02:05"; sub-second remainders are dropped.
     */
    private static String generateTime(long position) {
        int totalSeconds = (int) (position / 1000);

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return hours == 0 ? String.format(Locale.US, "%02d:%02d", minutes, seconds).toString() : String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds).toString();
    }

    /**
     * Pausing happens only when the player is playing and pausable; resuming needs only a player.
     * Either branch then calls show(), which re-runs updatePausePlay and restarts the auto-hide.
     */
    public void setPause(boolean ispause) {

        Configuration mConfiguration = this.getResources().getConfiguration();
        if (ispause) {
            if (mPlayer != null && mPlayer.isPlaying() && mPlayer.canPause()) {
                mPlayer.pause();
                mPauseButton.setImageResource(IconUtils.getMediaPauseIcon(mConfiguration.orientation));
                show();
            }
        } else {
            if (mPlayer != null) {
                mPlayer.start();
                mPauseButton.setImageResource(IconUtils.getMediaPlayIcon(mConfiguration.orientation));
                show();
            }
        }
    }

    /**
     * Does nothing until views are bound. The icon follows both the player's state and the current
     * orientation.
     */
    public void updatePausePlay() {
        if (mRoot == null || mPauseButton == null)
            return;
        Configuration mConfiguration = this.getResources().getConfiguration();
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPauseButton.setImageResource(IconUtils.getMediaPauseIcon(mConfiguration.orientation));
        } else {
            mPauseButton.setImageResource(IconUtils.getMediaPlayIcon(mConfiguration.orientation));
        }
    }

    /**
     * Each analytics event is sent before the player call. Starting playback logs click_play plus
     * a portrait or fullscreen variant, and the portrait info overlay is visible only while
     * paused.
     */
    public void doPauseResume() {

        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                LUA_LivePlayerService.trackData(trackingData, eventId, "play_pause", "DetailPage");
                mPlayer.pause();
                pl_controller_portrait_live_info.setVisibility(VISIBLE);
            } else {
                pl_controller_portrait_live_info.setVisibility(GONE);
                LUA_LivePlayerService.trackData(trackingData, eventId, "click_play", "DetailPage");
                if (!fullscreen) {
                    LUA_LivePlayerService.trackData(trackingData, eventId, "play_portrait", "DetailPage");
                } else {
                    LUA_LivePlayerService.trackData(trackingData, eventId, "play_fullscreen", "DetailPage");
                }

                mPlayer.start();
            }
            updatePausePlay();
        }

    }

    /**
     * Created with the default constructor, so it runs on the looper of the thread that built the
     * controller, which is the thread that may touch these views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    // Works in whole seconds. With playbackTime 10, a position of 16 s reports 16
                    // but 15 s does not; after a backward seek nothing is reported until playback
                    // passes the old value + 5.
                    long pos = setProgress() / 1000;
                    // 播放进度每前进超过 5 秒通知一次 lua
                    if (pos - playbackTime > 5) {
                        playbackTime = (int) pos;
                        if (onPlaybackTimeChanged != null && onPlaybackTimeChanged instanceof LuaFunction) {
                            ((LuaFunction) onPlaybackTimeChanged).executeWithoutReturnValue(playbackTime);
                        }
                    }
                    // Removing pending ticks before posting keeps a single loop running, even when
                    // show() injects extra ticks. While dragging, the loop stops here and
                    // onStopTrackingTouch restarts it.
                    if (!mDragging) {
                        mHandler.removeMessages(SHOW_PROGRESS);
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000);
                        updatePausePlay();
                    }
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Opening a drag keeps the bars up, pauses progress updates and, when seeking
            // instantly, mutes the music stream until release.
            mDragging = true;
            show(sDefaultTimeout);
            mHandler.removeMessages(SHOW_PROGRESS);
            if (mInstantSeeking)
                mAM.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser)
                return;

            // Maps per-mille progress back to ms. For example, a duration of 200000 and progress
            // 300 give 60000, shown as "01:00". Each change reposts the seek, so it fires only
            // after 200 ms without movement.
            final long newposition = (mDuration * progress) / 1000;
            String time = generateTime(newposition);
            if (mInstantSeeking) {
                mHandler.removeCallbacks(mLastSeekBarRunnable);
                mLastSeekBarRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayer != null)
                            mPlayer.seekTo((int) newposition);
                    }
                };
                mHandler.postDelayed(mLastSeekBarRunnable, SEEK_TO_POST_DELAY_MILLIS);
            }
            if (mCurrentTime != null)
                mCurrentTime.setText(time);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Without instant seeking this is the only seek, made from the final thumb position.
            if (!mInstantSeeking)
                mPlayer.seekTo((int) (mDuration * bar.getProgress() / 1000));

            show(sDefaultTimeout);
            mHandler.removeMessages(SHOW_PROGRESS);
            // Unmutes whether or not instant seeking had muted the stream.
            mAM.setStreamMute(AudioManager.STREAM_MUSIC, false);
            mDragging = false;
            // Restarts the progress loop after 1 s, giving the seek time to land before the bar is
            // redrawn from the player.
            mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
        }
    };

    // rewind
    private View.OnClickListener mRewListener = new View.OnClickListener() {
        // Steps back 5000 ms and redraws the bar at once instead of waiting for the next tick.
        public void onClick(View v) {
            long pos = mPlayer.getCurrentPosition();
            pos -= 5000;
            mPlayer.seekTo((int) pos);
            setProgress();

            show(sDefaultTimeout);
        }
    };
    // ff
    private View.OnClickListener mFfwdListener = new View.OnClickListener() {
        // Steps forward 15000 ms, with the same immediate redraw and bar refresh as the rewind
        // listener.
        public void onClick(View v) {
            long pos = mPlayer.getCurrentPosition();
            pos += 15000;
            mPlayer.seekTo((int) pos);
            setProgress();

            show(sDefaultTimeout);
        }
    };

    /**
     * A null anchor sets the shared timeout to 0, which turns off auto-hide in show() for this and
     * later instances. On the code path the layout is rebuilt into the popup at full width, and
     * then the views are bound on both paths.
     */
    @Override
    public void setAnchorView(View view) {
        mAnchor = view;
        if (mAnchor == null) {
            sDefaultTimeout = 0;
        }

        if (!mFromXml) {
            removeAllViews();
            mRoot = makeControllerView();
            mWindow.setContentView(mRoot);
            mWindow.setWidth(LayoutParams.MATCH_PARENT);
            mWindow.setHeight(LayoutParams.WRAP_CONTENT);
        }
        initControllerView(mRoot);
    }

    @Override
    public void setMediaPlayer(android.widget.MediaController.MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Action 1 is ACTION_UP. Returning true claims the whole gesture, so the controller
        // receives the lift that toggles the bars.
        if (1 == event.getAction()) {
            setTopBarVisible();
        }
        return true;
    }

    /**
     * Tap toggle shared by the controller's own touch handling and the chat list.
     */
    private void setTopBarVisible() {
        if (isShowing()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * When the bars are already up, this restarts the 5-second fade; show(int) then repeats the
     * reset itself.
     */
    @Override
    public void show() {
        if (mShowing && sDefaultTimeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), 5000);
        }
        show(sDefaultTimeout);
    }

    /**
     * Tapping share simply reveals the bars and restarts their timer.
     */
    public void controllshare() {
        show();
    }

    /**
     * The block runs only on the hidden-to-shown transition. In landscape it clears
     * FLAG_FULLSCREEN so the status bar appears with the bars; hide() adds the flag back. It casts
     * getContext() to Activity, so the controller must live in one. The top bar is toggled only in
     * fullscreen.
     */
    @Override
    public void show(int timeout) {
        if (!mShowing) {
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                ((Activity) getContext()).getWindow()
                        .clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            if (mPauseButton != null) {
                mPauseButton.requestFocus();
            }
            disableUnsupportedButtons();

            if (mFromXml) {
                video_container_bottom.setVisibility(View.VISIBLE);
                if (fullscreen)
                    video_container_top.setVisibility(View.VISIBLE);
            } else {
                int[] location = new int[2];

                if (mAnchor != null) {
                    mAnchor.getLocationOnScreen(location);
                    Rect anchorRect = new Rect(location[0], location[1],
                            location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());

                    mWindow.setAnimationStyle(mAnimStyle);
                    // Placed at the bottom of the screen, horizontally at the anchor's left edge
                    // in screen coordinates.
                    mWindow.showAtLocation(mAnchor, Gravity.BOTTOM, anchorRect.left, 0);
                } else {
                    // With no anchor the location stays {0, 0}, so the popup sits at the bottom
                    // left, tied to the controller's own window.
                    Rect anchorRect = new Rect(location[0], location[1],
                            location[0] + mRoot.getWidth(), location[1] + mRoot.getHeight());

                    mWindow.setAnimationStyle(mAnimStyle);
                    mWindow.showAtLocation(mRoot, Gravity.BOTTOM, anchorRect.left, 0);
                }
            }
            mShowing = true;
            if (mShownListener != null)
                mShownListener.onShown();
        }

        // Runs on every call, not only on the first reveal, so each show refreshes the icon and
        // kicks the progress loop immediately.
        updatePausePlay();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // The timeout only decides whether to auto-hide; the delay is always 5000 ms.
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), 5000);
        }
    }

    /**
     * Stores the callback in the public videoShowCallBack field for whoever holds this controller.
     */
    public void setShowStartListener(VideoShowCallBack videoShowCallBack) {
        this.videoShowCallBack = videoShowCallBack;
    }

    public interface VideoShowCallBack {
        void startVideoShow();
    }

    @Override
    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Container visibility or popup dismissal is applied even when already hidden. A popup that
     * was already removed raises IllegalArgumentException, which is logged. The status-bar flag
     * and the hidden listener fire only on a real shown-to-hidden change.
     */
    @Override
    public void hide() {
        try {

            if (mFromXml) {
                video_container_bottom.setVisibility(View.GONE);
                if (fullscreen)
                    video_container_top.setVisibility(View.GONE);
            } else {
                mWindow.dismiss();
            }
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "MediaController already removed");
        }
        if (mShowing) {
            if (Configuration.ORIENTATION_LANDSCAPE == getResources()
                    .getConfiguration().orientation) {
                ((Activity) getContext()).getWindow()
                        .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            mShowing = false;
            if (mHiddenListener != null)
                mHiddenListener.onHidden();
        }
    }

    public interface OnShownListener {
        public void onShown();
    }

    public interface OnHiddenListener {
        public void onHidden();
    }

    /**
     * The seek bar is not re-enabled while mDisableProgress is set; disableUnsupportedButtons then
     * re-disables pause for players that cannot pause.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (mPauseButton != null) {
            mPauseButton.setEnabled(enabled);
        }
        if (mProgress != null && !mDisableProgress) {
            mProgress.setEnabled(enabled);
        }
        disableUnsupportedButtons();
        super.setEnabled(enabled);
    }

    /**
     * Opaque value passed unchanged to every trackData call.
     */
    private Object trackingData;

    public void setTrackingData(Object trackingData) {
        this.trackingData = trackingData;
    }

    /**
     * Set only by changerOrientation; show and hide read it to decide whether the top bar takes
     * part.
     */
    private boolean fullscreen = false;

    /**
     * Fullscreen switches to the past-state layout (with its own 5-second hide), a 40 dp unpadded
     * bottom bar, and the chat button only when showChat is set. It clears the translucent or
     * system-bar flags for the API level and restores the chat list from chatRoomOpen. Portrait
     * uses a 30 dp bar with 7 dp vertical padding, hides every landscape-only widget and the top
     * bar, and shows the portrait info only when not playing.
     */
    public void changerOrientation(boolean full) {
        fullscreen = full;
        if (full) {
            showPastState();
            //全屏
            if (showChat)
                pl_controller_chat_room.setVisibility(VISIBLE);
            else pl_controller_chat_room.setVisibility(View.GONE);
            //还原底部bar
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) video_container_bottom.getLayoutParams();
            layoutParams1.height = DensityUtil.dp2px(mContext, 40);
            video_container_bottom.setLayoutParams(layoutParams1);
            video_container_bottom.setPadding(0, 0, 0, 0);

            pl_controller_animation_lanspace.setVisibility(GONE);
            btn_sendFlower_horizontal.setVisibility(GONE);
            pl_person.setVisibility(VISIBLE);
            pl_controller_portrait_live_info.setVisibility(GONE);
            video_container_top.setVisibility(View.VISIBLE);
            //全屏按钮隐藏
            pl_controller_fullscreen.setVisibility(GONE);
            setTopContainerBackground(R.drawable.pl_controller_top_bg);
            if (adapter != null)
                adapter.setDirection(false);
            Window window = ((Activity) getContext()).getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
            StatusBarUtil.StatusBarLightMode(((Activity)getContext()));
            initChatListVisiliblity();
        } else {
            if (adapter != null)
                adapter.setDirection(true);
            Window window = ((Activity) getContext()).getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // 改变状态栏底色
                window.setStatusBarColor(0);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
            StatusBarUtil.StatusBarDarkMode(((Activity)getContext()));
            //常规
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) video_container_bottom.getLayoutParams();
            layoutParams1.height = DensityUtil.dp2px(mContext, 30);
            video_container_bottom.setLayoutParams(layoutParams1);
            video_container_bottom.setPadding(0, DensityUtil.dp2px(mContext, 7), 0, DensityUtil.dp2px(mContext, 7));

            mLandscapeListView.setVisibility(GONE);
            swipeRefresh.setVisibility(GONE);
            pl_count_state_live.setVisibility(View.GONE);
            pl_count_state_past.setVisibility(View.GONE);
            pl_person.setVisibility(View.GONE);
            pl_controller_animation_lanspace.setVisibility(GONE);
            pl_controller_chat_room.setVisibility(GONE);
            btn_sendFlower_horizontal.setVisibility(GONE);
            //全屏按钮显示
            pl_controller_fullscreen.setVisibility(VISIBLE);
            if (mPlayer != null && mPlayer.isPlaying()) {
                pl_controller_portrait_live_info.setVisibility(GONE);
            } else {
                pl_controller_portrait_live_info.setVisibility(VISIBLE);
            }
            video_container_top.setVisibility(GONE);
            setTopContainerBackground(R.drawable.pl_controller_top_bg_red);
        }
    }

    /**
     * Safe to call before binding only in the sense that it does nothing while the top container
     * is still null.
     */
    public void setTopContainerBackground(int id) {
        if (video_container_top != null)
            video_container_top.setBackgroundResource(id);
    }


    //------------聊天室---------------

    public void initMessages(ViewGroup parent, ChatRoomFragment chatRoomFragment) {
        // Must follow initControllerView, since it sets the adapter on the bound list; it also
        // supplies the fragment the pull-to-refresh relies on.
        this.chatRoomFragment = chatRoomFragment;
        profile = (HashMap) GlobalSandbox.sandbox().get("$profile");
        adapter = new MessageAdapter(mContext);
        adapter.setMessages(messages);
        mLandscapeListView.setAdapter(adapter);

        mLandscapeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once the user stops scrolling, the list jumps back to the newest message after
                // 10 s; any new scroll cancels that pending return.
                if (scrollState == SCROLL_STATE_IDLE) {
                    Log.d("ScrollStateChanged", scrollState + "");
                    handler.postDelayed(scroll, 10000);
                } else {
                    handler.removeCallbacks(scroll);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Set from the showChatTab Lua parameter; while false the chat button stays hidden in
     * fullscreen.
     */
    private boolean showChat = false;


    /**
     * appendMsg posts here, so adapter changes always run on the thread that created the
     * controller. A new message is appended, and a follow-up message then jumps the list to its
     * end.
     */
    Handler mScrollHandler = new Handler(new Handler.Callback() {


        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FULL_MESSAGES_SHOW:
                    // setSelection jumps without animation, unlike the delayed smooth scroll after
                    // the user stops scrolling.
                    mLandscapeListView.setSelection(adapter.getCount() - 1);
                    break;
                case REFRESH_MESSAGE_NOTICE:
                    MKIMMessage message = (MKIMMessage) msg.obj;
                    adapter.append(message);
                    mScrollHandler.sendEmptyMessage(FULL_MESSAGES_SHOW);
                    break;
            }
            // Returning false lets Handler.handleMessage also run; the plain Handler does nothing
            // there.
            return false;
        }
    });
    private ChatRoomFragment chatRoomFragment;
    /**
     * Kept separate from mScrollHandler; it only carries the delayed scroll runnable, so
     * removeCallbacks cannot cancel queued messages.
     */
    private Handler handler = new Handler();
    private Runnable scroll = new Runnable() {
        @Override
        public void run() {
            mLandscapeListView.smoothScrollToPosition(adapter.getCount() - 1);
        }
    };
    /**
     * These codes belong to mScrollHandler alone, so the overlap with mHandler's code values does
     * not matter.
     */
    private static final int REFRESH_MESSAGE_NOTICE = 0;
    private static final int FULL_MESSAGES_SHOW = 1;
    HashMap<String, Object> profile;
    private AppSandbox appSandbox;
    private MessageAdapter adapter;
    private List<MKIMMessage> messages = new ArrayList<>();

    /**
     * Chat messages arrive here from the fragment. refreshList touches the adapter directly
     * instead of posting, so it relies on its caller already being on the list's thread.
     */
    public VideoViewFragmentListener videoViewFragmentListener = new VideoViewFragmentListener() {
        @Override
        public void appendMsg(MKIMMessage message) {
            Message msg = Message.obtain();
            msg.what = REFRESH_MESSAGE_NOTICE;
            msg.obj = message;
            mScrollHandler.sendMessage(msg);
        }

        public void refreshList(List<MKIMMessage> msgs) {
            adapter.insertTop(msgs);
        }
    };

    /**
     * Shows a one-button notice that playback is still being prepared; the button only cancels the
     * dialog. It needs an activity context for the themed AlertDialog.
     */
    public void createDialog() {
        final View layout = LayoutInflater.from(getContext()).inflate(R.layout.pl_perefering_dialog, null);
        Button confirm = (Button) layout.findViewById(R.id.pl_confirm);
        TextView dialog_title = (TextView) layout.findViewById(R.id.dialog_title);
        dialog_title.setText(R.string.live_player_tips_back_prepareing);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.alert_dialog);

        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Both start open; clickListener flips them, and initChatListVisiliblity reads chatRoomOpen on
     * entering fullscreen.
     */
    private boolean animationOpen = true;
    private boolean chatRoomOpen = true;

    /**
     * Status bar height in px from the system dimen, or 0 when the platform defines none.
     */
    int statusBarHeight = 0;

    public VideoShowCallBack videoShowCallBack;
    /**
     * Handles the controller's own buttons. Dismissing the guide stores "loaded" so it is not
     * shown again, then reveals the bars. The effect and chat buttons flip their flags, and
     * reopening chat re-binds the message list before refreshing. A flower is sent only when an
     * animation object exists.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.first_btn_know:
                    video_container_first.setVisibility(GONE);
                    RuntimeContext.getSystemDatabase().save(ISFIRST, "loaded");
                    show();
                    break;

                case R.id.pl_controller_animation:

                    if (!animationOpen) {
                        animationOpen = true;
                        flowerAnimation.startAnimation(btn_sendFlower_horizontal);
                    } else {
                        animationOpen = false;
                        LUA_LivePlayerService.trackData(trackingData, eventId, "close_effect", "DetailPage");
                        flowerAnimation.stopAnimation();
                    }

                    break;


                case R.id.pl_controller_chat_room:
                    if (!chatRoomOpen) {
                        chatRoomOpen = true;
                        img_chat.setImageResource(R.drawable.pl_chat_close_list);
                        mLandscapeListView.setVisibility(VISIBLE);
                        swipeRefresh.setVisibility(VISIBLE);
                        adapter.setMessages(messages);
                        adapter.notifyDataSetChanged();
                    } else {
                        chatRoomOpen = false;
                        img_chat.setImageResource(R.drawable.pl_chat_open_list);
                        mLandscapeListView.setVisibility(GONE);
                        swipeRefresh.setVisibility(GONE);

                    }

                    break;
                case R.id.pl_controller_send_flower:
                    if (flowerAnimation != null) {
                        LUA_LivePlayerService.trackData(trackingData, eventId, "send_flower", "DetailPage");
                        flowerAnimation.addFlowerClick();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Empty until setLuaParams finds an id; passed to every trackData call made here.
     */
    private String eventId = "";
}
