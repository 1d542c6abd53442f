/*
 * Wraps the Sina Weibo SDK so the host activity can authorize a Weibo account, keep its OAuth
 * token per user key and post a text-and-image share. Authorization starts in authWb; the
 * activity's onActivityResult must then pass its arguments to authCallBack so that AuthListener
 * can store the token through AccessTokenKeeper and report to the SnsCallback. Sharing needs
 * registerWb or initShareWb first, because both create mWeiboShareAPI. sendMultiMessage then reads
 * the token stored under userSN, the field last set by authWb or isBound. Share results reach
 * onResponse through handleWeiboResponse.
 */
package com.torderio.china.eshowcase.phone.sns.sina;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.torderio.china.eshowcase.phone.EshowCasePagControllerActivity;
import com.torderio.china.eshowcase.phone.sns.SnsService;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.LogUtil;
import com.sina.weibo.sdk.utils.Utility;

public class Sina_WB_ShareUtil implements IWeiboHandler.Response {
	/**
	 * Used for toasts, token storage and every SDK call; the constructor casts it to
	 * EshowCasePagControllerActivity.
	 */
	Activity mContext;
	private SsoHandler mSsoHandler;
	private AuthInfo mAuthInfo;

	private SnsService.SnsCallback authcallBck;

	/** 认证后的 AccessToken */
	private Oauth2AccessToken mAccessToken;

	private IWeiboShareAPI mWeiboShareAPI;

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Only these three codes show a toast; any other code gives no feedback.
		switch (baseResp.errCode) {
		case WBConstants.ErrorCode.ERR_OK:
			Toast.makeText(mContext, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			Toast.makeText(mContext, "取消分享", Toast.LENGTH_LONG).show();
			break;
		case WBConstants.ErrorCode.ERR_FAIL:
			Toast.makeText(mContext, "分享失败" + baseResp.errMsg,
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Stores the SDK settings and sets this instance as the host activity's mshareUtils; the cast
	 * throws ClassCastException if context is any other Activity.
	 */
	public Sina_WB_ShareUtil(Activity context, String APP_KEY,
			String REDIRECT_URL, String SCOPE) {
		LogUtil.sIsLogEnable = true;
		this.mContext = context;
		this.APP_KEY = APP_KEY;
		this.REDIRECT_URL = REDIRECT_URL;
		this.SCOPE = SCOPE;
		((EshowCasePagControllerActivity) context).mshareUtils = this;

	}

	/**
	 * Passed to each AuthInfo built in authWb and sendMultiMessage.
	 */
	String APP_KEY, REDIRECT_URL, SCOPE;

	/**
	 * Key under which tokens are read and written; it stays empty until authWb or isBound sets it.
	 */
	String userSN = "";

	/**
	 * 认证微博帐号
	 * 
	 * @param userSN
	 */
	public void authWb(String userSN, SnsService.SnsCallback authcallBck) {
		// 创建微博实例
		mAuthInfo = new AuthInfo(mContext, APP_KEY, REDIRECT_URL, SCOPE);
		mSsoHandler = new SsoHandler(mContext, mAuthInfo);
		mSsoHandler.authorize(new AuthListener(userSN));
		// AuthListener reads this field only when a callback fires, so a later authWb call also
		// redirects the results of an earlier pending authorization.
		this.authcallBck = authcallBck;
		this.userSN = userSN;
	}

	/**
	 * 判断是否已认证
	 * 
	 * @param userSN
	 * @return
	 */
	public boolean isBound(String userSN) {
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(
				mContext, userSN);
		// Makes this the current user, so a following sendMultiMessage uses this user's token.
		this.userSN = userSN;
		return accessToken.isSessionValid();
	}

	/**
	 * 在{@link Activity#onActivityResult(int, int, Intent)} 中调用
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void authCallBack(int requestCode, int resultCode, Intent data) {
		// Stays null until authWb has run, so results that arrive earlier are dropped.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * 清除认证信息
	 * 
	 * @param userSN
	 */
	public void cleanAuth(String userSN) {
		AccessTokenKeeper.clear(mContext, userSN);
	}

	/**
	 * 注册
	 */
	public void registerWb() {
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mContext, APP_KEY);
		mWeiboShareAPI.isWeiboAppInstalled(); // 检测微博客户端是否安装
		mWeiboShareAPI.getWeiboAppSupportAPI(); // 获取微博客户端支持的 API 版本
		mWeiboShareAPI.registerApp();
	}

	/**
	 * 初始化分享并处理微博返回的结果
	 * 
	 * @param savedInstanceState
	 * @param context
	 * @param appkey
	 */
	public void initShareWb(Bundle savedInstanceState, final Activity context,
			final String appkey) {
		// Replaces any instance made by registerWb.
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, appkey);
		mWeiboShareAPI.registerApp();
		// A non-null state means the activity is being recreated; its launching intent may then
		// carry a share result, which is passed to onResponse.
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(context.getIntent(), this);
		}

	}

	/**
	 * 发送微博
	 * 
	 * @param des
	 * @param bit
	 * @param url
	 */
	public void sendMultiMessage(String title, String des, Bitmap bit,
			String url, String defaultText) {
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		weiboMessage.textObject = getTextObj(des);
		weiboMessage.imageObject = getImageObj(bit);
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds tags the request.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		AuthInfo authInfo = new AuthInfo(mContext, APP_KEY, REDIRECT_URL, SCOPE);
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(
				mContext, userSN);
		// When nothing is stored for userSN, an empty token is sent together with authInfo.
		String token = "";
		if (accessToken != null) {
			token = accessToken.getToken();
		}

		mWeiboShareAPI.sendRequest(mContext, request, authInfo, token,
				new WeiboAuthListener() {

					@Override
					public void onWeiboException(WeiboException arg0) {

					}

					@Override
					public void onComplete(Bundle bundle) {
						// A token issued during the send is saved under the current userSN and
						// replaces the stored one.
						Oauth2AccessToken newToken = Oauth2AccessToken
								.parseAccessToken(bundle);
						AccessTokenKeeper.writeAccessToken(mContext, newToken,
								userSN);
						Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onCancel() {

					}
				});

	}

	/**
	 * 创建纯文本格式
	 * 
	 * @param des
	 * @return
	 */
	private TextObject getTextObj(String des) {
		TextObject textObject = new TextObject();
		textObject.text = des;
		return textObject;
	}

	/**
	 * 创建纯图片格式
	 * 
	 * @param bit
	 * @return
	 */
	private ImageObject getImageObj(Bitmap bit) {
		ImageObject imageObject = new ImageObject();
		imageObject.setImageObject(bit);
		return imageObject;
	}

	/**
	 * 创建多媒体（网页）消息对象。
	 * 
	 * @return 多媒体（网页）消息对象。
	 */
	private WebpageObject getWebpageObj(Bitmap bit, String title, String des,
			String url, String defaultText) {
		// bit must be non-null; it is scaled to a 150 by 150 thumbnail regardless of its aspect
		// ratio.
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = title;
		mediaObject.description = des;

		// 设置缩略图
		mediaObject.setThumbImage(Bitmap.createScaledBitmap(bit, 150, 150,
				true));
		mediaObject.actionUrl = url;
		mediaObject.defaultText = defaultText;
		return mediaObject;
	}

	/**
	 * 认证监听
	 */
	class AuthListener implements WeiboAuthListener {
		/**
		 * The key is captured when authorization starts, so the token is saved for the user who
		 * asked even if the outer userSN changes before the reply.
		 */
		private String userSN = "";

		public AuthListener(String userSN) {
			this.userSN = userSN;
		}

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			System.out.println("===onComplete====weibo====");
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// An invalid session stores nothing and passes the raw bundle to fail.
			if (mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper
						.writeAccessToken(mContext, mAccessToken, userSN);
				if (authcallBck != null) {
					authcallBck.success(values);
				}

			} else {
				if (authcallBck != null) {
					authcallBck.fail(values);
				}
			}
		}

		@Override
		public void onCancel() {
			if (authcallBck != null) {
				authcallBck.fail("取消授权");
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			if (authcallBck != null) {
				authcallBck.fail("授权失败");
			}
		}
	}

	public void handleWeiboResponse(Intent intent) {
		// Does nothing until registerWb or initShareWb has created the API.
		if (mWeiboShareAPI != null)
			mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

}
