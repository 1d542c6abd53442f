// Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), which no registry serves:
// sign-in refuses (the Tencent Weibo app and its servers can't be reached from here).
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

public class AuthHelper {

    private static OnAuthListener listener;

    public static void register(Context context, long appId, String appSecret, OnAuthListener onAuthListener) {
        listener = onAuthListener;
    }

    public static boolean auth(Context context, String extra) {
        if (listener != null) {
            listener.onAuthFail(-1, "Tencent Weibo sign-in is not available");
        }
        return false;
    }
}
