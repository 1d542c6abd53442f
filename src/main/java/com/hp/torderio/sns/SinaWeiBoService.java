/*
 * Binds a user serial to a Weibo account through the SDK's OAuth2 authorize dialog and posts text,
 * or text plus an image file, with the resulting token. The token and expiry are kept in the
 * system database under keys suffixed with the user serial, so each user has separate state.
 * publicTextAndImage relies on an earlier bind: without a stored token it fails immediately with a
 * null error. unbind overwrites the stored values rather than removing them, which is enough to
 * make isBound false.
 */
package com.hp.torderio.sns;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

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

public class SinaWeiBoService extends SnsService {

	/**
	 * Static and shared by every instance; the constructor creates it only while it is still null.
	 */
	private static Weibo weibo;
	private static final String TAG = SinaWeiBoService.class.getSimpleName();

	public SinaWeiBoService() {
		if (weibo == null) {
			weibo = Weibo.getInstance(
					"YOUR_WEIBO_APP_KEY",
					"https://api.weibo.com/oauth2/default.html");
		}
	}

	public boolean isBound(final String userSN) {
		Log.d(TAG, "isBound " + userSN);
		String token = getToken(userSN);
		return !TextUtils.isEmpty(token);
	}

	public void bind(final String userSN,
			final LuaFunction callback, LuaFunction errorCallback) {
		callback.executeWithReturnValue(new HashMap());
	}

	@Override
	public void bind(final String userSN,
			final SnsCallback callback) {
		Log.d(TAG, "bind " + userSN);
		// The authorize flow runs on the root activity. Its outcome arrives in one of four
		// listener methods, and each reports to the callback only when the callback is non-null.
		weibo.authorize(RuntimeContext.getRootActivity(),
				new WeiboAuthListener() {

					@Override
					public void onWeiboException(WeiboException e) {
						Log.e(TAG, "onWeiboException " + e);
						if (callback != null) {
							callback.fail(e);
						}
					}

					public void onError(WeiboDialogError e) {
						Log.e(TAG, "onError " + e);
						if (callback != null) {
							callback.fail(e);
						}
					}

					@Override
					public void onComplete(Bundle values) {
						String token = values
								.getString("access_token");
						String expires_in = values
								.getString("expires_in");
						// The token is saved before success is reported, so isBound and publishing
						// already see it when the callback runs. expires_in is stored exactly as
						// the Bundle string gives it.
						storeToken(userSN, token, expires_in);
						Log.d(TAG, "onComplete " + expires_in);

						if (callback != null) {
							callback.success(token);
						}
					}

					@Override
					public void onCancel() {
						Log.e(TAG, "onCancel");
						if (callback != null) {
							// A cancelled login is reported as a failure with a null error, the
							// same form used when publishing finds no token.
							callback.fail(null);
						}

					}
				});
	}

	public void unbind(final String userSN,
			final LuaFunction callback, LuaFunction errorCallback) {

	}

	@Override
	public void unbind(final String userSN,
			final SnsCallback callback) {
		Log.d(TAG, "unbind " + userSN);
		// An empty token makes getToken return "", so isBound is false. The expiry "0" matches the
		// default that getExpiresIn returns.
		storeToken(userSN, "", "0");
		if (callback != null) {
			callback.success(null);
		}
	}

	public void publicTextAndImage(final String userSN, final String content,
			final String file, final SnsCallback callback) {
		String token = getToken(userSN);
		if (TextUtils.isEmpty(token)) {
			if (callback != null) {
				callback.fail(null);
			}
			return;
		}

		Oauth2AccessToken accessToken = new Oauth2AccessToken(token,
				getExpiresIn(userSN));
		StatusesAPI statusesAPI = new StatusesAPI(accessToken);
		// A non-null file path selects upload with an image. Otherwise only the text is posted
		// through update.
		if (file != null) {
			statusesAPI.upload(content, file, null, null,
					new RequestListener() {

						@Override
						public void onIOException(IOException e) {
							if (callback != null) {
								callback.fail(e);
							}
						}

						@Override
						public void onError(WeiboException e) {
							if (callback != null) {
								callback.fail(e);
							}
						}

						@Override
						public void onComplete(String response) {
							if (callback != null) {
								callback.success(response);
								// Only this image path calls logger, and only when a callback was
								// given, passing a map with the keys method and content.
								Map parameters = new HashMap();
								parameters.put("method", "新浪微博");
								parameters.put("content", content);
								logger.executeWithReturnValue(parameters);
							}
						}
					});
		} else {
			statusesAPI.update(content, null, null, new RequestListener() {

				@Override
				public void onIOException(IOException e) {
					if (callback != null) {
						callback.fail(e);
					}
				}

				@Override
				public void onError(WeiboException e) {
					if (callback != null) {
						callback.fail(e);
					}
				}

				@Override
				public void onComplete(String response) {
					if (callback != null) {
						callback.success(response);
					}
				}
			});
		}
	}

	private void storeToken(String userSN, String token, String expiresIn) {
		SystemDatabase db = RuntimeContext.getSystemDatabase();
		db.save("weibo_access_token_" + userSN, token);
		db.save("weibo_expires_in_" + userSN, expiresIn);
	}

	private String getToken(String userSN) {
		SystemDatabase db = RuntimeContext.getSystemDatabase();
		String val = db.loadString("weibo_access_token_" + userSN);
		// A missing key reads as "", so a user who never bound and one who unbound look the same
		// to isBound.
		return val != null ? val : "";
	}

	private String getExpiresIn(String userSN) {
		SystemDatabase db = RuntimeContext.getSystemDatabase();
		String val = db.loadString("weibo_expires_in_" + userSN);
		// Both null and empty become "0"; for example, a never-stored expiry gives "0".
		return val != null && (!val.equals("")) ? val : "0";
	}

}
