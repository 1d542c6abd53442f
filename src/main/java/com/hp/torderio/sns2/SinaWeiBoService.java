/*
 * Binds a user to a Sina Weibo account through the Weibo SDK and posts text with an image. bind
 * opens the SDK authorize flow and, on success, stores the access token and expires_in string in
 * the system database under per-user keys. isBound and publishTextAndImage read the token back,
 * and unbind overwrites it with an empty token and expiry "0". Authorization and posting outcomes
 * are also shown as toasts. The Weibo instance is static and created by the first constructor
 * call.
 */
package com.hp.torderio.sns2;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.luajava.LuaFunction;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 *  sdk 新浪 微博分享
 * 
 */
public class SinaWeiBoService extends SnsService {
	private static final String TAG = "SinaWeiBoService";

	/**
	 * Prefixes to which the user SN is appended, so each user has separate token and expiry
	 * entries.
	 */
	private static final String KEY_UID = "weibo_uid_";
	private static final String KEY_ACCESS_TOKEN = "weibo_access_token_";
	private static final String KEY_EXPIRES_IN = "weibo_expires_in_";

	/**
	 * Created once and shared by all instances.
	 */
	private static Weibo weibo;

	public SinaWeiBoService() {
		if (weibo == null) {
			weibo = Weibo.getInstance(SnsConstants.SINA_WIBO_APP_KEY,
					SnsConstants.SINA_WIBO_REDIRECT_URL);
		}
	}


	@Override
	public boolean isBound(String userSN) {
		Log.d(TAG, "isBound " + userSN);
		
		// Bound only means a non-empty token is stored; its expiry is not checked.
		return !TextUtils.isEmpty(this.getToken(userSN));
	}

	@Override
	public void bind(final String userSN, final SnsCallback callback) {

		Log.d(TAG, "bind " + userSN);

		weibo.authorize(RuntimeContext.getRootActivity(),
				new WeiboAuthListener() {

					@Override
					public void onWeiboException(WeiboException e) {
						Toast.makeText(RuntimeContext.getRootActivity(),
								"授权异常：" + e.getMessage(), Toast.LENGTH_LONG).show();
						Log.e(TAG, "onWeiboException " + e);
						if (callback != null) {
							callback.fail(e);
						}
					}

					@Override
					public void onError(WeiboDialogError e) {
						Toast.makeText(RuntimeContext.getRootActivity(),
								"授权失败：" + e.getMessage(), Toast.LENGTH_LONG)
								.show();
						Log.e(TAG, "onError " + e);
						
						if (callback != null) {
							callback.fail(e);
						}
					}

					@Override
					public void onComplete(Bundle values) {
						Toast.makeText(RuntimeContext.getRootActivity(), "授权成功",
								Toast.LENGTH_SHORT).show();
						String accessToken = values
								.getString("access_token");
						String expiresIn = values
								.getString("expires_in");

						storeToken(userSN, accessToken, expiresIn);
						Log.d(TAG, "onComplete " + accessToken + " " + expiresIn);
						
						if (callback != null) {
							callback.success(accessToken);
						}
					}

					@Override
					public void onCancel() {
						// Cancel reports fail with null, the same value publishTextAndImage uses
						// for an unauthorized user.
						Toast.makeText(RuntimeContext.getRootActivity(),
								"用户取消", Toast.LENGTH_LONG).show();
						Log.e(TAG, "onCancel");
						
						if (callback != null) {
							callback.fail(null);
						}
					}
				});

	}

	@Override
	public void unbind(String userSN, SnsCallback callback) {
		Log.d(TAG, "unbind " + userSN);
		
		// An empty token makes isBound false, and "0" matches getExpiresIn's default.
		storeToken(userSN, "", "0");

		if (callback != null) {
			callback.success(null);
		}
	}

	public void publishTextAndImage(Map<String, Object> para,
			final SnsCallback callback) {

		// Map values are cast to String, so each entry that is present must hold a String.
		String userSN = (String) para.get("userSN");
		String tp = (String) para.get("type");
		final String text = (String) para.get("text");
		String url = (String) para.get("url");
		String imgPath = (String) para.get("imagePath");

		String token = this.getToken(userSN);

		// Without a stored token, fail gets null and no request is made.
		if (TextUtils.isEmpty(token)) {
			// 未授权
			if (callback != null) {
				callback.fail(null);
			}

		} else {
			// The token and stored expiry (default "0") build the OAuth2 token; upload posts the
			// text with the image file at imgPath.
			Oauth2AccessToken accessToken = new Oauth2AccessToken(token,
					this.getExpiresIn(userSN));
			StatusesAPI api = new StatusesAPI(accessToken);

			api.upload(text, imgPath, null, null, new RequestListener() {

				@Override
				public void onIOException(final IOException e) {

					// Toasts are posted to the UI thread, while callback.fail runs on the
					// listener's own thread.
					RuntimeContext.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(RuntimeContext.getRootActivity(),
									"请求异常：" + e.getMessage(), Toast.LENGTH_LONG)
									.show();
						}
					});

					if (callback != null) {
						callback.fail(e);
					}
				}

				@Override
				public void onError(final WeiboException e) {
					RuntimeContext.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(RuntimeContext.getRootActivity(),
									"请求异常：" + e.getMessage(), Toast.LENGTH_LONG)
									.show();

						}
					});
					if (callback != null) {
						callback.fail(e);
					}
				}

				@Override
				public void onComplete(String response) {
					if (callback != null) {
						callback.success(response);
						Map<String, Object> para = new HashMap<String, Object>();
						para.put("method", "新浪微博");
						para.put("content", text);
						logger.executeWithReturnValue(para);
					}
				}
			});
		}

	}

	/**
	 * Token and expiry are two separate entries, both overwritten on every bind and unbind.
	 */
	private void storeToken(String userSN, String token, String expiresIn) {
		SystemDatabase db = RuntimeContext.getSystemDatabase();
		db.save(KEY_ACCESS_TOKEN + userSN, token);
		db.save(KEY_EXPIRES_IN + userSN, expiresIn);
	}

	private String getToken(String userSN) {

		SystemDatabase db = RuntimeContext.getSystemDatabase();
		String tk = db.loadString(KEY_ACCESS_TOKEN + userSN);
		if (tk == null) {
			tk = "";
		}
		return tk;
	}

	private String getExpiresIn(String userSN) {
		SystemDatabase db = RuntimeContext.getSystemDatabase();
		String exin = db.loadString(KEY_EXPIRES_IN + userSN);
		// Missing or empty expiry falls back to "0".
		if (exin == null || exin.equals("")) {
			exin = "0";
		}
		return exin;
	}

	@Override
	public void bind(String userSN, LuaFunction success, LuaFunction fail) {
		// The Lua form does no authorization and calls success at once with an empty map.
		success.executeWithReturnValue(new HashMap<String,Object>());
	}


	@Override
	public void unbind(String userSN, LuaFunction success, LuaFunction fail) {
		
	}


}
