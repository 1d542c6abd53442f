// Stand-in for the Tencent QQ SDK (com.tencent.tauth), which no registry serves: it keeps the
// app's token, and QQ sign-in refuses (the QQ app and its servers can't be reached from here).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

public class Tencent {

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(-1, "QQ sign-in is not available", null));
        return -1;
    }

    /** The result of a QQ sign-in screen; sign-in never starts one here, so there is none to hand on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
    }
}
