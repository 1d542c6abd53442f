/*
 * Serializable record that ProtocolUtil.readMessageSet fills field by field from one stream entry;
 * toString renders every field for logging.
 */
package mk.mkimlibrary.entity;

import java.io.Serializable;

public class MessageSet implements Serializable {

    public long offset;

    public int p1;

    public byte p2;

    public byte p3;

    /**
     * Left at 0 unless p2 is positive, since only then is it present in the stream.
     */
    public long p4;

    public int keyLength;

    public String key;

    public int messageLength;

    public String message;

    @Override
    public String toString() {
        return "MessageSet{" +
                "offset=" + offset +
                ", p1=" + p1 +
                ", p2=" + p2 +
                ", p3=" + p3 +
                ", p4=" + p4 +
                ", keyLength=" + keyLength +
                ", key='" + key + '\'' +
                ", messageLength=" + messageLength +
                ", message='" + message + '\'' +
                '}';
    }
}
