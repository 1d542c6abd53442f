/*
 * Holds one app's state. The constructor measures the screen against the global baseline for scale
 * and copies the manifest metadata into the "metadata" property. The Lua state is made lazily by
 * getLuaState and initLuaState, with the package path rooted at the apps folder. Pages register
 * through addPageSandbox, each event is passed to every registered page, and destroy tears the
 * pages down before closing the Lua state. Image loads resolve paths through resolveFile and
 * record each path they find in loadedImages.
 */
package com.hp.eos.android.sandbox;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.notification.BroadcastEvent;
import com.hp.eos.android.image.BitmapLoadListener;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One installed app: its folder and data folder, its manifest, its Lua state (the global
 * {@code sandbox} in it is this object; {@code require "<appId>.<module>"} loads
 * {@code <module>.lua} of any installed app), the scale of its layouts, and its open pages.
 */
public class AppSandbox extends DefaultSandbox {

    private static final String TAG = "AppSandbox";

    public ScreenScale scale;

    private final GlobalSandbox globalSandbox;
    private final Manifest manifest;
    private final File appFolder;
    private final File dataFolder;
    /**
     * Copy-on-write lets dispatchEvent iterate while pages add or remove themselves;
     * PageSandbox.destroy calls removePageSandbox.
     */
    private final List<PageSandbox> pageSandboxes = new CopyOnWriteArrayList<PageSandbox>();
    /**
     * Synchronized because loadImage also runs on ThreadPool's background threads.
     */
    private final Set<String> loadedImages = Collections.synchronizedSet(new HashSet<String>());
    private LuaState luaState;

    public AppSandbox(GlobalSandbox globalSandbox, Manifest manifest, File appFolder, File dataFolder) {
        this.globalSandbox = globalSandbox;
        this.manifest = manifest;
        this.appFolder = appFolder;
        this.dataFolder = dataFolder;
        DisplayMetrics metrics = globalSandbox.getContext().getResources().getDisplayMetrics();
        // The shorter side gives the same scale in portrait and landscape; a 1080x1920 screen
        // passes 1080 either way.
        this.scale = new ScreenScale(Math.min(metrics.widthPixels, metrics.heightPixels), globalSandbox.getBaselineWidth());
        getMap("metadata").putAll(manifest.getMetadata());
    }

    public String getAppId() {
        return manifest.getAppId();
    }

    public Manifest getManifest() {
        return manifest;
    }

    public File getAppPath() {
        return appFolder;
    }

    @Override
    public GlobalSandbox getGlobalSandbox() {
        return globalSandbox;
    }

    @Override
    public AppSandbox getAppSandbox() {
        return this;
    }

    @Override
    protected DefaultSandbox getParent() {
        return globalSandbox;
    }

    @Override
    public String getScopeId() {
        return getAppId();
    }

    @Override
    public File getFolder(String name) {
        // Unlike resolveFile, this does not check that the file exists.
        return ".".equals(name) ? appFolder : new File(appFolder, name);
    }

    @Override
    public File getDataFile(String name) {
        return ".".equals(name) ? dataFolder : new File(dataFolder, name);
    }

    /** A folder in the data folder, made when missing. */
    public File getDataFolder(String name) {
        File folder = getDataFile(name);
        // The result of mkdirs is not checked, so the File is returned whether or not the folder
        // could be made.
        folder.mkdirs();
        return folder;
    }

    public String getDataPath() {
        return dataFolder.getAbsolutePath();
    }

    @Override
    public File resolveFile(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        File file;
        if (path.startsWith("app://")) {
            String rest = path.substring("app://".length());
            int slash = rest.indexOf('/');
            AppSandbox app = slash < 0 ? null : globalSandbox.getAppSandbox(rest.substring(0, slash));
            file = app == null ? new File(appFolder, rest) : new File(app.appFolder, rest.substring(slash + 1));
        } else if (path.startsWith("/")) {
            file = new File(path);
        } else {
            file = new File(appFolder, path);
        }
        // A missing file gives null, the same as a null or empty path.
        return file.exists() ? file : null;
    }

    public List<PageSandbox> getPageSandboxs() {
        return pageSandboxes;
    }

    /**
     * Called by the PageSandbox constructor, and removePageSandbox by its destroy.
     */
    void addPageSandbox(PageSandbox page) {
        pageSandboxes.add(page);
    }

    void removePageSandbox(PageSandbox page) {
        pageSandboxes.remove(page);
    }

    /** Makes the app's Lua state, if it has none yet. */
    public synchronized void initLuaState() throws IOException {
        // A closed state counts as none, so a state closed by destroy is replaced on the next
        // call.
        if (luaState != null && !luaState.isClosed()) {
            return;
        }
        // The check comes before anything is made, so on failure luaState keeps its previous
        // value.
        if (!appFolder.isDirectory()) {
            throw new IOException("no folder for the app " + getAppId());
        }
        luaState = new LuaState();
        luaState.setGlobal("sandbox", this);
        loadLuaPath();
    }

    /** The app's Lua state, made on first use. */
    public synchronized LuaState getLuaState() {
        // If initLuaState throws, the exception is logged and whatever was held is returned: null,
        // or the closed state.
        if (luaState == null || luaState.isClosed()) {
            try {
                initLuaState();
            } catch (IOException e) {
                Log.e(TAG, "no Lua state for " + getAppId(), e);
            }
        }
        return luaState;
    }

    /** Lets {@code require "<appId>.<module>"} find modules in every installed app. */
    public synchronized void loadLuaPath() {
        if (luaState != null) {
            String root = globalSandbox.getAppsRoot().getAbsolutePath();
            // With root /apps this sets "/apps/?.lua;/apps/?/init.lua". Lua turns the dots in a
            // module name into path separators, so "<appId>.<module>" resolves to
            // /apps/<appId>/<module>.lua.
            luaState.setPackagePath(root + "/?.lua;" + root + "/?/init.lua");
        }
    }

    /**
     * Reaches only this app's pages; the global sandbox's dispatch calls this once for each app.
     */
    @Override
    public void dispatchEvent(BroadcastEvent event) {
        for (PageSandbox page : pageSandboxes) {
            page.dispatchEvent(event);
        }
    }

    /** The image at {@code path} (a file of the app, or absolute), decoded; null when there is none. */
    public Bitmap loadImage(String path) {
        File file = resolveFile(path);
        if (file == null) {
            return null;
        }
        loadedImages.add(path);
        return new RealtimeDrawable(file, globalSandbox).getBitmap();
    }

    /** Decodes the image off the main thread and tells the listener there. */
    public void loadImage(final String path, final BitmapLoadListener listener) {
        // The listener gets exactly one call, onSucceed or onFailed, depending on whether the
        // decode returned a bitmap.
        ThreadPool.executeBack(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = loadImage(path);
                if (bitmap == null) {
                    listener.onFailed();
                } else {
                    listener.onSucceed(bitmap);
                }
            }
        });
    }

    /**
     * The image at {@code path} as a drawable: a file of the app at once, an http(s) URL once it
     * is fetched into the data folder's "imageCache" (told on the main thread).
     */
    public void loadImage(final String path, final DrawableLoadListener listener) {
        // The scheme test ignores case. Any other path, including null, goes to resolveFile, and a
        // null path ends in onFailed.
        if (path != null && path.matches("(?i)^https?://.*")) {
            // A null file from the loader reaches deliver and becomes onFailed.
            ImageLoader.loadFile(path, getDataFile("imageCache"), new ImageLoader.FileCallBack() {
                @Override
                public void onLoaded(final File file) {
                    CAPManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deliver(path, file, listener);
                        }
                    });
                }
            }, globalSandbox);
        } else {
            deliver(path, resolveFile(path), listener);
        }
    }

    private void deliver(String path, File file, DrawableLoadListener listener) {
        if (file == null) {
            listener.onFailed();
            return;
        }
        loadedImages.add(path);
        RealtimeDrawable drawable = new RealtimeDrawable(file, globalSandbox);
        // The drawable keeps the path it was asked for, which is the URL for a fetched image and
        // not the cached file.
        drawable.setCurrentLoadPath(path);
        listener.onSucceed(drawable);
    }

    /**
     * Wraps an image that is already in memory. Nothing is resolved and nothing is recorded in
     * loadedImages.
     */
    public static void loadImage(LuaImage image, DrawableLoadListener listener, GlobalSandbox globalSandbox) {
        if (image == null) {
            listener.onFailed();
        } else {
            listener.onSucceed(new RealtimeDrawable(image, globalSandbox));
        }
    }

    /** Whether the image at {@code path} has been loaded before. */
    public boolean isloadImage(String path) {
        return loadedImages.contains(path);
    }

    @Override
    public void destroy() {
        // Pages go first because each page's Lua state is a child of the app's state. Iterating a
        // copy keeps the loop independent of each page removing itself.
        for (PageSandbox page : new ArrayList<PageSandbox>(pageSandboxes)) {
            page.destroy();
        }
        // The field is kept after close, so getLuaState later sees a closed state and builds a new
        // one.
        if (luaState != null) {
            luaState.close();
        }
        // Clears the properties, including the "metadata" map filled in the constructor.
        super.destroy();
    }

    @Override
    public String toString() {
        return "<app sandbox " + getAppId() + ">";
    }
}
