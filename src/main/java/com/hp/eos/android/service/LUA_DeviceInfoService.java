package com.hp.eos.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The "device" service: what scripts may want to know about the device and the app.
 */
public class LUA_DeviceInfoService implements IService {

    /** The battery level in percent ("-1" when unknown), written by the launcher from the battery broadcast. */
    public static String batteryLevel;

    private final Context context;

    public LUA_DeviceInfoService(Context context) {
        this.context = context;
    }

    /**
     * A table with model, manufacturer, brand, osVersion, sdkInt, screenWidth and screenHeight
     * (pixels), density, densityDpi, networkType ("wifi", "mobile", "ethernet", "none", ...),
     * batteryLevel (percent, -1 when unknown), appVersion, appVersionCode and packageName.
     */
    public Map<String, Object> getInfo() throws PackageManager.NameNotFoundException {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("model", Build.MODEL);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("brand", Build.BRAND);
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("sdkInt", Build.VERSION.SDK_INT);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        info.put("screenWidth", metrics.widthPixels);
        info.put("screenHeight", metrics.heightPixels);
        info.put("density", metrics.density);
        info.put("densityDpi", metrics.densityDpi);
        info.put("networkType", getNetworkType());
        info.put("batteryLevel", getBatteryLevel());
        // Flags 0 ask for the app's own basic package data. NameNotFoundException reaches the
        // caller of getInfo.
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        info.put("appVersion", app.versionName);
        info.put("appVersionCode", app.versionCode);
        info.put("packageName", context.getPackageName());
        return info;
    }

    /** "wifi", "mobile", "ethernet" or another transport's name in lower case; "none" when offline. */
    public String getNetworkType() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network and one still connecting both count as "none".
        if (network == null || !network.isConnected()) {
            return "none";
        } else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        } else if (network.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return "ethernet";
        }
        // Locale.ROOT keeps the lower-casing independent of the user's language.
        return network.getTypeName().toLowerCase(Locale.ROOT);
    }

    /** The battery level in percent: the last battery broadcast, else the launcher's reading; -1 when unknown. */
    public int getBatteryLevel() {
        // Registering a null receiver for the sticky battery broadcast just returns its last
        // Intent and subscribes nothing, so nothing needs unregistering.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            // With no broadcast, the static value set by the launcher is used instead; it must
            // hold a plain integer for parseInt.
            return batteryLevel != null ? Integer.parseInt(batteryLevel) : -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is out of EXTRA_SCALE, which need not be 100. Level 45 of scale 50 gives 90;
        // integer division truncates, so 2 of 3 gives 66.
        return level >= 0 && scale > 0 ? level * 100 / scale : -1;
    }
}
