// Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), which no registry serves:
// the SDK's settings and the values it keeps in the app's preferences.
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Properties;

public class Util {

    private static final String PREFERENCES = "tencent_weibo";
    private static final Properties config = new Properties();

    public static Properties getConfig() {
        return config;
    }

    public static String getSharePersistent(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static boolean saveSharePersistent(Context context, String key, String value) {
        return preferences(context).edit().putString(key, value).commit();
    }

    public static boolean clearSharePersistent(Context context) {
        return preferences(context).edit().clear().commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
