// Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), which no registry serves: a
// signed-in user's token.
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {

    public String accessToken;
    public long expiresIn;
    public String openID;
}
