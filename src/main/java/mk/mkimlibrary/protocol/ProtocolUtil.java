/*
 * Shared encoders and decoders for the wire format: length-prefixed UTF-8 strings, message-set
 * entries and raw payloads. writeShortString, readShortString and shortStringLength share one
 * layout, a signed 16-bit length (-1 for null) followed by the bytes, which keeps the entity
 * codecs in step with their size estimates.
 */
package mk.mkimlibrary.protocol;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import mk.mkimlibrary.entity.MessageSet;

public class ProtocolUtil {

    public static String ProtocolEncoding = "UTF-8";

    public static String TAG = "MESSAGE";

    /**
     * A negative prefix yields null, matching the -1 that writeShortString emits for null;
     * otherwise exactly that many bytes are read and decoded.
     */
    public static String readShortString(DataInputStream dataInputStream)
            throws IOException {
        short size = dataInputStream.readShort();

        if (size < 0) {
            return null;
        }
        byte[] bytes = new byte[size];
        dataInputStream.readFully(bytes);
        String ret = new String(bytes, ProtocolEncoding);
        return ret;
    }

    public static void writeShortString(DataOutputStream dos, String str)
            throws IOException, ProtocolException {
        if (str == null) {
            dos.writeShort(-1);
        } else {
            byte[] bytes = str.getBytes(ProtocolEncoding);

            // The limit applies to encoded bytes, not characters, since the prefix is a signed
            // short.
            if (bytes.length > Short.MAX_VALUE) {
                throw new ProtocolException("String exceeds the maximum size of " + Short.MAX_VALUE + ".");
            }
            dos.writeShort(bytes.length);
            dos.write(bytes);
        }
    }

    /**
     * Computes the bytes writeShortString would emit without writing them: "hi" gives 2 + 2 = 4,
     * and null gives 2.
     */
    public static int shortStringLength(String str) throws ProtocolException {
        if (str == null) {
            return 2;
        } else {
            try {
                byte[] encodedStr = str.getBytes(ProtocolEncoding);
                int length = encodedStr.length;
                if (length > Short.MAX_VALUE) {
                    throw new ProtocolException("String exceeds the maximum size of " + Short.MAX_VALUE + ".");
                }

                return 2 + length;
            } catch (UnsupportedEncodingException e) {
                throw new ProtocolException("string encoding exception", e);
            }
        }
    }

    /**
     * Reads an int count and then that many entries, logging each one; a zero or negative count
     * yields an empty list.
     */
    public static ArrayList<MessageSet> readMessages(DataInputStream dataInputStream) throws IOException {
        int count = dataInputStream.readInt();
        ArrayList<MessageSet> messages = new ArrayList<MessageSet>();
        MessageSet messageSet;
        for (int i = 0; i < count; i++) {
            messageSet = ProtocolUtil.readMessageSet(dataInputStream);
            Log.d(ProtocolUtil.TAG, messageSet.toString());
            messages.add(messageSet);
        }

        return messages;
    }

    /**
     * Entry layout: an 8-byte offset, a 4-byte size that is only range-checked, int p1, bytes p2
     * and p3, an 8-byte p4 present only when p2 is positive, then a key and a message, each
     * prefixed by a 4-byte length.
     */
    public static MessageSet readMessageSet(DataInputStream dataInputStream) throws IOException {
        MessageSet messageSet = new MessageSet();
        messageSet.offset = dataInputStream.readLong();
        int Size = dataInputStream.readInt();
        checkLength(Size);
        messageSet.p1 = dataInputStream.readInt();
        messageSet.p2 = dataInputStream.readByte();
        messageSet.p3 = dataInputStream.readByte();
        if (messageSet.p2 > 0) {
            messageSet.p4 = dataInputStream.readLong();
        }
        messageSet.keyLength = dataInputStream.readInt();
        // A key length of 0 or less means no key bytes follow, and key stays null.
        if (messageSet.keyLength > 0) {
            checkLength(messageSet.keyLength);
            byte[] bt = new byte[messageSet.keyLength];
            dataInputStream.readFully(bt);
            messageSet.key = new String(bt, "utf-8");
        }
        messageSet.messageLength = dataInputStream.readInt();
        checkLength(messageSet.messageLength);
        byte[] bt = new byte[messageSet.messageLength];
        dataInputStream.readFully(bt);
        messageSet.message = new String(bt, "utf-8");
        return messageSet;
    }

    /**
     * Rejects negative lengths and any above MAX_PACKET_SIZE before they are used to size an
     * array.
     */
    private static void checkLength(int length) throws ProtocolException {
        if (length < 0 || length > Packet.MAX_PACKET_SIZE) {
            throw new ProtocolException("Invalid length: " + length);
        }
    }

    /**
     * Waits until the stream reports buffered bytes and takes all of them as UTF-8 text; over the
     * ByteArrayInputStream used by Packet.readFrom, that is everything left in the packet.
     */
    public static String readPayload(DataInputStream dataInputStream) throws IOException {

        int size = 0;
        while (size == 0) {
            size = dataInputStream.available();
        }

        byte messages[] = new byte[size];
        dataInputStream.read(messages);

        return new String(messages, "utf-8");
    }
}
