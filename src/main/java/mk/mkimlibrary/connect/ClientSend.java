/*
 * A single writer thread that moves queued packets onto the socket's output stream. send adds a
 * packet under the set's monitor and wakes the thread. run waits while the set is empty, takes one
 * packet under the lock and writes it outside the lock, so callers of send never wait on I/O. The
 * first IOException clears isSend, which ends the loop and makes isConnect return false; Client's
 * heartbeat reads that to see the link is dead.
 */
package mk.mkimlibrary.connect;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import mk.mkimlibrary.protocol.Packet;

public class ClientSend extends Thread {
    public static String TAG="ClientSendThread";
    private DataOutputStream mDataOutputStream;

    public ClientSend(DataOutputStream mDataOutputStream){
        this.mDataOutputStream=mDataOutputStream;
    }

    private boolean isSend=true;
    public boolean isConnect() {
        return isSend;
    }

    /**
     * Because a Set holds the queue, a packet equal to one still pending is not added again, and
     * packets leave in HashSet iteration order.
     */
    private Set<Packet> sendLists = new HashSet<>();

    @Override
    public void run() {
        while (isSend){
            Packet packet = null;
            synchronized (sendLists){
                if (sendLists.size()==0){
                    try {
                        sendLists.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    Iterator<Packet> iterator = sendLists.iterator();
                    if (iterator.hasNext()){
                        packet = iterator.next();
                        iterator.remove();
                    }
                }
            }
            if (packet != null){
                try {
                    packet.writeTo(mDataOutputStream);
                    Log.d(TAG,"sendText success type "+packet.header.OpCode);
                } catch (IOException e) {
                    // No retry follows: the thread exits, and later sends just stay in the set.
                    isSend=false;
                    e.printStackTrace();
                }
            }
        }
    }

    public void send(Packet packet){
        synchronized (sendLists){
            sendLists.add(packet);
            sendLists.notifyAll();
        }
    }
}
