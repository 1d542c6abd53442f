package com.hp.eos.android.data;

import java.util.HashMap;

/**
 * A map shared between the framework and scripts; a Lua table with keys arrives as one.
 */
public class EOSMap extends HashMap<String, Object> {

    public void put_value(String key, Object value) {
        // Same as put, but the previous value is dropped.
        put(key, value);
    }
}
