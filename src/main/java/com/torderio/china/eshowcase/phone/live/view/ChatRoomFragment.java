/*
 * Shows and drives the chat room of a live event: getInstance stores the router params, a
 * container type and a shared root view, and onCreateView inflates the layout once and runs init,
 * which reads the room and event ids, binds the list and refresh views, sets up the shared
 * MKIMClient singleton and connects. When the connection succeeds the newest ten messages are
 * fetched, incoming text messages pass through mHandler into the MessageAdapter, and
 * pull-to-refresh pages older history in by offset. While the fragment is started, messageCount
 * re-queries the comment count every ten seconds. The input bar, flower button and input box
 * belong to the host and arrive through setBaseView, which has to run before the view is created,
 * as must setVideoStatus. The flower animation runs only while both isAnimationOpen and
 * isVisibleToUser are true.
 */
package com.torderio.china.eshowcase.phone.live.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.luajava.LuaFunction;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.ChatRoomMessageCountListener;
import com.torderio.china.eshowcase.phone.live.FlowAnimationUtils;
import com.torderio.china.eshowcase.phone.live.InputUtils;
import com.torderio.china.eshowcase.phone.live.MessageAdapter;
import com.torderio.china.eshowcase.phone.live.Utils;
import com.torderio.china.eshowcase.phone.live.VideoViewFragmentListener;
import com.torderio.china.eshowcase.phone.live.utils.EditWithMaxNumber;
import com.torderio.china.eshowcase.phone.live.utils.PopwindowCtrl;
import com.torderio.china.eshowcase.phone.live.utils.SoftKeyBoardListener;
import com.torderio.china.eshowcase.phone.live.utils.SystemUtil;
import com.torderio.china.eshowcase.phone.live.utils.ToastUtils;
import com.torderio.china.eshowcase.phone.live.widget.flowanimation.FlowerAnimation;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mk.mkimlibrary.MKIMClient;
import mk.mkimlibrary.entity.MKIMMessage;
import mk.mkimlibrary.protocol.MessageType;

import okhttp3.Response;

/**
 * Live Activity view for Chat Room
 */
public class ChatRoomFragment extends Fragment implements MKIMClient.ReceiveMessageListener, MKIMClient.ConnectCallback {

    /**
     * Starts empty and is handed to the adapter in initMessages as its initial content.
     */
    private List<MKIMMessage> messages = new ArrayList<MKIMMessage>();
    private Context mContext;

    private ListView mListView;

    private MessageAdapter adapter;
    /**
     * Filled from the nested params map; every connect, history, count and send call is keyed by
     * it.
     */
    private String roomId = "";
    private View view;
    private int offset = 0;

    //路由传递过来的参数
    private Map params;

    /**
     * Set by setUserVisibleHint and checked by startAnimation together with isAnimationOpen.
     */
    private boolean isVisibleToUser = false;

    private Button btn_complete;

    private EditText edt_input;

    //重连次数
    private int reConnectTimes = -1;
    //屏幕类型：横屏 或 竖屏
    private byte videoContainerType = 1;
    //竖屏的根View，横屏的根View是竖屏的子View
    private ViewGroup rootView;
    //客户端根据动画的开关值，决定是否显示动画（PS：还需结合页面是否可见（isVisibleToUser），故只有此两值同时为true时才显示动画）
    private boolean isAnimationOpen = true;
    //直播状态
    private double statusDouble;
    //动画效果
    public FlowerAnimation flowerAnimation;

    /**
     * 统计用
     */
    private String eventId = "";
    /**
     * Its layout params are cast to LinearLayout.LayoutParams, so its parent has to be a
     * LinearLayout.
     */
    private View mMessageListLay; // 消息列表的父布局
    private Button msg_button;
    private LinearLayout ll_send_bottom, ll_send_flower;
    /**
     * The landscape layout comes from setRefreshLanspace and may stay null, which is why each
     * place that stops refreshing checks it first.
     */
    private SwipeRefreshLayout swipeRefresh, swipeRefreshLayout_emptyView, swipeRefreshLadspace;
    /**
     * Supplies btn_complete and edt_input once initBtnCickView runs; it is null until setBaseView
     * is called.
     */
    private EditWithMaxNumber edt_input_up;
    private ChatRoomMessageCountListener mMessageCountListener;
    private String env;

    /**
     * Taken from the "trackingData" entry of params; trackData calls it only when it is a
     * LuaFunction.
     */
    public Object trackingData;
    private VideoViewFragmentListener videoViewFragmentListener;
    /**
     * Read from the sandbox "$profile" entry by initDanMakuk and again by every connectIM;
     * sendMessage takes displayName and contactId from it.
     */
    HashMap<String, Object> profile;

    /**
     * 创建聊天室Fragment
     *
     * @param params
     * @param videoContainerType       横屏或竖屏
     * @param getContainerVideoRootView Activity的根控件–其中有一部分对象是为了跟竖屏共用同一份控件
     * @return
     */
    public static ChatRoomFragment getInstance(Map params, byte videoContainerType, ViewGroup getContainerVideoRootView) {
        // The fields are set on the instance, not put into the Bundle, so a fragment rebuilt from
        // its arguments alone has params null and init then does nothing.
        ChatRoomFragment f = new ChatRoomFragment();
        Bundle args = new Bundle();
        f.params = params;
        f.rootView = getContainerVideoRootView;
        f.videoContainerType = videoContainerType;
        f.setArguments(args);
        // params must be non-null here; a null map throws before the fragment is returned.
        f.trackingData = params.get("trackingData");
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared again in onDestroy, which also ends the count polling through the null check in
        // queryMessageCount.
        mContext = getActivity();
        // The inflated view is kept in a field and returned again on later calls, so init and the
        // IM connection run only for the first inflate.
        if (view == null) {
            view = inflater.inflate(R.layout.fra_live_chat_room, null);
            offset = 0;
            init(savedInstanceState);
        } else if (params != null) {
            // The kept view returns (the pager adds the fragment again), so the connect callback
            // cleared in onDestroy is set again.
            MKIMClient.getInstance().setConnectCallback(this);
        }
        return view;
    }

    /**
     * Fragment选中状态改变
     *
     * @param isVisibleToUser 是否选中
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Becoming visible may start the flower animation; becoming hidden only clears the flag,
        // and a running animation is not stopped here.
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        startAnimation();
    }


    /**
     * Order matters: getParamsInContent fills roomId before initBaseView reaches connectIM;
     * initBaseView also calls initInputCommentEdtView while btn_complete is still null, so the
     * send listener is attached by the later call inside initBtnCickView.
     */
    private void init(Bundle savedInstanceState) {
        if (params == null) {
            return;
        }
        getParamsInContent(savedInstanceState);
        initBaseView();
        initDanMakuk();
        initSoftView();
        initBtnCickView();
        initRootViewByContainerType();
    }

    private void initBtnCickView() {
        if (null != edt_input_up) {
            // The complete button and edit field both live inside the host's EditWithMaxNumber, so
            // nothing can be sent until setBaseView has supplied it.
            btn_complete = edt_input_up.getCompelteTextView();
            edt_input = edt_input_up.getInputEdit();
            initInputCommentEdtView();
        }

    }

    private void initSoftView() {
        // The cast requires the fragment's context to be an Activity; a listener is registered
        // each time init runs.
        SoftKeyBoardListener.setListener((Activity) mContext, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                // While the keyboard is up the flower animation stops and the input box is lifted
                // by the keyboard height through its bottom margin.
                if (rootView == null || edt_input_up == null) {
                    return;
                }
                if (flowerAnimation != null) {
                    flowerAnimation.stopAnimation();
                }
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) edt_input_up.getLayoutParams();
                layoutParams.bottomMargin = height;
                edt_input_up.setLayoutParams(layoutParams);
            }

            @Override
            public void keyBoardHide(int height) {
                // Undoes keyBoardShow: the bottom bar returns, the input box hides and its margin
                // goes back to zero.
                if (rootView == null) {
                    return;
                }
                try {
                    // getResources below throws when the fragment is detached, so a hide event
                    // after detaching returns here.
                    if (!isAdded()) {
                        return;
                    }
                    View v = edt_input_up;
                    if (null != ll_send_bottom && null != edt_input_up) {
                        ll_send_bottom.setVisibility(View.VISIBLE);
                        edt_input_up.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        //竖屏时才重新启动动画
                        try {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                startAnimation();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                        layoutParams.bottomMargin = 0;
                        v.setLayoutParams(layoutParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 设置控件的显示
     */
    private void initRootViewByContainerType() {
        // Status 0.0 (the default until setVideoStatus is called) turns animation off and hides
        // the flower button; 1.0 shows it and creates the animation view when it may run; any
        // other status leaves both untouched.
        if (1 ==
                videoContainerType) {
            ll_send_bottom.setVisibility(View.VISIBLE);
            if (statusDouble == 0.0) {
                this.isAnimationOpen = false;
                ll_send_flower.setVisibility(View.GONE);
                if (flowerAnimation != null) {
                    flowerAnimation.stopAnimation();
                }
            } else if (statusDouble == 1.0) {
                ll_send_flower.setVisibility(View.VISIBLE);
                if (null != rootView) {
                    if (isAnimationOpen && this.isVisibleToUser) {
                        // The view is only created here; startAnimation starts it once the
                        // fragment is visible.
                        flowerAnimation = FlowAnimationUtils.initFlowerAnimationView(mContext, rootView, 20, 60);
                    } else {
                        if (flowerAnimation != null) {
                            flowerAnimation.stopAnimation();
                        }
                    }
                }
            }
        } else if (2 == videoContainerType) {
            // Container type 2 never animates; its flower clicks only show a toast.
            this.isAnimationOpen = false;
        }
    }

    private void setBottomMarginZero() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMessageListLay.getLayoutParams();
        params.bottomMargin = 0;
        mMessageListLay.setLayoutParams(params);
    }

    /**
     * 执行鲜花动画
     */
    public void startAnimation() {
        // Returns early unless both flags are true, e.g. after type 2 or status 0.0 set
        // isAnimationOpen to false.
        if (!isAnimationOpen || !this.isVisibleToUser) {
            return;
        }

        // The first call creates the animation with the same 20 and 60 arguments as
        // initRootViewByContainerType; later calls restart it only when it has stopped.
        if (flowerAnimation == null) {
            flowerAnimation = FlowAnimationUtils.initFlowerAnimationView(mContext, rootView, 20, 60);
            flowerAnimation.startAnimation(ll_send_flower);
        } else if (!flowerAnimation.isAnimationRunning()) {
            flowerAnimation.startAnimation(ll_send_flower);
        }
    }

    private void getParamsInContent(Bundle savedInstanceState) {
        if (null != params) {
            // Room data sits one level down, under the "params" key of the router map; a missing
            // "roomId" leaves roomId null rather than empty.
            Map<String, Object> params2 = (Map<String, Object>) params.get("params");
            if (params2 != null) {
                roomId = (String) params2.get("roomId");
                // The id arrives as a Double (numbers from the script layer are doubles) and is
                // cut to a whole number so the event id reads like 1234 rather than 1234.0. A
                // missing id leaves the event id empty.
                if (params2.get("id") != null) {
                    eventId = "" + (long) ((Double) params2.get("id")).doubleValue();
                }

            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("roomId", roomId);
        outState.putString("eventId", eventId);

    }

    /**
     * 初始化基本View
     */
    private void initBaseView() {
        // Requires view to be inflated; resetting reConnectTimes to -1 makes the first connect in
        // initMessages pass attempt number 0.
        mListView = (ListView) view.findViewById(R.id.message_list);
        mMessageListLay = view.findViewById(R.id.message_list_lay);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout_emptyView = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_emptyView);
        reConnectTimes = -1;
        initMessages();
        initSendFlowerView();
        initInputCommentEdtView();
        initRefreshListener();
    }

    /**
     * The controls are owned by the host activity so both orientations can share them; only
     * msg_button gets its listener here.
     */
    public void setBaseView(Button msg_button, LinearLayout llsendbottom, LinearLayout llsendFlower,
                            EditWithMaxNumber edt) {
        this.msg_button = msg_button;
        ll_send_bottom = llsendbottom;
        ll_send_flower = llsendFlower;
        edt_input_up = edt;
        initInputClickView();
    }

    private void initInputClickView() {
        if (null != msg_button) {
            msg_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Swaps the bottom bar for the input box, focuses it and opens the keyboard;
                    // keyBoardHide later swaps them back.
                    ll_send_bottom.setVisibility(View.GONE);
                    edt_input_up.setVisibility(View.VISIBLE);
                    edt_input.requestFocus();
                    PopwindowCtrl.showKeyBord((Activity) mContext, edt_input);
                }
            });
        }
    }

    /**
     * 初始化发送鲜花View
     */
    private void initSendFlowerView() {
        if (null != ll_send_flower) {
            ll_send_flower.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (2 ==
                            videoContainerType) {
                        ToastUtils.showToast(mContext, new String[]{mContext.getResources().getString(R.string
                                .message_live_complete_flower)});
                        return;
                    }
                    // Each accepted click adds one flower and reports a "send_flower" event for
                    // the current eventId; clicks while animation is off do nothing.
                    if (null != flowerAnimation && isAnimationOpen) {
                        flowerAnimation.addFlowerClick();
                        trackData(trackingData, new Object[]{eventId, "send_flower", "DetailPage"});
                    }
                }
            });

        }
    }


    /**
     * Only stores the flag; it takes effect at the next startAnimation call, and
     * initRootViewByContainerType may overwrite it with false.
     */
    public void setAnimationOpen(boolean isAnimationOpen) {
        this.isAnimationOpen = isAnimationOpen;
    }

    /**
     * 聊天时是否显示点赞动画
     */
    public boolean getAnimationisOpen() {
        return this.isAnimationOpen;
    }


    /**
     * 初始化消息，该方法只执行一次
     */
    private void initMessages() {
        // The "server" entry of the sandbox env map picks which broker, socket and live-event URLs
        // SystemUtil returns; env stays null when the map is missing.
        final EOSMap envMap = (EOSMap) GlobalSandbox.sandbox().get("env");
        if (null != envMap) {
            env = (String) envMap.get("server");
        }
        // The client is a process-wide singleton, so init is called before connect on every first
        // inflate.
        MKIMClient.getInstance().init(mContext, SystemUtil.getBrokerUrl(mContext, env), SystemUtil.getSocketUrl
                (mContext, env));
        connectIM();
        //初始化ListView
        adapter = new MessageAdapter(mContext);
        adapter.setMessages(messages);
        mListView.setAdapter(adapter);
        // The empty view is itself a refresh layout, so pull-to-refresh still loads history while
        // the list has no rows.
        mListView.setEmptyView(swipeRefreshLayout_emptyView);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Drops any queued poll before querying now, so at most one count query is pending; the
        // result callback schedules the next one.
        if (messageCount != null) {
            messageCount.removeMessages(0);
        }
        queryMessageCount();
    }


    /**
     * Connects only when a network is available; without one there is no attempt and nothing here
     * retries later.
     */
    private void connectIM() {
        GlobalSandbox sandbox = GlobalSandbox.sandbox();
        profile = (HashMap<String, Object>) sandbox.get("$profile");

        //有网络连接时才连接
        if (Utils.isNetworkAvailable(sandbox.getContext())) {
            String accessToken = (String) sandbox.get("ACCESS_TOKEN");
            MKIMClient.getInstance().setReceiveMessageListener(this);
            MKIMClient.getInstance().setConnectCallback(this);
            // The pre-increment makes attempts count 0, 1, 2 and so on; each timeout retry and
            // each reConnect call passes one more.
            MKIMClient.getInstance().connect(accessToken, SystemUtil.getDeviceId(mContext), roomId, ++reConnectTimes);
        }

    }

    // 获取多少人评论
    private void queryMessageCount() {

        // mContext is null after onDestroy, so a poll that fires then stops the chain here.
        if (null == mContext) return;
        GlobalSandbox sandbox = GlobalSandbox.sandbox();
        try {
            String accessToken = (String) sandbox.get("ACCESS_TOKEN");
            MKIMClient.getInstance().requestChatRoomMessageCount(SystemUtil.getLiveEventUrl(mContext, env), roomId, accessToken,
                    new MKIMClient.MessageCountCallback() {
                        @Override
                        public void result(int count) {
                            //总人数
                            if (null != mMessageCountListener) {
                                // Polling continues only while a count listener is set: without
                                // one, the query runs once per onStart and is not rescheduled.
                                mMessageCountListener.totalCount(count);
                                messageCount.removeMessages(0);
                                // Re-queries after 10000 ms, i.e. every ten seconds while started.
                                messageCount.sendEmptyMessageDelayed(0, 10000);
                            }
                        }
                    });
        } catch (Throwable e) {
            // A failure throwing here schedules no further poll until the next onStart.
            e.printStackTrace();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Stops the ten-second polling while the fragment is not visible; onStart restarts it.
        if (messageCount != null) {
            messageCount.removeMessages(0);
        }
    }

    /**
     * 点击完成评论输入
     */
    private void initInputCommentEdtView() {
        // On the first call btn_complete is still null and this does nothing; the call from
        // initBtnCickView attaches the listener.
        if (null != btn_complete) {
            btn_complete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String message = edt_input.getText().toString();
                    // Invalid input stops here, so nothing is sent and the input text stays.
                    if (!InputUtils.isMessageInputLegal(mContext, message)) {
                        return;
                    }
                    sendMessage(message);
                }
            });
        }


    }

    /**
     * Only its refreshing spinner is stopped by loadHistoryAsc; no refresh listener is attached to
     * it here.
     */
    public void setRefreshLanspace(SwipeRefreshLayout refreshLanspace) {
        this.swipeRefreshLadspace = refreshLanspace;

    }

    // Load more history
    public void loadHistoryAsc() {
        GlobalSandbox sandbox = GlobalSandbox.sandbox();
        String accessToken = (String) sandbox.get("ACCESS_TOKEN");
        // An adapter offset of 1 or less means no older messages exist, so the spinners stop; the
        // "no more" toast shows only if some rows are already listed.
        if (adapter.getOffSet() <= 1) { // 没有内容不用加载了
            if (adapter.getCount() != 0) {
                ToastUtils.showToast(mContext, new String[]{mContext.getResources().getString(R.string.message_no_more)});
            }
            swipeRefresh.setRefreshing(false);
            swipeRefreshLayout_emptyView.setRefreshing(false);
            if (swipeRefreshLadspace != null) swipeRefreshLadspace.setRefreshing(false);
            return;
        }
        // Asks for up to ten messages counted from just below the oldest shown offset, e.g. an
        // adapter offset of 25 starts the request at 24.
        MKIMClient.getInstance().fetchHistoryDesc(roomId, adapter.getOffSet() - 1, 10
                , accessToken, new MKIMClient.FetchHistoryCallback() {
                    @Override
                    public void result(final List<MKIMMessage> messages) {
                        // The callback thread is not assumed; adapter and views are touched only
                        // inside runOnUiThread.
                        RuntimeContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (messages != null && messages.size() > 0) {
                                    final List<MKIMMessage> messageList = new ArrayList<MKIMMessage>();
                                    // The batch is reversed before insertTop so it is inserted in
                                    // the opposite order from the one fetchHistoryDesc returned.
                                    for (int i = messages.size() - 1; i >= 0; i--) {
                                        messageList.add(messages.get(i));
                                    }
                                    adapter.insertTop(messageList);
                                    swipeRefresh.setRefreshing(false);
                                    /**
                                     * 更新竖屏中的评论区数据
                                     */
                                    if (null != videoViewFragmentListener) {
                                        // The other orientation's comment list receives the same
                                        // reversed batch so both lists stay in step.
                                        videoViewFragmentListener.refreshList(messageList);
                                    }
                                } else {
                                    if (adapter != null && adapter.getCount() != 0) {
                                        ToastUtils.showToast(mContext, new String[]{mContext.getResources().getString(R.string.message_no_more)});
                                    }
                                }
                                // Spinners stop on every result, including empty or null lists.
                                swipeRefresh.setRefreshing(false);
                                swipeRefreshLayout_emptyView.setRefreshing(false);
                                if (swipeRefreshLadspace != null) swipeRefreshLadspace.setRefreshing(false);
                            }
                        });
                    }
                });
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; message 0 triggers one count
     * query.
     */
    Handler messageCount = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) queryMessageCount();
            return false;
        }
    });


    private void sendMessage(String message) {
        GlobalSandbox sandbox = GlobalSandbox.sandbox();
        final String accessToken = (String) sandbox.get("ACCESS_TOKEN");
        // Empty text is dropped after the access token is read but before any tracking or network
        // call.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        String displayName = "";
        final String finalDisplayName;
        // Without a profile the message is sent with an empty display name.
        if (profile != null) {
            displayName = (String) profile.get("displayName");
        }
        finalDisplayName = displayName;

        // The comment is tracked before sending, so failed sends are counted as well.
        trackData(trackingData, new Object[]{eventId, "send_comment", "DetailPage"});
        MKIMClient.getInstance().sendMessage(finalDisplayName,
                1, "", SystemUtil.getDeviceId(mContext), roomId, message,
                accessToken, new MKIMClient.SendMessageCallback() {
                    @Override
                    public void success(final int messageId) {
                        RuntimeContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PopwindowCtrl.hideKeyBord((Activity) mContext);
                                // The sent message is added locally from the server's messageId,
                                // which becomes its offset, with the current time as its
                                // timestamp.
                                final MKIMMessage msg = new MKIMMessage();
                                msg.setOffset(messageId);
                                msg.setBody(message);
                                msg.setExtra("{\"name\":\"" + finalDisplayName + "\"}");
                                msg.setTimestamp(System.currentTimeMillis());
                                // The contact id is stored as a number in the profile, so it is
                                // parsed as a double and cut to a whole number, e.g. 5.0E7 becomes
                                // "50000000". It is set only when the profile has a contactId.
                                if (profile != null && profile.get("contactId") != null) {
                                    msg.setSender_id(((long) Double.parseDouble(profile.get("contactId") + "")) + "");
                                }
                                adapter.append(msg);
                                mListView.smoothScrollToPosition(adapter.getCount() - 1);
                                // The input is cleared only on success, so text from a failed send
                                // stays for another try.
                                edt_input.setText("");//设置输入框为空

                                if (null != videoViewFragmentListener) {
                                    videoViewFragmentListener.appendMsg(msg);
                                }
                            }
                        });
                    }

                    @Override
                    public void fail(final Response response) {
                        // A 403 response shows the blacklist toast; other failures are not shown
                        // to the user.
                        if (response != null && response.code() == 403) {
                            ToastUtils.showLongToast(mContext, new String[]{getResources().getString
                                    (R.string.message_user_blacklist)});
                        }
                    }
                });
    }

    private void initDanMakuk() {
        // Loads the profile during init so sendMessage has it even when connectIM skipped
        // connecting for lack of a network.
        profile = (HashMap<String, Object>) GlobalSandbox.sandbox().get("$profile");

    }

    private void initRefreshListener() {

        //下拉刷新加载更多的监听器
        swipeRefresh.setColorSchemeResources(R.color.swipe_1, R.color.swipe_2);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHistoryAsc();
            }
        });

        swipeRefreshLayout_emptyView.setColorSchemeResources(R.color.swipe_1, R.color.swipe_2);
        swipeRefreshLayout_emptyView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHistoryAsc();
            }
        });
    }
    /**
     * The listener mirrors appended and loaded messages into the other orientation's list.
     */
    public void setVideoFragmentListener(VideoViewFragmentListener videoViewFragmentListener) {
        this.videoViewFragmentListener = videoViewFragmentListener;
    }

    /**
     * Without this listener the comment count is never reported and the ten-second polling does
     * not continue.
     */
    public void setMessageCountListener(ChatRoomMessageCountListener messageCountListener) {this.mMessageCountListener = messageCountListener;}


    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Case 0 appends the message and then queues case 1, so the list jumps to the last row
            // only after the append has been handled in an earlier pass.
            switch (msg.what) {
                case 0:
                    MKIMMessage in = (MKIMMessage) msg.obj;
                    adapter.append(in);
                    mHandler.sendEmptyMessage(1);
                    break;
                case 1:
                    mListView.setSelection(adapter.getCount() - 1);
                    break;
            }

            return false;
        }
    });
    @Override
    public void message(final MKIMMessage message) {
        if (message != null && message.getType() == MessageType.TYPE_CHAT_TEXT) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = message;
            // The adapter is changed through mHandler, while the other orientation's listener is
            // called directly on the receiving thread.
            mHandler.sendMessage(msg);
            if (null != videoViewFragmentListener) {
                videoViewFragmentListener.appendMsg(message);
            }
        }

    }

    /**
     * 设置直播状态
     */
    public void setVideoStatus(double status) {
        // Read only by initRootViewByContainerType, so it must be set before the view is created
        // to have any effect.
        statusDouble = status;
    }

    @Override
    public void success() {
        int offset = 0;
        GlobalSandbox sandbox = GlobalSandbox.sandbox();
        String accessToken = (String) sandbox.get("ACCESS_TOKEN");
        // First get ten history message
        MKIMClient.getInstance().fetchHistoryDesc(roomId, offset, 10, accessToken, new
                MKIMClient.FetchHistoryCallback() {
                    @Override
                    public void result(final List<MKIMMessage> messages) {
                        RuntimeContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (messages != null && messages.size() > 0) {
                                    final List<MKIMMessage> messageList = new ArrayList<MKIMMessage>();
                                    // After a reconnect the rows shown stay: only the messages newer
                                    // than the last of them are added, below it.
                                    int newest = adapter.getCount() == 0 ? 0 : ((MKIMMessage) adapter.getItem(adapter.getCount() - 1)).getOffset();
                                    for (int i = messages.size() - 1; i >= 0; i--) {
                                        if (messages.get(i).getOffset() > newest) messageList.add(messages.get(i));
                                    }
                                    adapter.appendList(messageList);
                                    swipeRefresh.setRefreshing(false);
                                    // Jumps to the newest row after the batch is appended.
                                    mListView.setSelection(adapter.getCount() - 1);
                                    if (null != videoViewFragmentListener) {
                                        for (MKIMMessage message : messageList) videoViewFragmentListener.appendMsg(message);
                                    }
                                }
                            }
                        });
                    }
                });

    }

    @Override
    public void fail(Exception e) {
        // Only a socket timeout triggers another connect; any other failure ends the attempts.
        if (e != null && e instanceof SocketTimeoutException) {
            connectIM();
        }
    }

    @Override
    public void reConnect() {
        // Called by the client when it asks for a reconnect; the attempt counter goes up as for a
        // timeout retry.
        connectIM();
    }

    public void setConnectCallBackNUll() {
        try {
            // Only the connect callback is cleared; the receive listener set in connectIM stays
            // registered with the singleton.
            MKIMClient.getInstance().setConnectCallback(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // The inflated view stays in the field, so onCreateView can return it again later.
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connect callback is cleared with the fragment so later reconnects from the shared client
        // no longer call into this fragment.
        setConnectCallBackNUll();
        mContext = null;
    }

    public static void trackData(Object trackingData, Object... params) {
        // Anything other than a LuaFunction, including null, is ignored; params go to the Lua
        // function as its arguments, such as eventId, an event name and a page name.
        if (trackingData != null && trackingData instanceof LuaFunction) {
            LuaFunction trackDataFunc = (LuaFunction) trackingData;
            trackDataFunc.executeWithoutReturnValue(params);
        }
    }

    int index = 0;
    private Runnable scroll = new Runnable() {
        @Override
        public void run() {
            scrolling = false;
            mListView.smoothScrollToPosition(adapter.getCount() - 1);
        }
    };

    boolean scrolling = false;

    /**
     * Lets the host cancel a pending count poll; the next onStart begins polling again.
     */
    public void cancelHandler() {
        if (messageCount != null) {
            messageCount.removeMessages(0);
        }
    }
}
