/*
 * Answers screen-size queries from the current activity's display metrics, falling back to the
 * sandbox context when no activity is current, and keeps the page's status-bar model and listener.
 * The sizes chain: getViewSize subtracts getTabSize from getAppWindowSize, which subtracts the
 * status bar height only for a bar that is neither hidden nor transparent. setStatusBarModel
 * stores the model, pushes its flags to the window on the UI thread and then notifies the
 * listener, while resumeStatusBarModel applies the stored model again.
 */
package com.hp.eos.android.service;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.StatusBarModel;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sizes come from the display of the current activity, in pixels; the tab bar is 49 reference
 * units high.
 */
public class DeviceServiceImpl implements DeviceService {

    private static final float TAB_HEIGHT = 49;

    private final GlobalSandbox globalSandbox;
    /**
     * Starts as a default model, so a style or flag read before any page sets one comes from
     * StatusBarModel's defaults.
     */
    private StatusBarModel statusBarModel = new StatusBarModel();
    private OnStatusBarChangeListener listener;
    private boolean navigationBarHidden;

    public DeviceServiceImpl(GlobalSandbox globalSandbox) {
        this.globalSandbox = globalSandbox;
    }

    private DisplayMetrics metrics() {
        Activity activity = CAPManager.getCurrentActivity();
        Context context = activity != null ? activity : globalSandbox.getContext();
        return context.getResources().getDisplayMetrics();
    }

    @Override
    public ESize getAppWindowSize() {
        return getAppWindowSize(statusBarModel.isHidden, statusBarModel.isTransparent);
    }

    @Override
    public ESize getAppWindowSize(boolean statusBarHidden, boolean statusBarTransparent) {
        DisplayMetrics metrics = metrics();
        int height = metrics.heightPixels;
        // A transparent bar lets content draw beneath it, so only a visible, opaque bar costs
        // height; for example 1920 px with a 63 px bar leaves 1857.
        if (!statusBarHidden && !statusBarTransparent) {
            height -= getstatusBarHeight();
        }
        return new ESize(metrics.widthPixels, height);
    }

    @Override
    public ESize getViewSize() {
        ESize window = getAppWindowSize();
        return new ESize(window.width, window.height - getTabSize().height);
    }

    @Override
    public ESize getTabSize() {
        DisplayMetrics metrics = metrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Scales 49 reference units by short side over baseline; a 1080×1920 display with baseline
        // 320 gives round(49×1080/320) = round(165.375) = 165 px, and the width is the full
        // display width.
        return new ESize(metrics.widthPixels, Math.round(TAB_HEIGHT * shortSide / globalSandbox.getBaselineWidth()));
    }

    @Override
    public boolean getNavigationBarHidden() {
        return navigationBarHidden;
    }

    @Override
    public void setNavigationBarHidden(boolean hidden) {
        navigationBarHidden = hidden;
    }

    @Override
    public String getStatusBarStyle() {
        return statusBarModel.style;
    }

    @Override
    public void setStatusBarModel(StatusBarModel model, OnStatusBarChangeListener listener) {
        this.statusBarModel = model;
        this.listener = listener;
        apply();
        if (listener != null) {
            listener.onChange(model);
        }
    }

    @Override
    public void setStatusBarModelListener(OnStatusBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void resumeStatusBarModel() {
        apply();
    }

    private void apply() {
        final Activity activity = CAPManager.getCurrentActivity();
        // With no current activity the model is only stored; a later resumeStatusBarModel applies
        // it.
        if (activity == null) {
            return;
        }
        // Captured at call time, so a setStatusBarModel that comes before the runnable runs does
        // not change what this run applies.
        final StatusBarModel model = statusBarModel;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                if (model.isHidden) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                if (model.isTransparent) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 on, so earlier releases keep
                // the system's icon colour; "style.default" sets the flag and any other style
                // clears it.
                if (Build.VERSION.SDK_INT >= 23) {
                    View decor = window.getDecorView();
                    int flags = decor.getSystemUiVisibility();
                    flags = "style.default".equals(model.style)
                            ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    decor.setSystemUiVisibility(flags);
                }
            }
        });
    }

    /** The status bar's height in pixels. */
    public static int getstatusBarHeight() {
        Context context = CAPManager.getContext();
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and then the height is
        // 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** "freeSpace" and "totalSpace" of the storage holding {@code file}, in bytes. */
    public static Map<String, Object> getFileInfo(File file) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("freeSpace", file.getUsableSpace());
        info.put("totalSpace", file.getTotalSpace());
        return info;
    }

    /** The roots of the mounted external storages. */
    public static ArrayList<String> getExtSDCardPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        // Reports only the primary external storage, and only while it is mounted; otherwise the
        // list is empty.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return paths;
    }
}
