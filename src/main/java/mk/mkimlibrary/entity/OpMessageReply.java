/*
 * Message reply body: a topic string followed by a messages string, both length-prefixed through
 * ProtocolUtil, with null written as length -1 and read back as null.
 */
package mk.mkimlibrary.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mk.mkimlibrary.protocol.Codec;
import mk.mkimlibrary.protocol.ProtocolException;
import mk.mkimlibrary.protocol.ProtocolUtil;

public class OpMessageReply implements Codec {
    public String topic;

    public String messages;

    @Override
    public void readFrom(DataInputStream dataInputStream) throws IOException {
        this.topic = ProtocolUtil.readShortString(dataInputStream);
        this.messages = ProtocolUtil.readShortString(dataInputStream);
    }

    @Override
    public void writeTo(DataOutputStream dataOutputStream) throws IOException, ProtocolException {
        ProtocolUtil.writeShortString(dataOutputStream, this.topic);

        ProtocolUtil.writeShortString(dataOutputStream, this.messages);
    }

    /**
     * Both fields cost 2 bytes plus their UTF-8 length, so topic "ab" and messages "xyz" give 4 +
     * 5 = 9.
     */
    @Override
    public int sizeInBytes() {

        return ProtocolUtil.shortStringLength(this.topic)
                + ProtocolUtil.shortStringLength(this.messages);
    }

}
