package com.hp.eos.android.database;

/**
 * Strings kept across runs, each under a key in a scope; the global scope is "$global".
 */
public interface SystemDatabase {

    String loadString(String key);

    /**
     * A key with no value gives null. The one-argument forms use the global scope.
     */
    String loadString(String key, String scopeId);

    void save(String key, String value);

    void save(String key, String value, String scopeId);
}
