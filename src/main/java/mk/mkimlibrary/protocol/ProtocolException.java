package mk.mkimlibrary.protocol;

/**
 * A frame or field that breaks the IM wire format. Unchecked: the size calculations of the
 * entities call {@link ProtocolUtil#shortStringLength(String)} without declaring it.
 */
public class ProtocolException extends RuntimeException {

    public ProtocolException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so it shows in the stack trace.
     */
    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
