package com.torderio.china.eshowcase.phone.live;

import android.content.Context;

import mk.mkimlibrary.MKIMClient;

/**
 * Helpers of the live room.
 */
public class Utils {

    /** Whether a network is connected or connecting; the IM client's check. */
    public static boolean isNetworkAvailable(Context context) {
        return MKIMClient.isNetworkAvailable(context);
    }
}
