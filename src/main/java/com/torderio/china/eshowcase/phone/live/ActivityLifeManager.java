/*
 * Static list that forwards activity events to registered listeners. Resume and pause go to each
 * listener in order, destroy empties the list, and back-key handling goes only to the listener
 * registered last.
 */
package com.torderio.china.eshowcase.phone.live;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifeManager {

    public static List<ActivityListener> activityListeners = new ArrayList<>();

    /**
     * 注册Activity监听
     *
     * @param activityListener
     */
    public static void registerActivityLife(ActivityListener activityListener) {
        // Duplicates by equals are ignored, so a listener receives each event once.
        if (!activityListeners.contains(activityListener)) {
            activityListeners.add(activityListener);
        }
    }

    /**
     * 注销Activity监听
     *
     * @param activityListener
     */
    public static void unRegisterActivityLife(ActivityListener activityListener) {
        activityListeners.remove(activityListener);
    }

    public static void doResume() {
        for (ActivityListener activityListener : activityListeners) {
            activityListener.onResume();
        }
    }

    public static void doPause() {
        for (ActivityListener activityListener : activityListeners) {
            activityListener.onPause();
        }
    }

    public static void doDestroy() {
        // Removes each listener before calling it, first registered first, until the list is
        // empty; onDestroy's return value is ignored here.
        while (activityListeners.size() > 0) {
            activityListeners.remove(0).onDestroy();
        }
    }

    public static boolean doBackKeyDown() {
        if (activityListeners.size() > 0) {
            ActivityListener activityListener = activityListeners.get(activityListeners.size() - 1);
            // A false result removes the listener and a true result keeps it. Either way the key
            // counts as handled; with no listeners the caller gets false.
            if (!activityListener.onDestroy()) {
                activityListeners.remove(activityListener);
            }
            return true;
        }
        return false;
    }
}
