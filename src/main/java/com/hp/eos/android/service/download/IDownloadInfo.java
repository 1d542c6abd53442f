/*
 * Lets Lua functions be registered to watch a download's status or its progress.
 */
package com.hp.eos.android.service.download;

import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaFunctionWatcher;

public interface IDownloadInfo {
	
	public LuaFunctionWatcher addStatusWatcher(LuaFunction watcher);
	
	public LuaFunctionWatcher addProgressWatcher(LuaFunction watcher);

}
