/*
 * Packet header fields; HEADER_LENGTH 14 is the 4-byte size, the 2-byte version and two 4-byte
 * ints.
 */
package mk.mkimlibrary.protocol;

import java.io.Serializable;

public class Header implements Serializable {

    /**
     * header length
     */
    public static final int HEADER_LENGTH = 14;

    public int Size;

    public short Version;

    public int OpCode;

    public int CorrelationID;

}
