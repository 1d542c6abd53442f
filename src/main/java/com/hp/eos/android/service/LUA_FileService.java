package com.hp.eos.android.service;

import android.content.Context;
import android.util.Log;

import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * "file": files for scripts. A relative path is in the calling app's data folder; an absolute
 * path is used as it is.
 */
public class LUA_FileService implements IService, LuaTableCompatibleState {

    private static final String TAG = "LUA_FileService";

    private LuaState state;

    /**
     * The context is not kept; relative paths are resolved through the script's sandbox instead.
     */
    public LUA_FileService(Context context) {
    }

    @Override
    public boolean singleton() {
        // each script gets its own, so that relative paths go to its own app
        return false;
    }

    @Override
    public void setCurrentState(LuaState L) {
        // Relative paths need this state to find the sandbox, so it must be set before any of them
        // is used.
        state = L;
    }

    private File file(String path) {
        // An absolute path is taken as it is. Only relative paths go through the app's data
        // folder.
        if (path.startsWith("/")) {
            return new File(path);
        }
        AppSandbox app = OSUtils.getSandbox(state);
        return app.getDataFile(path);
    }

    public boolean exists(String path) {
        return file(path).exists();
    }

    /** The text of the file (UTF-8); null when it can't be read. */
    public String read(String path) {
        try {
            return FileUtils.readFileToString(file(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "unable to read " + path + ": " + e.getMessage());
            return null;
        }
    }

    /** Writes the text (UTF-8), making the folders it needs; false on failure. */
    public boolean write(String path, String text) {
        try {
            // Creates missing parent folders and replaces an existing file.
            FileUtils.writeStringToFile(file(path), text, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "unable to write " + path + ": " + e.getMessage());
            return false;
        }
    }

    /** Deletes a file or a folder with what it holds. */
    public boolean remove(String path) {
        // Never throws; false when nothing was deleted.
        return FileUtils.deleteQuietly(file(path));
    }

    /** The names in a folder, sorted; empty when it isn't one. */
    public EOSList list(String path) {
        EOSList names = new EOSList();
        // File.list gives null when the path is not a folder or can't be read.
        String[] found = file(path).list();
        if (found != null) {
            // File.list returns names in no fixed order. Sorting makes the result repeatable.
            java.util.Arrays.sort(found);
            for (String name : found) {
                names.add(name);
            }
        }
        return names;
    }

    public boolean mkdir(String path) {
        File folder = file(path);
        // True also when the folder already exists, where mkdirs alone would give false.
        return folder.isDirectory() || folder.mkdirs();
    }
}
