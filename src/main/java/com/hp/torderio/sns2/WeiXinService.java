/*
 * Shares text, images or web links to WeChat through its OpenSDK. The constructor creates one
 * static IWXAPI on first construction and registers the app id on every construction, keeping the
 * result as bound. Each publishTextAndImage overload fills a WXMediaMessage with a media object
 * and usually a thumbnail. It wraps that in a SendMessageToWX.Req stamped with the current time as
 * its transaction and hands it to api.sendReq; several overloads then pass a method/content map to
 * logger when it is set. The Lua state given to setCurrentState decides which sandbox shows the
 * busy dialog while a remote image loads. Picture2Bitmap is a standalone file conversion, and the
 * bind/unbind overrides do nothing.
 */
package com.hp.torderio.sns2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 微信分享,这里调用的只有分享接口
 *
 */
public class WeiXinService extends SnsService implements LuaTableCompatibleState {

	private static String TAG = "WeiXinService";
	private String APP_ID = SnsConstants.TX_WEIXIN_APP_ID;

	// IWXAPI 是第三方app和微信通信的openapi接口
	public static IWXAPI api;

	public SnsCallback snsCallback;
	
	// 是否注册成功
	private boolean bound;

	/**
	 * api is static and built once, but registerApp runs for every new instance, so bound reflects
	 * this instance's attempt.
	 */
	public WeiXinService() {
		Context context = RuntimeContext.getContext();
		if (api == null) {
			// 通过WXAPIFactory工厂，获取IWXAPI的实例
			api = WXAPIFactory.createWXAPI(context, APP_ID, true);
		}
		// 将该app注册到微信
		bound = api.registerApp(APP_ID);

	}

	// 是否注册成功
	@Override
	public boolean isBound(String account) {
		// The account argument is ignored; the answer is the constructor's registration result.
		return bound;
	}

	//微信分享
	public void publishTextAndImage(final String title, final String content,final String imgUrlPath) {

		// 文本分享对象
		WXTextObject textObj = new WXTextObject();
		textObj.text = content;

		// 微信用来发送的消息
		final WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;

		// 消息说明
		msg.description = content;

		// 消息标题
		msg.title = title;

		// Defaults to the last global sandbox and switches to the one for L once setCurrentState
		// has supplied a Lua state.
		GlobalSandbox sb = CAPManager.getLastGlobalSandbox();
		
		if(L != null){
			sb = OSUtils.getSandbox(L).getGlobalSandbox();
		}
		
		final GlobalSandbox sandbox = sb;
		
		//支持网络路径
		if(imgUrlPath != null){
			// Any path beginning "http", https included, is fetched asynchronously. The busy
			// dialog stays up until the load callback builds and sends the message on the UI
			// thread. A null imgUrlPath sends nothing at all.
			if(imgUrlPath.startsWith("http")){ //网络路径
				sandbox.dialogService.startBusy("", "加载中...");
				ImageLoader.loadHttpDrawable(imgUrlPath, new ImageLoader.DrawableCallBack() {

					@Override
					public void onLoaded(final RealtimeDrawable drawable) {
						RuntimeContext.runOnUiThread(new Runnable() {
							public void run() {
								WXImageObject imgObj = new WXImageObject(drawable.getBitmap());
								msg.mediaObject = imgObj;
								// The thumbnail is forced to 100x100 whatever the aspect ratio, so
								// an 800x600 image is squashed to 100x100.
								Bitmap thumbBmp = Bitmap.createScaledBitmap(drawable.getBitmap(), 100, 100, true);
								msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
								if (thumbBmp != null && ! thumbBmp.isRecycled()){
									thumbBmp.recycle();
								}
								sandbox.dialogService.stopBusy();
								// Title and description are cleared, so the text prepared above
								// never reaches WeChat; only the image and thumbnail are sent.
								msg.description = null;
								msg.title = null;
								SendMessageToWX.Req req = new SendMessageToWX.Req();
								req.transaction = String.valueOf(System.currentTimeMillis());
								req.message = msg;
								api.sendReq(req);
							}
						});

					}
				}, CAPManager.getLastGlobalSandbox());
			}else{ //本地图片 路径
				// A local file is decoded synchronously on the caller's thread. A file that cannot
				// be decoded is logged and nothing is sent.
				Bitmap bmp = BitmapFactory.decodeFile(imgUrlPath);
				if (bmp == null) {
					Log.e(TAG, "local image cannot be decoded: " + imgUrlPath);
					return;
				}
				WXImageObject imgObj = new WXImageObject(bmp);

				Matrix matrix = new Matrix();
				// The thumbnail is one fifth per side, e.g. 1000x800 becomes 200x160.
				matrix.postScale(0.2f, 0.2f);
				Bitmap thumbBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

				msg.mediaObject = imgObj;
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
				if (thumbBmp != null && ! thumbBmp.isRecycled()){
					thumbBmp.recycle();
				}
				if (bmp != null && ! bmp.isRecycled()){
					bmp.recycle();
				}
				msg.description = null;
				msg.title = null;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				api.sendReq(req);
			}
		}
	}
	
	public void publishTextAndImage(String title, String text, Bitmap bitmap){
		// 文本分享对象
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		// 微信用来发送的消息
		final WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;

		// 消息描述
		msg.description = text;
		// 消息标题
		msg.title = title;

		// 图片分享对象
		WXImageObject imgObj = new WXImageObject(bitmap);
		// The image object replaces the text object set above, and title and description are
		// nulled below, so this overload always sends an image-only message.
		msg.mediaObject = imgObj;
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
		if (thumbBmp != null && ! thumbBmp.isRecycled()){
			thumbBmp.recycle();
		}
		msg.description = null;
		msg.title = null;

		// 向微信发送消息
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// 消息事务处理，主要便于和微信通信
		req.transaction = String.valueOf(System.currentTimeMillis());
		// 消息对象
		req.message = msg;
		// 微信好友，此参数缺省即可
		api.sendReq(req);
		if(logger != null) {
			Map<String,Object> param = new HashMap<String,Object>();
			param.put("method", "微信");
			param.put("content", title);
			logger.executeWithReturnValue(param);
		}
	}
	
	//分享
	public void publishTextAndImage(String title, String text, Bitmap bitmap, String imgUrlPath, boolean isFriendList) {

		WXMediaMessage msg = new WXMediaMessage();
		// Chooses the message by input. With no bitmap it sends text. With a bitmap and no text it
		// sends an image with a one-tenth thumbnail. With both it sends a web link to imgUrlPath
		// with a half-size thumbnail and text as title and description.
		if(bitmap == null){
			// 文本分享对象
			WXTextObject textObj = new WXTextObject();
			textObj.text = text;

			msg.mediaObject = textObj;

			// 消息说明
			msg.description = text;
		}else if(text == null){ //只有图片的时候
			// 图片分享对象
			WXImageObject imgObj = new WXImageObject(bitmap);
			
			msg.mediaObject = imgObj;

			Matrix matrix = new Matrix();
			// One tenth per side, e.g. 1080x1920 becomes 108x192.
			matrix.postScale(0.1f, 0.1f);
			Bitmap thumbBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			if(thumbBmp != null && !thumbBmp.isRecycled()){
				thumbBmp.recycle();
			}
	        msg.description = null;
	        msg.title = null;
		}else { //文本和图片 都有
			WXWebpageObject content = new WXWebpageObject();
			content.webpageUrl = imgUrlPath;
			msg.mediaObject = content;

	        // 消息描述
	        msg.description = text;
	        // 消息标题
	        msg.title = text;
	        Matrix m = new Matrix();
	        // Half size per side, e.g. 400x300 becomes 200x150.
	        m.postScale(0.5f, 0.5f);
	        Bitmap bitmapa = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	        msg.thumbData = Util.bmpToByteArray(bitmapa, true);
		}
		
		// 向微信发送消息
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// true posts to the timeline; false sends to a chat session.
		req.scene = isFriendList ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
		
		if(logger != null) {
			Map<String,Object> param = new HashMap<String,Object>();
			param.put("method", "微信");
			param.put("content", title);
			logger.executeWithReturnValue(param);
		}
		
	}
	
	//微信分享
	public void publishTextAndImage(Map<String, Object> params) {
		WXMediaMessage msg = new WXMediaMessage();
		
		// Values are cast directly, so a wrong type under any key throws ClassCastException. A
		// missing key gives null.
		String place = (String) params.get("method");
		String type = (String) params.get("type");
		String title = (String) params.get("title");
		String text = (String) params.get("text");
		String imgUrlPath = (String) params.get("url");
		Bitmap bitmap = (Bitmap) params.get("image");
		// The type match ignores case, so "TEXT", "Image" and "MIX" all work. Any other type is
		// only logged.
		if("text".equalsIgnoreCase(type)){
			// 文本分享对象
			WXTextObject textObj = new WXTextObject();
			textObj.text = text;
			
			msg.mediaObject = textObj;
			
			// 消息说明
			msg.description = text;
			// 消息标题
			msg.title = title;
		}else if("image".equalsIgnoreCase(type)){
			// 图片分享对象
			if(bitmap == null){
			    Log.e(TAG, "share type image but image is null");
			    return;
			}
			WXImageObject imgObj = new WXImageObject(bitmap);
			msg.mediaObject = imgObj;
			
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			
			msg.description = text;
			msg.title = title;
		}else if("mix".equalsIgnoreCase(type)){
			// 图文分享对象
			if(bitmap == null){
                Log.e(TAG, "share type mix but image is null");
            }
			// A mix share links to the "url" entry. Without an image it is logged and still sent,
			// just with no thumbnail.
			WXWebpageObject content = new WXWebpageObject();
			content.webpageUrl = imgUrlPath;
			msg.mediaObject = content;

			// 消息描述
			msg.description = text;
			// 消息标题
			msg.title = title;
			if(bitmap != null){
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			}
		}else{
			Log.e(TAG, "unknown share type!"+type);
		}
		
		// 向微信发送消息
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// 消息事务处理，主要便于和微信通信
		req.transaction = String.valueOf(System.currentTimeMillis());
		// 消息对象
		req.message = msg;
		// 发送到微信朋友圈或好友会话
		req.scene = "tencent_friend".equalsIgnoreCase(place) ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;

		// The scene was set just above: a "method" of "tencent_friend", in any case, goes to the
		// timeline, and any other or missing value goes to a chat session.
		api.sendReq(req);
		if(logger != null) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("method", "微信");
			param.put("content", text);
			logger.executeWithReturnValue(param);
		}
	}
	
	//将Picture文件绘制为位图并保存为JPEG文件
	public static void Picture2Bitmap(String filePath) {
		// Reads a serialized Picture from filePath, draws it into a bitmap the Picture's size and
		// writes it as JPEG quality 100 to filePath plus ".bitmap". A missing input file prints
		// the stack trace and returns before any output.
		FileInputStream fis = null;
		Picture p = null;
        try {
            fis = new FileInputStream(filePath);
            p = Picture.createFromStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                if(fis != null)
                fis.close();
            } catch (IOException e) {
            }
        }
        // RGB_565 keeps no alpha, which JPEG cannot store anyway.
        Bitmap b = Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.RGB_565);
        Canvas can = new Canvas(b);
        can.drawPicture(p);
        FileOutputStream fos = null;
        try {
        	fos = new FileOutputStream (filePath + ".bitmap");
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        b.recycle();
	}
	
	public void bind(String account, SnsCallback callback) {
		
	}

	@Override
	public void bind(String account, LuaFunction callback, LuaFunction func) {
		
	}

	@Override
	public void unbind(String account, SnsCallback callback) {

	}

	@Override
	public void unbind(String account, LuaFunction callback, LuaFunction func) {

	}
	
	/**
	 * checkSupportFriendCircle compares the installed app's getWXAppSupportAPI value with this
	 * constant; only values at or above it report timeline support. The static api must already
	 * exist, so a WeiXinService must have been constructed first.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	//检查是否支持朋友圈
	public static boolean checkSupportFriendCircle() {
		//判断当前微信的版本是否支持API
	    return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;		
	}
	
	/**
	 * Null until setCurrentState is called; while null, URL-based sharing keeps the last global
	 * sandbox.
	 */
	LuaState L;
	public void setCurrentState(LuaState s) {
		this.L = s;
	}

	public static final int THUMB_SIZE = 100;
}
