package mk.mkimlibrary.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import mk.mkimlibrary.entity.Handshake;
import mk.mkimlibrary.entity.HandshakeReply;
import mk.mkimlibrary.protocol.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The client's session against a local server socket that speaks the IM frames. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientTest {

    private ServerSocket server;
    /**
     * The listener is called from the client's thread, so the test collects events through this
     * queue and waits on them with timed polls. add() throws once 16 events are waiting.
     */
    private final BlockingQueue<String> events = new ArrayBlockingQueue<>(16);

    private final ConnectDataListener listener = new ConnectDataListener() {
        public void receiverMessage(Packet packet) {
            events.add("message " + packet.header.OpCode);
        }

        public void reConnect() {
            events.add("reconnect");
        }

        public void connectSuccess() {
            events.add("connected");
        }

        public void connectFail(int status) {
            events.add("fail " + status);
        }
    };

    @Before
    public void listen() throws Exception {
        // Port 0 takes any free port, which connect() reads back.
        server = new ServerSocket(0);
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    private Client connect() {
        Client client = new Client("127.0.0.1", server.getLocalPort(), "tk", "dev1");
        client.setListener(listener);
        client.start();
        return client;
    }

    private static void send(Socket peer, int opCode, HandshakeReply body) throws Exception {
        Packet packet = Packet.CreateV1(opCode, body);
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        packet.writeTo(out);
        out.flush();
    }

    private static Packet receive(Socket peer) throws Exception {
        Packet packet = Packet.CreateV1(0, null);
        packet.readFrom(new DataInputStream(peer.getInputStream()));
        return packet;
    }

    private static HandshakeReply reply(int errorCode, int heartbeat) {
        HandshakeReply reply = new HandshakeReply();
        reply.errorCode = (short) errorCode;
        reply.heartbeatInterval = (short) heartbeat;
        return reply;
    }

    @Test
    public void handshakeThenHeartbeatsThenPushedFrames() throws Exception {
        Client client = connect();
        try (Socket peer = server.accept()) {
            // The first frame the client sends is the handshake, op code 1, carrying the token and
            // device id from its constructor.
            Packet hello = receive(peer);
            assertEquals(1, hello.header.OpCode);
            assertEquals("tk", ((Handshake) hello.body).token);
            assertEquals("dev1", ((Handshake) hello.body).deviceId);

            // Op code 2 is the handshake reply. An error code of 0 accepts the connection, with a
            // heartbeat interval of 30.
            send(peer, 2, reply(0, 30));
            assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
            assertTrue(client.isConnectSuccess);

            // the first heartbeat goes out at once, from a message that the client thread posts
            // to the main looper right after it reports the connection
            for (int i = 0; i < 50 && peer.getInputStream().available() == 0; i++) {
                // Up to 50 passes of 100 ms, about 5 seconds. Each idle runs the message the
                // client thread posted.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(3, receive(peer).header.OpCode);

            // A pushed frame, op code 4 with no body, reaches receiverMessage after the handshake.
            send(peer, 4, null);
            assertEquals("message 4", events.poll(5, TimeUnit.SECONDS));
        } finally {
            // Closed in finally so the client's thread does not outlive a failing test.
            client.closeConnect();
        }
    }

    @Test
    public void refusedOrUnexpectedHandshakeReplyFails() throws Exception {
        Client refused = connect();
        try (Socket peer = server.accept()) {
            receive(peer);
            // A non-zero error code reaches connectFail unchanged as the status.
            send(peer, 2, reply(1, 30));
            assertEquals("fail 1", events.poll(5, TimeUnit.SECONDS));
            assertFalse(refused.isConnectSuccess);
        }
        Client confused = connect();
        try (Socket peer = server.accept()) {
            receive(peer);
            // Any frame other than a handshake reply, here op code 4, fails the connection with
            // status -1.
            send(peer, 4, null);
            assertEquals("fail -1", events.poll(5, TimeUnit.SECONDS));
            assertFalse(confused.isConnectSuccess);
        }
    }
}
