/*
 * Hosts a live or replay video player together with its detail tabs, chat room, resource tab and a
 * vote WebView, all configured from a map handed over by a Lua caller. The constructor reads that
 * map, saves and then forces the activity orientation, and registers a connectivity receiver
 * before init() inflates the layout and wires the views in a fixed order. The orientation sensor
 * and onConfigurationChanged both lead to initLayoutParams, which lays everything out again for
 * portrait or landscape. Player errors, network switches and reconnect messages pass through
 * setPause, showLoading and showReconnect, which share the controller's isPause and isConnect
 * flags and the flower-animation flags. onDestroy undoes the registrations, stops playback,
 * restores the saved orientation and calls the Lua closeCallBack.
 */
package com.torderio.china.eshowcase.phone.live;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.model.FrameModel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.service.NativeActivityServiceImpl;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.FrameWidget;
import com.hp.eos.android.widget.cframe.SubNormalFragment;
import com.hp.eos.luajava.LuaFunction;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.utils.DensityUtil;
import com.torderio.china.eshowcase.phone.live.utils.EditWithMaxNumber;
import com.torderio.china.eshowcase.phone.live.utils.GlideUtil;
import com.torderio.china.eshowcase.phone.live.utils.IconUtils;
import com.torderio.china.eshowcase.phone.live.utils.PopwindowCtrl;
import com.torderio.china.eshowcase.phone.live.utils.SystemUtil;
import com.torderio.china.eshowcase.phone.live.view.ChatRoomFragment;
import com.torderio.china.eshowcase.phone.live.view.LiveIntroduceFragment;
import com.torderio.china.eshowcase.phone.live.widget.MediaController;
import com.torderio.china.eshowcase.phone.live.widget.OrientationDetector;
import com.torderio.china.eshowcase.phone.live.widget.SpecialViewPager;
import com.torderio.china.eshowcase.phone.service.LUA_LivePlayerService;
import com.torderio.china.eshowcase.phone.wxapi.WXEntryActivity;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PLNetworkManager;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mk.download.utils.PopupDialog;
import mk.mkimlibrary.DateUtil;
import mk.mkimlibrary.MKIMClient;

public class PLVideoViewContainer extends RelativeLayout implements ActivityListener, LUA_LivePlayerService.PlayerContainer, OrientationDetector.OrientationChangeListener {

    private Context context;

    /**
     * Player surface; initView and initVideoView attach its media controller, buffering indicator,
     * completion and error listeners, and initViewSatus gives it AVOptions.
     */
    private PLVideoTextureView mVideoView;

    public LinearLayout bottom_container;

    private LinearLayout ll_send_bottom;

    public LinearLayout ll_send_flower;

    public Button msg_edt;

    private EditWithMaxNumber edt_input_up;

    private View view_btm;


    private RelativeLayout layoutAll;

    private ChatRoomFragment chatRoomFragment;
    private LiveIntroduceFragment liveIntroduceFragment;
    private View topBar;

    /**
     * Records whether the chat flower animation was running when the vote page opened, so
     * closeVotePager can restart it. vote() sets it true only when the chat tab is current.
     */
    private boolean animationHistoryForVote;

    private FragmentManager fragmentManager;

    private OrientationDetector orientationDetector;

    private RelativeLayout rel_blank;

    private View mLoadingView;

    FragmentStatePagerAdapter mAdapter;

    private View pl_controller_close;
    private View pl_controller_close_webView;
    private TextView pl_controller_title_webView;
    private View pl_controller_portrait_live_info;
    private ImageView pl_controller_show_image;
    /**
     * Cover image URL taken from apiParams "image"; it stays null when that key is absent and is
     * passed to GlideUtil either way.
     */
    String showImgeUrl;


    private TextView pl_controller_title;

    private ImageView pl_p_controller_share;
    private ImageView pl_p_controller_collect;
    private TextView pl_collect_tips;
    private View pl_collect_tips_content;

    private View view_pl_network_error;
    private View pl_waiting;
    private GifView pl_loading;
    private View pl_reconnect;


    /**
     * Domain list handed to PLNetworkManager's DNS cache service in init.
     */
    private static final String[] DEFAULT_PLAYBACK_DOMAIN_ARRAY = {"live.hkstv.hk.lxdns.com",};

    private MediaController mMediaController;

    private Toast mToast = null;
    private String mVideoPath = null;

    TextView chatTabTitle;

    /**
     * The only message id mHandler acts on; setPause and the reconnect button clear all pending
     * messages before sending it, so at most one is queued from those paths.
     */
    private static final int MESSAGE_ID_RECONNECTING = 0x01;

    /**
     * Set by onPause and cleared by onResume and startPlaybyPlayBtn. A reconnect message that
     * arrives while it is true destroys the player instead of reloading it.
     */
    private boolean mIsActivityPaused = false;
    /**
     * Guards onResume so its screen flag and restart run once until onPause clears it; the play
     * paths and the reconnect handler set it false first to force that run.
     */
    private boolean isResume = false;
    /**
     * Makes the main teardown in onDestroy run once, even though onDestroy can be reached from the
     * close button, the reconnect handler and ActivityLifeManager.
     */
    private boolean isDestroy = false;
    /**
     * 1 for a live stream, 0 for a replay; initVideoView sets it from params "live" and
     * initViewSatus copies it into the player options.
     */
    int isLiveStreaming = 1;

    /**
     * Raw map from the Lua caller; it holds url, title, info, live, trackingData, trackPlay,
     * closeCallBack and the nested "params" map.
     */
    private Map params;

    /**
     * The nested "params" map, holding status, id, beginTime, image, canShared, voteUrl, resView
     * and the show...Tab flags.
     */
    private Map apiParams;

    private LuaFunction lua_onFavoriteClick;

    /**
     * Orientation the activity requested before this view forced portrait; onDestroy restores it.
     */
    private int SCREEN_ORIENTATION;

    /**
     * Current layout mode set by initLayoutParams; onConfigurationChanged compares the new
     * orientation against it so it only re-lays out on a real switch.
     */
    private boolean portrait;

    NetWorkStateReceiver netWorkStateReceiver;

    private FragmentResTab fragmentResTab;
    private FragmentTab fragmentTab;


    private SpecialViewPager viewpager;
    private WebView vote_webView;
    private FrameLayout vote_webView_layout;

    /**
     * Numeric "status" from apiParams, 0 when absent or unparsable. A value of 0 selects the
     * begin-time layout, disables sensor rotation and skips the prepared listener; 1 and 3 show
     * the info text with or without the centre start button.
     */
    double statusDouble;

    /**
     * Event id sent with every trackData call; it stays empty when apiParams has no "id".
     */
    private String eventId = "";

    /**
     * Real display height in pixels, measured once in initView; landscape layout compares it with
     * the larger DisplayMetrics side to choose the container width.
     */
    private int realHeight;

    /**
     * Client for vote_webView. Returning true from shouldOverrideUrlLoading after loadUrl keeps
     * every link inside the same WebView rather than handing it to another app.
     */
    private WebViewClient mWebClient = new WebViewClient() {
        boolean loadError = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadError = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }
    };

    public PLVideoViewContainer(Context context) {
        super(context);
        this.context = context;
    }

    private AppSandbox appSandbox;

    /**
     * A nested "status" that is not a number is caught, which leaves statusDouble at 0 and eventId
     * empty. The id is read as a double and truncated, so 42.0 becomes "42".
     */
    public PLVideoViewContainer(Context context, Map paramsMap, AppSandbox appSandbox) {
        super(context);
        this.context = context;
        params = paramsMap;
        if (params != null && paramsMap.containsKey("params")) {
            apiParams = (Map) paramsMap.get("params");
            lua_onFavoriteClick = (LuaFunction) paramsMap.get("onFavoriteClick");
            if (apiParams != null && apiParams.containsKey("status")) {
                try {
                    String bb = String.valueOf(apiParams.get("status"));
                    double b = Double.parseDouble(bb);
                    statusDouble = b;
                    if (apiParams.get("id") != null) {
                        eventId = "" + (long)((double) apiParams.get("id"));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        Activity a = ((Activity) context);
        // The requested orientation is saved before portrait is forced two lines later; otherwise
        // onDestroy would restore portrait instead of the caller's setting.
        SCREEN_ORIENTATION = a.getRequestedOrientation();
        this.appSandbox = appSandbox;
        // Registered before init so a Wi-Fi to mobile switch is seen from the start; onDestroy
        // unregisters it.
        initNetWorkListener();
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        init();
    }


    /**
     * Builds the whole view. The order matters: views must be found before initVideoView attaches
     * listeners, initVideoView must set isLiveStreaming before initViewSatus reads it, and initTab
     * must create chatRoomFragment before initMessages and setBaseView receive it.
     * initLayoutParams runs before initTab, so at that point it sees no chat fragment.
     */
    public void init() {
        layoutAll = this;
        try {
            // Starts the player library's DNS cache for the fixed domain list; a lookup failure is
            // only printed and init goes on.
            PLNetworkManager.getInstance().startDnsCacheService(getContext(), DEFAULT_PLAYBACK_DOMAIN_ARRAY);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // Lets ActivityLifeManager forward activity resume, pause and destroy to this view;
        // onDestroy unregisters it.
        ActivityLifeManager.registerActivityLife(this);

        this.setBackgroundColor(Color.parseColor("#FFFFFF"));
        ((Activity) this.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The inflated player layout fills this container; each findViewById below searches inside
        // it.
        addView(LayoutInflater.from(this.getContext()).inflate(R.layout.activity_pl_video_view, null), params);
        //inflate player view
        initBtmInputView();
        initView();
        initVideoView();
        initViewSatus();
        showLoading();
        this.setClickable(true);
        initListener();
        initOrientationDetector();
        initLayoutParams(true);
        initTab();
        initInfos();

        // Runs after initTab because chatRoomFragment only exists once the chat tab has been
        // built, and stays null when that tab is hidden.
        mMediaController.initMessages(layoutAll, chatRoomFragment);
        rel_blank = (RelativeLayout) findViewById(R.id.rel_blank);
        // swallows clicks on the blank area
        rel_blank.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        if (chatRoomFragment != null) {
            // Hands the bottom input views to the chat fragment, which uses them to send messages
            // and flowers.
            chatRoomFragment.setBaseView(msg_edt, ll_send_bottom, ll_send_flower, edt_input_up);
        }
    }

    /**
     * 初始化底部 最上链接
     */
    private void initBtmInputView() {
        ll_send_bottom = (LinearLayout) findViewById(R.id.ll_send_bottom);
        ll_send_flower = (LinearLayout) findViewById(R.id.ll_send_flower);
        msg_edt = (Button) findViewById(R.id.msg_edt);
        view_btm = (View) findViewById(R.id.view_btm);
        edt_input_up = (EditWithMaxNumber) findViewById(R.id.edt_input_up);
    }

    /**
     * Looks up every control the rest of the class uses. Most later methods assume these fields
     * are non-null, so it must run before initVideoView, initListener and initLayoutParams.
     */
    private void initView() {
        pl_controller_show_image = (ImageView) findViewById(R.id.pl_controller_show_image);
        pl_controller_start = (ImageView) findViewById(R.id.pl_controller_start);
        pl_controller_close = (View) findViewById(R.id.pl_controller_close);
        pl_controller_portrait_live_info = (View) findViewById(R.id.pl_controller_portrait_live_info);
        pl_controller_title = (TextView) findViewById(R.id.pl_controller_title);

        pl_p_controller_share = (ImageView) findViewById(R.id.pl_p_controller_share);
        pl_p_controller_collect = (ImageView) findViewById(R.id.pl_p_controller_collect);
        pl_collect_tips = (TextView) findViewById(R.id.pl_collect_tips);
        pl_collect_tips_content = findViewById(R.id.pl_collect_tips_content);

        topBar = findViewById(R.id.video_container_top);

        mVideoView = (PLVideoTextureView) findViewById(R.id.VideoView);
        view_pl_network_error = (View) findViewById(R.id.pl_network_error);
        pl_waiting = (View) findViewById(R.id.pl_waiting);
        mLoadingView = findViewById(R.id.LoadingView);
        pl_reconnect = (View) findViewById(R.id.pl_reconnect);
        pl_loading = (GifView) findViewById(R.id.pl_loading);
        // Loading indicator is an animated GIF; initViewSatus sizes it to the screen.
        pl_loading.setGifImage(R.drawable.pl_loading);

        mMediaController = (MediaController) findViewById(R.id.video_controller);
        bottom_container = (LinearLayout) findViewById(R.id.bottom_container);
        mVideoView.setMediaController(mMediaController);


        viewpager = (SpecialViewPager) findViewById(R.id.viewpager);
        pl_controller_close_webView = (View) findViewById(R.id.pl_controller_close_webView);
        pl_controller_title_webView = (TextView) findViewById(R.id.pl_controller_title_webView);

        vote_webView_layout = (FrameLayout) findViewById(R.id.vote_webView_layout);
        vote_webView = (WebView) findViewById(R.id.vote_webView);

        // initWebView reads topBar's layout params, so topBar must be found above this call.
        initWebView();

        realHeight = getHasVirtualKey();
    }

    /**
     * Sizes the vote WebView to fill its frame below the top bar and enables JavaScript, DOM
     * storage, database and app cache for the vote page.
     */
    private void initWebView() {
        FrameLayout.LayoutParams layoutParamsTop = (FrameLayout.LayoutParams) topBar.getLayoutParams();


        MarginLayoutParams layoutParams = (MarginLayoutParams) vote_webView.getLayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Top margin equals the declared height of the top bar, so the page starts below the bar
        // that holds the web title and close button.
        layoutParams.topMargin = layoutParamsTop.height;

        vote_webView.setLayoutParams(layoutParams);

        WebSettings webSettings = vote_webView.getSettings();


        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //不设置 webSettings.setAppCacheEnabled(true);或webSettings.setDatabaseEnabled(true);又或webSettings.setDomStorageEnabled(true);
        //无法使用localStorage全局变量
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);

        vote_webView.setWebViewClient(mWebClient);
        vote_webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title of each loaded page is shown in the vote bar and updates as the user
                // navigates.
                pl_controller_title_webView.setText(title);
            }
        });
    }


    /**
     * 动画开关与tab变化相关联，当tab为datil时，只要展开开关，动画就会开始播放；开关关闭，动画停止播放
     */
    private void startFlowAnimationByIsOpen() {

        // When the controller flag is on, the chat animation starts only if the chat fragment's
        // own flag is also on; when the controller flag is off the animation is stopped whatever
        // the fragment says.
        if (mMediaController.animationOpen) {
            if (chatRoomFragment != null) {
                if (chatRoomFragment.flowerAnimation != null) {
                    if (chatRoomFragment.getAnimationisOpen()) {
                        chatRoomFragment.startAnimation();
                    }
                }
            }
        } else {
            if (chatRoomFragment != null) {
                if (chatRoomFragment.flowerAnimation != null) {
                    chatRoomFragment.flowerAnimation.stopAnimation();
                }
            }
        }
    }


    /**
     * Scales the loading GIF from a 168 x 184 design at a 2560-pixel long side. For a 1920 x 1080
     * screen, maxPixel is 1920, giving 168*1920/2560 = 126 by 184*1920/2560 = 138 pixels.
     */
    private void initViewSatus() {
        float widthPixels = getResources().getDisplayMetrics().widthPixels;
        float heightPixels = getResources().getDisplayMetrics().heightPixels;
        float maxPixel = Math.max(widthPixels, heightPixels);
        int width = (int) (168 * maxPixel / 2560);
        int height = (int) (184 * maxPixel / 2560);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        pl_loading.setShowDimension(width, height);
        layoutParams.gravity = Gravity.CENTER;
        pl_loading.setLayoutParams(layoutParams);
        mLoadingView.setVisibility(VISIBLE);

        AVOptions options = new AVOptions();
        float displayAspectHeoght = widthPixels / heightPixels;
        float fit = 16 / 9;
        float chaz = displayAspectHeoght - 1.0f;
        float chay = displayAspectHeoght - fit;
        if (Math.abs(chaz) < Math.abs(chay)) {
            mVideoView.setDisplayAspectRatio(4);
        } else {
            mVideoView.setDisplayAspectRatio(3);

        }
        // Both timeouts are set to 10 * 1000.
        options.setInteger("timeout", 10 * 1000);
        options.setInteger("get-av-frame-timeout", 10 * 1000);
        // Sets the live-streaming option from isLiveStreaming, which initVideoView has set.
        options.setInteger("live-streaming", isLiveStreaming);

        if (isLiveStreaming == 1) {
            // Delay optimization is only switched on for live streams, not for replays.
            options.setInteger("delay-optimization", 1);
        }
        // 1 -> hw codec enable, 0 -> disable [recommended]
        options.setInteger("mediacodec", 1);
        // whether start play automatically after prepared, default value is 1
        options.setInteger("start-on-prepared", 0);
        // Options are applied here, before any setVideoPath call, which only happens in the play
        // and reconnect paths.
        mVideoView.setAVOptions(options);
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Acts only when the orientation really changed against the current layout; a portrait
        // event while already portrait does nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && portrait == false) {
            // 显示状态栏
            showSystemUI();
            // Container size is restored from the page container, since landscape layout set its
            // own width and height.
            ESize size = appSandbox.getGlobalSandbox().pageContainer.getPageContainerSize().getSize();
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = (int) size.height;
            params.width = (int) size.width;
            setLayoutParams(params);
            initLayoutParams(true);
            this.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && portrait == true) {
            // 隐藏状态栏
            initLayoutParams(false);
            this.setBackgroundColor(Color.parseColor("#252525"));
            hideSystemUI();
        }
    }


    /**
     * mTabs and indicators are filled in the same order (info, then chat, resource and vote when
     * shown), so an index into one matches the other; changeIndicator relies on that.
     */
    List<Fragment> mTabs = new ArrayList<>();
    List<LinearLayout> indicators = new ArrayList<>();

    /**
     * Builds the tab strip and the pager. The info tab is always at index 0; chat, resource and
     * vote follow only when apiParams enables them, so their indices shift with which tabs exist.
     */
    private void initTab() {


        LinearLayout mLlLiveInfo = (LinearLayout) findViewById(R.id.tab_live_info);
        LinearLayout mLlChatRoom = (LinearLayout) findViewById(R.id.tab_chat_room);
        LinearLayout mLlVote = (LinearLayout) findViewById(R.id.tab_vote);
        LinearLayout mLlRes = (LinearLayout) findViewById(R.id.tab_res);
        View mLlResLine = (View) findViewById(R.id.tab_res_lin);
        LinearLayout navigationtab = (LinearLayout) findViewById(R.id.tab_navigation);

        chatTabTitle = (TextView) findViewById(R.id.chat_tab_title);

        // The hosting context must be a FragmentActivity; the same manager is used by
        // removeAllFragment and the frame widget's back handling.
        fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();

        liveIntroduceFragment = LiveIntroduceFragment.getInstance(params);
        mTabs.add(liveIntroduceFragment);

        mLlLiveInfo.setOnClickListener(tabClickListener);
        indicators.add(mLlLiveInfo);

        boolean chatTabShown = false;
        boolean voteTabShown = false;
        boolean resTabShown = false;
        if (apiParams != null) {
            if (apiParams.containsKey("showChatTab")) {
                // Boolean.valueOf on the string form yields true only for "true" in any letter
                // case; any other value hides the tab.
                chatTabShown = Boolean.valueOf(apiParams.get("showChatTab").toString());
                if (chatTabShown) {
                    // The chat fragment shares the controller's video listener and reports its
                    // message count back through resetMessageCount.
                    chatRoomFragment = ChatRoomFragment.getInstance(params, (byte) 1, layoutAll);
                    chatRoomFragment.setVideoFragmentListener(mMediaController.videoViewFragmentListener);
                    chatRoomFragment.setMessageCountListener(new ChatRoomMessageCountListener() {
                        @Override
                        public void totalCount(int totalCount) {
                            resetMessageCount(totalCount);
                        }
                    });
                    chatRoomFragment.setVideoStatus(statusDouble);
                    indicators.add(mLlChatRoom);
                    mLlChatRoom.setOnClickListener(tabClickListener);
                    mTabs.add(chatRoomFragment);
                }
            }
            if (apiParams.containsKey("showResTab")) {
                resTabShown = Boolean.valueOf(apiParams.get("showResTab").toString());
                if (resTabShown) {
                    fragmentResTab = new FragmentResTab();
                    // The pager may not have been laid out yet, so this size can be zero;
                    // changeIndicator and the resource tab click pass a fresh size each time.
                    fragmentResTab.setAppSandbox(appSandbox, new ESize(viewpager.getWidth(), viewpager.getHeight()), apiParams.get("resView"));
                    mTabs.add(fragmentResTab);
                    indicators.add(mLlRes);
                    mLlRes.setOnClickListener(tabClickListener);
                }
            }
            if (apiParams.containsKey("showVoteTab")) {
                voteTabShown = Boolean.valueOf(apiParams.get("showVoteTab").toString());
                if (voteTabShown) {
                    fragmentTab = new FragmentTab();
                    mTabs.add(fragmentTab);
                    indicators.add(mLlVote);
                    mLlVote.setOnClickListener(tabClickListener);
                }

            }


            // The navigation strip is shown only when at least one optional tab exists; with
            // apiParams null its visibility is left as inflated.
            if (chatTabShown || voteTabShown || resTabShown) {
                navigationtab.setVisibility(VISIBLE);
            } else {
                navigationtab.setVisibility(GONE);
            }


        }
        // Runs even when apiParams is null, so in that case all optional tabs and the resource
        // divider are hidden.
        mLlChatRoom.setVisibility(chatTabShown ? VISIBLE : GONE);
        mLlVote.setVisibility(voteTabShown ? VISIBLE : GONE);
        mLlRes.setVisibility(resTabShown ? VISIBLE : GONE);
        mLlResLine.setVisibility(resTabShown ? VISIBLE : GONE);

        // The adapter hands back the fragment instances kept in mTabs instead of creating new
        // ones.
        mAdapter = new FragmentStatePagerAdapter(fragmentManager) {
            @Override
            public int getCount() {
                return mTabs.size();
            }

            @Override
            public Fragment getItem(int i) {
                return mTabs.get(i);
            }
        };
        viewpager.setAdapter(mAdapter);
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                changeIndicator(i);
            }


            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Selects the info tab, which also hides the chat input bar and stops any flower
        // animation.
        changeIndicator(0);
    }

	
    /**
     * Posts to the title view so the chat fragment can call it from any thread. Example: 0 shows
     * the plain title, 9999 shows "title(9999)", and 10000 or more shows "title(10K+)".
     */
    private void resetMessageCount(final int count) {
        if (chatTabTitle != null) {
            chatTabTitle.post(new Runnable() {
                @Override
                public void run() {
                    if (count == 0) {
                        chatTabTitle.setText(R.string.live_chat_chatroom_title_txt);
                    } else if (count < 10000) {
                        chatTabTitle.setText(context.getString(R.string.live_chat_chatroom_title_txt) + "(" + count + ")");
                    } else {
                        chatTabTitle.setText(context.getString(R.string.live_chat_chatroom_title_txt) + "(" + "10K+" + ")");
                    }
                }
            });
        }
    }

    /**
     * Opens the vote page in the embedded WebView, pausing the chat flower animation while it is
     * shown. It does nothing when apiParams has no voteUrl.
     */
    private void vote() {

        // The user profile comes from the global sandbox under "$profile"; its contactId and
        // levelCode are put into the vote URL.
        Map usermap = (HashMap) GlobalSandbox.sandbox().get("$profile");

        if (apiParams != null && apiParams.get("voteUrl") != null) {
            LUA_LivePlayerService.trackData(trackingData, eventId, "click_vote", "DetailPage");

            vote_webView_layout.setVisibility(VISIBLE);
            // The animation state is only remembered when the chat tab is current, so closing the
            // vote page restarts the animation only in that case.
            if (mAdapter != null && mAdapter.getItem(currentIndex) instanceof ChatRoomFragment) {
                animationHistoryForVote = mMediaController.animationOpen;
            } else {
                animationHistoryForVote = false;
            }

            if (mMediaController.animationOpen) {
                if (chatRoomFragment != null) {
                    if (chatRoomFragment.flowerAnimation != null) {
                        chatRoomFragment.flowerAnimation.stopAnimation();
                        mMediaController.animationOpen = false;
                    }
                }

            }
            // Both ids are parsed from their string form and truncated; contactId 123.0 and
            // levelCode 2.0 give "c_123_l_2_s_eshowcaseapp".
            long contactId = (long)(Double.parseDouble((usermap.get("contactId") + "")));
            long levelCode = (long)(Double.parseDouble((usermap.get("levelCode") + "")));
            String x_field_1 = "c_" + contactId + "_" + "l_" + levelCode + "_s_eshowcaseapp";

            String voteUrl = x_field_1;

            String voteUrl2 = "";
            if (apiParams.get("voteUrl") != null) {
                voteUrl2 = String.valueOf(apiParams.get("voteUrl"));
            }
            // The parameter is joined with '&' when the URL already has a query and with '?'
            // otherwise, so "a?b=1" becomes "a?b=1&x_field_1=..." and "a" becomes
            // "a?x_field_1=...".
            if (voteUrl2.indexOf('?') != -1) {
                voteUrl2 = voteUrl2 + "&" + "x_field_1=" + voteUrl;
            } else {
                voteUrl2 = voteUrl2 + "?" + "x_field_1=" + voteUrl;
            }

            vote_webView.loadUrl(voteUrl2);
        }
    }

    /**
     * Index of the selected pager page; vote() and managerAnimation check whether it holds the
     * chat fragment.
     */
    private int currentIndex = 0;

    /**
     * Highlights indicator i, moves the pager there and toggles the chat input bar and flower
     * animation. Each indicator layout must hold its title TextView as child 0 and its underline
     * as child 1.
     */
    private void changeIndicator(int i) {
        int len = indicators.size();
        for (int count = 0; count < len; count++) {
            LinearLayout ll = indicators.get(count);
            TextView textView = (TextView) ll.getChildAt(0);
            View line = ll.getChildAt(1);
            if (count == i) {
                textView.setSelected(true);
                line.setBackgroundResource(R.drawable.tab_bottom_line);
            } else {
                textView.setSelected(false);
                line.setBackground(null);
            }
        }
        // Refreshes the resource tab with the pager's current size, which may have been zero when
        // the tab was created.
        if (fragmentResTab != null) {
            fragmentResTab.setAppSandbox(appSandbox, new ESize(viewpager.getWidth(), viewpager.getHeight()), apiParams.get("resView"));
        }
        currentIndex = i;
        viewpager.setCurrentItem(i);
        // The input bar and animation belong to the chat page; any other page hides the bar and
        // stops the chat animation.
        if (mAdapter.getItem(i) instanceof ChatRoomFragment) {
            view_btm.setVisibility(VISIBLE);
            startFlowAnimationByIsOpen();

        } else {
            if (chatRoomFragment != null) {
                if (chatRoomFragment.flowerAnimation != null) {
                    chatRoomFragment.flowerAnimation.stopAnimation();
                }
            }
            view_btm.setVisibility(GONE);
        }
    }


    /**
     * Takes the stream URL from params, attaches the player callbacks and picks live or replay
     * mode. With params null or without "live", the container treats the stream as live.
     */
    private void initVideoView() {
        if (params != null) {
            mVideoPath = String.valueOf(params.get("url"));
        }

        mVideoView.setBufferingIndicator(mLoadingView);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnCompletionListener(mOnCompletionListener);
        mVideoView.setOnErrorListener(mOnErrorListener);
        trackingData = this.params.get("trackingData");
        trackPlay = this.params.get("trackPlay");
        mMediaController.setTrackingData(trackingData);
        // A static handler on WXEntryActivity; any message it gets is logged as a Wechat share,
        // from the detail page when statusDouble is 0 and from the player otherwise. onDestroy
        // sets it back to null.
        WXEntryActivity.mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (statusDouble == 0) {
                    LUA_LivePlayerService.trackData(trackingData, eventId, "Share", "DetailPage", "Wechat");
                } else {
                    LUA_LivePlayerService.trackData(trackingData, eventId, "Share", "Player", "Wechat");
                }
            }
        };

        mMediaController.setLuaParams(params, appSandbox);

        if (params != null) {
            if (params.containsKey("live")) {
                // Replay mode also gives the controller the path, which it needs for seeking and
                // restarting a recorded video.
                if (Boolean.valueOf(params.get("live").toString())) {
                    isLiveStreaming = 1;
                    mMediaController.showLiveState();
                } else {
                    mMediaController.showPastState();
                    isLiveStreaming = 0;
                    mMediaController.setPath(mVideoPath);
                }

            } else {
                isLiveStreaming = 1;
                mMediaController.showLiveState();
            }
        } else {
            isLiveStreaming = 1;
            mMediaController.showLiveState();
        }


        // For status 0 no prepared listener is set; otherwise preparing switches the controller's
        // button to the pause icon for the current orientation and shows the loading state.
        if (statusDouble != 0) {

            mVideoView.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(PLMediaPlayer plMediaPlayer) {
                    if (mMediaController.mPauseButton != null) {
                        mMediaController.mPauseButton.setImageResource(IconUtils.getMediaPauseIcon(getResources().getConfiguration().orientation));
                    }
                    showLoading();

                }
            });
        }
    }

    /**
     * All player buttons share clickListener, which dispatches on the view id; the controller's
     * own buttons reach it through setOptionClickListener.
     */
    private void initListener() {
        mMediaController.setOptionClickListener(clickListener);
        pl_controller_close.setOnClickListener(clickListener);
        pl_p_controller_share.setOnClickListener(clickListener);
        pl_p_controller_collect.setOnClickListener(clickListener);
        pl_reconnect.setOnClickListener(clickListener);
        pl_controller_start.setOnClickListener(clickListener);
        pl_controller_close_webView.setOnClickListener(clickListener);
        pl_controller_title_webView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("dl", "pl_controller_title_webView");
            }
        });
    }

    private ImageView pl_controller_start;

    /**
     * Fills the title, info line, cover image and share buttons from params. Status 0 shows the
     * formatted beginTime and makes the cover clickable, 1 shows info with the centre start
     * button, 3 shows info without it; other values leave the start button as inflated.
     */
    public void initInfos() {
        if (params != null) {
            mMediaController.setTitle(String.valueOf(params.get("title")));
            mMediaController.setStatus(statusDouble);

            if (statusDouble == 0) {
                // beginTime is parsed from its string form and truncated to a long before DateUtil
                // formats it without the year.
                long data = (long) Double.parseDouble(String.valueOf(apiParams.get("beginTime")));
                String time = DateUtil.getTransferDataWithoutYear((long) data);
                mMediaController.setPerson(time);
                pl_controller_start.setVisibility(GONE);
                pl_controller_show_image.setOnClickListener(clickListener);
            } else if (statusDouble == 1) {
                mMediaController.setPerson(String.valueOf(params.get("info")));
                pl_controller_start.setVisibility(VISIBLE);
            } else if (statusDouble == 3) {
                mMediaController.setPerson(String.valueOf(params.get("info")));
                pl_controller_start.setVisibility(GONE);
            }
            pl_controller_title.setText(String.valueOf(params.get("title")));
            if (apiParams.containsKey("image")) {
                showImgeUrl = String.valueOf(apiParams.get("image"));
            }
            GlideUtil.loadImageDefault(context, showImgeUrl, 2, pl_controller_show_image);
            final ImageView pl_p_controller_share_pos = (ImageView) findViewById(R.id.pl_p_controller_share_pos);
            // canShared must hold a Boolean. True shows both share buttons with padding; false
            // hides them and clears the image and padding so they take no visible room.
            if (apiParams != null && apiParams.containsKey("canShared")) {
                if ((boolean) apiParams.get("canShared")) {
                    mMediaController.pl_controller_share.setVisibility(VISIBLE);

                    pl_p_controller_share.setVisibility(VISIBLE);

                    pl_p_controller_share.setImageResource(R.drawable.pl_p_share);
                    pl_p_controller_share.setPadding(DensityUtil.dp2px(getContext(), 10), 0, DensityUtil.dp2px(getContext(), 5), 0);

                    pl_p_controller_share_pos.setVisibility(View.VISIBLE);
                    pl_p_controller_share_pos.setImageResource(R.drawable.pl_p_share);
                    pl_p_controller_share_pos.setPadding(DensityUtil.dp2px(getContext(), 10), 0, DensityUtil.dp2px(getContext(), 5), 0);
                } else {
                    pl_p_controller_share.setVisibility(INVISIBLE);

                    pl_p_controller_share.setPadding(0, 0, 0, 0);
                    pl_p_controller_share.setImageBitmap(null);

                    mMediaController.pl_controller_share.setVisibility(GONE);

                    pl_p_controller_share_pos.setVisibility(View.INVISIBLE);

                    pl_p_controller_share_pos.setPadding(0, 0, 0, 0);
                    pl_p_controller_share_pos.setImageResource(0);
                }
            }
        }
    }

    /**
     * The detector calls onOrientationChanged; onPause disables it, onResume enables it, and
     * push/popFrameWidget detach and re-attach the listener.
     */
    public void initOrientationDetector() {
        orientationDetector = new OrientationDetector(getContext());
        orientationDetector.setOrientationChangeListener(this);
        orientationDetector.enable();
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
     */
    private int dipToPx(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }


    /**
     * Becomes true on the first user-started play; it makes the play count tracked once and lets
     * the network receiver pause playback on a switch to mobile data.
     */
    private boolean clickPlay = false;

    /**
     * Always reloads the stream path and forces onResume by clearing isResume first, then shows
     * the controller and hides the cover, start button and portrait info.
     */
    public void startPlaybyCenterBtn() {
        if (!clickPlay) {
            clickPlay = true;
            LUA_LivePlayerService.trackPlayCount(trackPlay);
        }
        mVideoView.setVideoPath(mVideoPath);
        isResume = false;

        onResume();
        mMediaController.show();

        LUA_LivePlayerService.trackData(trackingData, eventId, "click_play", "DetailPage");
        if (portrait) {
            LUA_LivePlayerService.trackData(trackingData, eventId, "play_portrait", "DetailPage");
        } else {
            LUA_LivePlayerService.trackData(trackingData, eventId, "play_fullscreen", "DetailPage");
        }

        pl_controller_start.setVisibility(View.GONE);
        pl_controller_show_image.setVisibility(View.GONE);
        pl_controller_portrait_live_info.setVisibility(View.GONE);
        // The top and bottom bars are hidden as well while the controller reports no connection.
        if (!mMediaController.isConnect) {
            mMediaController.video_container_top.setVisibility(GONE);
            mMediaController.video_container_bottom.setVisibility(GONE);
        }
    }

    //startPlay按钮
    public void startPlaybyPlayBtn() {
        if (!clickPlay) {
            clickPlay = true;
            LUA_LivePlayerService.trackPlayCount(trackPlay);
            mVideoView.setVideoPath(mVideoPath);
            isResume = false;
            onResume();
        } else {

            isResume = true;
            ((Activity) this.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mIsActivityPaused = false;
            //设置方向监听器
            if (orientationDetector != null) {
                orientationDetector.enable();
            }
        }
        if (mMediaController != null) {
            mMediaController.doPauseResume();
            mMediaController.show();
        }
        LUA_LivePlayerService.trackData(trackingData, eventId, "click_play", "DetailPage");
        if (portrait) {
            LUA_LivePlayerService.trackData(trackingData, eventId, "play_portrait", "DetailPage");
        } else {
            LUA_LivePlayerService.trackData(trackingData, eventId, "play_fullscreen", "DetailPage");
        }

        pl_controller_start.setVisibility(View.GONE);
        pl_controller_show_image.setVisibility(View.GONE);
        pl_controller_portrait_live_info.setVisibility(View.GONE);
        if (!mMediaController.isConnect) {
            mMediaController.video_container_top.setVisibility(GONE);
            mMediaController.video_container_bottom.setVisibility(GONE);
        }

    }

    /**
     * Restarts the chat flower animation only if it was running when vote() opened the page, then
     * hides the vote layer.
     */
    private void closeVotePager() {
        if (animationHistoryForVote) {
            if (chatRoomFragment != null) {
                if (chatRoomFragment.flowerAnimation != null) {
                    chatRoomFragment.flowerAnimation.startAnimation();
                    mMediaController.animationOpen = true;
                }
            }
        }
        vote_webView_layout.setVisibility(GONE);
    }

    /**
     * In landscape the controller handles the toggle itself. In portrait it flips animationOpen,
     * copies it to the chat fragment, starts the animation only while the chat tab is current, and
     * tracks "close_effect" when switching off.
     */
    private void managerAnimation() {
        if (portrait == false) {
            if (mMediaController != null) {
                mMediaController.changeAnimationLanspace();
                return;
            }
        }
        if (mMediaController != null && chatRoomFragment != null) {
            if (mMediaController.animationOpen == false) {


                mMediaController.animationOpen = true;
                chatRoomFragment.setAnimationOpen(mMediaController.animationOpen);
                if (mAdapter.getItem(currentIndex) instanceof ChatRoomFragment) {
                    chatRoomFragment.startAnimation();
                }
            } else {

                LUA_LivePlayerService.trackData(trackingData, eventId, "close_effect", "DetailPage");
                mMediaController.animationOpen = false;
                if (chatRoomFragment != null) {
                    if (chatRoomFragment.flowerAnimation != null) {
                        chatRoomFragment.flowerAnimation.stopAnimation();
                    }
                }
                chatRoomFragment.setAnimationOpen(mMediaController.animationOpen);
            }
            mMediaController.changeAnimationPortrait();
        }

    }


    /**
     * Shows a dialog from pl_perefering_dialog whose single confirm button only closes it.
     */
    private void createDialog() {
        View inflate = LayoutInflater.from(context).inflate(R.layout.pl_perefering_dialog, null);
        Button btnConfirm = (Button) inflate.findViewById(R.id.pl_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alert_dialog);
        builder.setView(inflate);
        final AlertDialog dialog = builder.create();
        dialog.show();
        btnConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    /**
     * The restart happens only on the first call after a pause and only if the video was playing
     * when paused; isPlayingBeforePause starts true.
     */
    @Override
    public void onResume() {
        if (!isResume) {
            isResume = true;
            ((Activity) this.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (isPlayingBeforePause) {
                mVideoView.start();
            }
        }
        mIsActivityPaused = false;
        //设置方向监听器
        if (orientationDetector != null) {
            orientationDetector.enable();
        }
    }

    @Override
    public void setDownloadStatus(String msg) {
    }

    /**
     * Does nothing when the controller is already in the requested state. Resuming shows loading,
     * drops any pending reconnect messages and queues exactly one new one, which reloads the
     * stream.
     */
    public void setPause(boolean pauseFlag) {
        if (pauseFlag != mMediaController.isPause) {
            mMediaController.setPause(pauseFlag);
            if (pauseFlag) {
                showWaiting();
            } else {
                showLoading();
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ID_RECONNECTING));
            }
        }
    }

    /**
     * Ignored when statusDouble is 0, because that layout uses the info line for the begin time.
     */
    public void setInfo(String msg) {
        if (statusDouble != 0) {
            mMediaController.setPerson(msg);
        }
    }

    /**
     * 初始化关注和取消关注
     */
    public void setFavorite(boolean islike) {
        // The "like" and "no" tags set here are what the collect click handler reads to decide
        // which way to toggle.
        if (islike) {
            pl_p_controller_collect.setTag("like");
            pl_p_controller_collect.setImageResource(R.drawable.pl_p_collect_h);

            mMediaController.pl_controller_collect.setTag("like");
            mMediaController.pl_controller_collect.setImageResource(R.drawable.pl_collect_h);
        } else {
            pl_p_controller_collect.setTag("no");

            mMediaController.pl_controller_collect.setTag("no");

            pl_p_controller_collect.setImageResource(R.drawable.pl_p_collect_n);
            mMediaController.pl_controller_collect.setImageResource(R.drawable.pl_collect_n);
        }
    }

    /**
     * Captured in onPause and read by onResume; starts true.
     */
    private boolean isPlayingBeforePause = true;

    @Override
    public void onPause() {
        // Read before anything else so onResume knows whether to call start again.
        isPlayingBeforePause = mVideoView.isPlaying();
        if (isResume) {
            isResume = false;
            mToast = null;
        }
        mIsActivityPaused = true;
        if (orientationDetector != null) {
            //设置方向监听器
            orientationDetector.disable();

        }
    }

    /**
     * Tears down the player. The receiver, fragments, IM client, animation and keyboard steps run
     * on every call, while the block guarded by isDestroy runs once. Always returns false.
     */
    @Override
    public boolean onDestroy() {
        if (netWorkStateReceiver != null && context != null) {
            // Set to null after unregistering so a second onDestroy call does not unregister it
            // again.
            context.unregisterReceiver(netWorkStateReceiver);
            netWorkStateReceiver = null;
        }
        WXEntryActivity.mHandler = null;


        if (chatRoomFragment != null) {
            chatRoomFragment.cancelHandler();
        }
        if (chatRoomFragment != null) {
            chatRoomFragment.setConnectCallBackNUll();
            // Removes the tab fragments and closes the IM client, but only when a chat fragment
            // was created.
            removeAllFragment();
            MKIMClient.getInstance().close();
        }
        if (isDestroy == false) {
            isDestroy = true;
            ActivityLifeManager.unRegisterActivityLife(this);
            mVideoView.setMediaController(null);
            // stopPlayback runs on a new thread, off the main thread.
            new Thread() {
                @Override
                public void run() {
                    mVideoView.stopPlayback();
                }
            }.start();
            Window window = ((Activity) mVideoView.getContext()).getWindow();
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Detaches this container from the decor view when it was added there directly.
            decorView.removeView(this);
            ((Activity) mVideoView.getContext()).setRequestedOrientation(SCREEN_ORIENTATION);

            window.getDecorView().setOnSystemUiVisibilityChangeListener(null);
            mMediaController.onDestroy();
            // The Lua close callback is called only when params holds a LuaFunction under
            // "closeCallBack".
            if (params.get("closeCallBack") instanceof LuaFunction) {
                LuaFunction closeCallBack = (LuaFunction) params.get("closeCallBack");
                closeCallBack.executeWithoutReturnValue();
            }
        }
        if (orientationDetector != null) {
            orientationDetector.disable();
        }

        layoutAll = null;
        if (mMediaController != null) {
            if (mMediaController.flowerAnimation != null) {
                mMediaController.flowerAnimation.stopAnimation();
            }
        }
        if (chatRoomFragment != null) {
            if (chatRoomFragment.flowerAnimation != null) {
                chatRoomFragment.flowerAnimation.stopAnimation();
                chatRoomFragment.flowerAnimation = null;
            }
        }

        // Releases the Lua reference to the favorite callback taken in the constructor.
        if (lua_onFavoriteClick != null) {
            OSUtils.unref(lua_onFavoriteClick);
        }

        PopwindowCtrl.hideKeyBord((Activity) context);
        return false;
    }

    /**
     * Hides the collect tip once its fade-out animation ends; both collect branches of
     * clickListener attach it.
     */
    Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            pl_collect_tips_content.setVisibility(GONE);
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Shows a toast chosen by the error code, and for -2001 also stops playback. Unless the
     * controller is paused it then shows the reconnect view. Returning true reports the error as
     * handled.
     */
    private PLMediaPlayer.OnErrorListener mOnErrorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer mp, int errorCode) {
            switch (errorCode) {
                case -875574520:
                    showToastTips(context.getString(R.string.live_paly_network_error_tips));
                    break;
                case -825242872:
                    showToastTips(context.getString(R.string.live_paly_fail_tips));
                    break;
                case -541478725:
                    showToastTips(context.getString(R.string.live_paly_fail_tips));
                    break;
                case -11:
                    showToastTips(context.getString(R.string.live_paly_network_error_tips));
                    break;
                case -5:
                    showToastTips(context.getString(R.string.live_paly_network_error_tips));
                    break;
                case -2:
                    showToastTips(context.getString(R.string.live_paly_fail_tips));
                    break;
                case -2002:
                    showToastTips(context.getString(R.string.live_paly_network_timeout_tips));
                    break;
                case -2001:
                    showToastTips(context.getString(R.string.live_paly_network_timeout_tips));
                    mVideoView.stopPlayback();
                    break;
                case -111:
                    showToastTips(context.getString(R.string.live_paly_network_error_tips));
                    break;
                case -110:
                    showToastTips(context.getString(R.string.live_paly_network_timeout_tips));
                    break;
                default:
                    showToastTips(context.getString(R.string.live_paly_fail_tips));
                    break;
            }
            if (!mMediaController.isPause) {
                sendReconnectMessage();
            }
            return true;
        }
    };
    private PLMediaPlayer.OnCompletionListener mOnCompletionListener = new PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PLMediaPlayer plMediaPlayer) {
            // On completion in landscape the activity goes back to portrait before the controller
            // is paused.
            if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            setPause(true);
        }
    };
    private PLMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new PLMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(PLMediaPlayer mp, int percent) {

        }
    };

    private PLMediaPlayer.OnInfoListener mOnInfoListener = new PLMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
            // 701 shows the loading state; 702 and 10002 hide the loading overlay. Every code
            // returns true.
            switch (what) {
                case 701:
                    showLoading();
                    mLoadingView.setVisibility(VISIBLE);
                    break;
                case 702:
                case 10002:
                    mLoadingView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Handles reconnect messages on the main looper. A paused activity destroys the player, a
     * missing network only shows the reconnect view, and otherwise the stream path is reloaded and
     * onResume forced by clearing isResume.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ID_RECONNECTING:
                    if (mIsActivityPaused) {
                        onDestroy();
                        return;
                    }
                    if (!Utils.isNetworkAvailable(getContext())) {
                        sendReconnectMessage();
                        return;
                    }
                    showLoading();
                    mVideoView.setVideoPath(mVideoPath);
                    isResume = false;
                    onResume();
                    mMediaController.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts to the UI thread and cancels the previous toast first, so rapid errors replace each
     * other instead of queueing.
     */
    private void showToastTips(final String tips) {
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(getContext(), tips, Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }

    /**
     * Shows the reconnect view and the loading overlay; it posts nothing to mHandler.
     */
    private void sendReconnectMessage() {
        showReconnect();
        mLoadingView.setVisibility(VISIBLE);
    }

    /**
     * Shows the waiting view whatever the pause state, unlike showLoading and showReconnect.
     */
    public void showWaiting() {
        pl_waiting.setVisibility(VISIBLE);
        pl_loading.setVisibility(GONE);
        view_pl_network_error.setVisibility(GONE);
        mLoadingView.setVisibility(VISIBLE);
    }

    /**
     * Skipped while paused so the waiting view stays. Otherwise it shows the network error view
     * and closes the bars and animations.
     */
    public void showReconnect() {
        if (!mMediaController.isPause) {
            pl_waiting.setVisibility(GONE);
            pl_loading.setVisibility(GONE);
            view_pl_network_error.setVisibility(VISIBLE);
            setBarAndFlowAnimationStatus(false);
        }
    }

    /**
     * Last bar state given to setBarAndFlowAnimationStatus; initLayoutParams applies it again
     * after each orientation switch, and the reconnect button sets it true directly.
     */
    private boolean isOpen = false;

    /**
     * Stores the state and copies it to the controller's isConnect. False hides the bottom bar,
     * the portrait info and both animations, keeping the top bar only in landscape. True shows the
     * bottom bar and restarts the animation that belongs to the current orientation, if its flag
     * is on.
     */
    private void setBarAndFlowAnimationStatus(boolean isOpen) {
        this.isOpen = isOpen;
        mMediaController.isConnect = isOpen;
        if (chatRoomFragment != null) {
            chatRoomFragment.setAnimationOpen(isOpen);

        }
        if (isOpen == false) {
            mMediaController.video_container_bottom.setVisibility(GONE);
            if (portrait) {
                mMediaController.video_container_top.setVisibility(GONE);
            } else {
                mMediaController.video_container_top.setVisibility(VISIBLE);
            }
            pl_controller_portrait_live_info.setVisibility(GONE);
            if (chatRoomFragment != null && chatRoomFragment.flowerAnimation != null) {
                chatRoomFragment.flowerAnimation.stopAnimation();
            }
            if (mMediaController != null) {
                if (mMediaController.flowerAnimation != null) {
                    mMediaController.flowerAnimation.stopAnimation();
                }
            }
        } else {
            mMediaController.video_container_bottom.setVisibility(VISIBLE);

            if (chatRoomFragment != null) {
                chatRoomFragment.setAnimationOpen(mMediaController.animationOpen);
            }

            if (portrait) {
                if (chatRoomFragment != null) {
                    if (chatRoomFragment.getAnimationisOpen()) {
                        // In portrait the chat animation restarts only while the chat fragment is
                        // the visible page.
                        if (chatRoomFragment.getUserVisibleHint()) {
                            chatRoomFragment.startAnimation();
                        }
                    }

                }
            } else {
                if (mMediaController != null) {
                    if (mMediaController.flowerAnimation != null) {
                        if (mMediaController.animationOpen) {
                            mMediaController.flowerAnimation.startAnimation();
                        }
                    }
                }
            }
        }
    }


    /**
     * Skipped while paused. Otherwise it shows the loading GIF, hides the waiting and error views
     * and reopens the bars and animations.
     */
    public void showLoading() {
        if (!mMediaController.isPause) {
            pl_waiting.setVisibility(GONE);
            pl_loading.setVisibility(VISIBLE);
            view_pl_network_error.setVisibility(GONE);
            pl_loading.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            setBarAndFlowAnimationStatus(true);
        }
    }

    @Override
    public void onOrientationChanged(int degree, OrientationDetector.Direction direction) {
        // Sensor rotation is ignored entirely while statusDouble is 0.
        if (statusDouble == 0) {
            return;
        }
        // Only the requested orientation changes here; the layout switch follows through
        // onConfigurationChanged.
        if (direction == OrientationDetector.Direction.PORTRAIT || direction == OrientationDetector.Direction.REVERSE_PORTRAIT) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mMediaController.resetIcon();
        } else if (direction == OrientationDetector.Direction.LANDSCAPE || direction == OrientationDetector.Direction.REVERSE_LANDSCAPE) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mMediaController.resetIcon();
        }
    }


    /**
     * Lays out the player, tabs and vote page for portrait or landscape.
     *
     * @param mportrait
     */
    private void initLayoutParams(boolean mportrait) {
        // Tracks the orientation as a play event only while the video is already playing.
        portrait = mportrait;
        if (mVideoView.isPlaying()) {
            if (portrait) {
                LUA_LivePlayerService.trackData(trackingData, eventId, "play_portrait", "DetailPage");
            } else {
                LUA_LivePlayerService.trackData(trackingData, eventId, "play_fullscreen", "DetailPage");
            }
        }
        int statusBarHeight = 0;
        // Status bar height comes from the platform dimen resource and stays 0 when that resource
        // is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        FrameLayout.LayoutParams layoutParamsTop = (FrameLayout.LayoutParams) topBar.getLayoutParams();
        if (portrait) {
            ((Activity) this.getContext()).getWindow();
            layoutParamsTop.topMargin = statusBarHeight;
            topBar.setLayoutParams(layoutParamsTop);
            topBar.setVisibility(View.VISIBLE);
            //1.0分闭PLVideo为16:9
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // A height of 0.565 times the width keeps the video near 16:9. A 1080-pixel-wide
            // screen gives 1080 * 0.565 = 610.2, so 610 pixels.
            double screenWidth = (double) SystemUtil.getScreenWidth(getContext()) * 0.565;
            layoutParams.height = (int) screenWidth;
            layoutParams.topMargin = statusBarHeight + layoutParamsTop.height;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            mMediaController.setLayoutParams(layoutParams);
            mVideoView.setLayoutParams(layoutParams);
            mMediaController.changerOrientation(false);
            //2.0 设置下bottomLL的LP
            MarginLayoutParams layoutfragMentParams = (MarginLayoutParams) bottom_container.getLayoutParams();
            layoutfragMentParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutfragMentParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The tab area starts one pixel below the video. With a 72-pixel status bar, a
            // 132-pixel top bar and a 610-pixel video, 610 + 204 + 1 gives a margin of 815.
            layoutfragMentParams.topMargin = layoutParams.height + layoutParams.topMargin + 1;
            bottom_container.setLayoutParams(layoutfragMentParams);
            bottom_container.setVisibility(VISIBLE);

            if (mMediaController != null) {
                if (mMediaController.flowerAnimation != null) {
                    mMediaController.flowerAnimation.stopAnimation();
                }
            }

            // The controller's landscape animation stops and the chat fragment takes over,
            // following the shared animationOpen flag.
            if (chatRoomFragment != null && chatRoomFragment.flowerAnimation != null) {
                if (mMediaController.animationOpen) {
                    chatRoomFragment.startAnimation();
                } else {
                    chatRoomFragment.flowerAnimation.stopAnimation();
                }
                chatRoomFragment.setAnimationOpen(mMediaController.animationOpen);
            }


            mMediaController.setButtonByType();

            //调整vote_webView_layout高度
            MarginLayoutParams frameWebLayoutParams = (MarginLayoutParams) vote_webView_layout.getLayoutParams();
            frameWebLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            frameWebLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            frameWebLayoutParams.topMargin = statusBarHeight;

            vote_webView_layout.setLayoutParams(frameWebLayoutParams);
            // The chat input bar shows only while the chat fragment is the visible page.
            if (chatRoomFragment != null) {
                if (chatRoomFragment.getUserVisibleHint()) {
                    view_btm.setVisibility(VISIBLE);
                } else {
                    view_btm.setVisibility(GONE);
                }
            }
        } else {
            //1.0 先获取关联解析度
            ESize size = appSandbox.getGlobalSandbox().pageContainer.getPageContainerSize().getSize();
            ViewGroup.LayoutParams paramsContainer = getLayoutParams();
            paramsContainer.height = (int) size.height;
            int reWidthPixels = getContext().getResources().getDisplayMetrics().widthPixels;
            int reheightPixels = getContext().getResources().getDisplayMetrics().heightPixels;
            int maxPixels = Math.max(reWidthPixels, reheightPixels);
            paramsContainer.width = ViewGroup.LayoutParams.MATCH_PARENT;
            int navigationBarHeight = NativeActivityServiceImpl.getNavigationBarHeight(getContext());

            // Width depends on how much taller the real display is than the larger metrics side.
            // Example: realHeight 2340 and maxPixels 2214 differ by 126; with a 72-pixel status
            // bar and a 132-pixel navigation bar the second test holds, so the width is 2340. When
            // both tests fail the width stays MATCH_PARENT.
            if ((realHeight - maxPixels) <= DeviceServiceImpl.getstatusBarHeight()) {
                paramsContainer.width = maxPixels;
            } else if ((realHeight - maxPixels) <= navigationBarHeight) {
                paramsContainer.width = realHeight;
            }
            setLayoutParams(paramsContainer);

            //调整vote_webView_layout高度
            MarginLayoutParams frameWebLayoutParams = (MarginLayoutParams) vote_webView_layout.getLayoutParams();
            frameWebLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            frameWebLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            frameWebLayoutParams.topMargin = statusBarHeight;

            vote_webView_layout.setLayoutParams(frameWebLayoutParams);

            ((Activity) context).getWindow().setSoftInputMode(2);

            bottom_container.setVisibility(GONE);
            topBar.setVisibility(GONE);
            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
            // The video width is set to the container height value taken from the page container
            // size above.
            layoutParams2.width = paramsContainer.height;
            layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams2.topMargin = 0;
            layoutParams2.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mMediaController.setLayoutParams(layoutParams2);
            mVideoView.setLayoutParams(layoutParams2);
            mMediaController.changerOrientation(true);


            if (chatRoomFragment != null && chatRoomFragment.flowerAnimation != null) {
                chatRoomFragment.flowerAnimation.stopAnimation();
            }
            mMediaController.initFlowerAnimationAndButton();
            view_btm.setVisibility(GONE);
        }

        // Applies the stored bar state again so the bars and animation match the new orientation.
        setBarAndFlowAnimationStatus(isOpen);

        // Lets PopwindowCtrl restyle any showing popup for the new orientation.
        PopwindowCtrl.changeStyleByisShowing(context, layoutAll, params, appSandbox, trackingData, portrait);
    }

    /**
     * Shared click handler for player and page buttons, dispatched on view id; unknown ids just
     * show the controller.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pl_controller_close_webView:
                    // Back navigates inside the vote page first and closes it only when there is
                    // no history left.
                    if (vote_webView.canGoBack()) {
                        vote_webView.goBack();
                        break;
                    }
                    closeVotePager();
                    break;
                case R.id.pl_controller_close:
                    // In portrait the close button destroys the player; in landscape it only
                    // returns to portrait.
                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        onDestroy();
                    } else {
                        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                case R.id.pause:

                    // The confirmation dialog appears only when SystemUtil.getConnectedType
                    // returns 0 and the user has not yet started playback; later presses play
                    // straight away.
                    if (SystemUtil.getConnectedType(context) == 0 && clickPlay != true) {

                        PopupDialog dialog = new PopupDialog.Builder(context)
                                .setCancelable(true)
                                .setTitle(R.string.live_player_gprs_title)
                                .setMessage(R.string.live_player_gprs_message)
                                .setNegativeButton(R.string.live_player_gprs_cancle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.live_player_gprs_play, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        startPlaybyPlayBtn();
                                    }
                                }).create();
                        // The dialog's confirm button gets a custom text colour after the dialog
                        // is created.
                        TextView text = (TextView) dialog.findViewById(R.id.btn_confirm);
                        text.setTextColor(Color.parseColor("#ff779a"));
                        dialog.show();
                    } else {
                        startPlaybyPlayBtn();
                    }
                    break;
                case R.id.pl_controller_share:
                case R.id.pl_p_controller_share:
                    PopwindowCtrl.showSharePopupWindow(context, layoutAll, params, appSandbox, trackingData, portrait, false);
                    if (statusDouble == 0) {
                        LUA_LivePlayerService.trackData(trackingData, eventId, "click_share", "DetailPage");
                    } else {
                        LUA_LivePlayerService.trackData(trackingData, eventId, "click_share", "Player");
                    }
                    mMediaController.controllshare();
                    break;
                case R.id.pl_controller_collect:
                case R.id.pl_p_controller_collect:
                    if (lua_onFavoriteClick != null) {
                        // The tag is compared as a string, so a view with no tag gives "null" and
                        // takes the unlike branch. Both branches update the two collect buttons,
                        // call the Lua callback with the new state and show a tip.
                        if ("no".equals(v.getTag() + "")) {
                            pl_p_controller_collect.setTag("like");
                            pl_p_controller_collect.setImageResource(R.drawable.pl_p_collect_h);

                            mMediaController.pl_controller_collect.setTag("like");
                            mMediaController.pl_controller_collect.setImageResource(R.drawable.pl_collect_h);
                            lua_onFavoriteClick.executeWithoutReturnValue(true);

                            Drawable collect = getResources().getDrawable(R.drawable.collect_top);
                            collect.setBounds(0, 0, DensityUtil.dp2px(getContext(), 32), DensityUtil.dp2px(getContext(), 32));

                            pl_collect_tips.setCompoundDrawables(null, collect, null, null);
                            pl_collect_tips.setCompoundDrawablePadding(DensityUtil.dp2px(getContext(), 5));
                            pl_collect_tips.clearAnimation();
                            pl_collect_tips.setText(R.string.live_collect_tips);
                            // The tip stays fully visible for 500 ms, then fades over 200 ms, and
                            // animatorListener hides it.
                            pl_collect_tips.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ObjectAnimator tipsCloseAnimation = ObjectAnimator.ofFloat(pl_collect_tips_content, "alpha", 1f, 0f);
                                    tipsCloseAnimation.setDuration(200);
                                    tipsCloseAnimation.addListener(animatorListener);
                                    tipsCloseAnimation.start();
                                }
                            }, 500);
                            pl_collect_tips_content.setAlpha(1f);
                            pl_collect_tips_content.setVisibility(VISIBLE);
                        } else {
                            pl_p_controller_collect.setTag("no");
                            mMediaController.pl_controller_collect.setTag("no");
                            pl_p_controller_collect.setImageResource(R.drawable.pl_p_collect_n);
                            mMediaController.pl_controller_collect.setImageResource(R.drawable.pl_collect_n);
                            lua_onFavoriteClick.executeWithoutReturnValue(false);

                            pl_collect_tips.clearAnimation();
                            pl_collect_tips.setCompoundDrawables(null, null, null, null);
                            pl_collect_tips.setText(R.string.live_collect_cancle_tips);
                            pl_collect_tips.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ObjectAnimator tipsCloseAnimation = ObjectAnimator.ofFloat(pl_collect_tips_content, "alpha", 1f, 0f);
                                    tipsCloseAnimation.setDuration(200);
                                    tipsCloseAnimation.addListener(animatorListener);
                                    tipsCloseAnimation.start();
                                }
                            }, 500);
                            pl_collect_tips_content.setAlpha(1f);
                            pl_collect_tips_content.setVisibility(VISIBLE);

                        }
                    }
                    break;

                // Reconnect sets isOpen so bars reopen, clears pending messages and queues one
                // reconnect message; when SystemUtil.getConnectedType returns 0 it asks for
                // confirmation first.
                case R.id.pl_reconnect:
                    if (SystemUtil.getConnectedType(context) == 0) {
                        PopupDialog dialog = new PopupDialog.Builder(context)
                                .setCancelable(true)
                                .setTitle(R.string.live_player_gprs_title)
                                .setMessage(R.string.live_player_gprs_message)
                                .setNegativeButton(R.string.live_player_gprs_cancle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.live_player_gprs_play, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        isOpen = true;
                                        mHandler.removeCallbacksAndMessages(null);
                                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ID_RECONNECTING));
                                    }
                                }).create();
                        TextView text = (TextView) dialog.findViewById(R.id.btn_confirm);
                        text.setTextColor(Color.parseColor("#ff779a"));
                        dialog.show();

                    } else {
                        isOpen = true;
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ID_RECONNECTING));
                    }
                    break;
                case R.id.pl_controller_animation:
                    //点击闪礼
                    managerAnimation();
                    break;

                case R.id.pl_controller_start:
                    if (SystemUtil.getConnectedType(context) == 0) {

                        PopupDialog dialog = new PopupDialog.Builder(context)
                                .setCancelable(true)
                                .setTitle(R.string.live_player_gprs_title)
                                .setMessage(R.string.live_player_gprs_message)
                                .setNegativeButton(R.string.live_player_gprs_cancle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.live_player_gprs_play, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        startPlaybyCenterBtn();
                                    }
                                }).create();
                        TextView text = (TextView) dialog.findViewById(R.id.btn_confirm);
                        text.setTextColor(Color.parseColor("#ff779a"));
                        dialog.show();

                    } else {
                        startPlaybyCenterBtn();

                    }
                    break;
                case R.id.pl_controller_fullscreen:
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                // Tapping the cover in the status-0 layout only tracks a play and shows the
                // dialog; it does not start playback.
                case R.id.pl_controller_show_image:
                    LUA_LivePlayerService.trackPlayCount(trackPlay);
                    LUA_LivePlayerService.trackData(trackingData, eventId, "click_play", "DetailPage");
                    createDialog();
                    break;

                case R.id.pl_changewifi_btn:
                    // Resumes after the network receiver paused playback on a switch to mobile
                    // data, then hides that prompt.
                    setPause(false);
                    mMediaController.setShowWifiChange(false);
                    break;

                default:
                    mMediaController.show();
                    break;
            }
        }
    };

    private void hideSystemUI() {
        setNavigationBarHidden(true);
    }

    /**
     * 设置是否隐藏底部的导航条
     * 注意:android 4.4及以下版本,该方法仅仅只是隐藏导航条
     * android 4.4以上则是全屏
     *
     * @param hidden
     */
    public void setNavigationBarHidden(boolean hidden) {
        // The show branch only clears the hide flag. With HIDE set in current, the XOR clears it
        // and next differs from current|HIDE, so it is applied; with HIDE clear, the XOR sets it,
        // next equals current|HIDE, and nothing is written. On API 19 and later the same test
        // keeps the immersive flag set.
        if (hidden) {
            hideNav();
        } else {
            Window _window = CAPManager.getCurrentActivity().getWindow();
            if (Build.VERSION.SDK_INT < 19 && Build.VERSION.SDK_INT >= 14) {
                final int current = _window.getDecorView().getSystemUiVisibility();
                int next = (current ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                if (next != (current | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) {
                    _window.getDecorView().setSystemUiVisibility(next);
                }
            } else if (Build.VERSION.SDK_INT >= 19) { // 设置导航条显示
                final int current = _window.getDecorView().getSystemUiVisibility();
                int next = (current ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) | View.SYSTEM_UI_FLAG_IMMERSIVE;
                if (next != (current | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE)) {
                    _window.getDecorView().setSystemUiVisibility(next);
                }
            }
        }
    }


    /**
     * 获取底部导航栏是否显示
     *
     * @return Boolean
     */
    public boolean getNavigationBarHidden() {
        // Reads the flag kept by CAPManager; nothing in this class changes that flag.
        return CAPManager.isIsHiddenNav();
    }

    /**
     * 隐藏导航条
     */
    public void hideNav() {
        // Adds the hide-navigation flag, plus immersive on API 19 and later; below API 14 it does
        // nothing.
        Window _window = CAPManager.getCurrentActivity().getWindow();
        if (Build.VERSION.SDK_INT < 19 && Build.VERSION.SDK_INT >= 14) {
            final int current = _window.getDecorView().getSystemUiVisibility();
            _window.getDecorView().setSystemUiVisibility(
                    current | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            // 设置导航条隐藏
            final int current = _window.getDecorView().getSystemUiVisibility();
            _window.getDecorView().setSystemUiVisibility(
                    current | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }


    /**
     * Clears fullscreen, shows the navigation bar and makes the last page container recompute its
     * rect.
     */
    private void showSystemUI() {
        ((Activity) this.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setNavigationBarHidden(false);
        CAPManager.getLastGlobalSandbox().pageContainer.reLoadRect();
    }

    /**
     * Any touch on the container closes the soft keyboard when a view has focus and shows the
     * controller, then falls through to the normal touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //1.0 判断软件盘是否打开
        if (((Activity) context).getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((Activity) context)
                    .getCurrentFocus().getWindowToken(), 0);
        }
        //2.0 show controller
        mMediaController.show();
        return super.onTouchEvent(event);
    }

    /**
     * Tab clicks. Info and chat use fixed indices 0 and 1, which match because chat is always
     * added right after info when shown; resource searches the adapter; vote opens the WebView
     * instead of switching pages.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab_live_info:
                    changeIndicator(0);
                    break;
                case R.id.tab_chat_room:
                    changeIndicator(1);
                    break;

                case R.id.tab_res:
                    if (fragmentResTab != null) {
                        fragmentResTab.setAppSandbox(appSandbox, new ESize(viewpager.getWidth(), viewpager.getHeight()), apiParams.get("resView"));
                    }
                    // The resource tab's index depends on whether chat exists, so it is found by
                    // type.
                    for (int count = 0, len = mAdapter.getCount(); count < len; count++) {
                        if (mAdapter.getItem(count) instanceof FragmentResTab) {
                            changeIndicator(count);
                            break;
                        }
                    }
                    break;
                case R.id.tab_vote:
                    vote();
                    break;
            }
        }
    };


    /**
     * Removes all tab fragments from the fragment manager.
     */
    public void removeAllFragment() {
        // Removes every tab fragment in one transaction; commitAllowingStateLoss lets this run
        // even after the activity has saved its state.
        if (fragmentManager != null) {
            FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            for (Fragment fragment : mTabs) {
                beginTransaction.remove(fragment);
            }
            beginTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean isDestory() {
        return isDestroy;
    }

    /**
     * Returns the real display height in pixels, including any system bars, or 0 if measuring
     * fails. Before API 17 getRealMetrics is reached through reflection.
     */
    private int getHasVirtualKey() {
        int dpi = 0;
        WindowManager windowManager = ((Activity) getContext()).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealMetrics(displayMetrics);
            } else {
                Method mGetRawH = Display.class.getMethod("getRealMetrics", DisplayMetrics.class);
                mGetRawH.invoke(display, displayMetrics);
            }

            dpi = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return dpi;
    }


    /**
     * Registers the connectivity receiver at most once; onDestroy unregisters it and clears the
     * field.
     */
    public void initNetWorkListener() {
        if (netWorkStateReceiver == null) {
            netWorkStateReceiver = new NetWorkStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(netWorkStateReceiver, filter);
        }
    }

    /**
     * Returns the last page sandbox of this app, falling back to the last page of the current app
     * in the last global sandbox, or null when both lists are empty.
     */
    public PageSandbox getTopPageSandbox() {
        List<PageSandbox> pageSandboxs = appSandbox.getPageSandboxs();
        if (pageSandboxs != null && pageSandboxs.size() >= 1) {
            return pageSandboxs.get(pageSandboxs.size() - 1);
        }
        List<PageSandbox> lastPageSandboxs = CAPManager.getLastGlobalSandbox()
                .getAppSandbox(CAPManager.getLastGlobalSandbox().pageContainer.getModelManager().currentApp().getId())
                .getPageSandboxs();
        if (lastPageSandboxs != null && lastPageSandboxs.size() >= 1) {
            return lastPageSandboxs.get(lastPageSandboxs.size() - 1);
        }
        return null;
    }


    /**
     * Opaque values from params passed to every trackData and trackPlayCount call.
     */
    public Object trackingData;
    public Object trackPlay;

    /**
     * Pauses playback and shows the Wi-Fi change prompt when Wi-Fi is disconnected while mobile
     * data is connected, but only after the user has started playback.
     */
    public class NetWorkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo moblieNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // switched from wifi to mobile data while playing
            if (info != null && moblieNetInfo != null && !info.isConnected() && moblieNetInfo.isConnected()) {
                if (clickPlay) {
                    setPause(true);
                    mMediaController.setShowWifiChange(true);
                }
            }
        }
    }


    @Override
    public void pushFrameWidget(String appid, String pageId) {
        // Shows a framework page over the activity in a FrameWidget sized to the app window. It
        // replaces any page shown earlier, routes activity lifecycle to activityListener and
        // detaches the orientation listener until popFrameWidget.
        ViewGroup decorView = (ViewGroup) RuntimeContext.getCurrentActivity().getWindow().getDecorView();
        FrameModel frameModel = new FrameModel();
        frameModel.appId = appid;
        frameModel.pageId = pageId;
        frameWidget = new FrameWidget(frameModel, getTopPageSandbox());
        ESize refSize = frameWidget.getPageSandbox().getAppSandbox().scale.getRefSize(appSandbox.getGlobalSandbox().pageContainer.getPageContainerSize().getSize());
        ERect rect = frameWidget.measureRect(refSize);
        // The measured size is kept but the origin is reset, so the frame is drawn from the top
        // left corner of the decor view.
        rect = new ERect(0, 0, rect.width, rect.height);
        frameWidget.setCurrentRect(rect);
        frameWidget.createView();
        frameWidget.reloadRect();

        if (pushFrameView != null) {
            decorView.removeView(pushFrameView);
        }
        pushFrameView = frameWidget.innerView();
        ESize size = appSandbox.getGlobalSandbox().deviceService.getAppWindowSize();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) (size.width), (int) (size.height));
        decorView.addView(pushFrameView, layoutParams);
        // Unregistering first keeps activityListener registered only once when frames are pushed
        // repeatedly.
        ActivityLifeManager.unRegisterActivityLife(activityListener);
        ActivityLifeManager.registerActivityLife(activityListener);
        // Sensor rotation is turned off while the frame is on top; popFrameWidget restores this
        // container as listener.
        orientationDetector.setOrientationChangeListener(null);
    }


    @Override
    public void popFrameWidget() {
        // Reverses pushFrameWidget: stops forwarding lifecycle, removes the frame view, destroys
        // the widget and reattaches the orientation listener.
        ViewGroup decorView = (ViewGroup) RuntimeContext.getCurrentActivity().getWindow().getDecorView();
        ActivityLifeManager.unRegisterActivityLife(activityListener);
        if (pushFrameView != null) {
            decorView.removeView(pushFrameView);
        }
        if (frameWidget != null) {
            frameWidget.onDestroy();
        }
        pushFrameView = null;
        frameWidget = null;
        orientationDetector.setOrientationChangeListener(this);
    }

    FrameWidget frameWidget;
    public View pushFrameView;

    /**
     * Lifecycle listener that is active while a frame widget is shown; only onDestroy acts, and it
     * handles back navigation for the frame.
     */
    public ActivityListener activityListener = new ActivityListener() {
        @Override
        public void onResume() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public boolean onDestroy() {

            if (frameWidget != null) {
                ApplicationModelManager modelManager = frameWidget.getPageController().getModelManager();
                // When the top app model has more than one page, back navigates inside the frame
                // and returns true, even if that step throws.
                if (modelManager != null && modelManager.appModels().size() >= 1 && modelManager.appModels().peek().getPageModels().size() > 1) {
                    try {
                        ApplicationModel model = modelManager.currentApp();
                        if (model != null && model.getPageModels().size() != 0) {
                            PageModel pageModel = model.getPageModels().peek();
                            // The page fragment is looked up by its model's string form as the
                            // fragment tag.
                            SubNormalFragment subNormalFragment = (SubNormalFragment) (fragmentManager.findFragmentByTag(pageModel.toString()));
                            if (subNormalFragment != null) {
                                subNormalFragment.getPagePanel().onNavBack();
                            }
                        } else {
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }

            // With no page history left, the frame itself is removed and false is returned.
            if (pushFrameView != null && mVideoView != null) {
                popFrameWidget();
            }
            return false;
        }
    };
}
