/*
 * Android service that owns at most one Client and links it to the component that sent a
 * Messenger. Binding supplies the device id and returns a Messenger whose Handler runs on a
 * private HandlerThread. Message 17, with a token in obj and a reply Messenger in replyTo, starts
 * a connection, and 18 tears it down and stops the service. startPush replaces any existing Client
 * and installs a listener that turns connection events into messages on activityMessenger: 16 for
 * each parsed chat message, 17 on success, 19 when no server address is set or the server returns
 * status 1, and 21 for status -1 or a reconnect request.
 */
package mk.mkimlibrary.connect;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;

import mk.mkimlibrary.entity.MKIMMessage;
import mk.mkimlibrary.entity.OpMessage;
import mk.mkimlibrary.protocol.Packet;

public class MKIMService extends Service {
    private static final int PORT = 8080;
    public static final String RECEIVE_TIME_TIPS = "com.receive.time_tips";
    public static final String CONNECT_TOKEN = "CONNECT_TOKEN";
    public static final String CONNECT_DEVICE_ID = "CONNECT_DEVICE_ID";
    /**
     * Static server host; while it is empty, startPush only replies 19 and no connection is made.
     */
    public static String TCP_URL = "";
    /**
     * Filled from the bind intent or a start intent and read when message 17 arrives.
     */
    String deviceId = "";
    Client client;

    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        serviceMessenger = null;
        activityMessenger = null;
        if (client != null) {
            client.setListener(null);
            client.closeConnect();
            client = null;
        }
        // startPush runs on this thread, so each Client and its heartbeat Handler get this
        // thread's Looper.
        HandlerThread handlerThread = new HandlerThread("MKIMService");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 17:
                        // Replaces any earlier reply target, so all later events go to the latest
                        // sender of 17.
                        activityMessenger = msg.replyTo;
                        String token = (String) msg.obj;
                        try {
                            startPush(token, deviceId);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 18:
                        // Without a current Client this message does nothing, and the service
                        // keeps running.
                        if (client != null) {
                            client.setListener(null);
                            client.closeConnect();
                            client = null;
                            stopSelf();
                        }
                        break;
                }
            }
        };
        serviceMessenger = new Messenger(handler);
    }

    private Messenger serviceMessenger;

    @Override
    public IBinder onBind(Intent intent) {
        deviceId = intent.getStringExtra(CONNECT_DEVICE_ID);
        return serviceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MKIMClient", "onStartCommand");
        // On a sticky restart the intent is null, so the device id from an earlier call is kept.
        if (isNetworkConnected(this) && intent != null) {
            deviceId = intent.getStringExtra(CONNECT_DEVICE_ID);
        }
        return START_STICKY;
    }

    public void startPush(String token, String deviceId) throws IOException {
        if (TextUtils.isEmpty(TCP_URL)) {
            Message message = Message.obtain();
            message.what = 19;
            try {
                if (activityMessenger != null) {
                    activityMessenger.send(message);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        // The listener is cleared before closing, so the old Client's failing read sends no
        // callbacks to this service.
        if (client != null) {
            client.setListener(null);
            client.closeConnect();
        }
        client = new Client(TCP_URL, PORT, token, deviceId);
        Log.d("MKIMClient", "startPush");
        client.setListener(new ConnectDataListener() {
            @Override
            public void receiverMessage(Packet packets) {
                // These callbacks run on the Client's own thread, except reConnect, which runs on
                // the heartbeat Handler's thread.
                Log.d("MKIMClient", "connect " + packets.header.OpCode);
                switch (packets.header.OpCode) {
                    case 5:
                        // Only op code 5 is handled, and its body is cast to OpMessage; every
                        // other packet is only logged.
                        OpMessage messages = (OpMessage) packets.body;
                        dealNewMessage(messages);
                        break;
                }
            }

            @Override
            public void reConnect() {
                // No new Client is started here; the only result is message 21.
                if (client != null) {
                    client.closeConnect();
                }
                Message message = Message.obtain();
                message.what = 21;
                try {
                    if (activityMessenger != null) {
                        activityMessenger.send(message);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void connectSuccess() {
                Message message = Message.obtain();
                message.what = 17;
                try {
                    if (activityMessenger != null) {
                        activityMessenger.send(message);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void connectFail(int status) {

                Log.d("MKIMClient", "connect fail " + status);
                Message message = Message.obtain();
                // Statuses other than -1 and 1, including other server error codes, send nothing.
                switch (status) {
                    case -1:
                        if (client != null) {
                            client.closeConnect();
                        }
                        message.what = 21;
                        try {
                            if (activityMessenger != null) {
                                activityMessenger.send(message);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        message.what = 19;
                        try {
                            if (activityMessenger != null) {
                                activityMessenger.send(message);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        Log.d("MKIMClient", "reload token");
                        break;
                }
            }
        });
        // connect runs on the Client's own thread, so startPush returns before the handshake
        // completes.
        client.start();

    }

    private Messenger activityMessenger;

    /**
     * Synchronized so only one thread at a time parses and forwards a message. A null message or
     * empty payload is dropped. Otherwise the payload is parsed as JSON into an MKIMMessage and
     * sent as message 16 with it in obj.
     */
    public synchronized void dealNewMessage(OpMessage messages) {
        if (messages == null || TextUtils.isEmpty(messages.payload)) {
            return;
        }
        try {
            Log.d("MKIMClient", messages.payload);
            Gson gson = new Gson();
            MKIMMessage mkimMessage = gson.fromJson(messages.payload, MKIMMessage.class);
            Message message = Message.obtain();
            message.what = 16;
            message.obj = mkimMessage;
            if (activityMessenger != null) {
                activityMessenger.send(message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Called once the last client unbinds; it closes the connection and stops the service.
        if (client != null) {
            client.closeConnect();
            client.setListener(null);

        }
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * False for a null context or when there is no active network, otherwise whether that network
     * is available.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }

        return false;
    }

}
