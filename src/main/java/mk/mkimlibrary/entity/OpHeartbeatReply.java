/*
 * Heartbeat reply body with no fields: readFrom consumes nothing and writeTo emits nothing, so
 * only the packet header carries the message.
 */
package mk.mkimlibrary.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mk.mkimlibrary.protocol.Codec;
import mk.mkimlibrary.protocol.ProtocolException;

public class OpHeartbeatReply implements Codec {
    @Override
    public void readFrom(DataInputStream dataInputStream) throws IOException {

    }

    @Override
    public void writeTo(DataOutputStream dataOutputStream) throws IOException, ProtocolException {

    }

    @Override
    public int sizeInBytes() {
        return 4;
    }
}
