package com.hp.eos.android.sandbox;

import com.hp.eos.android.delegate.Delegate;

import java.util.List;

/**
 * What scripts may ask of the global sandbox: the installed apps and the open pages.
 */
public interface GlobalSandboxDelegate extends Delegate {

    List<AppSandbox> listApps(String mode);

    AppSandbox getAppSandboxById(String appId);

    AppSandbox _LUA_getAppSandbox(String appId);

    /**
     * PageSandbox's scope id joins the same two ids as "<appId>/<pageId>".
     */
    PageSandbox getPageSandbox(String appId, String pageId);
}
