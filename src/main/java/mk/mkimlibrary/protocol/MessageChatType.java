/*
 * Chat content subtype codes, numbered consecutively from 1001 for text through 1006 for
 * resources.
 */
package mk.mkimlibrary.protocol;

public class MessageChatType {

    //聊天消息类型
    public static int ST_CHAT_TEXT = 1001;

    public static int ST_CHAT_IMG = 1002;

    public static int ST_CHAT_EMOTICON = 1003;

    public static int ST_CHAT_AUDIO = 1004;

    public static int ST_CHAT_VIDEO = 1005;

    public static int ST_CHAT_RES = 1006;
}
