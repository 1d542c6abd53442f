package com.hp.eos.luajava;

/**
 * An object that is told which Lua state calls it, before each call from a script.
 */
public interface LuaTableCompatibleState {

    /**
     * L may be a page's child state, not the app's.
     */
    void setCurrentState(LuaState L);
}
