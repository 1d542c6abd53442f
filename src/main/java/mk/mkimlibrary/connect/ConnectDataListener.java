/*
 * Callbacks Client uses to report packets, reconnect requests and connection results.
 */
package mk.mkimlibrary.connect;

import mk.mkimlibrary.protocol.Packet;

public  interface ConnectDataListener {
    public  void receiverMessage(Packet packets);
    public  void reConnect();
    public void connectSuccess();
    public void connectFail(int status);
}
