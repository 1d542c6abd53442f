/*
 * Declares the calls a local HTML widget exposes: binding Lua functions to schemes, running a
 * string, showing messages, loading HTML or URLs, and setting a file path.
 */
package com.torderio.china.eshowcase.phone.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaFunction;

import java.util.Map;

public interface LocalHtmlWidgetDelegate extends Delegate {

    void setSchemeHandler(String scheme, LuaFunction fn);

    @UIThread
    void execute(String arg);

    @UIThread
    void showMessage(Map<String, Object> msg);

    @UIThread
    void loadHTML(Object content, String packageName);

    @UIThread
    void loadURL(String by);

    void _LUA_setFilePath(String filePath);
}
