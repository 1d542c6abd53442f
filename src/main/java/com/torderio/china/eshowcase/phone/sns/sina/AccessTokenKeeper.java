/*
 * Stores, reads and clears one Sina Weibo token per user in a private preferences file, keeping
 * the token string and its expiry time under keys made from a fixed prefix plus the user's SN. A
 * null context makes writing and clearing do nothing and reading answer an empty token.
 */
package com.torderio.china.eshowcase.phone.sns.sina;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps each user's Sina Weibo token in the app's preferences, under the user's SN.
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
	/**
	 * Keys are per user: SN "42" gives access_token_42 and expires_time_42.
	 */
	private static final String KEY_ACCESS_TOKEN = "access_token_";
	private static final String KEY_EXPIRES_TIME = "expires_time_";

	public static void writeAccessToken(Context context, Oauth2AccessToken token, String userSN) {
		if (context == null || token == null) {
			return;
		}
		// commit writes at once and blocks until the values are stored.
		preferences(context).edit().putString(KEY_ACCESS_TOKEN + userSN, token.getToken())
				.putLong(KEY_EXPIRES_TIME + userSN, token.getExpiresTime()).commit();
	}

	/** The user's token; an empty one, never valid, when none is kept. */
	public static Oauth2AccessToken readAccessToken(Context context, String userSN) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (context != null) {
			SharedPreferences preferences = preferences(context);
			token.setToken(preferences.getString(KEY_ACCESS_TOKEN + userSN, ""));
			token.setExpiresTime(preferences.getLong(KEY_EXPIRES_TIME + userSN, 0));
		}
		return token;
	}

	public static void clear(Context context, String userSN) {
		if (context == null) {
			return;
		}
		// Both keys go together, so no expiry is left without its token.
		preferences(context).edit().remove(KEY_ACCESS_TOKEN + userSN).remove(KEY_EXPIRES_TIME + userSN).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
