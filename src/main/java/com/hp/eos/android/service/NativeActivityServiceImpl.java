package com.hp.eos.android.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts a registered screen; its parameters go as the intent's "param" extra and stay in
 * {@link #params} for the screen to read.
 */
public class NativeActivityServiceImpl implements NativeActivityService {

    /** The parameters of the screen started last. */
    public static Object params;

    private final GlobalSandbox globalSandbox;
    /**
     * Guarded by this object's lock.
     */
    private final Map<String, Class<? extends Activity>> activities = new HashMap<String, Class<? extends Activity>>();

    public NativeActivityServiceImpl(GlobalSandbox globalSandbox) {
        this.globalSandbox = globalSandbox;
    }

    @Override
    public synchronized void regist(String name, Class<? extends Activity> activity) {
        activities.put(name, activity);
    }

    @Override
    public boolean start(String name, Object params) {
        Class<? extends Activity> activity;
        // Only the lookup holds the lock; the screen is started outside it.
        synchronized (this) {
            activity = activities.get(name);
        }
        if (activity == null) {
            return false;
        }
        // Set for every start, Serializable or not, and replaced by the next start.
        NativeActivityServiceImpl.params = params;
        Context context = globalSandbox.getContext();
        Intent intent = new Intent(context, activity);
        // Only Serializable parameters can travel in the intent.
        if (params instanceof Serializable) {
            intent.putExtra("param", (Serializable) params);
        }
        // Android refuses to start a screen from a non-Activity context without a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /** The height of the navigation bar in pixels; 0 when the device has none. */
    public static int getNavigationBarHeight(Context context) {
        // The framework's own dimension, looked up by name; 0 is returned when it does not exist.
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
