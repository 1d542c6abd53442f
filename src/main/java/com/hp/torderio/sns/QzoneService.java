/*
 * Binds a user to QQ through the Tencent SDK and shares a title, link and image to Qzone. bind
 * logs in on the UI thread and stores the access token and open id in the system database under
 * "qqzone_auth" plus the user key, Java-serialized and Base64-encoded. isBound reads them back and
 * loads them into a fresh Tencent client and the static QzoneShare. Shares run on their own thread
 * and report through SnsCallback, and Qzone's "ret" code decides success or failure.
 */
package com.hp.torderio.sns;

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

public class QzoneService extends SnsService {

	public String mAppid = "YOUR_QQ_APP_ID";
	private static final String TAG = QzoneService.class.getSimpleName();
	private Tencent mTencent;
	// Scope为app权限控制
	private String mScope = "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album";
	/**
	 * Static and assigned only in isBound, so publishTextAndImage works only after isBound has run
	 * on some instance.
	 */
	private static QzoneShare qzoneShare;

	@Override
	public boolean isBound(String sn) {
		// Counts as bound only when a stored token has a non-empty access token and open id; a
		// missing, empty or unreadable entry gives false.
		AUTH auth = getToken(sn);
		boolean result = false;
		if (auth != null && auth.mAccessToken != null && auth.mOpenId != null && !auth.mAccessToken.equals("")
				&& !auth.mOpenId.equals("")) {
			result = true;
		}
		// The client and share object are rebuilt on every call, bound or not; the stored token
		// and open id are loaded into the client only when bound.
		mTencent = Tencent.createInstance(mAppid, RuntimeContext.getContext());
		qzoneShare = new QzoneShare(RuntimeContext.getContext(), mTencent.getQQToken());
		if (result) {
			// 创建QZONE分享对象
			qzoneShare = new QzoneShare(RuntimeContext.getContext(), mTencent.getQQToken());
			// 设置Token和OPenId
			mTencent.setAccessToken(auth.mAccessToken, "7776000");
			mTencent.setOpenId(auth.mOpenId);
		}
		return result;
	}

	public String getScope() {
		return mScope;
	}

	public void setScope(String mScope) {
		this.mScope = mScope;
	}

	/**
	 * The content argument is sent as the target URL, and only when imageUrl is non-null. The
	 * summary is always a tab, and imageUrl goes into the one-item image list even when it is
	 * null.
	 */
	public void publishTextAndImage(String content, String title, String imageUrl, SnsCallback callback) {
		Bundle params = new Bundle();
		// 标题
		params.putString("title", title);
		// 摘要
		params.putString("summary", "\t");
		// 内容地址
		if (imageUrl != null) {
			params.putString("targetUrl", content);
		}
		// 分享的图片, 以ArrayList<String>的类型传入
		ArrayList<String> image = new ArrayList<String>();
		image.add(imageUrl);
		params.putStringArrayList("imageUrl", image);
		doShareToQzone(params, callback);
	}

	/**
	 * Returns at once; Qzone's answer comes later through the listener. onComplete converts the
	 * result to JSON. A "ret" of "0" is success and, when logger is set, passes logger a map with
	 * the Qzone method name and the title. A "ret" of "-106" fails with just that code string. Any
	 * other code, a missing "ret" (read as empty) or a failed conversion fails with the raw
	 * result.
	 */
	private void doShareToQzone(final Bundle params, final SnsCallback callback) {
		Runnable payRunnable = new Runnable() {
			public void run() {
				qzoneShare.shareToQzone(RuntimeContext.getRootActivity(), params, new IUiListener() {

					@Override
					public void onCancel() {
						callback.fail("onCancel");
					}

					@Override
					public void onComplete(Object arg0) {
						Log.d(TAG, arg0.getClass().getName());
						JSONObject json = null;
						try {
							json = (JSONObject) JSONUtil.fromJavaObject(arg0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (json == null) {
							callback.fail(arg0);
							return;
						}
						String ret = json.optString("ret");
						if (ret.equals("0")) {
							callback.success(arg0);
							if (logger != null) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("method", "QQ空间");
								map.put("content", params.getString("title"));
								logger.executeWithReturnValue(map);
							}
						} else if (ret.equals("-106")) {
							callback.fail(ret);
						} else {
							callback.fail(arg0);
						}
					}

					@Override
					public void onError(UiError arg0) {
						callback.fail(arg0);
					}

				});
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	@Override
	public void bind(String sn, SnsCallback callback) {
		// invoke login interface in UI thread
		RuntimeContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A fresh client is made for each login, and onActivityResult forwards results to
				// whichever client is current at that time.
				mTencent = Tencent.createInstance(mAppid, RuntimeContext.getContext());
				mTencent.login(RuntimeContext.getRootActivity(), mScope, new IUiListener() {

					@Override
					public void onComplete(Object arg0) {
						try {
							JSONObject json = (JSONObject) JSONUtil.fromJavaObject(arg0);
							AUTH auth = new AUTH();
							auth.mAccessToken = json.optString("access_token");
							auth.mOpenId = json.optString("openid");
							// The token is stored under the sandbox's "$sn" value, not the sn
							// argument, and is then loaded into a new client before success is
							// reported.
							persistToken(GlobalSandbox.sandbox().get("$sn").toString(), auth);
							mTencent = Tencent.createInstance(mAppid, RuntimeContext.getContext());
							mTencent.setAccessToken(auth.mAccessToken, "7776000");
							mTencent.setOpenId(auth.mOpenId);
							callback.success(json);
						} catch (JSONException e) {
							// A conversion failure is only printed; the callback gets neither
							// success nor fail.
							e.printStackTrace();
						}
					}

					@Override
					public void onError(UiError arg0) {
						callback.fail(arg0);
					}

					// Cancelling login calls neither callback method.
					@Override
					public void onCancel() {
					}
				});
			}
		});

	}

	@Override
	public void unbind(String sn, SnsCallback callback) {
		// Without a client from bind or isBound, the stored token stays in place, yet success is
		// still reported.
		if (mTencent != null) {
			mTencent.logout(RuntimeContext.getContext());
			deleteToken(sn);
		}
		if (callback != null) {
			callback.success(null);
		}
	}

	/**
	 * Writes AUTH with Java serialization, Base64-encodes it and saves it under "qqzone_auth" plus
	 * user. A null AUTH saves nothing, and a write failure is logged and leaves the old entry.
	 */
	private void persistToken(String user, AUTH oAuth) {
		SystemDatabase sd = RuntimeContext.getSystemDatabase();
		byte[] data = null;
		if (oAuth != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = null;
			try {
				out = new ObjectOutputStream(bos);
				out.writeObject(oAuth);
				data = bos.toByteArray();
				String value = Base64.encodeToString(data, Base64.DEFAULT);
				sd.save("qqzone_auth" + user, value);
			} catch (Exception e) {
				Log.e(TAG, "persist oAuth error : " + e);
			} finally {
				try {
					out.close();
					bos.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private AUTH getToken(String user) {
		SystemDatabase sd = RuntimeContext.getSystemDatabase();
		// Reverses persistToken: a missing or empty entry, or one that fails to decode or
		// deserialize, gives null.
		String value = sd.loadString("qqzone_auth" + user);
		if (value == null) {
			value = "";
		}
		byte[] data = null;
		if (TextUtils.isEmpty(value)) {
			return null;
		} else {
			data = Base64.decode(value, Base64.DEFAULT);
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInput in = null;
		try {
			in = new ObjectInputStream(bis);
			AUTH authObject = (AUTH) in.readObject();
			return authObject;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bis.close();
				in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	private void deleteToken(String user) {
		SystemDatabase sd = RuntimeContext.getSystemDatabase();
		// Clears the entry by saving null under the same key that persistToken and getToken use.
		sd.save("qqzone_auth" + user, null);
	}

	/**
	 * 把Activity的返回结果转交给Tencent
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Nothing is forwarded until bind or isBound has created a client.
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Stored entries are Java-serialized copies of this class, so renaming it or its fields
	 * changes what getToken can read back from entries already saved.
	 */
	private static final class AUTH implements Serializable {
		private static final long serialVersionUID = 1L;
		String mAccessToken;
		String mOpenId;
	}

	@Override
	public void bind(String sn, LuaFunction successFunc, LuaFunction failFunc) {
	}

	@Override
	public void unbind(String sn, LuaFunction successFunc, LuaFunction failFunc) {
	}

}
