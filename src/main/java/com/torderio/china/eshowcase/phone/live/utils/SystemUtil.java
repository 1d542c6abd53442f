package com.torderio.china.eshowcase.phone.live.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.hp.eos.android.conf.SystemConfig;

/**
 * The live room's server addresses and device facts.
 * <p>
 * The servers depend on the environment the scripts name ({@code env.server} of the global
 * sandbox, e.g. "prod"); each address is the setting {@code live.<env>.<kind>} of app.properties,
 * else {@code live.<kind>}, else this machine: {@code broker} (the chat's HTTP API: tokens, sending,
 * history), {@code socket} (the host of the chat's push socket; its port is fixed), {@code event}
 * (the HTTP API of the message count) and {@code cdn} (where avatars are).
 */
public class SystemUtil {

    private static final String LOCAL_HTTP = "http://127.0.0.1:8081";
    private static final String LOCAL_HOST = "127.0.0.1";

    public static String getBrokerUrl(Context context, String env) {
        return setting(env, "broker", LOCAL_HTTP);
    }

    public static String getSocketUrl(Context context, String env) {
        return setting(env, "socket", LOCAL_HOST);
    }

    public static String getLiveEventUrl(Context context, String env) {
        return setting(env, "event", LOCAL_HTTP);
    }

    public static String getCDNUrl(Context context, String env) {
        return setting(env, "cdn", LOCAL_HTTP);
    }

    /**
     * The lookup order is the environment key, then the shared key, then the local default. For
     * example, env "prod" and kind "cdn" try live.prod.cdn first, then live.cdn.
     */
    private static String setting(String env, String kind, String local) {
        SystemConfig config = SystemConfig.CURRENT;
        String value = null;
        // With no current config, every address is the local default.
        if (config != null) {
            // A null env goes straight to the shared key.
            if (env != null) {
                value = config.get("live." + env + "." + kind);
            }
            if (value == null) {
                value = config.get("live." + kind);
            }
        }
        return value == null ? local : value;
    }

    /** The device's Android id. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The type of the active network ({@link ConnectivityManager#TYPE_MOBILE} is 0,
     * {@link ConnectivityManager#TYPE_WIFI} 1), or -1 when none is connected.
     */
    public static int getConnectedType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is active but not connected also gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
