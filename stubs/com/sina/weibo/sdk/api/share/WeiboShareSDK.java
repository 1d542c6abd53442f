// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no registry serves: it tells whether
// the Weibo app is installed, and sharing refuses (the Weibo app and its servers can't be reached
// from here), so no answer of the app ever comes back.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboShareSDK {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean isWeiboAppInstalled() {
                return getWeiboAppSupportAPI() != -1;
            }

            @Override
            public int getWeiboAppSupportAPI() {
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                    return info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    return -1;
                }
            }

            @Override
            public boolean registerApp() {
                return isWeiboAppInstalled();
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                return false;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
                    WeiboAuthListener listener) {
                if (listener != null) {
                    listener.onWeiboException(new WeiboException("Sina Weibo sharing is not available"));
                }
                return false;
            }
        };
    }
}
