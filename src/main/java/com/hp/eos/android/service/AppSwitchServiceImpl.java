/*
 * Turns the script's navigation calls into Action objects and hands them to a page controller.
 * That controller is the one given at construction or, when that was null, the page container of
 * whichever global sandbox is current at call time. A Map passed as params becomes the pushed
 * page's AppContext; params of any other type are dropped.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.util.Map;

/**
 * Drives the page container; its navigation runs on the main thread.
 */
public class AppSwitchServiceImpl implements AppSwitchService {

    private final PageController pageController;

    public AppSwitchServiceImpl(PageController pageController) {
        this.pageController = pageController;
    }

    /** The container given at creation, or else the current sandbox's, which is set later. */
    private PageController container() {
        return pageController != null ? pageController : GlobalSandbox.sandbox().pageContainer;
    }

    @UIThread
    @Override
    @SuppressWarnings("unchecked")
    public void push(String appId, String pageId, Object params) {
        Action action = new Action();
        action.setApplicationId(appId);
        action.setPageId(pageId);
        // Only a Map reaches the page; a list, a string or null leaves the action with no app
        // context.
        if (params instanceof Map) {
            action.setAppContext(new AppContext((Map<String, Object>) params));
        }
        container().push(action);
    }

    @UIThread
    @Override
    public void pop() {
        container().pop();
    }

    @UIThread
    @Override
    public void popApp(String appId) {
        Action action = new Action();
        action.setApplicationId(appId);
        container().popApp(action);
    }
}
