package com.hp.eos.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.hp.eos.android.conf.CAPManager;

/**
 * Small strings kept in the app's shared preferences.
 */
public class PerfHelper {

    private static final String NAME = "eos_perf";

    private static SharedPreferences preferences() {
        return CAPManager.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when there is none. */
    public static String getStringData(String key) {
        // A missing key and a stored empty string read the same.
        return preferences().getString(key, "");
    }

    public static void setInfo(String key, String value) {
        // commit writes synchronously, so the caller waits until the value is on disk.
        preferences().edit().putString(key, value).commit();
    }
}
