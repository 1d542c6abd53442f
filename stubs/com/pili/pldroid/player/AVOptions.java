// Stand-in for the options of the Qiniu PLDroidPlayer 1.x SDK (com.pili.pldroid.player), which no
// registry serves: it keeps the integer options a player is given.
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

public class AVOptions {

    private final Map<String, Integer> integers = new HashMap<String, Integer>();

    public void setInteger(String key, int value) {
        integers.put(key, value);
    }

    /** The option under {@code key}, or {@code defaultValue} when it was never set. */
    public int getInteger(String key, int defaultValue) {
        Integer value = integers.get(key);
        return value == null ? defaultValue : value;
    }
}
