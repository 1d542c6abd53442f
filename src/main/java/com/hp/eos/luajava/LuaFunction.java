package com.hp.eos.luajava;

import org.luaj.vm2.LuaValue;

/**
 * A Lua function held by Java. Each call holds its state's lock; an error in the script is logged
 * and the call gives back no value.
 */
public class LuaFunction {

    final LuaState state;
    final LuaValue function;

    LuaFunction(LuaState state, LuaValue function) {
        this.state = state;
        this.function = function;
    }

    public void executeWithoutReturnValue(Object... args) {
        state.call(function, args);
    }

    public Object executeWithReturnValue(Object... args) {
        // Only the first result is converted; on a script error call gives NONE, whose first value
        // is nil.
        return LuaBridge.toJava(state, state.call(function, args).arg1());
    }

    public Object[] executeWithReturnValues(Object... args) {
        return LuaBridge.toJavaArray(state, state.call(function, args));
    }

    /** False once the state that the function lives in is closed. */
    public boolean isValid() {
        return !state.isClosed();
    }

    @Override
    public boolean equals(Object o) {
        // raweq compares the wrapped Lua values by identity with no __eq metamethod, so two
        // wrappers of one function are equal whatever their states.
        return o instanceof LuaFunction && ((LuaFunction) o).function.raweq(function);
    }

    @Override
    public int hashCode() {
        return function.hashCode();
    }
}
