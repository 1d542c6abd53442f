package com.hp.eos.android.context;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.hp.eos.android.activity.InstallControllCallBack;
import com.hp.eos.android.activity.InstallController;
import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.Storage;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * The entry API of the launcher and of the older classes, over {@link CAPManager} and the one
 * {@link GlobalSandbox}: {@link #start} builds the sandbox on the launcher activity, lets the
 * launcher register its services and widgets, waits for the phone permission, installs the
 * built-in apps and scans them through {@link InstallController}, then tells the listeners that
 * the system has started.
 */
public class RuntimeContext {

    /** Told when the system has started, and when it stops. */
    public interface RuntimeContextListener extends GlobalSandbox.RuntimeContextListener {
    }

    /** The launcher's part of the start. */
    public interface InitializeListener {

        void onInitialize() throws InitializeException;

        void onInitializeException(InitializeException e);

        void beforeInstallBuiltInApps();

        void afterInstallBuiltInApps();
    }

    private static GlobalSandbox globalSandbox;
    private static PageContainerActivity rootActivity;
    /**
     * Listeners added while no sandbox exists. start moves them into the new sandbox.
     */
    private static final List<RuntimeContextListener> pendingListeners = new ArrayList<RuntimeContextListener>();

    public static void init(Context context) {
        // The first context wins; later calls never replace it.
        if (CAPManager.appContext == null) {
            CAPManager.appContext = context;
        }
    }

    public static Context getContext() {
        return CAPManager.getContext();
    }

    public static Context getAppContext() {
        // The application context, never an activity, so holding it outlives any one screen.
        return CAPManager.getContext().getApplicationContext();
    }

    public static Activity getCurrentActivity() {
        return CAPManager.getCurrentActivity();
    }

    public static void setCurrentActivity(Activity activity) {
        CAPManager.setCurrentActivity(activity);
    }

    /** The page activity, once the launcher has handed over to it. */
    public static PageContainerActivity getRootActivity() {
        return rootActivity;
    }

    public static void setRootActivity(PageContainerActivity activity) {
        rootActivity = activity;
    }

    public static GlobalSandbox getGlobalSandbox() {
        return globalSandbox;
    }

    public static SystemDatabase getSystemDatabase() {
        // Null before start and after stop.
        return globalSandbox == null ? null : globalSandbox.getSystemDatabase();
    }

    public static String getString(String name) {
        return CAPManager.getString(name);
    }

    public static boolean isMainThread() {
        return CAPManager.isMainThread();
    }

    public static void runOnUiThread(Runnable runnable) {
        CAPManager.runOnUiThread(runnable);
    }

    public static void startActivity(Intent intent) {
        CAPManager.startActivity(intent);
    }

    /**
     * Synchronized with start and stop, so a listener can't fall between the pending list and the
     * sandbox.
     */
    public static synchronized void addListener(RuntimeContextListener listener) {
        if (globalSandbox != null) {
            globalSandbox.addListener(listener);
        } else {
            pendingListeners.add(listener);
        }
    }

    public static synchronized void removeListener(RuntimeContextListener listener) {
        // Removed from both places, since it may sit in either.
        pendingListeners.remove(listener);
        if (globalSandbox != null) {
            globalSandbox.removeListener(listener);
        }
    }

    /** The folder that holds the storage home of the sandbox that {@link #start} makes with {@code config}. */
    public static File getRootFile(Context context, SystemConfig config) {
        if (config.getStorage() == Storage.SDCARD
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory();
        }
        return context.getFilesDir();
    }

    /** Ends the system that {@link #start} began: its sandbox is destroyed, and listeners added from now on wait for the next start. */
    public static synchronized void stop() {
        // Calling it a second time does nothing.
        if (globalSandbox != null) {
            globalSandbox.destroy();
            globalSandbox = null;
        }
    }

    /**
     * Starts the system with {@link SystemConfig#CURRENT}, on the current activity (the
     * launcher). Errors reach {@code initListener.onInitializeException}; success reaches
     * {@code onSystemStart} of every listener.
     */
    public static void start(Context context, RuntimeContextListener listener, final InitializeListener initListener) {
        // The launcher must be the current activity when this is called, because the sandbox is
        // built on it.
        final Activity launcher = CAPManager.getCurrentActivity();
        final SystemConfig config = SystemConfig.CURRENT;
        CAPManager.DEFAULT_CONFIG = config;
        GlobalSandbox sandbox = new GlobalSandbox(launcher, new GlobalSandbox.GlobalRootPath() {
            @Override
            public File getRootFile() {
                // Resolved on each call, so the mount state is read at that time.
                return RuntimeContext.getRootFile(launcher, config);
            }

            @Override
            public String boot() {
                return config.getAppBootstrap();
            }
        });
        sandbox.setConfig(config);
        // The sandbox is published and the pending listeners are handed over in one step, so
        // addListener can't slip in between.
        synchronized (RuntimeContext.class) {
            globalSandbox = sandbox;
            // The listener is added once, even if it was already pending.
            if (listener != null && !pendingListeners.contains(listener)) {
                pendingListeners.add(listener);
            }
            for (RuntimeContextListener pending : pendingListeners) {
                sandbox.addListener(pending);
            }
            // Cleared so that a later start does not add them again.
            pendingListeners.clear();
        }
        // Runs outside the lock, so listeners may be added or removed while the install goes on.
        sandbox.start(null, new Installer(launcher, sandbox, initListener));
    }

    /**
     * The framework's install, with the launcher's start and hooks around it: the launcher
     * registers its services and widgets after the framework's, and its errors dialog ends the
     * start.
     */
    private static final class Installer extends InstallController {

        private final InitializeListener initListener;

        Installer(Context context, GlobalSandbox sandbox, InitializeListener initListener) {
            // The launcher's callback leaves the framework hooks empty. The launcher adds its own
            // part through initListener.
            super(context, sandbox, new LauncherCallBack());
            this.initListener = initListener;
        }

        @Override
        public void onInitialize() throws InitializeException {
            // The framework's registration runs first, then the launcher's. An exception from
            // either ends onInitialize.
            super.onInitialize();
            initListener.onInitialize();
        }

        @Override
        public void onInitializeException(InitializeException e) {
            // Replaces the framework's error handling entirely with the launcher's.
            initListener.onInitializeException(e);
        }

        @Override
        public void beforeInstallBuiltInApps() {
            initListener.beforeInstallBuiltInApps();
        }

        @Override
        public void afterInstallBuiltInApps() {
            initListener.afterInstallBuiltInApps();
        }
    }

    /** The launcher registers its own widgets and services through its InitializeListener. */
    private static final class LauncherCallBack implements InstallControllCallBack {

        @Override
        public void initialEnvironment(GlobalSandbox globalSandbox) {
        }

        @Override
        public void registerWidgets() {
        }

        @Override
        public void registerGlobalServices(GlobalSandbox globalSandbox) {
        }

        @Override
        public void installResources() {
        }

        @Override
        public String getWeixinID() {
            return null;
        }

        /**
         * The page activity opens the first page once the launcher hands over; the apps that the
         * install moved aside go, off the main thread.
         */
        @Override
        public void initLuaPages() {
            // Reads the static sandbox at call time, under its root folder.
            final File temp = new File(globalSandbox.getRoot(), ".tempApp");
            // Deleting a folder tree can be slow, so it runs off the main thread. deleteQuietly
            // ignores a missing folder and any error.
            ThreadPool.executeBack(new Runnable() {
                @Override
                public void run() {
                    FileUtils.deleteQuietly(temp);
                }
            });
        }

        @Override
        public void onSystemStop() {
        }

        @Override
        public void dealInitializeException() {
        }
    }
}
