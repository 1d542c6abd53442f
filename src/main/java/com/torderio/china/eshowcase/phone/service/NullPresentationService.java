/*
 * Service that reports itself a singleton, converts to an empty Lua table, and whose show and hide
 * do nothing.
 */
package com.torderio.china.eshowcase.phone.service;

import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

public class NullPresentationService implements IService, LuaTableCompatible {

    @Override
    public boolean singleton() {

        return true;
    }

    @Override
    public LuaTable toLuaTable() {
        LuaTable t = new LuaTable();
        return t;
    }

    public void show(Object content) {

    }

    public void hide() {

    }

}
