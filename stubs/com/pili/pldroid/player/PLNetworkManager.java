// Stand-in for the DNS cache of the Qiniu PLDroidPlayer 1.x SDK, which no registry serves. The
// stand-in player opens no connections, so there is nothing to resolve ahead of time and the
// cache service does nothing.
package com.pili.pldroid.player;

import android.content.Context;

import java.net.UnknownHostException;

public class PLNetworkManager {

    private static final PLNetworkManager INSTANCE = new PLNetworkManager();

    public static PLNetworkManager getInstance() {
        return INSTANCE;
    }

    public void startDnsCacheService(Context context, String[] domainList) throws UnknownHostException {
    }
}
