/*
 * Links a user to a QQ Zone account through the Tencent SDK and shares a title with an image
 * there. bind runs the SDK login on the UI thread. It stores the returned access token and openid
 * as a serialized, Base64-encoded AUTH object in the system database, under "qqzone_auth" plus a
 * user SN. isBound reads that entry back and rebuilds the static Tencent and QzoneShare instances.
 * qzoneShare is assigned only there, so isBound must run before publishTextAndImage. unbind logs
 * out and overwrites the stored entry. Both static fields are shared by every instance.
 */
package com.hp.torderio.sns2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.luajava.LuaFunction;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ空间分享服务
 * 
 */
public class QzoneService extends SnsService {

	private static final String TAG = "QzoneService";

	/**
	 * Comma-separated permission list passed to Tencent.login in bind; setScope affects only later
	 * bind calls.
	 */
	private String mScope = "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album";

	private static String DEFAULT_TARGET_URL = "http://www.qq.com";

	public String mAppid = SnsConstants.TX_QZONE_APP_ID;

	/**
	 * Static, so the latest createInstance from isBound or bind replaces it for all instances;
	 * unbind does nothing but report success while it is still null.
	 */
	private static Tencent mTencent;

	/**
	 * Read from the background thread started in doShareToQzone.
	 */
	private static QzoneShare qzoneShare;

	/**
	 * Written with Java object serialization in persistToken and read back in getToken; changing
	 * serialVersionUID makes already stored entries fail to deserialize, and getToken then returns
	 * null.
	 */
	private static final class AUTH implements Serializable {
		private static final long serialVersionUID = 1L;
		String mAccessToken;
		String mOpenId;
	}

	@Override
	public boolean isBound(String userSN) {
		// 判断是否绑定过
		AUTH auth = this.getToken(userSN);
		// Bound means a stored AUTH exists whose token and openid are both non-null and non-empty;
		// a missing or undecodable entry gives false.
		boolean flag = ((auth != null)
				&& (auth.mAccessToken != null)
				&& (auth.mOpenId != null)
				&& (!auth.mAccessToken.equals(""))
				&& (!auth.mOpenId.equals("")));

		// Tencent and QzoneShare are rebuilt on every call, bound or not, so this check also
		// prepares the share client.
		mTencent = Tencent.createInstance(mAppid, RuntimeContext.getContext());

		qzoneShare = new QzoneShare(RuntimeContext.getContext(),
				mTencent.getQQToken());

		if (flag) {
			// Only a bound user gets the saved token and openid restored into the fresh instance.
			mTencent.setAccessToken(auth.mAccessToken, "7776000");
			mTencent.setOpenId(auth.mOpenId);
		}

		return flag;
		
	}

	public String getScope() {
		return mScope;
	}

	public void setScope(String mScope) {
		this.mScope = mScope;
	}

	/**
	 * 
	 * @param targetUrl
	 *            活动地址
	 * @param text
	 *            标题
	 * @param imgUrl
	 *            活动图片地址
	 */
	public void publishTextAndImage(String targetUrl, String text,
			String imgUrl, final SnsCallback callback) {
		Bundle params = new Bundle();
		params.putString("title", text);
		// The summary is a fixed whitespace string; the text goes only into the title.
		params.putString("summary", "	");
		// targetUrl is put only when imgUrl is non-null, so a null image also drops the link.
		if (imgUrl != null) {
			params.putString("targetUrl", targetUrl);
		}

		// A null imgUrl is still added, giving a one-element list that holds null.
		ArrayList<String> imgarr = new ArrayList<String>();
		imgarr.add(imgUrl);
		params.putStringArrayList("imageUrl", imgarr);
		doShareToQzone(params, callback);

	}

	/**
	 * Runs the share on a new thread and reports through the listener: cancel calls no callback,
	 * an SDK error passes the UiError to fail, and a completed response is judged by its ret code.
	 */
	private void doShareToQzone(final Bundle params, final SnsCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				qzoneShare.shareToQzone(RuntimeContext.getRootActivity(),
						params, new IUiListener() {
							@Override
							public void onCancel() {
							}

							@Override
							public void onError(UiError e) {
								callback.fail(e);
							}

							@Override
							public void onComplete(Object response) {
								Log.d(TAG, response.getClass().getName());

								JSONObject jsonObject = null;
								try {
									jsonObject = (JSONObject) JSONUtil
											.fromJavaObject(response);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// If the JSON conversion threw, the exception was only printed and
								// the raw response goes to fail.
								if (jsonObject == null) {
									callback.fail(response);
									return;
								}

								String ret = jsonObject.optString("ret");
								String msg = jsonObject.optString("msg");

								// ret "0" means success, and when a logger is set it gets the
								// method name and the shared title. ret "-106" passes just the
								// code string to fail. Any other value, including "" when ret is
								// absent, passes the whole JSON.
								if (ret.equals("0")) {
									callback.success(jsonObject);
									if (logger != null) {
										Map<String, Object> para = new HashMap<String, Object>();
										para.put("method", "QQ空间");
										para.put("content", params.getString("title"));
										logger.executeWithReturnValue(para);
									}
								} else if (ret.equals("-106")) {
									callback.fail(ret);
								} else {
									callback.fail(jsonObject);
								}

							}

						});
			}
		}).start();

	}

	/**
	 * Login runs on the UI thread. On completion the token and openid are saved and set on a fresh
	 * Tencent instance before success is called. A JSONException is only printed, so neither
	 * callback fires; cancel also calls neither.
	 */
	@Override
	public void bind(final String userSN, final SnsCallback callback) {
		// 初始化Tencent

		RuntimeContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mTencent = Tencent.createInstance(mAppid,
						RuntimeContext.getContext());

				mTencent.login(RuntimeContext.getRootActivity(), mScope,
						new IUiListener() {

							@Override
							public void onComplete(Object arg0) {
								try {
									JSONObject json = (JSONObject) JSONUtil
											.fromJavaObject(arg0);
									String accToken = json
											.optString("access_token");
									String uid = json.optString("openid");
									AUTH auth = new AUTH();
									auth.mAccessToken = accToken;
									auth.mOpenId = uid;
									// The key uses the sandbox's "$sn" value, not the userSN
									// argument, so isBound(userSN) finds it only when the two are
									// equal.
									persistToken(GlobalSandbox.sandbox()
											.get("$sn").toString(), auth);

									mTencent = Tencent.createInstance(mAppid,
											RuntimeContext.getContext());
									mTencent.setAccessToken(
											auth.mAccessToken, "7776000");
									mTencent.setOpenId(auth.mOpenId);

									callback.success(json);

								} catch (JSONException e) {
									e.printStackTrace();
								}

							}

							@Override
							public void onError(UiError e) {
								callback.fail(e);
							}

							@Override
							public void onCancel() {

							}

						});
			}
		});

	}

	@Override
	public void unbind(String userSN, SnsCallback callback) {
		// Without a Tencent instance neither logout nor token deletion happens, yet success is
		// still reported.
		if (null != mTencent) {
			mTencent.logout(RuntimeContext.getContext());
			deleteToken(userSN);
		}
		if (callback != null) {
			callback.success(null);
		}

	}

	/**
	 * 
	 * 保存授权信息
	 * 
	 * @param userSN
	 * @param auth
	 */
	private void persistToken(String userSN, AUTH auth) {
		SystemDatabase db = RuntimeContext.getSystemDatabase();
		// A null auth saves nothing; serialization or save failures are logged, not thrown.
		if (auth != null) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			ObjectOutput output = null;
			try {
				output = new ObjectOutputStream(buf);
				output.writeObject(auth);

				String data = Base64.encodeToString(buf.toByteArray(),
						Base64.DEFAULT);
				db.save("qqzone_auth" + userSN, data);
			} catch (Exception e) {
				Log.e(TAG, "persist oAuth error : " + e);
			} finally {
				try {
					output.close();
					buf.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	/**
	 * 
	 * 清除关联
	 * 
	 * @param userSN
	 */
	private void deleteToken(String userSN) {
		SystemDatabase db = RuntimeContext.getSystemDatabase();
		// Overwrites the entry with null; getToken returns null for a null or empty stored value.
		db.save("qqzone_auth" + userSN, null);
	}

	/**
	 * 读取保存的授权信息
	 * 
	 * @param userSN
	 * @return 授权信息，没有时为 null
	 */
	private AUTH getToken(String userSN) {
		SystemDatabase db = RuntimeContext.getSystemDatabase();
		String data = db.loadString("qqzone_auth" + userSN);

		if (data == null) {
			data = "";
		}

		if (TextUtils.isEmpty(data)) {
			return null;
		}

		byte[] base64bytes = Base64.decode(data, Base64.DEFAULT);
		ByteArrayInputStream buf = new ByteArrayInputStream(base64bytes);
		ObjectInput input = null;
		try {
			input = new ObjectInputStream(buf);
			// Any decode or deserialization error is printed and null is returned, which isBound
			// reads as unbound.
			return (AUTH) input.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				buf.close();
				input.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		return null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void bind(String userSN, LuaFunction success, LuaFunction fail) {
		
	}

	@Override
	public void unbind(String userSN, LuaFunction success, LuaFunction fail) {
		
	}

}
