/*
 * Connects an Android app to a chat-room service and offers HTTP calls for publishing messages,
 * fetching history and reading a room's message count. It first fetches a broker token over HTTP,
 * then binds MKIMService with that token and exchanges Messenger messages with it. init must run
 * first: it sets the shared base URL, the service's TCP address, the OkHttp client and the
 * main-looper handler that every later path uses. connect waits a delay and then calls
 * requestToken; a successful token reply calls startService, whose binding sends CHAT_ROOM_CONNECT
 * to the service. The service's replies arrive in the handler, which updates the connecting flag
 * and forwards them to ConnectCallback or ReceiveMessageListener.
 */
package mk.mkimlibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mk.mkimlibrary.connect.MKIMService;
import mk.mkimlibrary.entity.IMMessageHistoryResponse;
import mk.mkimlibrary.entity.MKIMMessage;
import mk.mkimlibrary.model.SendMessageRequest;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mk static library (connect and send message)
 */
public class MKIMClient {

    public static final String TAG = "MKIMClient";
    /**
     * Media type used for every JSON POST body built in this class.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static, so the value set by init is shared by every caller; sendMessage and fetchHistory
     * report failure instead of sending when it is empty.
     */
    private static String URL = null;
    private Context context;
    /**
     * Built in init; the request methods dereference it, so init must run before any of them.
     */
    OkHttpClient okHttpClient = null;
    private String brokerToken;
    private ReceiveMessageListener receiveMessageListener;
    /**
     * new Handler() binds to the Looper of the thread that creates the instance; it is used only
     * to delay the token request in connect.
     */
    private Handler getTokenHandler = new Handler();
    /**
     * Created in init on the main looper and wrapped by activityMessenger, so the service's
     * replies are handled on the UI thread.
     */
    private Handler handler;
    private ConnectCallback connectCallback;
    private ServiceConnection connection;
    private Messenger activityMessenger;
    private Messenger serviceMessenger;
    /**
     * True once the service confirms CHAT_ROOM_CONNECT; close and the token-invalid, close and
     * reconnect replies clear it. isConnecting covers the earlier window while a token request is
     * pending, and connect refuses to start while either flag is set.
     */
    private boolean connecting = false;
    boolean isConnecting;
    /**
     * Shared instance returned by getInstance.
     */
    private static MKIMClient mkimClient;

    public void init(Context context, String url, String tcpUrl) {

        URL = url;
        MKIMService.TCP_URL = tcpUrl;
        this.context = context;

        //okhttp3 init
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(new UserAgentInterceptor())
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        // Uses the main looper, so listener and callback methods called from here run on the UI
        // thread.
        handler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                switch (message.what) {
                    case Constant.CHAT_ROOM_MESSAGE:

                        // For this message type the service is expected to put an MKIMMessage in
                        // obj; any other object would fail this cast.
                        MKIMMessage IMRoomTestMessage = (MKIMMessage) message.obj;
                        if (receiveMessageListener != null)
                            receiveMessageListener.message(IMRoomTestMessage);
                        break;

                    // An invalid token is passed to the callback as a SocketTimeoutException, and
                    // connecting is cleared so a later connect call is not rejected.
                    case Constant.CHAT_ROOM_TOKEN_INVALID:
                        if (connectCallback != null)
                            connectCallback.fail(new SocketTimeoutException());
                        connecting = false;
                        break;

                    case Constant.CHAT_ROOM_CLOSE:
                        connecting = false;
                        break;

                    case Constant.CHAT_ROOM_RECONNECT:

                        // Cleared before reConnect is called, so the callback can call connect
                        // straight away without the guard at the start of connect rejecting it.
                        connecting = false;

                        if (connectCallback != null) {
                            connectCallback.reConnect();
                        }
                        break;

                    case Constant.CHAT_ROOM_CONNECT:
                        if (connectCallback != null)
                            connectCallback.success();

                        // From here on, connect and startService return early until close or a
                        // failure reply clears the flag.
                        connecting = true;
                        break;
                }
            }

        };
    }

    /**
     * 检查网络是否可用
     *
     * @param context
     * @return
     */

    public static boolean isNetworkAvailable(Context context) {
        // Returns true only when there is an active network that is connected or connecting, and
        // false when there is no active network at all.
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        if (networkInfo != null
                && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * if connect time > 9 times，stop connect.
     *
     * @param brokerToken
     * @param deviceId
     * @param roomId
     * @param connectTime
     */
    public void connect(final String brokerToken, final String deviceId, final String roomId, final int connectTime) {

        // Rejects the call while a token request is pending or waiting (isConnecting) or while a
        // session is live (connecting).
        if (isConnecting || connecting)
            return;

        int time = connectTime;

        // connectTime is the attempt index, and the delay grows with it: 0 runs at once, 3 waits
        // 3*10*1000 = 30000 ms, and 10 or more is ignored. This allows attempts 0 to 9, with a
        // longest delay of 90 s.
        if (time >= 10)
            return;

        // Set before posting, so repeated calls during the delay return early; it is cleared only
        // in requestToken's HTTP callbacks.
        isConnecting = true;

        getTokenHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // URL is read when the Runnable runs, not when connect is called.
                requestToken(URL + "/v1/tokens/create?device_id=" + deviceId, deviceId, roomId, brokerToken);
            }
        }, time * 10 * 1000);
    }


    public void close() {

        try {
            // Cleared first, so connect is unblocked even if sending or unbinding throws; any
            // exception is printed and swallowed.
            connecting = false;

            if (serviceMessenger != null) {
                Message message = new Message();
                message.what = Constant.CHAT_ROOM_CLOSE;
                serviceMessenger.send(message);
            }
            // connection is nulled after unbinding, so a second close skips unbindService.
            if (connection != null)
                context.unbindService(connection);
            connection = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * single instance
     *
     * @return
     */
    public static MKIMClient getInstance() {
        // Created lazily on the first call, so every caller shares one set of listeners, handlers
        // and flags.
        if (mkimClient == null) {
            mkimClient = new MKIMClient();
        }
        return mkimClient;
    }

    /**
     * request Request(brokerToken)
     */
    private void requestToken(String url, final String device_id, final String mRoomId, final String token) {

        if (TextUtils.isEmpty(url) && connectCallback != null) {
            connectCallback.fail(null);
        }

        // The broker token given to connect goes in the Authorization header, and this body names
        // the room.
        String json = "{\"room\":\"" + mRoomId + "\"}";
        Log.d(TAG, json);
        RequestBody requestBody = RequestBody.create(JSON, json);

        //okhttp3 request
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", token)
                .post(requestBody)
                .build();

        // Runs asynchronously on an OkHttp thread. A 2xx reply with a "token" field stores it and
        // starts the service. A non-2xx status, a reply with no token or unparsable JSON is only
        // logged, with no ConnectCallback call.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "requestToken onFailure");
                e.printStackTrace();
                if (connectCallback != null) {
                    connectCallback.fail(e);
                }
                isConnecting = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                // Cleared before any parsing, so every response path, as well as onFailure, leaves
                // connect free to retry.
                isConnecting = false;
                //Create connection
                if (response.isSuccessful()) {

                    try {
                        JSONObject obj = new JSONObject(str);
                        if (obj.has("token")) {
                            // Stored in the field because startService reads it for the intent
                            // extra and for the CONNECT message.
                            brokerToken = obj.getString("token");
                            startService(device_id);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Log.d(TAG, "response onFailure");
                }
            }
        });
    }

    private void startService(final String device_id) {

        // Does nothing if the service has already confirmed a live session.
        if (connecting)
            return;

        // The first call creates the Messenger over the main-looper handler. Later calls close the
        // previous binding first, so only one ServiceConnection is held at a time.
        if (activityMessenger == null) {
            activityMessenger = new Messenger(handler);
        } else {
            close();
        }

        try {
            Intent intent = new Intent();
            // The token and device id travel to the service as intent extras.
            intent.putExtra("CONNECT_TOKEN", brokerToken);
            intent.putExtra("CONNECT_DEVICE_ID", device_id);
            intent.setClass(context, MKIMService.class);
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                    // Any existing serviceMessenger is reused, and one is created only when none
                    // is set.
                    if (serviceMessenger == null) {
                        serviceMessenger = new Messenger(service);
                    }
                    // replyTo carries activityMessenger, so the service's answers reach the
                    // handler set up in init.
                    Message message = Message.obtain();
                    message.what = Constant.CHAT_ROOM_CONNECT;
                    message.obj = brokerToken;
                    message.replyTo = activityMessenger;

                    try {
                        serviceMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };

            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected is
            // called later on the main thread.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * send Message
     *
     * @param name               User Name
     * @param deviceId           deviceId
     * @param msg                message content
     * @param roomId             roomId
     * @param token              User Token
     */
    public void sendMessage(String name, int ex, String exParam, String deviceId, String roomId, String msg, String token, final SendMessageCallback sendMessageCallback) {

        // The name is placed between quotes as given, so extra is itself a JSON string nested
        // inside the request's JSON.
        String extra = "{\"name\":\"" + name + "\"}";
        SendMessageRequest sendMessageRequest = new SendMessageRequest();
        sendMessageRequest.setRoom(roomId);
        // Every message is sent with the same type value; the ex argument is sent as the platform.
        sendMessageRequest.setType(257);
        sendMessageRequest.setMsg(msg);
        sendMessageRequest.setPlatform(ex);
        sendMessageRequest.setExtra(extra);

        // Gson serializes the request object; the body is built before the URL check below.
        Gson localGson = new Gson();
        String json = localGson.toJson(sendMessageRequest);
        RequestBody requestBody = RequestBody.create(JSON, json);
        Log.d(TAG, json);

        // With no base URL, fail(null) is called on the caller's thread and no request is made.
        if (TextUtils.isEmpty(URL)) {
            if (sendMessageCallback != null)
                sendMessageCallback.fail(null);
            return;
        }

        //okhttp3 request
        Request request = new Request.Builder()
                .url(URL + "/v1/messages/publish?device_id=" + deviceId)
                .header("Authorization", token)
                .post(requestBody)
                .build();

        // success is called only for a 2xx reply whose JSON has an "id". Other replies give
        // fail(response), while a network error gives fail(null). Because the body is read with
        // string() below, callers can use the response's status and headers but cannot read its
        // body again.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "sendMessage onFailure");
                e.printStackTrace();
                if (sendMessageCallback != null)
                    sendMessageCallback.fail(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String st = response.body().string();
                Log.d(TAG, st);
                if (response.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject(st);
                        if (obj.has("id")) {
                            if (sendMessageCallback != null)
                                sendMessageCallback.success(obj.getInt("id"));
                        } else {

                            if (sendMessageCallback != null)
                                sendMessageCallback.fail(response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (sendMessageCallback != null)
                            sendMessageCallback.fail(response);
                    }
                } else {
                    if (sendMessageCallback != null)
                        sendMessageCallback.fail(response);
                    Log.d(TAG, "response onFailure");
                }
            }
        });
    }

    /**
     * fetch history Asc
     *
     * @param roomId
     * @param offset id
     * @param max
     * @param token
     * @param fetchHistoryCallback
     */
    public void fetchHistoryAsc(String roomId, int offset, int max, String token, FetchHistoryCallback fetchHistoryCallback) {
        // Delegates with the sort set to "asc"; offset is a message id.
        fetchHistory(roomId, offset, max, token, "asc", fetchHistoryCallback);
    }

    /**
     * fetch history desc
     *
     * @param roomId
     * @param offset id
     * @param max
     * @param token
     * @param fetchHistoryCallback
     */
    public void fetchHistoryDesc(String roomId, int offset, int max, String token, FetchHistoryCallback fetchHistoryCallback) {
        // Same as fetchHistoryAsc but sorted "desc".
        fetchHistory(roomId, offset, max, token, "desc", fetchHistoryCallback);
    }

    private void fetchHistory(String roomId, int offset, int max, String token, String sort, final FetchHistoryCallback fetchHistoryCallback) {

        // Example: room "r1", offset 0, max 20 and sort "asc" give
        // {"room":"r1","offset":0,"max":20,"sort":"asc"}.
        String json = "{\"room\":\"" + roomId + "\",\"offset\":" + offset + ",\"max\":" + max + ",\"sort\":\"" + sort + "\"}";
        RequestBody requestBody = RequestBody.create(JSON, json);
        Log.d(TAG, json);

        // Every failure path calls result(null), so callers must treat null as failure.
        if (TextUtils.isEmpty(URL)) {
            if (fetchHistoryCallback != null)
                fetchHistoryCallback.result(null);
            return;
        }

        //okhttp3 request
        Request request = new Request.Builder()
                .url(URL + "/v1/messages/fetch")
                .header("Authorization", token)
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "sendMessage onFailure");
                e.printStackTrace();
                if (fetchHistoryCallback != null)
                    fetchHistoryCallback.result(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String st = response.body().string();
                Log.d(TAG, st);

                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    // Gson returns null for an empty body, which leads to result(null) below.
                    IMMessageHistoryResponse imMessageHistoryResponse = gson.fromJson(st, IMMessageHistoryResponse.class);
                    if (imMessageHistoryResponse != null) {
                        if (fetchHistoryCallback != null)
                            fetchHistoryCallback.result(imMessageHistoryResponse.getMsgs());
                    } else {
                        if (fetchHistoryCallback != null)
                            fetchHistoryCallback.result(null);
                    }
                } else {
                    Log.d(TAG, "response onFailure");
                    if (fetchHistoryCallback != null)
                        fetchHistoryCallback.result(null);
                }
            }
        });
    }

    /**
     * request chat room message count
     *
     * @param roomId
     * @param token
     * @param messageCountCallback
     */
    public void requestChatRoomMessageCount(String url, String roomId, String token, final MessageCountCallback messageCountCallback) {

        // Uses its own url argument rather than the base URL from init. Every failure path reports
        // 0, so a count of 0 cannot be told apart from a failed request.
        if (TextUtils.isEmpty(url)) {
            if (messageCountCallback != null)
                messageCountCallback.result(0);
            return;
        }

        // A GET request with the room id in the query string and the token as Authorization.
        Request request = new Request.Builder()
                .get()
                .url(url + "/v1/liveevents/message?roomId=" + roomId)
                .header("Authorization", token)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (messageCountCallback != null)
                    messageCountCallback.result(0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String st = response.body().string();
                Log.d(TAG, st);
                if (response.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject(st);
                        // A successful reply without a "count" field is also reported as 0.
                        if (obj.has("count")) {
                            int count = obj.getInt("count");
                            if (messageCountCallback != null)
                                messageCountCallback.result(count);
                        } else {
                            if (messageCountCallback != null)
                                messageCountCallback.result(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (messageCountCallback != null)
                            messageCountCallback.result(0);
                    }
                } else {
                    if (messageCountCallback != null)
                        messageCountCallback.result(0);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener. The handler reads the field when each message arrives, so a
     * listener set after connect still gets messages.
     */
    public void setReceiveMessageListener(ReceiveMessageListener receiveMessageListener) {
        this.receiveMessageListener = receiveMessageListener;
    }

    /**
     * Replaces any earlier callback; the handler and requestToken read the field when they fire.
     */
    public void setConnectCallback(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    /**
     * Called on the main thread for each CHAT_ROOM_MESSAGE from the service.
     */
    public interface ReceiveMessageListener {
        void message(MKIMMessage MKPushMessage);

    }

    /**
     * success and reConnect come from the main-looper handler. fail can come from there (token
     * invalid) or from an OkHttp thread when the token request fails.
     */
    public interface ConnectCallback {
        void success();

        void fail(Exception e);

        void reConnect();

    }

    /**
     * success receives the server's id for the published message. fail receives the HTTP response,
     * or null when there is no base URL or a network error occurs.
     */
    public interface SendMessageCallback {
        void success(int id);

        void fail(Response errorResponse);

    }

    /**
     * Receives null on any failure; otherwise it gets the list from the response.
     */
    public interface FetchHistoryCallback {
        void result(List<MKIMMessage> imMessageList);
    }

    /**
     * Receives 0 on any failure.
     */
    public interface MessageCountCallback {
        void result(int count);
    }

    private String getUserAgent() {
        String userAgent;
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * An inner class because getUserAgent needs the instance's context; init assigns context
     * before building the client, so that order matters. The header value is computed once per
     * interceptor, with a fixed fallback string if getUserAgent throws.
     */
    public final class UserAgentInterceptor implements Interceptor {
        private static final String USER_AGENT_HEADER_NAME = "User-Agent";
        private final String userAgentHeaderValue;

        public UserAgentInterceptor() {
            String userAgent;
            try {
                userAgent = getUserAgent();
            } catch (Exception e) {
                userAgent = "eshowcase_okhttp";
            }
            this.userAgentHeaderValue = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // Removing and then setting the header makes every request carry this user agent,
            // replacing any the caller set.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .removeHeader(USER_AGENT_HEADER_NAME)
                    .header(USER_AGENT_HEADER_NAME, userAgentHeaderValue)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

}
