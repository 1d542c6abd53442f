/*
 * Integer delivery states for a message: 0 success, 1 sending, 2 failed.
 */
package mk.mkimlibrary.entity;

public class MessageStatus {
    public static final int SUCCESS = 0x0000;

    public static final int SENDING = 0x0001;

    public static final int FAIL = 0x0002;
}
