/*
 * Message type codes whose high byte picks the group: 0x01xx for chat content and 0x02xx for event
 * notifications, with the chat low bytes following the same order of kinds as MessageChatType.
 */
package mk.mkimlibrary.protocol;

public class MessageType {


    //消息类型
    public static int TYPE_CHAT_TEXT = 0x0101;

    public static int TYPE_CHAT_IMG = 0x0102;

    public static int TYPE_CHAT_EMOTICON = 0x0103;

    public static int TYPE_CHAT_AUDIO = 0x0104;

    public static int TYPE_CHAT_VIDEO = 0x0105;

    public static int TYPE_CHAT_RES = 0x0106;

    //事件通知类型
    public static int TYPE_EVENT_TOPIC_SUB = 0x0201;

    public static int TYPE_EVENT_TOPIC_UNSUB = 0x0202;

    public static int TYPE_EVENT_TOPIC_DELETE = 0x0202;

    public static int TYPE_EVENT_TOPIC_SYS_NOTE = 0x0203;
}
