// Stand-in for the old Sina Weibo SDK (com.weibo.sdk.android), which no registry serves: sign-in
// refuses (Weibo's servers can't be reached from here).
package com.weibo.sdk.android;

import android.content.Context;

public class Weibo {

    private static Weibo instance;

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (instance == null) {
            instance = new Weibo();
        }
        return instance;
    }

    public void authorize(Context context, WeiboAuthListener listener) {
        listener.onWeiboException(new WeiboException("Sina Weibo sign-in is not available"));
    }
}
