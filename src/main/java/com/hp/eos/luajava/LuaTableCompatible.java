package com.hp.eos.luajava;

/**
 * An object whose {@link #toLuaTable()} entries scripts read as its fields, beside its methods.
 */
public interface LuaTableCompatible {

    /**
     * Its keys become the field names scripts read on the object.
     */
    LuaTable toLuaTable();
}
