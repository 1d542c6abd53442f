/*
 * Message body carrying a single UTF-8 text payload.
 */
package mk.mkimlibrary.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mk.mkimlibrary.protocol.Codec;
import mk.mkimlibrary.protocol.ProtocolException;
import mk.mkimlibrary.protocol.ProtocolUtil;

public class OpMessage implements Codec {

    public String payload;

    /**
     * Takes every byte left in the stream as the payload, with no length prefix; inside
     * Packet.readFrom that is the rest of the packet.
     */
    @Override
    public void readFrom(DataInputStream dataInputStream) throws IOException {
        this.payload = ProtocolUtil.readPayload(dataInputStream);
    }

    @Override
    public void writeTo(DataOutputStream dataOutputStream) throws IOException, ProtocolException {
        ProtocolUtil.writeShortString(dataOutputStream, payload);
    }

    @Override
    public int sizeInBytes() {
        return ProtocolUtil.shortStringLength(payload);
    }

}
