/*
 * Frames a message as a 4-byte size, a version, an opcode, a correlation ID and an optional Codec
 * body, whose type readFrom picks from the opcode. writeTo takes the size prefix from sizeInBytes,
 * which is the header length plus the body's own estimate, so that estimate must match what the
 * body writes.
 */
package mk.mkimlibrary.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import mk.mkimlibrary.entity.Handshake;
import mk.mkimlibrary.entity.HandshakeReply;
import mk.mkimlibrary.entity.OpMessage;
import mk.mkimlibrary.entity.OpMessageReply;

public class Packet implements Codec {
    /**
     * max packet size
     */
    public static final int MAX_PACKET_SIZE = 1048576;

    public Header header;

    public Codec body;


    /**
     * The correlation ID comes from a Random seeded with the current time in milliseconds; Size
     * stays 0 because writeTo computes the prefix itself.
     */
    public static Packet CreateV1(int opCode, Codec body) {
        Packet packet = new Packet();
        packet.header = new Header();
        packet.header.Version = 1;
        packet.header.OpCode = opCode;
        packet.header.CorrelationID = new Random(new Date().getTime()).nextInt();
        packet.body = body;

        return packet;
    }

    public void readFrom(DataInputStream dataInputStream) throws IOException {
        int size = dataInputStream.readInt();

        // Bounds the buffer to 0..1 MiB before the whole frame is read into memory.
        if (size < 0 || size > Packet.MAX_PACKET_SIZE) {
            throw new ProtocolException("Packet size is too large");
        }

        byte[] packetData = new byte[size];
        dataInputStream.readFully(packetData);
        DataInputStream reader = new DataInputStream(new ByteArrayInputStream(packetData));
        header = new Header();
        header.Size = size;
        header.Version = reader.readShort();
        header.OpCode = reader.readInt();
        header.CorrelationID = reader.readInt();

        // Opcodes 1, 2, 5 and 6 pick a body type; 4 and any other value assign nothing, so body
        // keeps its previous value (null on a fresh Packet) and the rest of the frame is ignored.
        switch (header.OpCode) {
            case 1:
                body = new Handshake();
                break;

            case 2:
                body = new HandshakeReply();
                break;

            case 4:
                break;
            case 5:
                body = new OpMessage();
                break;
            case 6:
                body = new OpMessageReply();
                break;
        }
        if (this.body != null) {
            this.body.readFrom(reader);
        }
    }

    public void writeTo(DataOutputStream dataOutputStream)
            throws IOException, ProtocolException {

        // The prefix excludes its own 4 bytes: a 7-byte Handshake body gives sizeInBytes 21 and a
        // written size of 17.
        dataOutputStream.writeInt(sizeInBytes() - 4);
        dataOutputStream.writeShort(header.Version);
        dataOutputStream.writeInt(header.OpCode);
        dataOutputStream.writeInt(header.CorrelationID);
        if (this.body != null) {
            this.body.writeTo(dataOutputStream);
        }
    }

    public int sizeInBytes() {
        if (this.body == null) {
            return Header.HEADER_LENGTH;
        }

        return Header.HEADER_LENGTH + body.sizeInBytes();
    }
}
