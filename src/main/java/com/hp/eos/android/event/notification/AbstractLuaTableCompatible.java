package com.hp.eos.android.event.notification;

import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

/**
 * A Java object that scripts see with no extra fields beside its methods.
 */
public abstract class AbstractLuaTableCompatible implements LuaTableCompatible {

    protected static final String TAG = "LuaTableCompatible";

    /**
     * Always a new empty table, so scripts get no fields; subclasses may override this to add
     * some.
     */
    @Override
    public LuaTable toLuaTable() {
        return new LuaTable();
    }
}
