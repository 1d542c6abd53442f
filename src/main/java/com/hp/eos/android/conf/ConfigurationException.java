package com.hp.eos.android.conf;

/**
 * A required setting is missing or wrong.
 */
public class ConfigurationException extends Exception {

    /**
     * The message names the setting; no cause is kept.
     */
    public ConfigurationException(String message) {
        super(message);
    }
}
