package com.hp.eos.luajava;

/**
 * Handed back to a script that registered a watcher function.
 */
public class LuaFunctionWatcher {

    /**
     * The function the script registered as a watcher.
     */
    private final LuaFunction function;

    public LuaFunctionWatcher(LuaFunction function) {
        this.function = function;
    }
}
