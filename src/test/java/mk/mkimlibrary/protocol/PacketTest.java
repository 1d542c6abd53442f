package mk.mkimlibrary.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import mk.mkimlibrary.entity.Handshake;
import mk.mkimlibrary.entity.HandshakeReply;
import mk.mkimlibrary.entity.OpMessage;
import org.junit.Test;

public class PacketTest {

    static byte[] write(Packet packet) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packet.writeTo(new DataOutputStream(out));
        return out.toByteArray();
    }

    static Packet read(byte[] frame) throws IOException {
        // The op code and body given here are replaced by whatever readFrom reads.
        Packet packet = Packet.CreateV1(0, null);
        packet.readFrom(new DataInputStream(new ByteArrayInputStream(frame)));
        return packet;
    }

    @Test
    public void handshakeFrameIsWrittenAndReadBack() throws IOException {
        byte[] frame = write(Packet.CreateV1(1, new Handshake("tk", "dev1")));

        // size (bytes after the size field), version, op code; bytes 10..13 are the correlation id
        assertArrayEquals(new byte[]{0, 0, 0, 0x14, 0, 1, 0, 0, 0, 1}, Arrays.copyOf(frame, 10));
        // Each string has a 2-byte length before its bytes. The body is 2+2+2+4 = 10 bytes, and
        // with the 10 bytes of version, op code and correlation id the size comes to 0x14 = 20.
        assertArrayEquals(new byte[]{0, 2, 't', 'k', 0, 4, 'd', 'e', 'v', '1'}, Arrays.copyOfRange(frame, 14, frame.length));

        Packet back = read(frame);
        assertEquals(1, back.header.OpCode);
        assertEquals(0x14, back.header.Size);
        Handshake handshake = (Handshake) back.body;
        assertEquals("tk", handshake.token);
        assertEquals("dev1", handshake.deviceId);
    }

    @Test
    public void nullShortStringTravelsAsMinusOne() throws IOException {
        // A null string is written as length -1 and read back as null, not as "".
        Packet back = read(write(Packet.CreateV1(1, new Handshake(null, "d"))));
        assertNull(((Handshake) back.body).token);
        assertEquals("d", ((Handshake) back.body).deviceId);
    }

    @Test
    public void heartbeatFrameHasHeaderOnly() throws IOException {
        byte[] frame = write(Packet.CreateV1(3, null));
        // 4 bytes of size plus 10 of version, op code and correlation id. The size field counts
        // only those 10.
        assertEquals(14, frame.length);
        assertArrayEquals(new byte[]{0, 0, 0, 10, 0, 1, 0, 0, 0, 3}, Arrays.copyOf(frame, 10));
        Packet back = read(frame);
        assertEquals(3, back.header.OpCode);
        assertNull(back.body);
    }

    @Test
    public void handshakeReplyFromServerIsParsed() throws IOException {
        // Size 0x0e = 14 is 10 header bytes plus a 4-byte body: error code 0 as a short, then
        // heartbeat 0x1e = 30 as a short.
        byte[] frame = {0, 0, 0, 0x0e, 0, 1, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0x1e};
        Packet back = read(frame);
        HandshakeReply reply = (HandshakeReply) back.body;
        assertEquals(0, reply.errorCode);
        assertEquals(30, reply.heartbeatInterval);
    }

    @Test
    public void pushedMessageBodyIsRawJson() throws IOException {
        byte[] json = "{\"body\":\"hi\"}".getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The size is 10 header bytes plus the JSON. The JSON follows with no length prefix of its
        // own.
        data.writeInt(10 + json.length);
        data.writeShort(1);
        data.writeInt(5);
        data.writeInt(0);
        data.write(json);
        assertEquals("{\"body\":\"hi\"}", ((OpMessage) read(out.toByteArray()).body).payload);
    }

    @Test
    public void unknownOpCodeIsSkippedWithItsBody() throws IOException {
        // Size 12 is 10 header bytes plus 2 body bytes (7, 7). The heartbeat that follows reads
        // cleanly only if exactly those 2 bytes were skipped.
        byte[] unknown = {0, 0, 0, 12, 0, 1, 0, 0, 0, 99, 0, 0, 0, 0, 7, 7};
        byte[] heartbeat = write(Packet.CreateV1(3, null));
        byte[] both = new byte[unknown.length + heartbeat.length];
        System.arraycopy(unknown, 0, both, 0, unknown.length);
        System.arraycopy(heartbeat, 0, both, unknown.length, heartbeat.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(both));
        Packet first = Packet.CreateV1(0, null);
        first.readFrom(in);
        Packet second = Packet.CreateV1(0, null);
        second.readFrom(in);
        assertEquals(99, first.header.OpCode);
        assertNull(first.body);
        assertEquals(3, second.header.OpCode);
    }

    @Test
    public void malformedFramesAreRejected() throws IOException {
        // The sizes are 0xfffffff0 (negative as a signed int) and 0x00100001 (1,048,577). Each
        // frame holds only 6 bytes, so the refusal comes from the size check, not from running out
        // of input.
        for (byte[] frame : new byte[][]{{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xf0, 0, 1},
                {0, 0x10, 0, 1, 0, 1}}) {
            try {
                read(frame);
                fail("accepted a frame of size " + Arrays.toString(Arrays.copyOf(frame, 4)));
            } catch (ProtocolException expected) {
                assertTrue(expected.getMessage().contains("too large"));
            }
        }
        // 32,768 characters, one more than a short length can hold, so the write is refused.
        char[] tooLong = new char[Short.MAX_VALUE + 1];
        Arrays.fill(tooLong, 'x');
        try {
            write(Packet.CreateV1(1, new Handshake(new String(tooLong), "d")));
            fail("wrote a string longer than a short length allows");
        } catch (ProtocolException expected) {
            assertTrue(expected.getMessage().contains("maximum size"));
        }
    }
}
