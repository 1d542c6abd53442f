// Stand-in for the old Sina Weibo SDK (com.weibo.sdk.android), which no registry serves: posting a
// status refuses (Weibo's servers can't be reached from here).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI {

    public StatusesAPI(Oauth2AccessToken accessToken) {
    }

    public void upload(String content, String file, String lat, String lon, RequestListener listener) {
        listener.onError(new WeiboException("Sina Weibo posting is not available"));
    }

    public void update(String content, String lat, String lon, RequestListener listener) {
        listener.onError(new WeiboException("Sina Weibo posting is not available"));
    }
}
