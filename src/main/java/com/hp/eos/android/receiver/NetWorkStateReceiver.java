package com.hp.eos.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.notification.BroadcastEvent;

/**
 * Passes a change of network to the scripts as the event "NetworkStateChanged" with the kind of
 * network now in use: "wifi", "mobile", "other" or "none".
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, no active network, or one that isn't connected, the kind
        // is "none".
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        String kind;
        if (info == null || !info.isConnected()) {
            kind = "none";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            kind = "wifi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            kind = "mobile";
        } else {
            kind = "other";
        }
        CAPManager.sendEvent(new BroadcastEvent("NetworkStateChanged", kind));
    }
}
