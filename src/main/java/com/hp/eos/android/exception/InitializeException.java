package com.hp.eos.android.exception;

/**
 * The framework could not start: bad configuration, no storage, a failed install.
 */
public class InitializeException extends Exception {

    /**
     * Checked, so callers of the setup code have to handle it.
     */
    public InitializeException(String message) {
        super(message);
    }
}
