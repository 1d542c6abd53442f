/*
 * Holds the publish call's fields behind setters only. Gson reads the private fields directly, so
 * each field name is the JSON key sent, and renaming one changes the request.
 */
package mk.mkimlibrary.model;

/**
 * The body of the publish call, serialised by Gson.
 */
public class SendMessageRequest {

    private String room;
    private int type;
    private String msg;
    private int platform;
    private String extra;

    public void setRoom(String room) {
        this.room = room;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
