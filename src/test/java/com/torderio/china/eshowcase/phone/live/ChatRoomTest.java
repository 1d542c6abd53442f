package com.torderio.china.eshowcase.phone.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.sandbox.PageSandbox;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.utils.EditWithMaxNumber;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mk.mkimlibrary.connect.MKIMService;
import mk.mkimlibrary.entity.Handshake;
import mk.mkimlibrary.entity.HandshakeReply;
import mk.mkimlibrary.entity.MKIMMessage;
import mk.mkimlibrary.protocol.Packet;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The live room's chat tab against a broker (MockWebServer: token, history, count, publish) and a
 * push server on this machine's port 8080, the port the IM service always dials.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatRoomTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer broker = new MockWebServer();
    private final Map<String, RecordedRequest> requests = new ConcurrentHashMap<String, RecordedRequest>();
    private ServerSocket pushServer;
    private volatile Socket peer;
    private volatile String handshakeToken;
    private final CountDownLatch connected = new CountDownLatch(1);

    @Before
    public void serve() throws Exception {
        broker.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().replaceAll("\\?.*", "");
                requests.put(path, request);
                switch (path) {
                    case "/v1/tokens/create":
                        return new MockResponse().setBody("{\"token\":\"bt-1\"}");
                    case "/v1/messages/fetch":
                        return new MockResponse().setBody("{\"code\":0,\"msgs\":[{\"offset\":40,\"type\":257,\"body\":\"earlier\","
                                + "\"extra\":\"{\\\"name\\\":\\\"Bob\\\"}\",\"timestamp\":1700000000000,\"sender_id\":\"5\"}]}");
                    case "/v1/messages/publish":
                        return new MockResponse().setBody("{\"id\":42}");
                    case "/v1/liveevents/message":
                        return new MockResponse().setBody("{\"count\":12}");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        broker.start();
        pushServer = new ServerSocket();
        pushServer.setReuseAddress(true);
        // the client's push port is fixed (MKIMService.PORT)
        pushServer.bind(new InetSocketAddress("127.0.0.1", 8080));
        new Thread() {
            @Override
            public void run() {
                try {
                    Socket socket = pushServer.accept();
                    Packet hello = Packet.CreateV1(0, null);
                    hello.readFrom(new java.io.DataInputStream(socket.getInputStream()));
                    handshakeToken = ((Handshake) hello.body).token;
                    HandshakeReply reply = new HandshakeReply();
                    reply.heartbeatInterval = 30;
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    Packet.CreateV1(2, reply).writeTo(out);
                    out.flush();
                    peer = socket;
                    connected.countDown();
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    @After
    public void stop() throws Exception {
        if (peer != null) {
            peer.close();
        }
        pushServer.close();
        broker.shutdown();
        LiveRooms.reset();
    }

    /** A message pushed as the server pushes it: op 5, the JSON filling the body. */
    private void push(String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        out.writeInt(10 + body.length);
        out.writeShort(1);
        out.writeInt(5);
        out.writeInt(0);
        out.write(body);
        out.flush();
    }

    private static MKIMMessage last(ListView list) {
        return (MKIMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }

    @Test
    public void chatTabFetchesHistoryReceivesPushesCountsAndSends() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MKIMService service = Robolectric.buildService(MKIMService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MKIMService.class),
                service.onBind(new Intent().putExtra(MKIMService.CONNECT_DEVICE_ID, "dev-1")));
        PageSandbox page = LiveRooms.page(folder.newFolder());
        SystemConfig.CURRENT.getProperties().setProperty("live.test.broker", "http://127.0.0.1:" + broker.getPort());
        SystemConfig.CURRENT.getProperties().setProperty("live.event", "http://127.0.0.1:" + broker.getPort());

        final PLVideoViewContainer room = LiveRooms.open(page, "{url = '', title = 'Launch', live = true,"
                + " params = {status = 1, id = 7, roomId = 'r7', beginTime = 1700000000000, showChatTab = true}}",
                PLVideoViewContainer.class);
        room.findViewById(R.id.tab_chat_room).performClick();
        final ListView list = (ListView) room.findViewById(R.id.message_list);

        // a broker token for the room, the push socket's handshake with it, then the latest history
        LiveRooms.await(() -> connected.getCount() == 0 && list.getAdapter().getCount() == 1);
        RecordedRequest token = requests.get("/v1/tokens/create");
        assertEquals("at-1", token.getHeader("Authorization"));
        assertEquals("{\"room\":\"r7\"}", token.getBody().readUtf8());
        assertEquals("bt-1", handshakeToken);
        assertEquals("{\"room\":\"r7\",\"offset\":0,\"max\":10,\"sort\":\"desc\"}",
                requests.get("/v1/messages/fetch").getBody().readUtf8());
        assertEquals("earlier", last(list).getBody());

        // the message count in the tab's title
        final TextView title = (TextView) room.findViewById(R.id.chat_tab_title);
        LiveRooms.await(() -> title.getText().toString().endsWith("(12)"));
        assertEquals("r7", requests.get("/v1/liveevents/message").getRequestUrl().queryParameter("roomId"));

        // a pushed chat message is shown
        push("{\"offset\":41,\"type\":257,\"body\":\"hi\",\"extra\":\"{\\\"name\\\":\\\"Cy\\\"}\","
                + "\"timestamp\":1700000001000,\"sender_id\":\"6\"}");
        LiveRooms.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("hi", last(list).getBody());

        // what the user says is published and shown at once, under the broker's id
        room.findViewById(R.id.msg_edt).performClick();
        EditWithMaxNumber input = (EditWithMaxNumber) room.findViewById(R.id.edt_input_up);
        input.getInputEdit().setText("hello");
        input.getCompelteTextView().performClick();
        LiveRooms.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("hello", last(list).getBody());
        assertEquals(42, last(list).getOffset());
        String sent = requests.get("/v1/messages/publish").getBody().readUtf8();
        assertTrue(sent, sent.contains("\"room\":\"r7\"") && sent.contains("\"msg\":\"hello\"") && sent.contains("Ann"));
    }
}
