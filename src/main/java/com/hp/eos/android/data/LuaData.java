package com.hp.eos.android.data;

/**
 * Bytes for a script: they reach it as a Lua string.
 */
public class LuaData {

    private final byte[] data;

    public LuaData(byte[] data) {
        // Stores the array itself, not a copy, so later changes to it show through.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
