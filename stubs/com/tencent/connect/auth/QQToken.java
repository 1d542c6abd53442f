// Stand-in for the Tencent QQ SDK (com.tencent.connect), which no registry serves: the signed-in
// user's token.
package com.tencent.connect.auth;

public class QQToken {

    private String accessToken;
    private String openId;
    private long expireTimeInMillis;

    public QQToken(String appId) {
    }

    public void setAccessToken(String accessToken, String expiresInSeconds) {
        this.accessToken = accessToken;
        expireTimeInMillis = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expireTimeInMillis;
    }
}
