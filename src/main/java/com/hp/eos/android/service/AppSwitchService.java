package com.hp.eos.android.service;

/**
 * Navigation for scripts: open a page of this or another app, go back.
 */
public interface AppSwitchService {

    /** Opens a page ({@code pageId} null: the app's start page) of an app (null: the current app). */
    void push(String appId, String pageId, Object params);

    /** Goes back one page; from an app's only page, back to the app below. */
    void pop();

    /** Closes the apps above {@code appId} (null: closes the current app). */
    void popApp(String appId);
}
