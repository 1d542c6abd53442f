package com.hp.eos.android.service;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.StatusBarModel;

/**
 * The screen as pages see it: the window's size in pixels, the status and navigation bars.
 */
public interface DeviceService {

    /**
     * A proxy to the deviceService of the current global sandbox, resolved per call.
     */
    DeviceService deviceService = CurrentService.of(DeviceService.class, "deviceService");

    /** Told when the status bar model of the screen changes. */
    interface OnStatusBarChangeListener {
        void onChange(StatusBarModel statusBarModel);
    }

    /** The area pages get, for the status bar as it is now. */
    ESize getAppWindowSize();

    /** The area pages get when the status bar is hidden or see-through, or neither. */
    ESize getAppWindowSize(boolean statusBarHidden, boolean statusBarTransparent);

    /** The area above a tab bar. */
    ESize getViewSize();

    /** The tab bar. */
    ESize getTabSize();

    boolean getNavigationBarHidden();

    void setNavigationBarHidden(boolean hidden);

    /** "style.default" (dark icons) or "style.lightcontent" (light icons). */
    String getStatusBarStyle();

    /** Applies a page's status bar to the screen and tells the listener. */
    void setStatusBarModel(StatusBarModel model, OnStatusBarChangeListener listener);

    /**
     * Replaces the listener without applying anything or calling it.
     */
    void setStatusBarModelListener(OnStatusBarChangeListener listener);

    /** Applies the status bar again, as after the activity comes back. */
    void resumeStatusBarModel();
}
