// Stand-in for the old Sina Weibo SDK (com.weibo.sdk.android), which no registry serves: a
// signed-in user's token.
package com.weibo.sdk.android;

public class Oauth2AccessToken {

    public Oauth2AccessToken(String token, String expiresIn) {
    }
}
