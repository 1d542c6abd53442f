package com.hp.eos.android.sandbox;

import android.util.Log;

import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.event.notification.BroadcastEvent;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.io.IOException;

/**
 * One open page: its script runs in a Lua state of its own on its app's VM, where the global
 * {@code sandbox} is this object and the app's globals and modules are seen too. The script's
 * global functions {@code onCreated(params)}, {@code onFront()}, {@code onBackend()},
 * {@code onDestroy()}, {@code interceptNavBack()} and {@code onNavBack()} are its lifecycle, and
 * a global function named after an event gets that event.
 */
public class PageSandbox extends DefaultSandbox {

    private static final String TAG = "PageSandbox";

    /** Calls into the page script's lifecycle functions. */
    public final Lifecycle lifecycle = new Lifecycle();

    private final AppSandbox appSandbox;
    private final PageModel pageModel;
    private final LuaState luaState;
    private PagePanel page;
    private String fontName;
    private int buttonDoubleClickTime;

    public PageSandbox(AppSandbox appSandbox, PageModel pageModel) {
        this.appSandbox = appSandbox;
        this.pageModel = pageModel;
        // A child of the app's state, so the page sees the app's globals and modules; the app's
        // state is made here if it has none yet.
        this.luaState = appSandbox.getLuaState().newChildState();
        luaState.setGlobal("sandbox", this);
        // Registered with the app so app events reach it and the app's destroy destroys it.
        appSandbox.addPageSandbox(this);
    }

    public String getPageId() {
        return pageModel.getId();
    }

    public PageModel getPageModel() {
        return pageModel;
    }

    @Override
    public AppSandbox getAppSandbox() {
        return appSandbox;
    }

    @Override
    public GlobalSandbox getGlobalSandbox() {
        return appSandbox.getGlobalSandbox();
    }

    @Override
    protected DefaultSandbox getParent() {
        return appSandbox;
    }

    @Override
    public String getScopeId() {
        // For example "app1/home"; this also names script chunks in error messages.
        return appSandbox.getAppId() + "/" + getPageId();
    }

    public String getDataPath() {
        return appSandbox.getDataPath();
    }

    public PagePanel getPage() {
        return page;
    }

    public void setPage(PagePanel page) {
        this.page = page;
    }

    public LuaState getLuaState() {
        return luaState;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public int getButtonDoubleClickTime() {
        return buttonDoubleClickTime;
    }

    public void setButtonDoubleClickTime(int buttonDoubleClickTime) {
        this.buttonDoubleClickTime = buttonDoubleClickTime;
    }

    /** Sets a global of the page's script, such as a widget under its itemId. */
    public void pushGlobalObject(String name, Object value) {
        luaState.setGlobal(name, value);
    }

    /** Runs Lua source in the page's script; an error is logged. */
    public void runLuaBufferDirect(String chunk, Object chunkName) {
        try {
            // In Lua a chunk name starting with "=" is shown as written, so errors read
            // "app1/home" rather than source text.
            luaState.doString(chunk, chunkName == null ? "=" + getScopeId() : chunkName.toString());
        } catch (LuaErrorException e) {
            Log.e(TAG, "error in a script of " + getScopeId() + ": " + e.getMessage());
        }
    }

    /** Runs the page's script file, if the page has one; an error is logged. */
    public void loadScripts() {
        String script = pageModel.getScript();
        File file = script == null ? null : appSandbox.resolveFile(script);
        if (file == null) {
            return;
        }
        try {
            luaState.doFile(file);
        } catch (LuaErrorException e) {
            Log.e(TAG, "error in the script of " + getScopeId() + ": " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "unable to read " + file, e);
        }
    }

    /** Calls the page script's function named after the event, if it has one. */
    @Override
    public void dispatchEvent(BroadcastEvent event) {
        // After destroy the state is closed, so events are dropped.
        if (isDestory) {
            return;
        }
        try {
            luaState.callGlobal(event.getName(), event.getArgs());
        } catch (LuaErrorException e) {
            Log.e(TAG, event.getName() + " failed in " + getScopeId() + ": " + e.getMessage());
        }
    }

    @Override
    public void destroy() {
        if (isDestory) {
            return;
        }
        // Removed from the app first, so no app event reaches a state being closed. The flag check
        // above makes a second call do nothing.
        appSandbox.removePageSandbox(this);
        luaState.close();
        super.destroy();
    }

    @Override
    public String toString() {
        return "<page sandbox " + getScopeId() + ">";
    }

    /** The page script's lifecycle functions; one that the script doesn't define does nothing. */
    public class Lifecycle {

        /** @throws LuaErrorException when the script's onCreated fails */
        public void onCreated(Object params) {
            try {
                luaState.callGlobal("onCreated", params);
            } catch (LuaErrorException e) {
                Log.e(TAG, "onCreated failed in " + getScopeId() + ": " + e.getMessage());
                // Unlike the other lifecycle calls, a failure here is rethrown, so the caller
                // learns that creation failed.
                throw e;
            }
        }

        public void onFront() {
            call("onFront");
        }

        public void onBackend() {
            call("onBackend");
        }

        public void onDestroy() {
            call("onDestroy");
        }

        public boolean interceptNavBack() {
            return isTrue(call("interceptNavBack"));
        }

        public boolean onNavBack() {
            return isTrue(call("onNavBack"));
        }

        private Object[] call(String name) {
            // Returns null once destroyed; onDestroy therefore has to be called before destroy.
            if (isDestory) {
                return null;
            }
            try {
                return luaState.callGlobal(name);
            } catch (LuaErrorException e) {
                Log.e(TAG, name + " failed in " + getScopeId() + ": " + e.getMessage());
                return null;
            }
        }

        private boolean isTrue(Object[] results) {
            // Only a boolean true counts; a Lua value like 1 or "yes" is taken as false.
            return results != null && results.length > 0 && Boolean.TRUE.equals(results[0]);
        }
    }
}
