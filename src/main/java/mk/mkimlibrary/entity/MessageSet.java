package mk.mkimlibrary.entity;

import java.io.Serializable;

public class MessageSet implements Serializable {

    public long offset;

    public int p1;

    public byte p2;

    public byte p3;

    public long p4;

    public int p5;

    public String key6;

    public int p7;

    public String message8;

    @Override
    public String toString() {
        return "MessageSet{" +
                "offset=" + offset +
                ", p1=" + p1 +
                ", p2=" + p2 +
                ", p3=" + p3 +
                ", p4=" + p4 +
                ", p5=" + p5 +
                ", key6='" + key6 + '\'' +
                ", p7=" + p7 +
                ", message8='" + message8 + '\'' +
                '}';
    }
}
