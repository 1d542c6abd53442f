/*
 * Reads one framed packet from a stream. The fixed header fields are read big-endian in order, and
 * a body object is chosen by opcode and left to read its own fields.
 */
package mk.mkimlibrary;

import java.io.DataInputStream;
import java.io.IOException;

import mk.mkimlibrary.entity.Handshake;
import mk.mkimlibrary.entity.HandshakeReply;
import mk.mkimlibrary.entity.OpMessage;
import mk.mkimlibrary.entity.OpMessageReply;
import mk.mkimlibrary.protocol.Header;
import mk.mkimlibrary.protocol.Packet;
import mk.mkimlibrary.protocol.ProtocolException;

/**
 * mk protocol V1
 */
public class Protocol {

    /**
     * The header is 14 bytes: a 4-byte size, a 2-byte version, a 4-byte opcode and a 4-byte
     * correlation id. The size is checked against MAX_PACKET_SIZE before anything else is read.
     */
    public static Packet createByBytesV1(DataInputStream in) throws IOException {
        Packet packet = new Packet();
        packet.header = new Header();
        packet.header.Size = in.readInt();
        if (packet.header.Size > Packet.MAX_PACKET_SIZE) {
            throw new ProtocolException("Packet size is too large");
        }
        packet.header.Version = in.readShort();
        packet.header.OpCode = in.readInt();
        packet.header.CorrelationID = in.readInt();

        // Opcodes without a case here, such as OpHeartbeat or OpUnknown, leave body null, and
        // nothing past the header is read.
        switch (packet.header.OpCode) {
            case Constant.OpHandshake:
                packet.body = new Handshake();
                break;

            case Constant.OpHandshakeReply:
                packet.body = new HandshakeReply();
                break;

            case Constant.OpMessage:
                packet.body = new OpMessage();
                break;

            case Constant.OpMessageReply:
                packet.body = new OpMessageReply();
                break;
        }

        if (packet.body != null) {
            packet.body.readFrom(in);
        }
        return packet;
    }

}
