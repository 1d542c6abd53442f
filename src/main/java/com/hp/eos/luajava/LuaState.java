package com.hp.eos.luajava;

import android.util.Log;

import com.hp.eos.android.event.LuaErrorException;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One Lua VM (LuaJ). An app's state owns the VM and its globals; a state made by
 * {@link #newChildState()} shares that VM and its lock but keeps its own globals, which fall back
 * to the app's (a page's "sandbox", its lifecycle functions). Every entry from Java holds the lock.
 */
public class LuaState {

    private static final String TAG = "LuaState";

    private static String proxyHost;
    private static int proxyPort;
    private static String dnsServers;

    /** What the states of one VM share. */
    static final class VM {
        final Globals globals = JsePlatform.standardGlobals();
        final ReentrantLock lock = new ReentrantLock();
        /**
         * Declared after globals and lock, so both are set when LuaBridge.metatable gets this VM;
         * mainThread and current are not yet.
         */
        final LuaValue metatable = LuaBridge.metatable(this);
        /**
         * Read once at creation; inRunningCoroutine compares against it.
         */
        final LuaValue mainThread = globals.running;
        LuaState current;
        volatile boolean closed;
    }

    final VM vm;
    final org.luaj.vm2.LuaTable env;
    /**
     * A Java list that getGlobal, toObject and pop use like the Lua stack: index 1 is the bottom,
     * -1 the top.
     */
    private final List<LuaValue> stack = new ArrayList<LuaValue>();
    private volatile boolean closed;

    public LuaState() {
        vm = new VM();
        env = vm.globals;
        // Autoflush still reaches the log only at a newline, so trailing output without one stays
        // buffered.
        vm.globals.STDOUT = new PrintStream(new LogStream(), true);
        vm.current = this;
    }

    private LuaState(VM vm) {
        this.vm = vm;
        env = new org.luaj.vm2.LuaTable();
        org.luaj.vm2.LuaTable meta = new org.luaj.vm2.LuaTable();
        // Only __index is set, so reads fall back to the app's globals while assignments stay in
        // this table.
        meta.set(LuaValue.INDEX, vm.globals);
        env.setmetatable(meta);
    }

    /** A state on the same VM whose globals fall back to this VM's globals. */
    public LuaState newChildState() {
        return new LuaState(vm);
    }

    public static void setProxy(String host, int port) {
        proxyHost = host;
        proxyPort = port;
    }

    public static void setDNSServers(String servers) {
        dnsServers = servers;
    }

    public static String getProxyHost() {
        return proxyHost;
    }

    public static int getProxyPort() {
        return proxyPort;
    }

    public static String getDNSServers() {
        return dnsServers;
    }

    /** Checks that the Lua runtime is there; LuaJ runs on the JVM and needs no native start. */
    public static void hello() {
        // Naming the class literal fails with NoClassDefFoundError when LuaJ is not on the class
        // path.
        JsePlatform.class.getName();
    }

    public void lock() {
        // The resuming thread already holds the lock and waits on this coroutine, so locking here
        // would deadlock.
        if (!inRunningCoroutine()) {
            vm.lock.lock();
        }
    }

    public void unlock() {
        // Must give the same answer as in lock(), or the hold count drifts.
        if (!inRunningCoroutine()) {
            vm.lock.unlock();
        }
    }

    /**
     * A LuaJ coroutine runs on a thread of its own while the thread that resumed it waits holding
     * the lock; calls that the coroutine makes belong to that same holder.
     */
    private boolean inRunningCoroutine() {
        // Matches only threads named with the Coroutine- prefix while another thread holds the
        // lock and a coroutine is running.
        return vm.globals.running != vm.mainThread && !vm.lock.isHeldByCurrentThread() && vm.lock.isLocked()
                && Thread.currentThread().getName().startsWith("Coroutine-");
    }

    /** Gives up every hold of this thread on the lock, for a call that blocks; see {@link #relock(int)}. */
    int unlockAll() {
        // Zero when this thread holds nothing; entered twice gives 2, and relock(2) restores both
        // holds.
        int holds = vm.lock.isHeldByCurrentThread() ? vm.lock.getHoldCount() : 0;
        for (int i = 0; i < holds; i++) {
            vm.lock.unlock();
        }
        return holds;
    }

    void relock(int holds) {
        for (int i = 0; i < holds; i++) {
            vm.lock.lock();
        }
    }

    public void getGlobal(String name) {
        stack.add(env.get(name));
    }

    public Object toObject(int index) {
        // With 3 values, -1 maps to 2 and 1 to 0; index 0 or out of range gives null, never an
        // exception.
        int i = index < 0 ? stack.size() + index : index - 1;
        if (i < 0 || i >= stack.size()) {
            return null;
        }
        return LuaBridge.toJava(this, stack.get(i));
    }

    public void pop(int n) {
        // Popping more than the stack holds stops at empty.
        for (int i = 0; i < n && !stack.isEmpty(); i++) {
            stack.remove(stack.size() - 1);
        }
    }

    public void setGlobal(String name, Object value) {
        lock();
        try {
            env.set(name, LuaBridge.toLua(this, value));
        } finally {
            unlock();
        }
    }

    /** Where {@code require "a.b"} looks: a Lua search path such as {@code /apps/?.lua}. */
    public void setPackagePath(String path) {
        lock();
        try {
            // The package table lives in the VM's globals, so this path applies to every state on
            // the VM.
            vm.globals.get("package").set("path", path);
        } finally {
            unlock();
        }
    }

    /** Runs a chunk with this state's globals and gives back what it returns. */
    public Object[] doString(String chunk, String chunkName) {
        lock();
        // enter comes after lock and leave before unlock, so current only changes under the lock.
        LuaState previous = enter();
        try {
            // env is the chunk's environment: a child state's chunk defines its globals in the
            // child's table.
            return LuaBridge.toJavaArray(this, vm.globals.load(chunk, chunkName, env).invoke());
        } catch (LuaError e) {
            // Unlike call(), script errors reach the caller here.
            throw new LuaErrorException(e.getMessage(), e);
        } finally {
            leave(previous);
            unlock();
        }
    }

    public Object[] doFile(File file) throws IOException {
        // The whole file is read as UTF-8; the "@" prefix marks the chunk name as a file name in
        // Lua error messages.
        return doString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), "@" + file.getPath());
    }

    /**
     * Calls the global function {@code name}; null when there is none.
     *
     * @throws LuaErrorException when the function raises an error
     */
    public Object[] callGlobal(String name, Object... args) {
        lock();
        LuaState previous = enter();
        try {
            LuaValue f = env.get(name);
            // A missing or non-function global gives null, not an error.
            if (!f.isfunction()) {
                return null;
            }
            return LuaBridge.toJavaArray(this, f.invoke(LuaBridge.toLuaArgs(this, args)));
        } catch (LuaError e) {
            throw new LuaErrorException(e.getMessage(), e);
        } finally {
            leave(previous);
            unlock();
        }
    }

    Varargs call(LuaValue function, Object[] args) {
        lock();
        LuaState previous = enter();
        try {
            return function.invoke(LuaBridge.toLuaArgs(this, args));
        } catch (LuaError e) {
            // The error is logged and swallowed; LuaFunction then returns null or no values.
            Log.e(TAG, "script error: " + e.getMessage());
            return LuaValue.NONE;
        } finally {
            leave(previous);
            unlock();
        }
    }

    private LuaState enter() {
        LuaState previous = vm.current;
        vm.current = this;
        return previous;
    }

    private void leave(LuaState previous) {
        vm.current = previous;
    }

    /** The state whose script is running now: it is handed to the Java objects that the script calls. */
    LuaState current() {
        // Falls back to this state when none is recorded.
        return vm.current != null ? vm.current : this;
    }

    /** Closes this state; closing the app's state closes the VM and every state on it. */
    public void close() {
        // Closing a child marks only the child; closing the app's state marks the VM, so every
        // state on it reports closed.
        closed = true;
        if (env == vm.globals) {
            vm.closed = true;
        }
        stack.clear();
    }

    public boolean isClosed() {
        return closed || vm.closed;
    }

    /** Script output ({@code print}) goes to the log, a line at a time. */
    private static final class LogStream extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            // Bytes are collected until '\n' so multi-byte UTF-8 characters decode whole; a '\r'
            // stays in the line.
            if (b == '\n') {
                Log.i("lua", new String(line.toByteArray(), StandardCharsets.UTF_8));
                line.reset();
            } else {
                line.write(b);
            }
        }
    }
}
