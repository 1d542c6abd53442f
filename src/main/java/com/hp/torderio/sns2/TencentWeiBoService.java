/*
 * Connects the app to Tencent Weibo for binding an account and posting text or an image. bind runs
 * an SSO sign-in through AuthHelper; if the client app is missing or mismatched, it falls back to
 * the SDK's web Authorize activity, whose result comes back through onResult. Both paths leave the
 * access token in SDK shared persistence. isBound and publicTextAndImage read the token from
 * there, and unbind wipes it. bindCallback carries the outcome from bind to whichever path
 * finishes the sign-in.
 */
package com.hp.torderio.sns2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.luajava.LuaFunction;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import java.net.URLEncoder;

public class TencentWeiBoService extends SnsService implements PageController.PageActivityIntentCallback{
	private static final String TAG = "TencentWeiBoService";
	/**
	 * Request code for the web Authorize activity launch; onResult ignores it, along with the
	 * result code and data.
	 */
	private static final int AUTHORIZE_REQUEST = 0x5457;
	private final Context context = RuntimeContext.getContext();
	/**
	 * Set only by the latest bind call. Both the SSO listener and onResult report to it.
	 */
	private SnsCallback bindCallback;

	public TencentWeiBoService() {
		// 在SDK配置中设置APP_KEY和APP_SECRET
		Util.getConfig().setProperty("APP_KEY", SnsConstants.TX_WEIBO_APP_ID);
		// These keys must be set before bind reads them back. bind parses APP_KEY with
		// Long.valueOf, so a non-numeric app id throws NumberFormatException there.
		Util.getConfig().setProperty("APP_KEY_SEC", SnsConstants.TX_WEIBO_APP_KEY);
	}
	
	//是否绑定
	@Override
	public boolean isBound(String account) {
		Log.d(TAG, "isBound ");
		String token = Util.getSharePersistent(context, "ACCESS_TOKEN");
		// Only presence is checked, not expiry. A token of "  " trims to length 0 and counts as
		// unbound.
		if(token ==null || token.trim().length() == 0){
			return false;
		}else{
			Log.d(TAG, "isBound token present");
			return true;
		}
	}

	//绑定
	@Override
	public void bind(String account, SnsCallback callback) {
		Log.d(TAG, "bind ");
		bindCallback = callback;
		auth(Long.valueOf(Util.getConfig().getProperty("APP_KEY")), Util.getConfig().getProperty("APP_KEY_SEC"));
	}

	//解绑
	@Override
	public void unbind(String account, SnsCallback callback) {
		Log.d(TAG, "unbind ");
		// Clears every value the SDK persisted, including the token isBound() reads; the callback,
		// if given, is told of success.
		Util.clearSharePersistent(context);
		Toast.makeText(context, "注销成功", Toast.LENGTH_SHORT).show();
		if (callback != null) {
			callback.success(null);
		}
	}

	
	@Override
	public void onResult(int reqCode, int resultCode, Intent data) {
		Log.d(TAG, "onResult: only test here...");
		// the web sign-in keeps the token it got where isBound reads it
		if (bindCallback != null) {
			// The bind outcome rests only on whether a non-blank token is now stored. For example,
			// a cancelled web sign-in with no stored token reports fail.
			if (isBound(null)) {
				bindCallback.success(null);
			} else {
				bindCallback.fail(null);
			}
		}
	}

	/**
	 * 发送文本和图片
	 */
	public void publicTextAndImage(String account, String content,
			final Bitmap image, final SnsCallback callback) {
		
		HttpCallback t_callback = new HttpCallback() {

			@Override
			public void onResult(Object object) {
				// Success needs a result whose getObj is non-null; otherwise the SDK's error
				// message goes to fail. A null response object fails with null.
				if (object != null) {
					ModelResult result = (ModelResult) object;
					Log.d("TencentWeiBoService", "result "+result.getObj());
					if (callback != null && result.getObj() != null) {
						callback.success(object);
					} else if (callback != null) {
						callback.fail(result.getError_message());
					}
				} else {
					if (callback != null) {
						callback.fail(null);
					}
				}
			}

		};
		
		
		// Uses whatever token the SSO or web sign-in last stored; nothing here checks it is
		// present or still valid.
		AccountModel model = new AccountModel(
				Util.getSharePersistent(context, "ACCESS_TOKEN"));
		
		
		WeiboAPI weiboAPI = new WeiboAPI(model);

		// Single-argument URLEncoder.encode uses the platform default charset; spaces become "+".
		content = URLEncoder.encode(content);


		if (image != null) {
			
			weiboAPI.addPic(
					context, 
					content, 
					"json",  // format=json  ；format=xml
					0.0, 
					0.0, 
					image, 
					1, // 1是公开，2自己可见，4指定人可见(指定方式开放平台文档里有说明)，8是黑名单可见(指定方式开放平台文档里有说明)；不能多种情况组合
	                0,  
	                t_callback, 
	                null, 
	                4);
			
			// The caller's bitmap is recycled as soon as addPic returns, so callers must not draw
			// or reuse it afterwards.
			image.recycle();
		} else {
			weiboAPI.addWeibo(
					context,
					content,
					"json", // format=json  ；format=xml
					0.0,
					0.0, 
					1, // 1是公开，2自己可见，4指定人可见(指定方式开放平台文档里有说明)，8是黑名单可见(指定方式开放平台文档里有说明)；不能多种情况组合
					0, 
					t_callback, 
					null, 
					4);
		}

	}
	
	
	
	/**
	 * 暂未实现
	 */
	public void publicTextAndImage(String account, String content,
			String template, SnsCallback callback) {
		

	}

	/**
	 * 腾讯微博服务授权
	 */
	private void auth(long appId, String sec) {
		Log.d(TAG, "auth ");
		// The listener is registered before AuthHelper.auth below, because the sign-in outcome
		// arrives only through it.
		AuthHelper.register(context, appId, sec, new OnAuthListener() {

			@Override
			public void onWeiBoNotInstalled() {
				Log.e(TAG, "onWeiBoNotInstalled");
				Toast.makeText(context, "没有安装腾讯微博客户端,尝试Web授权!", 1000).show();
				Intent i = new Intent(context, Authorize.class);
				// Falls back to web authorization, whose result reaches onResult.
				RuntimeContext.getRootActivity().startActivityForResult(i, AUTHORIZE_REQUEST, TencentWeiBoService.this);
			}

			@Override
			public void onWeiboVersionMisMatch() {
				Log.e(TAG, "onWeiboVersionMisMatch");
				Toast.makeText(context, "腾讯微博客户端版本不匹配,尝试Web授权!", 1000).show();
				Intent i = new Intent(context, Authorize.class);
				RuntimeContext.getRootActivity().startActivityForResult(i, AUTHORIZE_REQUEST, TencentWeiBoService.this);
			}

			@Override
			public void onAuthFail(int result, String err) {
				Log.e(TAG, "onAuthFail" + " result : " + result);
				Toast.makeText(context, "授权失败!", 1000).show();
				if(bindCallback != null){
					bindCallback.fail(null);
				}
			}

			@Override
			public void onAuthPassed(String name, WeiboToken token) {
				Toast.makeText(context, "绑定成功", 1000).show();
				// Stores the token fields under the keys isBound and publicTextAndImage read.
				// REFRESH_TOKEN is stored empty, and AUTHORIZETIME is in whole seconds, e.g.
				// 1234567 ms becomes "1234".
				Util.saveSharePersistent(context, "ACCESS_TOKEN",
						token.accessToken);
				Util.saveSharePersistent(context, "EXPIRES_IN",
						String.valueOf(token.expiresIn));
				Util.saveSharePersistent(context, "OPEN_ID", token.openID);
				Util.saveSharePersistent(context, "REFRESH_TOKEN", "");
				Util.saveSharePersistent(context, "CLIENT_ID",
						Util.getConfig().getProperty("APP_KEY"));
				Util.saveSharePersistent(context, "AUTHORIZETIME",
						String.valueOf(System.currentTimeMillis() / 1000l));
				if(bindCallback != null){
					bindCallback.success(null);
				}
			}
		});
		// 触发授权
		AuthHelper.auth(RuntimeContext.getRootActivity(), "");
	}

	@Override
	public void bind(String account, LuaFunction callback, LuaFunction func) {

	}

	@Override
	public void unbind(String account, LuaFunction callback, LuaFunction func) {

	}

}
