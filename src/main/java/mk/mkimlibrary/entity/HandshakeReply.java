/*
 * Handshake reply body made of two 16-bit big-endian values, an error code then a heartbeat
 * interval, read and written in that fixed order.
 */
package mk.mkimlibrary.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mk.mkimlibrary.protocol.Codec;
import mk.mkimlibrary.protocol.ProtocolException;

public class HandshakeReply implements Codec {

    public short errorCode;

    public short heartbeatInterval;


    @Override
    public void readFrom(DataInputStream dataInputStream) throws IOException {
        this.errorCode = dataInputStream.readShort();
        this.heartbeatInterval = dataInputStream.readShort();
    }

    @Override
    public void writeTo(DataOutputStream dataOutputStream) throws IOException, ProtocolException {
        dataOutputStream.writeShort(this.errorCode);
        dataOutputStream.writeShort(this.heartbeatInterval);

    }

    /**
     * Two shorts of 2 bytes each, so the body is always 4 bytes.
     */
    @Override
    public int sizeInBytes() {
        return 2 + 2;
    }
}
