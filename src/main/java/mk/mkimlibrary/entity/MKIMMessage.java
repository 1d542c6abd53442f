package mk.mkimlibrary.entity;

import java.io.Serializable;

/**
 * One chat message, as the IM server pushes it and the history call returns it (Gson maps the
 * JSON keys onto these fields).
 */
public class MKIMMessage implements Serializable {

    private int offset;
    private int type;
    private String body;
    private String extra;
    private long timestamp;
    /**
     * Named exactly as the JSON key, since Gson matches field names. Renaming this field stops the
     * mapping.
     */
    private String sender_id;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The getter and setter keep the underscore to match the field.
     */
    public String getSender_id() {
        return sender_id;
    }

    public void setSender_id(String sender_id) {
        this.sender_id = sender_id;
    }
}
