/*
 * Integer error codes: 0 means none, -1 unknown, and positive values name specific rejections.
 */
package mk.mkimlibrary.protocol;

public interface ErrorType {
    final int NONE = 0;

    final int TOKEN_INVALID = 1;

    final int DEVICE_BLOCKED = 2;

    final int USER_BLOCKED = 3;

    final int UNKNOWN = -1;

}
