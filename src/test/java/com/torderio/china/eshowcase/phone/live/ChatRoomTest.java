/*
 * Robolectric tests of a live room's chat tab, each against servers the client talks to: the first
 * against a broker in MockWebServer plus a push socket served by a thread of the test, the second
 * against a chat server started as a separate Java process. The broker's dispatcher records the
 * latest request for each path and counts fetches, while the push thread shakes hands with each
 * connection and keeps the latest socket, so the test can push frames into it and later close it
 * to force a reconnect. Both tests open the room through LiveRooms, switch to its chat tab, then
 * wait with LiveRooms.await until the list, the title's count or the handshake count reach the
 * expected state. stop closes sockets and servers, ends the chat server process and clears the
 * system property, so later tests start clean.
 */
package com.torderio.china.eshowcase.phone.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.sandbox.PageSandbox;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.utils.EditWithMaxNumber;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
 * push server on this machine's port 8080, the port the IM service always dials; and against the
 * replacement chat server of stubs/chatserver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatRoomTest {

    /**
     * Each test's page lives in a fresh folder under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Serves on its own threads, hence the concurrent map and the volatile fields the test thread
     * reads.
     */
    private final MockWebServer broker = new MockWebServer();
    /**
     * Latest request per path, query removed; a later request to the same path replaces the
     * earlier one.
     */
    private final Map<String, RecordedRequest> requests = new ConcurrentHashMap<String, RecordedRequest>();
    private ServerSocket pushServer;
    /**
     * The latest socket the push thread accepted and shook hands with; push writes to it, and
     * closing it forces the client to reconnect.
     */
    private volatile Socket peer;
    private volatile String handshakeToken;
    /**
     * Only the push thread writes it; the test waits for 1 and, after the break, for 2.
     */
    private volatile int handshakes;
    /**
     * Counts fetch requests, so the first returns only the oldest message and every later one the
     * fuller history.
     */
    private volatile int fetches;
    /**
     * Set only by the second test; stop ends it if set.
     */
    private Process chatServer;

    private void serve() throws Exception {
        broker.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Drops the query string so paths with parameters still match the cases below.
                String path = request.getPath().replaceAll("\\?.*", "");
                requests.put(path, request);
                switch (path) {
                    case "/v1/tokens/create":
                        return new MockResponse().setBody("{\"token\":\"bt-1\"}");
                    // The first fetch returns only offset 40; every later one returns 43 down to
                    // 40, newest first, of which 40, 41 and 42 are shown by then, so the list must
                    // add only 43.
                    case "/v1/messages/fetch":
                        // after a reconnect the latest history holds what was said meanwhile, and what is shown
                        return new MockResponse().setBody("{\"code\":0,\"msgs\":[" + (fetches++ == 0 ? "" : "{\"offset\":43,\"type\":257,"
                                + "\"body\":\"missed\",\"extra\":\"{}\",\"timestamp\":1700000003000,\"sender_id\":\"5\"},"
                                + "{\"offset\":42,\"type\":257,\"body\":\"hello\",\"extra\":\"{}\",\"timestamp\":1700000002000,\"sender_id\":\"12\"},"
                                + "{\"offset\":41,\"type\":257,\"body\":\"hi\",\"extra\":\"{}\",\"timestamp\":1700000001000,\"sender_id\":\"6\"},")
                                + "{\"offset\":40,\"type\":257,\"body\":\"earlier\","
                                + "\"extra\":\"{\\\"name\\\":\\\"Bob\\\"}\",\"timestamp\":1700000000000,\"sender_id\":\"5\"}]}");
                    case "/v1/messages/publish":
                        // The id the client shows as the offset of the message it sent, as the
                        // test checks with 42.
                        return new MockResponse().setBody("{\"id\":42}");
                    case "/v1/liveevents/message":
                        // The message count the tab's title shows in parentheses.
                        return new MockResponse().setBody("{\"count\":12}");
                    default:
                        // Any other path fails with 404.
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        broker.start();
        pushServer = new ServerSocket();
        // Reuse lets the fixed port be bound again soon after an earlier test closed it.
        pushServer.setReuseAddress(true);
        // the client's push port is fixed (MKIMService.PORT)
        pushServer.bind(new InetSocketAddress("127.0.0.1", 8080));
        // Accepts connections one after another; for each it reads the client's handshake packet,
        // keeps its token, answers with a handshake reply and makes the socket the new peer.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Any exception ends the loop quietly, among them the one accept throws when
                    // stop closes pushServer.
                    while (true) {
                        Socket socket = pushServer.accept();
                        // Created empty and filled by readFrom from the socket; its body is then
                        // read as a Handshake.
                        Packet hello = Packet.CreateV1(0, null);
                        hello.readFrom(new java.io.DataInputStream(socket.getInputStream()));
                        handshakeToken = ((Handshake) hello.body).token;
                        HandshakeReply reply = new HandshakeReply();
                        reply.heartbeatInterval = 30;
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        Packet.CreateV1(2, reply).writeTo(out);
                        out.flush();
                        // peer is set before handshakes is raised, so a test that sees the new
                        // count can already use the socket.
                        peer = socket;
                        handshakes++;
                    }
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    @After
    public void stop() throws Exception {
        // Closing peer and pushServer ends the push thread; the broker and any chat server process
        // are stopped so the next test can bind the same ports.
        if (peer != null) {
            peer.close();
        }
        if (pushServer != null) {
            pushServer.close();
        }
        broker.shutdown();
        LiveRooms.reset();
        if (chatServer != null) {
            chatServer.destroy();
            chatServer.waitFor();
        }
        // Set only by the second test; cleared so later tests bind services as Robolectric does by
        // default.
        System.clearProperty("robolectric.bindRealServices");
    }

    /** A message pushed as the server pushes it: op 5, the JSON filling the body. */
    private void push(String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        // The length counts everything after itself: the 2-byte short and two 4-byte ints make 10,
        // plus the body; a 5-byte body gives 15.
        out.writeInt(10 + body.length);
        out.writeShort(1);
        out.writeInt(5);
        out.writeInt(0);
        out.write(body);
        out.flush();
    }

    private static MKIMMessage last(ListView list) {
        // The newest message is the adapter's last item.
        return (MKIMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }

    @Test
    public void chatTabFetchesHistoryReceivesPushesCountsSendsAndReconnects() throws Exception {
        serve();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the service, and its binder, given the device id dev-1, is
        // registered as what binding MKIMService returns, so the room talks to this instance.
        MKIMService service = Robolectric.buildService(MKIMService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MKIMService.class),
                service.onBind(new Intent().putExtra(MKIMService.CONNECT_DEVICE_ID, "dev-1")));
        PageSandbox page = LiveRooms.page(folder.newFolder());
        // Both the broker and the event count go to the MockWebServer.
        SystemConfig.CURRENT.getProperties().setProperty("live.test.broker", "http://127.0.0.1:" + broker.getPort());
        SystemConfig.CURRENT.getProperties().setProperty("live.event", "http://127.0.0.1:" + broker.getPort());

        // The room is opened from a Lua table of its parameters; roomId r7 is the room every
        // request names.
        final PLVideoViewContainer room = LiveRooms.open(page, "{url = '', title = 'Launch', live = true,"
                + " params = {status = 1, id = 7, roomId = 'r7', beginTime = 1700000000000, showChatTab = true}}",
                PLVideoViewContainer.class);
        room.findViewById(R.id.tab_chat_room).performClick();
        final ListView list = (ListView) room.findViewById(R.id.message_list);

        // a broker token for the room, the push socket's handshake with it, then the latest history
        LiveRooms.await(() -> handshakes == 1 && list.getAdapter().getCount() == 1);
        // The token request carries the access token in Authorization and the room in its body;
        // the handshake then sends back the broker's token bt-1.
        RecordedRequest token = requests.get("/v1/tokens/create");
        assertEquals("at-1", token.getHeader("Authorization"));
        assertEquals("{\"room\":\"r7\"}", token.getBody().readUtf8());
        assertEquals("bt-1", handshakeToken);
        // The first history request asks for the newest 10 from offset 0, sorted descending.
        assertEquals("{\"room\":\"r7\",\"offset\":0,\"max\":10,\"sort\":\"desc\"}",
                requests.get("/v1/messages/fetch").getBody().readUtf8());
        // The first fetch returned only offset 40, so it is the list's one message.
        assertEquals("earlier", last(list).getBody());

        // the message count in the tab's title
        final TextView title = (TextView) room.findViewById(R.id.chat_tab_title);
        // 12 comes from /v1/liveevents/message, whose request names the room in its query.
        LiveRooms.await(() -> title.getText().toString().endsWith("(12)"));
        assertEquals("r7", requests.get("/v1/liveevents/message").getRequestUrl().queryParameter("roomId"));

        // a pushed chat message is shown
        push("{\"offset\":41,\"type\":257,\"body\":\"hi\",\"extra\":\"{\\\"name\\\":\\\"Cy\\\"}\","
                + "\"timestamp\":1700000001000,\"sender_id\":\"6\"}");
        // One pushed frame adds one message after the history.
        LiveRooms.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("hi", last(list).getBody());

        // what the user says is published and shown at once, under the broker's id
        room.findViewById(R.id.msg_edt).performClick();
        // The click on msg_edt shows this input; typing into its edit box and pressing its
        // complete view sends the text.
        EditWithMaxNumber input = (EditWithMaxNumber) room.findViewById(R.id.edt_input_up);
        input.getInputEdit().setText("hello");
        input.getCompelteTextView().performClick();
        LiveRooms.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("hello", last(list).getBody());
        // The offset is the id the publish response returned.
        assertEquals(42, last(list).getOffset());
        String sent = requests.get("/v1/messages/publish").getBody().readUtf8();
        // The publish body names the room, the text and the sender's name; the body is also the
        // assertion's failure message.
        assertTrue(sent, sent.contains("\"room\":\"r7\"") && sent.contains("\"msg\":\"hello\"") && sent.contains("Ann"));

        // the push socket breaks: ten seconds on, a new token and handshake, and the latest history
        // adds only what was said meanwhile
        peer.close();
        // Each poll advances the main looper's clock by a second, so the ten seconds before
        // reconnecting pass within about ten polls; the fetch after the new handshake returns 43
        // down to 40.
        LiveRooms.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return handshakes == 2 && "missed".equals(last(list).getBody());
        });
        // Offsets 40 to 43, each once and in order: the refetched 40, 41 and 42 are not added
        // again, and 43 goes after them.
        assertEquals("[40, 41, 42, 43]", offsets(list));
    }

    /** Publishes as another client of the room does. */
    private static void publish(int port, String text) throws Exception {
        // Another device, dev-2, with its own access token, posts to the chat server's publish
        // path.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                + "/v1/messages/publish?device_id=dev-2").openConnection();
        post.setRequestProperty("Authorization", "at-2");
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"room\":\"r7\",\"type\":257,\"msg\":\"" + text
                + "\",\"platform\":1,\"extra\":\"{\\\"name\\\":\\\"Bob\\\"}\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void theRoomChatsThroughTheReplacementChatServer() throws Exception {
        int port;
        // Opening port 0 gets a free port from the system; closing it at once leaves it for the
        // chat server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the server's source file with this JVM's java, given the broker port and the push
        // port 8080; its standard error is merged into the output read below.
        chatServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/chatserver/ChatServer.java",
                String.valueOf(port), "8080").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(chatServer.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Reads the server's output until its start line; a null line means the process ended
        // first.
        do {
            line = output.readLine();
            assertNotNull("the chat server did not start", line);
        } while (!line.startsWith("chat server:"));
        // the host's part: Android binds the manifest's MKIMService, and the device has an id
        System.setProperty("robolectric.bindRealServices", "true");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        PageSandbox page = LiveRooms.page(folder.newFolder());
        SystemConfig.CURRENT.getProperties().setProperty("live.test.broker", "http://127.0.0.1:" + port);
        SystemConfig.CURRENT.getProperties().setProperty("live.event", "http://127.0.0.1:" + port);
        // Published before the room opens, so the room's history holds it as its one message.
        publish(port, "earlier");

        PLVideoViewContainer room = LiveRooms.open(page, "{url = '', title = 'Launch', live = true,"
                + " params = {status = 1, id = 7, roomId = 'r7', beginTime = 1700000000000, showChatTab = true}}",
                PLVideoViewContainer.class);
        room.findViewById(R.id.tab_chat_room).performClick();
        final ListView list = (ListView) room.findViewById(R.id.message_list);
        LiveRooms.await(() -> list.getAdapter().getCount() == 1);
        // the room's push socket has joined
        boolean[] joined = {false};
        // Reads a server line only when one is ready, and latches joined once the line peer: r7
        // appears; the assignment keeps the lambda's result true after that.
        LiveRooms.await(() -> joined[0] = joined[0] || output.ready() && output.readLine().equals("peer: r7"));

        // what the user says is listed; what another client says is pushed into the list
        room.findViewById(R.id.msg_edt).performClick();
        EditWithMaxNumber input = (EditWithMaxNumber) room.findViewById(R.id.edt_input_up);
        input.getInputEdit().setText("hello");
        input.getCompelteTextView().performClick();
        LiveRooms.await(() -> list.getAdapter().getCount() == 2);
        publish(port, "hi");
        LiveRooms.await(() -> list.getAdapter().getCount() == 3);
        // The server numbers the room's messages 1, 2, 3 in the order published: earlier, the
        // user's hello, then hi.
        assertEquals("[1, 2, 3]", offsets(list));
        assertEquals("hi", last(list).getBody());
        // The extra is JSON text; the name comes from the other client's publish.
        assertEquals("Bob", new org.json.JSONObject(last(list).getExtra()).getString("name"));

        // the count the tab's title polls
        final TextView title = (TextView) room.findViewById(R.id.chat_tab_title);
        // The title's count is polled, so each try advances the main looper a second; the server
        // holds three messages by now.
        LiveRooms.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return title.getText().toString().endsWith("(3)");
        });
    }

    private static String offsets(ListView list) {
        // Offsets in list order, as text such as [1, 2, 3].
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            offsets.add(((MKIMMessage) list.getAdapter().getItem(i)).getOffset());
        }
        return offsets.toString();
    }
}
