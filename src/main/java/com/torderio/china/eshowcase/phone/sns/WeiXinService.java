/*
 * Shares text, images and web links to WeChat through the Tencent SDK, using a single IWXAPI
 * instance held in a static field. The constructor creates that instance once and registers the
 * app id, keeping the result as the bound state. Each publishTextAndImage overload builds a
 * WXMediaMessage with a media object and sometimes a thumbnail, wraps it in a SendMessageToWX.Req
 * whose transaction is the current time in milliseconds, and passes it to sendReq. Some overloads
 * choose between chat and timeline scenes and report the share to the inherited logger. The static
 * helpers rely on api already existing, so a WeiXinService must be constructed before
 * checkSupportFriendCircle is called.
 */
package com.torderio.china.eshowcase.phone.sns;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.luajava.LuaFunction;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 微信接口
 */
public class WeiXinService extends SnsService { 
	
	public static final int THUMB_SIZE = 100;

	private static String TAG = "WeiXinService";
 
	private String APP_ID = SnsConstants.TX_WEIXIN_APP_ID;

    /**
     * Shared by every instance: the first constructor creates it and later instances reuse it.
     */
    public static IWXAPI api; 
    public SnsCallback snsCallback;
    /**
     * Holds the registerApp result from this instance's constructor; isBound returns it whatever
     * userSN is passed.
     */
    private boolean bound;
    
    public WeiXinService() { 
    	// The instance is created only once, but every construction still calls registerApp again.
    	if(api == null) {
    		api = WXAPIFactory.createWXAPI(RuntimeContext.getContext(), APP_ID, true);
    	} 
		// 将应用的appId注册到微信
		bound = api.registerApp(APP_ID);
    }

    /**
     * Binding does nothing here, because registration happens in the constructor.
     */
    @Override
	public void bind(String userSN, LuaFunction successCallback, LuaFunction failureCallback) {
	}
    
    @Override
    public void unbind(String userSN, LuaFunction successCallback,
    		LuaFunction failureCallback) {
    }
    
    @Override
    public boolean isBound(String userSN) {
    	return bound;
    }
    
    @Override
    public void bind(String userSN, SnsCallback callback) {
    }
    
    @Override
    public void unbind(String userSN, SnsCallback callback) {
    }

	
	/**
	 * If imageFilePath is null, nothing is sent. In both image branches the text object is
	 * replaced by an image object and the title and description are cleared, so content reaches
	 * WeChat only when no image is sent.
	 */
	public void publishTextAndImage(String title, String content, String imageFilePath) {
		// 初始化一个WXTextObject对象
		WXTextObject textObj = new WXTextObject();
		textObj.text = content;
		// 用WXTextObject对象初始化一个WXMediaMessage对象
		final WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// 发送文本类型的消息时，title字段不起作用
		msg.description = content;
		msg.title = title;
		if(imageFilePath != null) {
			//判断是否为url
			if(imageFilePath.startsWith("http")) {
				// The busy dialog stays up until the loaded bitmap is handled in the callback,
				// where it is stopped.
				DialogService.dialogService.startBusy("", "加载中...");
				ImageLoader.loadBitmap(imageFilePath, RuntimeContext.getContext().getCacheDir(), new ImageLoader.BitmapCallBack() {
					@Override
					public void onLoaded(final Bitmap bitmap) {
						// The message is built and sent on the UI thread, not on the thread that
						// delivers the loaded bitmap.
						RuntimeContext.runOnUiThread(new Runnable() {
							public void run() {
								WXImageObject imageObj = new WXImageObject(bitmap);
								msg.mediaObject = imageObj;
								// The thumbnail is always 100 by 100, whatever the aspect ratio,
								// so a 400 by 200 image is squashed.
								Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
								msg.thumbData = Util.bmpToByteArray(thumbBmp, true); 
								if(thumbBmp != null && !thumbBmp.isRecycled()) {
									thumbBmp.recycle();
								}
								DialogService.dialogService.stopBusy();
								
								//发送文本类型的消息时，title字段不起作用
								msg.description = null;
								msg.title = null;
								// 构造一个Req
								SendMessageToWX.Req req = new SendMessageToWX.Req();
								req.transaction = String.valueOf(System.currentTimeMillis());
								req.message = msg;
								
								// 调用api接口发送数据到微信
								api.sendReq(req);
							}
						});
					}
				});
			} else {
				// decodeFile returns null for a missing or undecodable file; the method then logs
				// it and returns without sending anything.
				Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
				if(bitmap == null) {
					Log.e(TAG, "cannot decode image file: " + imageFilePath);
					return;
				}
				WXImageObject imageObj = new WXImageObject(bitmap);
				Matrix mx = new Matrix();
				mx.postScale(0.2f, 0.2f);
				// Scaling by 0.2 makes a 1000 by 800 image into a 200 by 160 thumbnail.
				Bitmap thumbBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mx, true);
				msg.mediaObject = imageObj;
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true); 
				if(thumbBmp != null && !thumbBmp.isRecycled()) {
					thumbBmp.recycle();
				}
				// The source bitmap is recycled only after the thumbnail has been made from it.
				if(bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				
				//发送文本类型的消息时，title字段不起作用
				msg.description = null;
				msg.title = null;
				// 构造一个Req
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				
				// 调用api接口发送数据到微信
				api.sendReq(req);
			}
		}
	}
	
	/**
	 * Works like the file-path overload but without loading, so bitmap must not be null. No scene
	 * is set, and the logger gets the title.
	 */
	public void publishTextAndImage(String title, String content, Bitmap bitmap) {
		// 初始化一个WXTextObject对象
		WXTextObject textObj = new WXTextObject();
		textObj.text = content;
		// 用WXTextObject对象初始化一个WXMediaMessage对象
		final WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// 发送文本类型的消息时，title字段不起作用
		msg.description = content;
		msg.title = title;
		
		WXImageObject imageObj = new WXImageObject(bitmap);

		Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
		msg.mediaObject = imageObj;
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true); 
		if(thumbBmp != null && !thumbBmp.isRecycled()) {
			thumbBmp.recycle();
		}
		
		//发送文本类型的消息时，title字段不起作用
		msg.description = null;
		msg.title = null;
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		
		// 调用api接口发送数据到微信
		api.sendReq(req);
		
		if (logger != null){
			Map<String, String> map = new HashMap<String, String>();
			map.put("method", "微信");
			map.put("content", title);
			logger.executeWithReturnValue(map);
		}
	}
	
	/**
	 * Chooses the message form from null checks. With no bitmap, it sends text. With a bitmap but
	 * no content, it sends the image. With both, it sends the url as a web page that uses content
	 * for its title and description. The title argument only reaches the logger.
	 */
	public void publishTextAndImage(String title, String content, Bitmap bitmap, String url, boolean isFriendCircle) {
		WXMediaMessage msg = new WXMediaMessage();
		
		if (bitmap == null) {
			WXTextObject textObj = new WXTextObject();
			textObj.text = content;
			msg.mediaObject = textObj;
			msg.description = content;
		} else if (content == null) {
			WXImageObject imageObj = new WXImageObject(bitmap);

			msg.mediaObject = imageObj;
			Matrix mx = new Matrix();
			// Scaling by 0.1 turns a 2000 by 1000 image into a 200 by 100 thumbnail.
			mx.postScale(0.1f, 0.1f);
			Bitmap thumbBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mx, true);

			msg.thumbData = Util.bmpToByteArray(thumbBmp, true); 
			if(thumbBmp != null && !thumbBmp.isRecycled()) {
				thumbBmp.recycle();
			}
					
			//发送文本类型的消息时，title字段不起作用
			msg.description = null;
			msg.title = null;
		} else {
			WXWebpageObject webPage = new WXWebpageObject();
			webPage.webpageUrl = url;
			msg.mediaObject = webPage;
			msg.description = content;
			msg.title = content;
			
			Matrix mx = new Matrix();
			// Scaling by 0.5 turns a 400 by 300 image into a 200 by 150 thumbnail.
			mx.postScale(0.5f, 0.5f);
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mx, true);
			msg.thumbData = Util.bmpToByteArray(resizedBitmap, true);
		}
		
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		
		// 调用api接口发送数据到微信
		req.scene = isFriendCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// A true isFriendCircle posts to the timeline; a false one sends to a chat.
		api.sendReq(req);
		
		if (logger != null){
			Map<String, String> map = new HashMap<String, String>();
			map.put("method", "微信");
			map.put("content", title);
			logger.executeWithReturnValue(map);
		}
	}
	
	
	
	/**
	 * 微信分享
	 */
	//参数：分享方式（只针对微信），分享类型（text|image|mix），标题，描述，网址，图片
	public void publishTextAndImage(Map<String, Object> params) {
		// Reads the keys method, type, title, text, url and image from params. The type is matched
		// without regard to case against text, image or mix.
		WXMediaMessage msg = new WXMediaMessage();
		String method = (String) params.get("method");
		String type = (String) params.get("type");
		String title = (String) params.get("title");
		String text = (String) params.get("text");
		String url = (String) params.get("url");
		Bitmap image = (Bitmap) params.get("image");
		
		if("text".equalsIgnoreCase(type)) {
			WXTextObject textObj = new WXTextObject();
			textObj.text = text;
			msg.mediaObject = textObj;
			msg.description = text;
			msg.title = title;
		} else if("image".equalsIgnoreCase(type)) {
			// An image share needs a bitmap, so without one the method logs and returns before
			// anything is sent.
			if(image == null) {
				Log.e(TAG, "share type image but image is null");
				return;
			}
			WXImageObject imageObj = new WXImageObject(image);
			msg.mediaObject = imageObj;
			msg.thumbData = Util.bmpToByteArray(Bitmap.createScaledBitmap(image, 100, 100, true), true); 
			msg.description = text;
			msg.title = title;
		} else if("mix".equalsIgnoreCase(type)) {
			// A mix share goes ahead without an image, sending the link with no thumbnail.
			if(image == null) {
				Log.e(TAG, "share type mix but image is null");
			}
			WXWebpageObject webPage = new WXWebpageObject();
			webPage.webpageUrl = url;
			msg.mediaObject = webPage;
			msg.description = text;
			msg.title = title;
			if(image != null) {
				msg.thumbData = Util.bmpToByteArray(Bitmap.createScaledBitmap(image, 100, 100, true), true); 
			}
		} else {
			Log.e(TAG, "unknown share type!" + type);
		}
		
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		
		// Only "tencent_friend", in any case, selects the timeline; any other method, including
		// null, sends to a chat.
		boolean isFriendCircle = "tencent_friend".equalsIgnoreCase(method);
		req.scene = isFriendCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// 调用api接口发送数据到微信
		api.sendReq(req);
		
		if (logger != null){
			Map<String, String> map = new HashMap<String, String>();
			map.put("method", "微信");
			// Unlike the other overloads, this one logs the text and not the title.
			map.put("content", text);
			logger.executeWithReturnValue(map);
		}
	}
	
	
	// 支持分享到朋友圈的最低微信API版本
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * Reads a serialized Picture from filepath and draws it into an RGB_565 bitmap of the same
	 * size. It writes that bitmap as a quality-100 JPEG next to the source, so "a.pic" produces
	 * "a.pic.bitmap".
	 */
	public static void Picture2Bitmap(String filepath) {
			Picture picture = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(filepath);
				picture = Picture.createFromStream(fis);
			} catch (FileNotFoundException e) {
				// 文件不存在时不做转换
			} finally{
			     if (fis != null) {
			      try {
			           fis.close();
			      } catch (IOException e) {
			      }
			     }
			}
			// picture is still null when the file could not be opened, so there is nothing to
			// convert.
			if (picture == null) {
			     return;
			}
			// RGB_565 has no alpha channel, so transparent areas are lost.
			Bitmap bmp = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmp);
			canvas.drawPicture(picture);
			FileOutputStream fos = null;
			try {
			     // An existing file at this path is overwritten.
			     fos = new FileOutputStream(filepath+ ".bitmap");
			     bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (FileNotFoundException e) {
			     e.printStackTrace();
			}finally{
			    if (fos != null) {
			     try {
			          fos.close();
			     } catch (IOException e) {
			          e.printStackTrace();
			     }
			    }
			}
			bmp.recycle();
	}
	
				
	
	/**
	 * 检查微信版本是否支持分享到朋友圈
	 * @return true 支持， false 不支持
 	 */
	public static boolean checkSupportFriendCircle() {
		// Returns true when the installed WeChat reports an API level at or above the minimum that
		// supports timeline sharing.
		return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION; 
	}

}
