/*
 * Opens one TCP connection to the IM server and keeps it alive, running on its own thread. connect
 * sends a handshake packet carrying the token and device id, then checks the reply's op code and
 * error code. Only after both checks pass does it start a ClientSend writer, tell the listener,
 * begin heartbeats through mHeartbeatTimer and block in startReceive, handing each incoming packet
 * to the listener. Every failure, including an exception from the receive loop, reaches the
 * listener as connectFail: -1 for I/O errors or a wrong reply, otherwise the server's error code.
 * The heartbeat handler and the receive loop share isConnectSuccess, and a failed heartbeat ends
 * the loop.
 */
package mk.mkimlibrary.connect;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Logger;

import mk.mkimlibrary.entity.Handshake;
import mk.mkimlibrary.entity.HandshakeReply;
import mk.mkimlibrary.protocol.Packet;

public class Client extends Thread {
    private String host;
    private int port;
    private ConnectDataListener listener;
    private Socket socket;
    private DataOutputStream mDataOutputStream;
    private DataInputStream mDataInputStream;
    private Logger logger = Logger.getLogger(Client.class.getName());
    /**
     * Seconds between heartbeats, replaced by the server's value after the handshake; the delay is
     * this times 1000, computed as an int, so even 32767 gives 32,767,000 ms without overflow.
     */
    private short heartbeatInterval = 10;
    String token;
    String deviceId;
    /**
     * Written by the connecting thread and by the heartbeat handler; the receive loop only checks
     * it between packets.
     */
    public boolean isConnectSuccess;
    /**
     * Set by the first heartbeat sent and cleared by closeConnect, so startHeartbeat cannot start
     * a second timer chain on a live connection.
     */
    public boolean isHearBeatStart;
    public boolean autoReConnect = true;
    private ClientSend mClientSend;

    public ConnectDataListener getListener() {
        return listener;
    }

    public void setListener(ConnectDataListener listener) {
        this.listener = listener;
    }

    public void reConnect() {
        if (listener != null) {
            listener.reConnect();
        }
    }

    public Client(String host, int port, String token, String deviceId) {
        this.host = host;
        this.port = port;
        this.token = token;
        this.deviceId = deviceId;
        // A java.net.Socket can be connected only once, so each new connection attempt needs a new
        // Client.
        socket = new Socket();
    }

    @Override
    public void run() {
        connect();
    }

    public void connect() {
        try {
            InetSocketAddress sockaddr = new InetSocketAddress(host, port);
            // Waits at most 30000 ms; a timeout throws into the catch below and is reported as
            // connectFail(-1).
            socket.connect(sockaddr, 30000);
            mDataInputStream = new DataInputStream(socket.getInputStream());
            mDataOutputStream = new DataOutputStream(socket.getOutputStream());
            final Handshake handshake = new Handshake(token, deviceId);
            final Packet toWrite = Packet.CreateV1(1, handshake);
            toWrite.writeTo(mDataOutputStream);
            mDataOutputStream.flush();
            logger.info("wait handshake reply");
            // The HandshakeReply passed as body is what gets cast back after the read.
            Packet recvHandshakeReply = Packet.CreateV1(0, new HandshakeReply());
            recvHandshakeReply.readFrom(mDataInputStream);
            // op code 2 is the handshake reply
            if (recvHandshakeReply.header.OpCode != 2) {
                logger.severe("expect handshake reply, but receive: " + recvHandshakeReply.header.OpCode);
                socket.close();
                if (listener != null) {
                    listener.connectFail(-1);
                }
                return;
            }
            HandshakeReply handshakeReply = (HandshakeReply) recvHandshakeReply.body;
            // A non-zero code goes to the listener unchanged; MKIMService handles status 1 as a
            // token problem.
            if (handshakeReply.errorCode != 0) {
                logger.severe("handshake failed, errorCode: " + handshakeReply.errorCode);
                socket.close();
                if (listener != null) {
                    listener.connectFail(handshakeReply.errorCode);
                }
                return;
            }
            logger.info("handshake success, heartbeat=" + handshakeReply.heartbeatInterval);
            // The writer must exist before the first heartbeat, because sendHeartbeat returns
            // false while mClientSend is null, and that would trigger a reconnect.
            isConnectSuccess = true;
            mClientSend = new ClientSend(mDataOutputStream);
            mClientSend.start();
            if (listener != null) {
                listener.connectSuccess();
            }
            startHeartbeat(handshakeReply.heartbeatInterval);
            Log.d("MKIMClient", "Connect Server Success");
            // Blocks this thread until the loop ends or a read throws; the exception then reaches
            // the catch above.
            startReceive(mDataInputStream);

        } catch (Exception e) {
            isConnectSuccess = false;
            e.printStackTrace();
            if (listener != null) {
                listener.connectFail(-1);
            }
        }
    }

    /**
     * Each pass reads one whole packet into a fresh Packet and passes it on, so the listener owns
     * what it receives.
     */
    private void startReceive(DataInputStream mDataInputStream) throws IOException {
        while (isConnectSuccess) {
            final Packet recvHandshakeReply = Packet.CreateV1(0, null);
            recvHandshakeReply.readFrom(mDataInputStream);
            Log.d("MKIMClient", "Receive--cpcode=" + recvHandshakeReply.header.OpCode + " Version=" +
                    recvHandshakeReply.header.Version + " size=" + recvHandshakeReply.header.Size);
            dealMessage(recvHandshakeReply);
        }
    }

    public void dealMessage(Packet packet) {
        if (listener != null) {
            listener.receiverMessage(packet);
        }
    }

    private void startHeartbeat(short heartbeatInterval) {
        if (!isHearBeatStart) {
            this.heartbeatInterval = heartbeatInterval;
            // The first heartbeat is sent at once, and each later one is scheduled from
            // handleMessage.
            mHeartbeatTimer.sendEmptyMessage(HANDLE_WHAT_KEY);
        }
    }

    /**
     * Built with no Looper argument, so it runs on the Looper of the thread that creates this
     * Client; MKIMService creates it on its HandlerThread.
     */
    public Handler mHeartbeatTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                // Rescheduling happens only while a listener is set, so clearing it ends the chain
                // after the current tick.
                mHeartbeatTimer.sendEmptyMessageDelayed(HANDLE_WHAT_KEY, heartbeatInterval * 1000);
            }
            // A heartbeat that cannot be queued marks the link dead, which also stops the receive
            // loop.
            isConnectSuccess=sendHeartbeat();
            if (!isConnectSuccess && autoReConnect){
                reConnect();
            }
        }
    };
    public final static int HANDLE_WHAT_KEY = 0X01;

    private boolean sendHeartbeat() {
        // isConnected stays true after the socket is closed, so the writer's state is what shows a
        // broken link.
        if (socket != null && socket.isConnected()) {
            if (mClientSend == null) {
                return false;
            }
            if (!mClientSend.isConnect()) {
                return false;
            }
            isHearBeatStart = true;
            // op code 3 is the heartbeat
            final Packet recvHandshakeReply = Packet.CreateV1(3, null);
            Log.d("MKIMClient", "sendHeartbeat");
            mClientSend.send(recvHandshakeReply);
            return true;
        } else {
            return false;
        }
    }

    public void closeConnect() {
        if (socket == null) {
            return;
        }
        // Closing the socket makes a read blocked in startReceive throw, and connect reports that
        // as connectFail(-1) unless the listener was cleared first.
        isConnectSuccess = false;
        isHearBeatStart = false;
        try {
            socket.close();
            if (mDataInputStream != null) {
                mDataInputStream.close();
            }
            if (mDataInputStream != null) {
                mDataInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
