/*
 * Lets Lua callbacks be registered for progress and status updates, each call returning a watcher.
 */
package com.torderio.china.eshowcase.phone.service;

import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaFunctionWatcher;

public interface IGenericDownloadInfo {

    LuaFunctionWatcher addProgressWatcher(LuaFunction callback);

    LuaFunctionWatcher addStatusWatcher(LuaFunction statusWatcher);
}
