package com.hp.eos.android.utils;

import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;

/**
 * Debug logging that only speaks when {@link SystemConfig#isDebug} is on.
 */
public class CLog {

    public static void d(String tag, String message) {
        // When debug is off nothing is written, but the caller has still built the message.
        if (SystemConfig.isDebug) {
            Log.d(tag, message);
        }
    }
}
