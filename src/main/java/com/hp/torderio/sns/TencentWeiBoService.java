/*
 * Binds, unbinds and posts to Tencent Weibo through its SDK. Tokens are saved through Util under
 * fixed keys such as ACCESS_TOKEN, not per user, so isBound ignores its userSN argument. bind
 * stores the callback in bindCallback, then auth registers a listener and starts the SSO flow. If
 * the app is missing or mismatched, the listener starts the Authorize activity with this object as
 * the result callback, and onResult decides the outcome by calling isBound. Posting reads the same
 * ACCESS_TOKEN key.
 */
package com.hp.torderio.sns;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.context.RuntimeContext;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

public class TencentWeiBoService  extends SnsService implements PageController.PageActivityIntentCallback {

    private static final String TAG = TencentWeiBoService.class.getSimpleName();
    private static final int AUTHORIZE_REQUEST = 0x5457;
    /**
     * Set by each bind call and read later by both the SSO listener and onResult, so a newer bind
     * replaces the callback that earlier flows would report to.
     */
    private SnsService.SnsCallback bindCallback;
    private String userSN;

    public boolean isBound(String userSN) {
        Log.d(TAG, "isBound ");
        // Only a stored token that is not blank after trim counts as bound. A missing or
        // whitespace-only value gives false.
        String token = Util.getSharePersistent(context, "ACCESS_TOKEN");
        if (token == null || token.trim().length() == 0)
            return false;

        Log.d(TAG, "isBound token present");
        return true;
    }
    public void bind(String userSN, SnsService.SnsCallback callback) {
        Log.d(TAG, "bind ");
        this.bindCallback = callback;
        // APP_KEY is parsed with Long.valueOf, so a missing or non-numeric value throws before any
        // authorization starts.
        auth(Long.valueOf(Util.getConfig().getProperty("APP_KEY")), Util.getConfig().getProperty("APP_KEY_SEC"));
    }
    /**
     * A toast reports the result, and the callback, if given, is told of success.
     */
    public void unbind(String userSN, SnsService.SnsCallback callback) {
        Log.d(TAG, "unbind ");
        Util.clearSharePersistent(context);
        Toast.makeText(context, "注销成功", Toast.LENGTH_SHORT).show();
        if (callback != null) {
            callback.success(null);
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onResult: only test here...");
        // the web sign-in keeps the token it got where isBound reads it
        if (bindCallback != null) {
            // requestCode, resultCode and data are not inspected. Any non-blank stored token means
            // success, including a token left over from an earlier bind.
            if (isBound(userSN)) {
                bindCallback.success(null);
            } else {
                bindCallback.fail(null);
            }
        }
    }

    public void publicTextAndImage(String userSN, String content, Bitmap bitmap,
                                   final SnsCallback callback) {

        // A null result is reported as failure. A non-null one is cast to ModelResult and logged,
        // and success is reported with null rather than the response.
        HttpCallback htc = new HttpCallback() {
            @Override
            public void onResult(Object object) {
                if (object != null) {
                    ModelResult result = (ModelResult) object;
                    Log.d(TAG, "result " + result.getObj().toString());
                    if (callback != null) {
                        callback.success(null);
                    }
                } else {
                    if (callback != null) {
                        callback.fail(null);
                    }
                }
            }
        };
        // The token is read at call time from the same key that isBound checks.
        AccountModel account = new AccountModel(Util.getSharePersistent(context, "ACCESS_TOKEN"));
        WeiboAPI weiboAPI = new WeiboAPI(account);
        // A non-null bitmap selects addPic; otherwise addWeibo posts text only. Both share the
        // same callback.
        if (bitmap != null) {
            weiboAPI.addPic(context, content, "json", 0, 0, bitmap, 1, 0, htc, null, 4);
        } else {
            weiboAPI.addWeibo(context, content, "json", 0, 0, 1, 0, htc, null, 4);
        }
    }

    public void publicTextAndImage(String userSN, String content, String path, SnsCallback callback) {

    }

    private void auth(long appId, String appKeySec) {
        Log.d(TAG, "auth ");
        // The listener has to be registered before AuthHelper.auth below starts the flow, so that
        // every outcome reaches it.
        AuthHelper.register(context, appId, appKeySec, new OnAuthListener() {
            @Override
            public void onWeiBoNotInstalled() {
                // When the app is missing or too old, authorization falls back to the Authorize
                // activity, whose result reaches onResult.
                Intent i = new Intent(context, Authorize.class);
                RuntimeContext.getRootActivity().startActivityForResult(i, AUTHORIZE_REQUEST, TencentWeiBoService.this);
            }

            @Override
            public void onWeiboVersionMisMatch() {
                // A version mismatch takes the same Authorize path as a missing app.
                Intent i = new Intent(context, Authorize.class);
                RuntimeContext.getRootActivity().startActivityForResult(i, AUTHORIZE_REQUEST, TencentWeiBoService.this);
            }

            @Override
            public void onAuthFail(int result, String err) {
                Log.e(TAG, "onAuthFail result : "+result);
                if (bindCallback != null) {
                    bindCallback.fail(null);
                }
            }

            @Override
            public void onAuthPassed(String name, WeiboToken token) {
                Toast.makeText(context, "绑定成功", 1000).show();
                // Of the saved values, only ACCESS_TOKEN is read back in this class, by isBound
                // and publishing.
                Util.saveSharePersistent(context, "ACCESS_TOKEN", token.accessToken);
                Util.saveSharePersistent(context, "EXPIRES_IN", String.valueOf(token.expiresIn));
                Util.saveSharePersistent(context, "OPEN_ID", token.openID);
                Util.saveSharePersistent(context, "REFRESH_TOKEN", "");
                Util.saveSharePersistent(context, "CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
                // Authorization time is saved in whole seconds: 1234567890123 ms divided by 1000
                // gives 1234567890.
                Util.saveSharePersistent(context, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000l));

                if (bindCallback != null) {
                    bindCallback.success(null);
                }
            }
        });
        // Started only after register above, with the root activity as host.
        AuthHelper.auth(RuntimeContext.getRootActivity(), "");

    }

    public void bind(String userSN, com.hp.eos.luajava.LuaFunction callback, com.hp.eos.luajava.LuaFunction errorCallback) {

    }

    public void unbind(String userSN, com.hp.eos.luajava.LuaFunction callback, com.hp.eos.luajava.LuaFunction errorCallback) {

    }

    /**
     * Taken from RuntimeContext when the instance is created, so RuntimeContext must already hold
     * a context at that time. Every Util, Toast and Intent call here uses it.
     */
    private final Context context = RuntimeContext.getContext();
}
