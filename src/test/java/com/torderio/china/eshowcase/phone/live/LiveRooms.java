package com.torderio.china.eshowcase.phone.live;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.activity.PageControllerImpl;
import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.android.service.ESRegistry;
import com.torderio.china.eshowcase.phone.service.LUA_LivePlayerService;
import com.torderio.china.eshowcase.phone.wxapi.WXEntryActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import mk.mkimlibrary.MKIMClient;

/**
 * Live rooms opened as scripts open them: a page of an app "demo" on the current activity
 * (a FragmentActivity, whose content is the page container) that has set the profile, the
 * environment and the access token, and calls {@code qiniu:show(params)}.
 */
class LiveRooms {

    /**
     * Makes the new sandbox the running one before building the page container on the activity's
     * content view. It then opens a page of "demo" whose script sets qiniu and the globals the
     * rooms read.
     */
    static PageSandbox page(File root) throws Exception {
        GlobalSandbox global = Sandboxes.create(root);
        runtimeSandbox(global);
        final FragmentActivity activity = (FragmentActivity) CAPManager.getCurrentActivity();
        global.pageContainer = new PageControllerImpl(activity.getSupportFragmentManager(), global, android.R.id.content,
                new SizeManager() {
                    @Override
                    public ESize getSize() {
                        // Measured on each call, so the size follows the content view's current
                        // layout.
                        View content = activity.findViewById(android.R.id.content);
                        return new ESize(content.getWidth(), content.getHeight());
                    }
                });
        // Registered before the page script runs, because the script looks qiniu up at once.
        ESRegistry.getInstance().registerService("qiniu", LUA_LivePlayerService.class);
        return Sandboxes.page(global, "demo", "qiniu = sandbox:getGlobalSandbox():getESRegistry():getService('qiniu')\n"
                + "local global = sandbox:getGlobalSandbox()\n"
                + "global:put('$profile', {contactId = 12, levelCode = 3, displayName = 'Ann'})\n"
                + "global:put('env', {server = 'test'})\n"
                + "global:put('ACCESS_TOKEN', 'at-1')\n");
    }

    /** Runs {@code qiniu:show(table)} and gives back the view it laid over the activity. */
    static <T extends View> T open(PageSandbox page, String table, Class<T> type) throws Exception {
        page.getLuaState().doString("qiniu:show(" + table + ")", "test");
        idle();
        // Returns the first child of the decor view that has the requested type.
        ViewGroup decor = (ViewGroup) CAPManager.getCurrentActivity().getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (type.isInstance(decor.getChildAt(i))) {
                return type.cast(decor.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " was shown");
    }

    /** Runs what is due on the main thread, a few frames' worth. */
    static void idle() {
        // Five 20 ms steps give 100 ms of looper time.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Idles the main thread until {@code condition} holds, for up to ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Real sleeps of 50 ms, 200 times (ten seconds in all), let the socket and server threads
        // progress. The condition is checked once more after the loop, so the last idle still
        // counts.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /** Forgets what the live room keeps in static fields. */
    static void reset() throws Exception {
        // closes the rooms left open, which stops their flower timers
        ActivityLifeManager.doDestroy();
        WXEntryActivity.mHandler = null;
        // Clearing the client singleton makes the next test build one bound to its own service.
        Field client = MKIMClient.class.getDeclaredField("mkimClient");
        client.setAccessible(true);
        client.set(null, null);
        // Drops the sandboxes this test created.
        CAPManager.ALL_GLOBALSANDBOX.clear();
        runtimeSandbox(null);
    }

    /** The sandbox the start would have made the running one. */
    private static void runtimeSandbox(GlobalSandbox global) throws Exception {
        // The field is static, so null is passed as the instance.
        Field running = RuntimeContext.class.getDeclaredField("globalSandbox");
        running.setAccessible(true);
        running.set(null, global);
    }
}
