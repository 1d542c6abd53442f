package mk.mkimlibrary;

/**
 * Holds two separate code sets: Op* values are wire opcodes read from packet headers by Protocol,
 * while CHAT_ROOM_* values are Message.what codes passed between the client and its bound service.
 * Keep each set free of duplicates.
 */
public interface Constant {

    /**
     * 最新消息广播
     */
    String NEWMESSAGE = ".newmessage";

    /**
     * 保持最新消息吐司显示时间
     */
    int MESSAGE_TOAST_TIME = 2000;

    /**
     * 中文 正则匹配
     */
    String CN_REGULAR_EXPRESSION = "[\u4e00-\u9fa5]+";

    /**
     * Unknown operation
     */
    int OpUnknown = 0;
    /**
     * Create connection
     */
    int OpHandshake = 1;

    /**
     * Create connection reply
     */
    int OpHandshakeReply = 2;

    /**
     * Hearbeat to keep the connection
     */
    int OpHeartbeat = 3;

    /**
     * Hearbeat response
     */
    int OpHeartbeatReply = 4;

    /**
     * Push message
     */
    int OpMessage = 5;

    /**
     * Push message response
     */
    int OpMessageReply = 6;

    /**
     * 直播间的消息返回
     */
    int CHAT_ROOM_MESSAGE = 16;

    /**
     * 链接成功
     */
    int CHAT_ROOM_CONNECT = 17;

    /**
     * 关闭链接
     */
    int CHAT_ROOM_CLOSE = 18;

    /**
     * token失效
     */
    int CHAT_ROOM_TOKEN_INVALID = 19;

    /**
     * 账户被禁：该账户已经被禁，无法接受消息
     */
    int CHAT_ROOM_BLOCKED = 20;

    /**
     * token失效需要重连
     */
    int CHAT_ROOM_RECONNECT = 21;
}
