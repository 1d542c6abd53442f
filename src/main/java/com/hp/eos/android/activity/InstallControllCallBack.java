package com.hp.eos.android.activity;

import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;

/**
 * The host of an {@link InstallController}: what it adds to the start, and what it does once the
 * apps are installed or the start failed.
 */
public interface InstallControllCallBack {

    /**
     * Hooks of the start. Each may throw InitializeException, and it reaches the caller's error
     * handling.
     */
    void initialEnvironment(GlobalSandbox globalSandbox) throws InitializeException;

    void registerWidgets() throws InitializeException;

    void registerGlobalServices(GlobalSandbox globalSandbox) throws InitializeException;

    void installResources() throws InitializeException;

    /**
     * May return null, as the launcher's callback does.
     */
    String getWeixinID();

    /** The apps are installed: open the first page. */
    void initLuaPages();

    /**
     * Told when the system stops.
     */
    void onSystemStop();

    /** The user has seen the error of a failed start. */
    void dealInitializeException();
}
