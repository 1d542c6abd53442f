/*
 * Exercises the Lua-Java bridge of LuaState in both directions: scripts calling Java objects, Java
 * calling script functions, errors crossing either way, child states, main-thread dispatch of
 * UI-thread methods, and a blocking call that lets other threads use the state. Target is the
 * shared probe. Its _LUA_ prefix gives script-visible aliases and accessors, its _COROUTINE_
 * prefix marks a blocking call, and its fields record what scripts did. The run helper evaluates a
 * chunk and keeps only its first result. Numbers come back from Lua as doubles, and tables come
 * back as EOSMap or EOSList.
 */
package com.hp.eos.luajava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.DelegateFactory;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.event.LuaErrorException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuaStateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public interface Touchable extends Delegate {
        @UIThread
        void touch();
    }

    /**
     * As LuaTableCompatible, its toLuaTable entries read as script fields (width is 7). As
     * LuaTableCompatibleState, it receives the state that calls it.
     */
    public static class Target implements LuaTableCompatible, LuaTableCompatibleState, Touchable {
        LuaState state;
        LuaFunction callback;
        Object received;
        String title = "t";
        public int count;
        /**
         * Volatile because the thread that writes it may differ from the thread that reads it.
         */
        volatile Thread touchedOn;
        /**
         * Another thread counts this down to end the wait in _COROUTINE_waitForRelease.
         */
        final CountDownLatch released = new CountDownLatch(1);

        public int add(int a, int b) {
            return a + b;
        }

        public String name() {
            return "java";
        }

        /**
         * Takes precedence over name() for scripts: t:name() gives "script", not "java".
         */
        public String _LUA_name() {
            return "script";
        }

        /**
         * The two kind overloads show that a Lua string and a Lua number each choose the Java
         * overload with the matching parameter type.
         */
        public String kind(String s) {
            return "string";
        }

        public String kind(double d) {
            return "number";
        }

        /**
         * A PackedArray result reaches the script as separate values, so local w, h = t:size()
         * gives 3 and 4.
         */
        public PackedArray size() {
            return new PackedArray(3, 4);
        }

        public void take(Object value) {
            received = value;
        }

        public void later(LuaFunction f) {
            callback = f;
        }

        public void fail() {
            throw new IllegalStateException("broken");
        }

        /**
         * This getter and setter back the script field title: reading t.title calls the getter and
         * assigning to it calls the setter.
         */
        public String _LUA_getTitle() {
            return title;
        }

        public void _LUA_setTitle(String title) {
            this.title = title;
        }

        /**
         * Blocks for up to five seconds on the latch. Meanwhile another thread can run script on
         * the same state. The result is true only if the latch was released in time.
         */
        public boolean _COROUTINE_waitForRelease() throws InterruptedException {
            return released.await(5, TimeUnit.SECONDS);
        }

        @Override
        public void touch() {
            touchedOn = Thread.currentThread();
        }

        @Override
        public LuaTable toLuaTable() {
            LuaTable t = new LuaTable();
            t.map.put("width", 7);
            return t;
        }

        @Override
        public void setCurrentState(LuaState L) {
            state = L;
        }
    }

    private static Object run(LuaState L, String chunk) {
        return L.doString(chunk, "test")[0];
    }

    @Test
    public void scriptCallsJavaObject() {
        LuaState L = new LuaState();
        Target t = new Target();
        L.setGlobal("t", t);

        assertEquals(5.0, run(L, "return t:add(2, 3)"));
        assertEquals("script", run(L, "return t:name()"));
        assertEquals("number string", run(L, "return t:kind(1) .. ' ' .. t:kind('a')"));
        // The two values multiply to 3 * 4 = 12, which comes back as a double.
        assertEquals(12.0, run(L, "local w, h = t:size() return w * h"));
        assertEquals(7.0, run(L, "return t.width"));
        assertEquals("t", run(L, "return t.title"));
        run(L, "t.title = 'new' return nil");
        assertEquals("new", t.title);
        // count is a public int field, so it is set and read directly. Assigning a string to it
        // raises a script error, which pcall turns into false.
        assertEquals(4.0, run(L, "t.count = 3 return t.count + 1"));
        assertEquals(false, run(L, "return pcall(function() t.count = 'many' end)"));
        // The bridge handed this state to setCurrentState while it handled the calls above.
        assertSame(L, t.state);

        // A table with string keys arrives as EOSMap. The nested table with only array entries
        // arrives as EOSList.
        run(L, "t:take({a = 1, b = {'x', 'y'}}) return nil");
        EOSMap map = (EOSMap) t.received;
        assertEquals(1.0, map.get("a"));
        assertEquals(Arrays.asList("x", "y"), (EOSList) map.get("b"));
    }

    @Test
    public void callbacksAndResultsCrossBothWays() {
        LuaState L = new LuaState();
        Target t = new Target();
        L.setGlobal("t", t);
        run(L, "t:later(function(s, n) got = s .. n end) return nil");
        // Calling the stored function from Java with "x" and 2 sets the script global got to "x2".
        t.callback.executeWithoutReturnValue("x", 2);
        assertEquals("x2", run(L, "return got"));

        run(L, "function pair(a) return a + 1, {k = 'v'}, nil end return nil");
        // getGlobal pushes the function onto the stack, toObject(-1) wraps the top slot, and
        // pop(1) restores the stack.
        L.getGlobal("pair");
        LuaFunction pair = (LuaFunction) L.toObject(-1);
        L.pop(1);
        // executeWithReturnValue keeps only the first of the three results, 1 + 1 = 2.
        // executeWithReturnValues keeps all three, and the trailing nil becomes null.
        assertEquals(2.0, pair.executeWithReturnValue(1));
        Object[] all = pair.executeWithReturnValues(new Object[]{1});
        assertEquals(3, all.length);
        assertEquals("v", ((EOSMap) all[1]).get("k"));
        assertNull(all[2]);

        assertTrue(pair.isValid());
        // Closing the state invalidates the functions taken from it.
        L.close();
        assertFalse(pair.isValid());
    }

    @Test
    public void errorsReachTheOtherSide() {
        LuaState L = new LuaState();
        L.setGlobal("t", new Target());
        // A Java exception and an argument mismatch (one string where two ints are expected) both
        // surface as script errors that pcall catches.
        assertEquals(false, run(L, "return pcall(function() t:fail() end)"));
        assertEquals(false, run(L, "return pcall(function() t:add('a') end)"));
        try {
            // The error thrown for a syntax error carries the chunk name, the second argument, in
            // its message.
            L.doString("return (", "broken");
            fail("a syntax error was accepted");
        } catch (LuaErrorException expected) {
            assertTrue(expected.getMessage().contains("broken"));
        }
        run(L, "function bad() error('boom') end return nil");
        L.getGlobal("bad");
        // A runtime error inside a function called from Java gives null instead of throwing.
        assertNull(((LuaFunction) L.toObject(-1)).executeWithReturnValue());
    }

    @Test
    public void childStateHasOwnGlobalsOverTheAppsAndModules() throws Exception {
        File apps = folder.newFolder("apps");
        new File(apps, "framework").mkdirs();
        Files.write(new File(apps, "framework/apps.lua").toPath(),
                "local M = {} function M.pop(id) popped = id end return M".getBytes("UTF-8"));
        LuaState app = new LuaState();
        // With the ?.lua pattern, require 'framework.apps' loads framework/apps.lua under the apps
        // folder.
        app.setPackagePath(apps.getPath() + "/?.lua");
        app.setGlobal("shared", "app");
        // The child sees the parent's globals and package path and keeps its own globals to
        // itself. The module's function, although loaded through the child, writes popped into the
        // parent.
        LuaState page = app.newChildState();
        page.setGlobal("sandbox", "page one");

        assertEquals("app page one", run(page, "local apps = require 'framework.apps' apps.pop('x') return shared .. ' ' .. sandbox"));
        assertEquals("x", run(app, "return popped"));
        assertNull(run(app, "return sandbox"));
        // callGlobal on an undefined name gives null.
        assertNull(app.callGlobal("missing"));
        // Closing the child leaves the parent open.
        page.close();
        assertFalse(app.isClosed());
    }

    @Test
    public void uiThreadMethodCalledFromAnotherThreadRunsOnTheMainLooper() throws Exception {
        final LuaState L = new LuaState();
        final Target t = new Target();
        L.setGlobal("t", t);
        // DelegateFactory.create wraps t in a proxy, so the script sees d as a different object
        // from t.
        L.setGlobal("d", DelegateFactory.create(t));
        assertNotSame(t, L.doString("return d", "d")[0]);
        // The worker calls touch both directly and through the proxy. Neither call runs on the
        // worker, since touchedOn stays null until the main looper is idled.
        Thread worker = new Thread(() -> L.doString("t:touch() d:touch()", "worker"));
        worker.start();
        worker.join(5000);
        assertNull(t.touchedOn);
        // Idling the main looper runs the calls posted to it, so touchedOn becomes the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), t.touchedOn);
    }

    @Test
    public void blockingCallLeavesTheStateToOtherThreads() throws Exception {
        final LuaState L = new LuaState();
        final Target t = new Target();
        L.setGlobal("t", t);
        run(L, "function mark() marked = true end return nil");
        L.getGlobal("mark");
        final LuaFunction mark = (LuaFunction) L.toObject(-1);
        // other runs a script function on the same state and then releases the latch. It can only
        // get in while the main thread's chunk is blocked in waitForRelease.
        Thread other = new Thread(() -> {
            mark.executeWithoutReturnValue();
            t.released.countDown();
        });
        // other starts after a 200 ms delay, by which time the main thread is normally already
        // inside the blocking call.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            other.start();
        }).start();
        // Both results must be true: the latch was released before the timeout, and mark ran on
        // the shared state before the chunk read marked.
        assertArrayEquals(new Object[]{true, true}, L.doString("return t:waitForRelease(), marked", "wait"));
    }
}
