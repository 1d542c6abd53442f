package com.hp.eos.android.utils;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Helpers between widgets, services and scripts.
 */
public class OSUtils {

    public static int dip2pix(float dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 is 4.5 +
        // 0.5, which gives 5.
        return (int) (dip * CAPManager.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Runs a handler now: Lua source in the page's script, a Lua function, or an Action that the
     * page container pushes.
     */
    public static void executeDirect(Object handler, PageSandbox pageSandbox) {
        // Any other kind of handler, null included, is ignored.
        if (handler instanceof String) {
            pageSandbox.runLuaBufferDirect((String) handler, null);
        } else if (handler instanceof LuaFunction) {
            ((LuaFunction) handler).executeWithoutReturnValue();
        } else if (handler instanceof Action) {
            pageSandbox.getGlobalSandbox().pageContainer.push((Action) handler);
        }
    }

    /** Runs Lua source in the page's script on the main thread. */
    public static void execute(final String chunk, final PageSandbox pageSandbox) {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageSandbox.runLuaBufferDirect(chunk, null);
            }
        });
    }

    /** The app sandbox whose script runs in this state. */
    public static AppSandbox getSandbox(LuaState L) {
        // The state is locked so that the push, read and pop of the global aren't interleaved with
        // another thread's use of the stack.
        L.lock();
        try {
            L.getGlobal("sandbox");
            Object sandbox = L.toObject(-1);
            // Pops the pushed global so the stack is left as it was found.
            L.pop(1);
            // A page sandbox leads to its app sandbox. Anything else, or no global at all, gives
            // null.
            if (sandbox instanceof PageSandbox) {
                return ((PageSandbox) sandbox).getAppSandbox();
            }
            return sandbox instanceof AppSandbox ? (AppSandbox) sandbox : null;
        } finally {
            L.unlock();
        }
    }

    /** Lets go of a script value; LuaJ collects it with the last Java object that holds it. */
    public static void unref(Object luaRef) {
    }

    /** The key under which a URL is cached. */
    public static String getHash(String url, GlobalSandbox globalSandbox) {
        // The key depends on the URL alone: its MD5 as 32 lowercase hex digits, so equal URLs
        // share a key.
        return DigestUtils.md5Hex(url);
    }
}
