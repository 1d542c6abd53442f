package com.hp.eos.luajava;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table built on the Java side; it reaches scripts as a Lua table with the entries of {@link #map}.
 */
public class LuaTable {

    /**
     * Insertion order of entries is kept; keys are strings only.
     */
    public final Map<String, Object> map = new LinkedHashMap<String, Object>();
}
