package com.hp.eos.android.sandbox;

import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.event.notification.BroadcastEvent;

import java.io.File;

/**
 * What the global, app and page sandboxes share: properties that scripts and Java read and
 * write ({@code sandbox:get(key)} finds a key of an enclosing sandbox too: page, then app, then
 * global), events passed down to the scripts, and the files of the app.
 */
public abstract class DefaultSandbox {

    protected boolean isDestory;

    private final EOSMap properties = new EOSMap();

    public abstract GlobalSandbox getGlobalSandbox();

    /** The scope of this sandbox's entries in the system database. */
    public abstract String getScopeId();

    /** The app sandbox this one belongs to; null for the global sandbox. */
    public AppSandbox getAppSandbox() {
        return null;
    }

    /** The sandbox whose properties {@link #get(String)} falls back to. */
    protected DefaultSandbox getParent() {
        return null;
    }

    public Object get(String key) {
        synchronized (properties) {
            // A key present here with a null value stops the lookup: putting null hides the
            // parent's value.
            if (properties.containsKey(key)) {
                return properties.get(key);
            }
        }
        // The parent is asked outside this lock, so no thread ever holds two sandboxes' locks at
        // once.
        DefaultSandbox parent = getParent();
        return parent == null ? null : parent.get(key);
    }

    public void put(String key, Object value) {
        synchronized (properties) {
            properties.put(key, value);
        }
    }

    public void put_value(String key, Object value) {
        put(key, value);
    }

    /** The map kept under {@code key} in this sandbox, made when there is none yet. */
    public EOSMap getMap(String key) {
        synchronized (properties) {
            Object value = properties.get(key);
            // A non-map value under the key is replaced by a new empty map.
            if (!(value instanceof EOSMap)) {
                value = new EOSMap();
                properties.put(key, value);
            }
            return (EOSMap) value;
        }
    }

    /** Passes the event to every page of every app. */
    public void dispatchEvent(BroadcastEvent event) {
        GlobalSandbox global = getGlobalSandbox();
        // Only the global sandbox with a system database passes events on; app and page sandboxes
        // override this.
        if (global == this && global.getSystemDatabase() != null) {
            for (AppSandbox app : global.doListApps(null)) {
                app.dispatchEvent(event);
            }
        }
    }

    /** A file of the app: relative to its folder, {@code app://<appId>/<path>}, or absolute; null when it isn't there. */
    public File resolveFile(String path) {
        AppSandbox app = getAppSandbox();
        return app == null ? null : app.resolveFile(path);
    }

    /** A file or folder in the app's folder; "." is the folder itself. */
    public File getFolder(String name) {
        AppSandbox app = getAppSandbox();
        return app == null ? null : app.getFolder(name);
    }

    /** A file or folder in the app's data folder; "." is the folder itself. */
    public File getDataFile(String name) {
        AppSandbox app = getAppSandbox();
        return app == null ? null : app.getDataFile(name);
    }

    /** Lets go of what the sandbox holds when it is taken off its activity. */
    public void release() {
    }

    public void destroy() {
        // Page sandboxes check this flag to stop calling into their closed script.
        isDestory = true;
        synchronized (properties) {
            properties.clear();
        }
    }
}
