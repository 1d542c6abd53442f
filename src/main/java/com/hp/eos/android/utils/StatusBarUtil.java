package com.hp.eos.android.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * The colour of the status bar's icons: dark ones over a light bar, light ones over a dark bar.
 */
public class StatusBarUtil {

    /** Dark icons, for a light status bar. */
    public static void StatusBarLightMode(Activity activity) {
        // The light-status-bar flag exists from API 23; on older versions nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // The flag is ORed in, so the other system UI flags stay as they were.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /** Light icons, for a dark status bar. */
    public static void StatusBarDarkMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // Clears only that one flag.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
