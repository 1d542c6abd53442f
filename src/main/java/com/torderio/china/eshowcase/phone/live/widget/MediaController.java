/*
 * Drives a video player's control overlay for live and replay streams through the IMediaController
 * interface: playback controls, live status labels, a landscape chat list and a flower-animation
 * toggle. It runs in one of two modes. Inflated from XML, it shows and hides its own top and
 * bottom bars; built in code, its layout goes into a PopupWindow placed at the anchor. show and
 * hide drive two messages on mHandler: FADE_OUT hides the bars after a delay, and SHOW_PROGRESS
 * refreshes the seek bar and time labels once a second while the bars are showing. Views are bound
 * by inflation or setAnchorView, so setOptionClickListener, initMessages and the orientation, chat
 * and animation calls only work after that binding.
 */
package com.torderio.china.eshowcase.phone.live.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.utils.StatusBarUtil;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.FlowAnimationUtils;
import com.torderio.china.eshowcase.phone.live.MessageAdapter;
import com.torderio.china.eshowcase.phone.live.VideoViewFragmentListener;
import com.torderio.china.eshowcase.phone.live.utils.DensityUtil;
import com.torderio.china.eshowcase.phone.live.utils.IconUtils;
import com.torderio.china.eshowcase.phone.live.view.ChatRoomFragment;
import com.torderio.china.eshowcase.phone.live.widget.flowanimation.FlowerAnimation;
import com.torderio.china.eshowcase.phone.service.LUA_LivePlayerService;
import com.pili.pldroid.player.IMediaController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mk.mkimlibrary.entity.MKIMMessage;

public class MediaController extends RelativeLayout implements IMediaController {
    private static final String TAG = "PLMediaController";

    private static final int MEDIA_CONTROLLER_ID = R.layout.pl_media_controller;
    private static final int MEDIACONTROLLER_PROGRESS_ID = R.id.mediacontroller_progress;
    private static final int PAUSE_BUTTON_ID = R.id.pause;
    private static final int CURRENT_TIME_ID = R.id.time_current;
    private static final int END_TIME_ID = R.id.time;

    public View mRoot;
    /**
     * Static, so it is shared by every instance; setAnchorView(null) sets it to zero for all of
     * them. Only zero versus non-zero matters: show uses it to decide whether to schedule a fade,
     * and the fade delay itself is a fixed 5000 ms.
     */
    private static int sDefaultTimeout = 10000;
    private boolean mShowing;
    private boolean mDragging;
    /**
     * When true, the player seeks while the thumb is being dragged and music audio is muted for
     * the drag. When false, the single seek happens on release.
     */
    private boolean mInstantSeeking = true;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    /**
     * Debounce window for seeks during a drag. Each progress change cancels the pending seek, so
     * only the last position reached within 200 ms is sent to the player.
     */
    private static final int SEEK_TO_POST_DELAY_MILLIS = 200;
    /**
     * Set only by the AttributeSet constructor. It selects the in-layout mode (toggle the top and
     * bottom bars) over the PopupWindow mode in show, hide and setAnchorView.
     */
    private boolean mFromXml = false;
    public ImageView mPauseButton;
    private ProgressBar mProgress;
    private TextView mEndTime;
    private TextView mCurrentTime;
    private TextView pl_person;
    private TextView pl_controller_title;
    private PopupWindow mWindow;
    private int mAnimStyle;
    private View mAnchor;
    private OnShownListener mShownListener;
    private OnHiddenListener mHiddenListener;
    private Context mContext;
    private AudioManager mAM;
    private Runnable mLastSeekBarRunnable;
    private View pl_past_seekbar_content;
    private View pl_count_state_past;
    private TextView pl_count_state_live;
    private TextView pl_count_state_live_portrait;
    private View pl_past_download_btn;
    private View pl_controller_chat_room;

    private View pl_controller_animation_lanspace;

    AppSandbox appSandbox;

    Map luaParams;

    private TextView pl_person_portrait;
    private View pl_controller_portrait_live_info;
    private TextView pl_controller_chat_room_tv;

    public ImageView pl_controller_collect;
    private ImageView pl_controller_fullscreen;
    private ListView mLandscapeListView;

    private MessageAdapter adapter;

    private View pl_controller_close;
    public View pl_controller_share;
    private View pl_changewifi;
    private View pl_changewifi_btn;
    public boolean isPause;

    /**
     * Handles the two timing messages. FADE_OUT hides the controls. SHOW_PROGRESS updates the seek
     * bar, then reschedules itself only while the bars are showing and no drag is in progress.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    long pos = setProgress();
                    if (!mDragging && mShowing) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Aligns the next refresh to the next whole second of playback. For
                        // example, at position 12345 ms the delay is 1000 - 345 = 655 ms, so the
                        // next update lands at 13000.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                        updatePausePlay();
                    }
                    break;
            }
        }
    };
    private boolean mUseFastForward;
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        // Stopping SHOW_PROGRESS during a drag keeps setProgress from moving the thumb under the
        // user's finger. setProgress also returns early while mDragging is true.
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            show(sDefaultTimeout);
            mHandler.removeMessages(SHOW_PROGRESS);
            if (mInstantSeeking)
                mAM.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser)
                return;
            // The seek bar runs from 0 to 1000, so progress is scaled by the duration cached in
            // setProgress. For example, with mDuration 600000 ms and progress 250, the target is
            // 150000 ms, shown as "0:02:30".
            final long newposition = (mDuration * progress) / 1000;
            String time = generateTime(newposition);
            if (mInstantSeeking) {
                mHandler.removeCallbacks(mLastSeekBarRunnable);
                mLastSeekBarRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Captures newposition from this one progress event. A later event cancels
                        // this runnable before it runs if the two arrive less than 200 ms apart.
                        mPlayer.seekTo(newposition);
                    }
                };
                mHandler.postDelayed(mLastSeekBarRunnable, SEEK_TO_POST_DELAY_MILLIS);
            }
            if (mCurrentTime != null)
                mCurrentTime.setText(time);
        }

        // In non-instant mode the single seek happens here. Unmuting is unconditional, which
        // matches the mute in onStartTrackingTouch when instant seeking is on. The refresh loop
        // restarts one second later.
        public void onStopTrackingTouch(SeekBar bar) {
            if (!mInstantSeeking)
                mPlayer.seekTo((mDuration * bar.getProgress()) / 1000);
            show(sDefaultTimeout);
            mHandler.removeMessages(SHOW_PROGRESS);
            mAM.setStreamMute(AudioManager.STREAM_MUSIC, false);
            mDragging = false;
            mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
        }
    };

    /**
     * Rewinds by 5 seconds. The offset is applied to the current position and passed directly to
     * seekTo, then the labels are refreshed and the fade timer restarts.
     */
    private View.OnClickListener mRewListener = new View.OnClickListener() {
        public void onClick(View v) {
            long pos = mPlayer.getCurrentPosition();
            pos -= 5000;
            mPlayer.seekTo(pos);
            setProgress();

            show(sDefaultTimeout);
        }
    };

    /**
     * Skips ahead 15 seconds in the same way as the rewind listener.
     */
    private View.OnClickListener mFfwdListener = new View.OnClickListener() {
        public void onClick(View v) {
            long pos = mPlayer.getCurrentPosition();
            pos += 15000;
            mPlayer.seekTo(pos);
            setProgress();

            show(sDefaultTimeout);
        }
    };

    public View video_container_bottom;
    public View video_container_top;
    private boolean fullscreen = false;
    private IMediaController.MediaPlayerControl mPlayer;

    /**
     * Both flags are assigned after this(context) returns, so they override the value
     * initController stored in mUseFastForward.
     */
    public MediaController(Context context, boolean useFastForward, boolean disableProgressBar) {
        this(context);
        mUseFastForward = useFastForward;
        mDisableProgress = disableProgressBar;
    }

    public MediaController(Context context, boolean useFastForward) {
        this(context);
        mUseFastForward = useFastForward;
    }

    /**
     * Code-built mode. The status bar height is read from the platform's "status_bar_height"
     * dimension, and stays 0 if that resource is missing.
     */
    public MediaController(Context context) {
        super(context);

        int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (identifier > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(identifier);
        }

        // mFromXml is still false here and initController returns true, so this constructor always
        // creates the PopupWindow that setAnchorView and show rely on.
        if (!mFromXml && initController(context)) {
            initFloatingWindow();
        }
    }

    /**
     * XML mode. The view is its own root, so onFinishInflate can bind the child views, and no
     * PopupWindow is created. The progress bar starts disabled.
     */
    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);

        mUseFastForward = false;
        mDisableProgress = true;
        mRoot = this;
        mFromXml = true;
        int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (identifier > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(identifier);
        }

        initController(context);
    }

    /**
     * Stores the application context rather than the activity. Code that needs the Activity
     * (window flags) uses getContext() instead.
     */
    private boolean initController(Context context) {
        mUseFastForward = true;
        mContext = context.getApplicationContext();
        mAM = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return true;
    }

    /**
     * Replay layout: shows the seek bar, replay label and download button and hides the live
     * label. It uses views bound in initControllerView, so it must run after binding.
     */
    public void showPastState() {
        pl_past_seekbar_content.setVisibility(View.VISIBLE);
        pl_count_state_past.setVisibility(View.VISIBLE);
        pl_past_download_btn.setVisibility(View.VISIBLE);
        pl_count_state_live.setVisibility(View.GONE);
    }

    /**
     * Live layout: the opposite of showPastState. It also schedules the bars to fade out after 5
     * seconds, replacing any pending fade.
     */
    public void showLiveState() {
        pl_past_seekbar_content.setVisibility(View.GONE);
        pl_count_state_past.setVisibility(View.GONE);
        pl_past_download_btn.setVisibility(View.GONE);
        pl_count_state_live.setVisibility(View.VISIBLE);
        mHandler.removeMessages(FADE_OUT);
        Message msg = mHandler.obtainMessage(FADE_OUT);
        mHandler.sendMessageDelayed(msg, 5000);
    }

    /**
     * In XML mode mRoot is this, so child views are bound once the layout's children exist. In
     * code mode mRoot is null until setAnchorView, which does the binding itself.
     */
    @Override
    public void onFinishInflate() {
        if (mRoot != null)
            initControllerView(mRoot);
        super.onFinishInflate();
    }

    /**
     * The popup does not take focus and has no background drawable. Taps outside it are passed to
     * it as outside touches instead of being blocked.
     */
    private void initFloatingWindow() {
        mWindow = new PopupWindow(mContext);
        mWindow.setFocusable(false);
        mWindow.setBackgroundDrawable(null);
        mWindow.setOutsideTouchable(true);
        mAnimStyle = android.R.style.Animation;
    }

    /**
     * Inflating with this as the root attaches the layout to this view and returns this view, so
     * mRoot ends up being the controller itself.
     */
    protected View makeControllerView() {
        return ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(MEDIA_CONTROLLER_ID, this);
    }

    private boolean mDisableProgress = false;
    private long mDuration;

    /**
     * Binds every child view and wires the seek, chat, flower and list-touch listeners. The pause
     * button starts hidden with the play icon for the current orientation.
     */
    private void initControllerView(View v) {
        mPauseButton = (ImageView) v.findViewById(PAUSE_BUTTON_ID);
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
        }

        Configuration configuration = getResources().getConfiguration();
        mPauseButton.setImageResource(IconUtils.getMediaPlayIcon(configuration.orientation));

        mPauseButton.setVisibility(GONE);

        mProgress = (SeekBar) v.findViewById(MEDIACONTROLLER_PROGRESS_ID);
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
                seeker.setThumbOffset(1);
            }
            // Progress is kept on a 0 to 1000 scale, which the seek callbacks and setProgress
            // convert to and from milliseconds.
            mProgress.setMax(1000);
            mProgress.setEnabled(!mDisableProgress);
        }

        video_container_top = findViewById(R.id.video_container_top);
        // The top bar is made 45 dp plus the status bar height, with top padding of the status bar
        // height, so its contents sit below a translucent status bar.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) video_container_top
                .getLayoutParams();
        layoutParams.height = DensityUtil.dp2px(getContext(),
                45) + (int) DeviceServiceImpl.getstatusBarHeight();
        video_container_top.setLayoutParams(layoutParams);
        video_container_top.setPadding(0, (int) DeviceServiceImpl.getstatusBarHeight(), 0, 0);
        video_container_bottom = findViewById(R.id.video_container_bottom);
        mEndTime = (TextView) v.findViewById(END_TIME_ID);
        mCurrentTime = (TextView) v.findViewById(CURRENT_TIME_ID);
        pl_person = (TextView) v.findViewById(R.id.pl_person);
        pl_controller_title = (TextView) v.findViewById(R.id.pl_controller_title);
        pl_past_seekbar_content = findViewById(R.id.pl_past_seekbar_content);

        pl_count_state_past = findViewById(R.id.pl_count_state_past);
        pl_count_state_live = (TextView) findViewById(R.id.pl_count_state_live);

        pl_past_download_btn = findViewById(R.id.pl_past_download_btn);
        pl_controller_chat_room = findViewById(R.id.pl_controller_chat_room);

        pl_controller_animation_lanspace = findViewById(R.id.pl_controller_animation);

        pl_controller_portrait_live_info = findViewById(R.id.pl_controller_portrait_live_info);
        pl_count_state_live_portrait = (TextView) findViewById(R.id.pl_count_state_live_portrait);
        pl_person_portrait = (TextView) findViewById(R.id.pl_person_portrait);
        pl_controller_chat_room_tv = (TextView) findViewById(R.id.pl_controller_chat_room_tv);

        btn_sendFlower_horizontal = (ImageView) findViewById(R.id.pl_controller_send_flower);

        mLandscapeListView = (ListView) findViewById(R.id.landscape_message_list);
        pl_controller_fullscreen = (ImageView) findViewById(R.id.pl_controller_fullscreen);

        pl_past_download_btn.setOnClickListener(clickListener);
        pl_controller_chat_room.setOnClickListener(clickListener);
        btn_sendFlower_horizontal.setOnClickListener(clickListener);
        img_chat = (ImageView) findViewById(R.id.img_chat);
        img_animation = (ImageView) findViewById(R.id.img_animation);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        // Returns false so the list still scrolls. A finger lift over the chat list toggles the
        // bars just as a tap on the controller does.
        mLandscapeListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setTopBarVisisble();
                }
                return false;
            }
        });
        initRefreshListener();
    }

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Pull-to-refresh on the landscape chat list asks the chat fragment for older history. It
     * hands the fragment this layout first, and does nothing until initMessages has supplied a
     * fragment.
     */
    private void initRefreshListener() {
        swipeRefresh.setColorSchemeResources(R.color.swipe_1,
                R.color.swipe_2);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (chatRoomFragment != null) {
                    chatRoomFragment.setRefreshLanspace(swipeRefresh);
                    chatRoomFragment.loadHistoryAsc();
                }
            }
        });
    }

    /**
     * Applies the current chatRoomOpen state to the chat icon, list and refresh layout. It is used
     * when entering fullscreen so the landscape chat matches the last toggle.
     */
    private void initChatRoomVisility() {
        if (chatRoomOpen) {
            img_chat.setImageResource(R.drawable.pl_chat_close_list);
            mLandscapeListView.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.VISIBLE);
        } else {
            img_chat.setImageResource(R.drawable.pl_chat_open_list);
            mLandscapeListView.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * The animation starts only when it is enabled and the chat tab is allowed, and stops when
     * disabled. Before initMessages creates flowerAnimation, only the icon is updated.
     */
    public void initFlowerAnimationAndButton() {
        setButtonByType();
        if (flowerAnimation != null) {
            if (animationOpen) {
                if (showChat) {
                    flowerAnimation.startAnimation(btn_sendFlower_horizontal);
                }
            } else {
                flowerAnimation.stopAnimation();
            }
        }
    }

    public void resetIcon() {
        setButtonByType();
        changeAnimationPortrait();
    }

    /**
     * The icon shows the action a tap will take: the "close" icon while the animation is on, and
     * the "open" icon while it is off. Both are picked per orientation.
     */
    public void setButtonByType() {
        if (animationOpen) {
            Configuration configuration = getResources().getConfiguration();
            img_animation.setImageResource(IconUtils.getAnimationClose(configuration.orientation));
        } else {
            Configuration configuration = getResources().getConfiguration();
            img_animation.setImageResource(IconUtils.getAnimationOpen(configuration.orientation));
        }
    }

    /**
     * Reads the nested "params" map. "status" is parsed from its string form, so a number or a
     * numeric string is accepted. "id" is cast to Double and truncated, so 42.0 becomes "42". A
     * parse failure leaves statusDouble and eventId unchanged.
     */
    public void setLuaParams(Map luaParams, AppSandbox sandbox) {
        this.luaParams = luaParams;
        this.appSandbox = sandbox;

        if (luaParams != null) {
            apiParams = (Map) this.luaParams.get("params");
            if (apiParams != null && apiParams.containsKey("status")) {
                try {
                    statusDouble = Double.parseDouble(String.valueOf(apiParams.get("status")));
                    if (apiParams.get("id") != null) {
                        eventId = (long)(double)(Double) apiParams.get("id") + "";
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            if (apiParams!=null && apiParams.containsKey("showChatTab")){
                // Boolean.valueOf yields true only for the text "true", ignoring case; any other
                // value turns the chat tab off.
                showChat = Boolean.valueOf(apiParams.get("showChatTab").toString());
            }
        }
    }

    private Map apiParams;

    /**
     * Needs initMessages to have run, since flowerAnimation is created there.
     */
    public void onDestroy() {
        flowerAnimation.stopAnimation();
    }

    /**
     * Looks up the close, share, collect and wifi views here rather than in initControllerView, so
     * setShowWifiChange depends on this call having run. One listener receives every option click,
     * including the pause button's.
     */
    public void setOptionClickListener(OnClickListener onClickListener) {
        pl_controller_close = findViewById(R.id.pl_controller_close);
        pl_controller_share = findViewById(R.id.pl_controller_share);
        pl_controller_collect = (ImageView) findViewById(R.id.pl_controller_collect);
        pl_controller_close.setOnClickListener(onClickListener);
        pl_controller_share.setOnClickListener(onClickListener);
        pl_controller_collect.setOnClickListener(onClickListener);
        pl_controller_fullscreen.setOnClickListener(onClickListener);
        pl_controller_animation_lanspace.setOnClickListener(onClickListener);

        pl_changewifi = findViewById(R.id.pl_changewifi);
        pl_changewifi_btn = pl_changewifi.findViewById(R.id.pl_changewifi_btn);
        pl_changewifi_btn.setOnClickListener(onClickListener);

        mPauseButton.setOnClickListener(onClickListener);
    }

    public void setShowWifiChange(boolean visible) {
        if (visible) {
            pl_changewifi.setVisibility(View.VISIBLE);
        } else {
            pl_changewifi.setVisibility(View.GONE);
        }
    }

    // Toggles the flower animation and its icon
    public void changeAnimationLanspace() {
        Configuration configuration = getResources().getConfiguration();
        if (!animationOpen) {
            animationOpen = true;
            img_animation.setImageResource(IconUtils.getAnimationClose(configuration.orientation));
            flowerAnimation.startAnimation(btn_sendFlower_horizontal);
        } else {
            LUA_LivePlayerService.trackData(trackingData, eventId,"close_effect", "DetailPage");
            animationOpen = false;
            img_animation.setImageResource(IconUtils.getAnimationOpen(configuration.orientation));
            flowerAnimation.stopAnimation();
        }
    }

    /**
     * Only refreshes the icon for the current orientation from animationOpen. It does not start or
     * stop the animation.
     */
    public void changeAnimationPortrait() {
        Configuration configuration = getResources().getConfiguration();
        if (!animationOpen) {
            img_animation.setImageResource(IconUtils.getAnimationOpen(configuration.orientation));
        } else {
            img_animation.setImageResource(IconUtils.getAnimationClose(configuration.orientation));
        }
    }

    /**
     * Landscape and portrait each have their own presenter label, so both are kept in sync.
     */
    public void setPerson(String person) {
        pl_person.setText(person);
        pl_person_portrait.setText(person);
    }

    public void setTitle(String title) {
        pl_controller_title.setText(title);
    }


    public void setInstantSeeking(boolean seekWhenDragging) {
        mInstantSeeking = seekWhenDragging;
    }

    /**
     * Disables the pause button when the player reports it cannot pause. An
     * IncompatibleClassChangeError from the player call is swallowed and leaves the button as it
     * was.
     */
    private void disableUnsupportedButtons() {
        try {
            if (mPauseButton != null && mPlayer != null && !mPlayer.canPause()) {
                mPauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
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
     * Returns 0 without touching the UI when there is no player or a drag is in progress.
     * Otherwise it returns the current position, which the refresh loop uses for second alignment.
     * For example, at 30000 ms of 120000 ms the bar is at 250, and 40% buffered gives a secondary
     * progress of 400.
     */
    private long setProgress() {
        if (mPlayer == null || mDragging)
            return 0;
        long position = mPlayer.getCurrentPosition();
        long duration = mPlayer.getDuration();
        if (mProgress != null) {
            // A zero or unknown duration leaves the primary progress unchanged instead of dividing
            // by zero.
            if (duration > 0) {
                long pos = 1000L * position / duration;
                mProgress.setProgress((int) pos);
            }
            int percent = mPlayer.getBufferPercentage();
            mProgress.setSecondaryProgress(percent * 10);
        }
        mDuration = duration;
        if (mEndTime != null)
            mEndTime.setText(generateTime(mDuration));
        if (mCurrentTime != null)
            mCurrentTime.setText(generateTime(position));
        return position;
    }

    /**
     * Splits milliseconds into h:mm:ss, with hours unbounded. For example, 3725000 ms gives 3725
     * s, which is 1 h, 2 min and 5 s, formatted as "1:02:05". Locale.US keeps the digits ASCII.
     */
    private static String generateTime(long position) {
        int totalSeconds = (int) (position / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds).toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (MotionEvent.ACTION_UP == event.getAction()) {
            setTopBarVisisble();
        }
        try {
            InputMethodManager service = ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
            service.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * While connected, a tap toggles the bars. When isConnect is false, a tap can only hide them,
     * so the controls cannot be brought back.
     */
    private void setTopBarVisisble() {
        if (isConnect) {
            if (isShowing()) {
                hide();
            } else {
                show();
            }
        } else {
            if (isShowing()) {
                hide();
            }
        }
    }

    /**
     * isPause is recorded even when there is no player. Pausing only happens when the player is
     * playing and can pause; resuming calls start unconditionally. Either change shows the
     * controls.
     */
    public void setPause(boolean needPause) {
        isPause = needPause;
        final Configuration configuration = getResources().getConfiguration();
        if (needPause) {
            if (mPlayer != null && mPlayer.isPlaying() && mPlayer.canPause()) {
                mPlayer.pause();
                mPauseButton.setImageResource(IconUtils.getMediaPauseIcon(configuration.orientation));
                show();
            }
        } else {
            if (mPlayer != null) {
                mPlayer.start();
                mPauseButton.setImageResource(IconUtils.getMediaPlayIcon(configuration.orientation));
                show();
            }
        }
    }

    /**
     * The icon reflects the player's actual state: the pause icon while playing, the play icon
     * otherwise, including when no player is set.
     */
    private void updatePausePlay() {
        if (mRoot == null || mPauseButton == null)
            return;
        final Configuration configuration = getResources().getConfiguration();
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPauseButton.setImageResource(IconUtils.getMediaPauseIcon(configuration.orientation));
        } else {
            mPauseButton.setImageResource(IconUtils.getMediaPlayIcon(configuration.orientation));
        }
    }

    /**
     * The portrait live-info panel is visible only while paused. Requires a player set through
     * setMediaPlayer.
     */
    public void doPauseResume() {
        if (mPlayer.isPlaying()) {
            pl_controller_portrait_live_info.setVisibility(View.VISIBLE);
            mPlayer.pause();
        } else {
            pl_controller_portrait_live_info.setVisibility(View.GONE);
            mPlayer.start();
        }
        updatePausePlay();
    }

    @Override
    public void setAnchorView(View view) {
        mAnchor = view;
        if (mAnchor == null)
            sDefaultTimeout = 0;

        if (!mFromXml) {
            removeAllViews();
            mRoot = makeControllerView();
            mWindow.setContentView(mRoot);
            mWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        initControllerView(mRoot);
    }


    @Override
    public void setMediaPlayer(IMediaController.MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    @Override
    public void show() {
        // If the bars are already up, this pushes the pending fade back to 5 seconds from now;
        // show(int) then only refreshes state.
        if (mShowing && sDefaultTimeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            Message msg = mHandler.obtainMessage(FADE_OUT);
            mHandler.sendMessageDelayed(msg, 5000);
        }
        show(sDefaultTimeout);
    }

    public void controllshare() {
        show();
    }

    /**
     * First show: in landscape, clears the Activity's fullscreen flag so the status bar returns
     * along with the controls. getContext() must be an Activity. Later calls only refresh the icon
     * and progress and reset the fade.
     */
    @Override
    public void show(int timeout) {
        if (!mShowing) {
            int orientation = getResources().getConfiguration().orientation;
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                Activity activity = (Activity) getContext();
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            if (mPauseButton != null) {
                mPauseButton.requestFocus();
            }
            disableUnsupportedButtons();

            if (mFromXml) {
                // A status of 0.0 is the preview state (see setStatus), where the bottom bar with
                // playback controls stays hidden.
                if (statusDouble == 0.0) {
                    video_container_bottom.setVisibility(View.GONE);
                } else {
                    video_container_bottom.setVisibility(View.VISIBLE);
                }
                // The top bar is only managed here in fullscreen. In portrait, changerOrientation
                // hides it and leaves it hidden.
                if (fullscreen) {
                    video_container_top.setVisibility(View.VISIBLE);
                }
            } else {
                int[] anchorPos = new int[2];
                if (mAnchor != null) {
                    mAnchor.getLocationOnScreen(anchorPos);
                    Rect anchorRect =
                            new Rect(anchorPos[0], anchorPos[1], anchorPos[0] + mAnchor.getWidth(), anchorPos[1]
                                    + mAnchor.getHeight());
                    mWindow.setAnimationStyle(mAnimStyle);
                    // The popup is placed against the bottom of the anchor's window, using the
                    // anchor's screen x as the horizontal offset.
                    mWindow.showAtLocation(mAnchor, Gravity.BOTTOM, anchorRect.left, 0);
                } else {
                    Rect anchorRect =
                            new Rect(anchorPos[0], anchorPos[1], anchorPos[0] + mRoot.getWidth(), anchorPos[1]
                                    + mRoot.getHeight());
                    mWindow.setAnimationStyle(mAnimStyle);
                    mWindow.showAtLocation(mRoot, Gravity.BOTTOM, anchorRect.left, 0);
                }
            }
            mShowing = true;
            if (mShownListener != null)
                mShownListener.onShown();
        }
        updatePausePlay();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // The timeout only decides whether a fade is scheduled. The delay is always 5000 ms, not
        // the timeout value.
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            Message msg = mHandler.obtainMessage(FADE_OUT);
            mHandler.sendMessageDelayed(msg, 5000);
        }
    }

    @Override
    public boolean isShowing() {
        return mShowing;
    }

    @Override
    public void hide() {
        try {
            if (mFromXml) {
                video_container_bottom.setVisibility(View.GONE);
                if (fullscreen) {
                    video_container_top.setVisibility(View.GONE);
                }
            } else {
                mWindow.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mShowing) {
            int orientation = getResources().getConfiguration().orientation;
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                Activity activity = (Activity) getContext();
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            try {
                mHandler.removeMessages(SHOW_PROGRESS);
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "MediaController already removed");
            }
            mShowing = false;
            if (mHiddenListener != null)
                mHiddenListener.onHidden();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (mPauseButton != null)
            mPauseButton.setEnabled(enabled);
        disableUnsupportedButtons();

        super.setEnabled(enabled);
    }

    public static interface OnShownListener {
        public void onShown();
    }

    public static interface OnHiddenListener {
        public void onHidden();
    }

    public View getTopBar() {
        return video_container_top;
    }

    /**
     * Default state for the landscape chat list (open) and the flower animation (on).
     * changerOrientation forces animationOpen to false when the chat tab is not allowed.
     */
    private boolean chatRoomOpen = true;
    public boolean animationOpen = true;
    private ImageView img_chat;
    private ImageView img_animation;
    private ImageView btn_sendFlower_horizontal;
    int statusBarHeight = 0;


    /**
     * Handles the chat toggle and the send-flower button wired in initControllerView. The chat
     * branch needs the adapter from initMessages, and reopening the list hands it the shared
     * messages list again.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.pl_controller_chat_room:
                    if (!chatRoomOpen) {
                        chatRoomOpen = true;
                        img_chat.setImageResource(R.drawable.pl_chat_close_list);
                        mLandscapeListView.setVisibility(View.VISIBLE);
                        swipeRefresh.setVisibility(View.VISIBLE);
                        adapter.setMessages(messages);
                        adapter.notifyDataSetChanged();
                    } else {
                        chatRoomOpen = false;
                        img_chat.setImageResource(R.drawable.pl_chat_open_list);
                        mLandscapeListView.setVisibility(View.GONE);
                        swipeRefresh.setVisibility(View.GONE);
                    }
                    break;
                case R.id.pl_controller_send_flower:
                    // A flower is sent and tracked only while the animation is enabled. Taps while
                    // it is off do nothing.
                    if (flowerAnimation != null && animationOpen) {
                        LUA_LivePlayerService.trackData(trackingData,eventId, "send_flower", "DetailPage");
                        flowerAnimation.addFlowerClick();
                    }
                    break;
            }

        }
    };
    private String eventId = "";

    public boolean isConnect = true;

    private double statusDouble;
    private boolean showChat = false;

    /**
     * Bridge from the chat fragment. New messages are posted to mScrollHandler rather than
     * appended directly, while history pages are inserted at the top of the adapter at once.
     */
    public VideoViewFragmentListener videoViewFragmentListener = new VideoViewFragmentListener() {

        @Override
        public void appendMsg(MKIMMessage msg) {
            Message msg2 = Message.obtain();
            msg2.what = 0;
            msg2.obj = msg;
            mScrollHandler.sendMessage(msg2);
        }

        @Override
        public void refreshList(List<MKIMMessage> messages) {
            adapter.insertTop(messages);
        }
    };

    /**
     * Message 0 appends one chat message, then queues message 1. The scroll to the last row
     * therefore runs only after the append has been handled.
     */
    Handler mScrollHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mLandscapeListView.setSelection(adapter.getCount() - 1);
                    break;
                case 0:
                    MKIMMessage msg3 = (MKIMMessage) msg.obj;
                    adapter.append(msg3);
                    mScrollHandler.sendEmptyMessage(1);
                    break;
            }
            return false;
        }
    });

    private List<MKIMMessage> messages = new ArrayList<>();
    private ChatRoomFragment chatRoomFragment;

    /**
     * Must follow view binding. The adapter is given the shared messages list, and after the user
     * stops scrolling the list returns to the newest message 10 seconds later unless scrolling
     * starts again.
     */
    public void initMessages(final ViewGroup viewGroup, ChatRoomFragment fragment) {
        this.chatRoomFragment = fragment;
        adapter = new MessageAdapter(mContext);
        adapter.setMessages(messages);
        mLandscapeListView.setAdapter(adapter);
        mLandscapeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == SCROLL_STATE_IDLE) {
                    Log.d("ScrollStateChanged", i + "");
                    handler.postDelayed(scroll, 10000);
                } else {
                    handler.removeCallbacks(scroll);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        initFlowerAnimationViewByStatus(viewGroup);
    }

    /**
     * The send-flower button is visible only when the chat tab is allowed and the view is in
     * fullscreen.
     */
    private void initFlowerAnimationViewByStatus(ViewGroup viewGroup) {
        flowerAnimation = FlowAnimationUtils.initFlowerAnimationView(mContext, viewGroup, 50, 100);
        if (showChat) {
            if (fullscreen) {
                btn_sendFlower_horizontal.setVisibility(View.VISIBLE);
            } else {
                btn_sendFlower_horizontal.setVisibility(View.GONE);
            }
        } else {
            btn_sendFlower_horizontal.setVisibility(View.GONE);
        }
    }

    private Object trackingData;


    private Handler handler = new Handler();
    /**
     * Scrolls smoothly to the last row. It is posted 10 seconds after the chat list's scroll
     * becomes idle and cancelled by any new scroll.
     */
    private Runnable scroll = new Runnable() {
        @Override
        public void run() {
            mLandscapeListView.smoothScrollToPosition(adapter.getCount() - 1);
        }
    };

    public FlowerAnimation flowerAnimation;

    public void setPath(String path) {

    }

    /**
     * Switches between the landscape and portrait layouts, including the Activity window's status
     * bar flags chosen by API level. Fullscreen also calls showLiveState, which hides the fade
     * timer's target after 5 seconds. If the chat tab is not allowed, animationOpen is forced to
     * false in either orientation.
     */
    public void changerOrientation(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (fullscreen) {

            showLiveState();

            if(showChat){
                pl_controller_animation_lanspace.setVisibility(View.VISIBLE);
                pl_controller_chat_room.setVisibility(View.VISIBLE);
                btn_sendFlower_horizontal.setVisibility(View.VISIBLE);
            }else{
                pl_controller_animation_lanspace.setVisibility(View.GONE);
                pl_controller_chat_room.setVisibility(View.GONE);
                btn_sendFlower_horizontal.setVisibility(View.GONE);
                animationOpen = false;
            }


            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) video_container_bottom
                    .getLayoutParams();
            // Landscape bottom bar: 40 dp with no padding. Portrait uses 34 dp with 10 dp of
            // padding at the top and bottom.
            layoutParams.height = DensityUtil.dp2px(mContext, 40);
            video_container_bottom.setLayoutParams(layoutParams);
            video_container_bottom.setPadding(0, 0, 0, 0);
            pl_person.setVisibility(View.VISIBLE);

            pl_controller_portrait_live_info.setVisibility(View.GONE);
            video_container_top.setVisibility(VISIBLE);
            pl_controller_fullscreen.setVisibility(View.GONE);
            setTopContainerBackground(R.drawable.pl_controller_top_bg);
            if (adapter != null) {
                adapter.setDirection(false);
            }

            Window window = ((Activity) getContext()).getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
            StatusBarUtil.StatusBarLightMode((Activity) getContext());

            initChatRoomVisility();
        } else {
            if (adapter != null) {
                adapter.setDirection(true);
            }
            Window window = ((Activity) getContext()).getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
            StatusBarUtil.StatusBarDarkMode((Activity) getContext());
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) video_container_bottom
                    .getLayoutParams();
            layoutParams.height = DensityUtil.dp2px(mContext, 34);
            video_container_bottom.setLayoutParams(layoutParams);
            video_container_bottom.setPadding(0, DensityUtil.dp2px(mContext, 10), 0,
                    DensityUtil.dp2px(mContext, 10));
            mLandscapeListView.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.GONE);
            pl_count_state_live.setVisibility(View.GONE);
            pl_count_state_past.setVisibility(View.GONE);
            pl_person.setVisibility(View.GONE);
            pl_controller_chat_room.setVisibility(View.GONE);
            btn_sendFlower_horizontal.setVisibility(View.GONE);
            pl_controller_fullscreen.setVisibility(View.VISIBLE);

            // In portrait, the live-info panel is shown only when the player is not playing,
            // matching doPauseResume.
            if (mPlayer != null && mPlayer.isPlaying()) {
                pl_controller_portrait_live_info.setVisibility(View.GONE);
            } else {
                pl_controller_portrait_live_info.setVisibility(View.VISIBLE);
            }
            video_container_top.setVisibility(View.GONE);
            setTopContainerBackground(R.drawable.pl_controller_top_bg_red);

            if(showChat){
                pl_controller_animation_lanspace.setVisibility(View.VISIBLE);
             }else{
                pl_controller_animation_lanspace.setVisibility(View.GONE);
                animationOpen = false;
            }
        }
    }

    public void setTopContainerBackground(int drawable) {
        if (video_container_top != null) {
            video_container_top.setBackgroundResource(drawable);
        }
    }

    /**
     * The status is stored for show() and the labels change per value. 0 is the preview state and
     * also hides the bottom bar. 1 is live. 3 updates the portrait text only, with the same
     * backgrounds as live. Other values change only the stored status.
     */
    public void setStatus(double status) {
        this.statusDouble = status;
        if (status == 0.0) {
            pl_count_state_live_portrait.setText(R.string.live_player_look_pre);
            pl_count_state_live.setText(R.string.live_player_look_pre);
            pl_count_state_live_portrait.setBackgroundResource(R.drawable.pl_button_blue_bg);
            pl_count_state_live.setBackgroundResource(R.drawable.pl_button_blue_bg);
            video_container_bottom.setVisibility(GONE);
        } else if (status == 1.0) {
            pl_count_state_live_portrait.setText(R.string.live_player_live);
            pl_count_state_live.setText(R.string.live_player_live);
            pl_count_state_live_portrait.setBackgroundResource(R.drawable.pl_live_bg);
            pl_count_state_live.setBackgroundResource(R.drawable.pl_button_yellow_bg);
        } else if (status == 3.0) {
            pl_count_state_live_portrait.setText(R.string.live_player_live_pause);
            pl_count_state_live_portrait.setBackgroundResource(R.drawable.pl_live_bg);
            pl_count_state_live.setBackgroundResource(R.drawable.pl_button_yellow_bg);
        }
    }

    public Object getTrackingData() {
        return trackingData;
    }

    public void setTrackingData(Object trackingData) {
        this.trackingData = trackingData;
    }
}
