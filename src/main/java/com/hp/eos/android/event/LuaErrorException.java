package com.hp.eos.android.event;

/**
 * A script failed: a syntax error or an error raised while it ran.
 */
public class LuaErrorException extends RuntimeException {

    /**
     * Unchecked, so it can pass through script calls without being declared.
     */
    public LuaErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
