/*
 * Plain holder pairing a result code with a list of messages; unlike the Codec entities, it has no
 * binary encoding of its own.
 */
package mk.mkimlibrary.entity;

import java.util.List;

public class IMMessageHistoryResponse {

    private int code;

    private List<MKIMMessage> msgs;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<MKIMMessage> getMsgs() {
        return msgs;
    }

    public void setMsgs(List<MKIMMessage> msgs) {
        this.msgs = msgs;
    }
}
