/*
 * Wraps a native library behind static helpers: each public calc method takes raw bytes or a
 * stream, reads the stream fully into memory, passes the bytes to one of the four native functions
 * and converts the result. The cipher, cipher-hash and plain-hash paths decode the native output
 * into a String and turn null input or null output into an empty string. The plain path returns
 * the raw bytes and passes null through unchanged. The library must load when the class
 * initialises, before any method can run.
 */
package com.zallato.reader.infrastructure.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class NativeAgent {

    static {
        System.loadLibrary("native-agent");
    }

    public static String calcCipher(final InputStream is) {
        return calcCipher(getByteArray(is));
    }

    public static String calcCipher(final byte[] data) {
        if (data == null) return "";
        final byte[] res = encrypt(data);
        if (res == null) return "";
        // Decodes with the platform default charset, so the string depends on the runtime's
        // default encoding.
        return new String(res);
    }

    public static String calcCipherHash(final InputStream is) {
        return calcCipherHash(getByteArray(is));
    }

    public static String calcCipherHash(final byte[] data) {
        if (data == null) return "";
        final byte[] res = cipherHash(data);
        if (res == null) return "";
        return new String(res);
    }

    public static byte[] calcPlain(final InputStream is) {
        // Uses the buffered reader, unlike the other stream overloads, so a read failure gives
        // null here rather than an empty array, and that null is returned as is.
        return calcPlain(readFileToByteArray(is));
    }

    public static byte[] calcPlain(final byte[] data) {
        if (data == null) return null;
        return decrypt(data);
    }

    public static String calcPlainHash(final InputStream is) {
        return calcPlainHash(getByteArray(is));
    }

    public static String calcPlainHash(final byte[] data) {
        if (data == null) return "";
        final byte[] res = plainHash(data);
        if (res == null) return "";
        return new String(res);
    }

    public static native byte[] decrypt(byte[] data);
    public static native byte[] cipherHash(byte[] data);
    public static native byte[] encrypt(byte[] data);
    public static native byte[] plainHash(byte[] data);

    /**
     * Reads one byte at a time into boxed Bytes; on IOException the bytes read so far are
     * discarded and an empty array is returned, which the callers still pass to the native call.
     */
    private static byte[] getByteArray(final InputStream is) {
        int a;
        final ArrayList<Byte> array = new ArrayList<>();
        try {
            while ((a = is.read()) != -1) {
                array.add((byte) a);
            }
        } catch (IOException exc) {
            array.clear();
        }
        return toByteArray(array);
    }

    private static byte[] readFileToByteArray(final InputStream is) {
        final byte[] buffer = new byte[2048];
        byte[] payload = null;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            try {
                int read;
                // Stops on -1 or on a zero-length read; payload stays null if reading fails, and a
                // failure while closing is only printed.
                while ((read = is.read(buffer, 0, buffer.length)) > 0) {
                    baos.write(buffer, 0, read);
                }
                payload = baos.toByteArray();
                baos.close();
            } catch (IOException exc) {
                baos.close();
            }
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        return payload;
    }

    private static byte[] toByteArray(final List<Byte> list) {
        final byte[] data = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            data[i] = list.get(i);
        }
        return data;
    }
}
