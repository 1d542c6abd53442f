/*
 * Shares text, images and web links to WeChat through the Tencent open SDK, either to a single
 * chat or to the timeline. One IWXAPI handle is created by the first constructor call and kept in
 * a static field, so every instance and the static checkSupportFriendCircle share it. Each publish
 * method builds a WXMediaMessage, attaches a scaled thumbnail when an image is involved, wraps it
 * in a SendMessageToWX.Req with a time-based transaction id and calls sendReq; the Bitmap
 * overloads then report the title to logger. Remote images are fetched through ImageLoader behind
 * a busy dialog, and the send happens later on the UI thread.
 */
package com.hp.torderio.sns;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.luajava.LuaFunction;
import com.hp.torderio.sns2.SnsConstants;
import com.hp.torderio.superpay.WXUtil;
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

public class WeiXinService extends SnsService {
	
	//公用的app id
	public static String APP_ID = SnsConstants.TX_WEIXIN_APP_ID;
	public static final int THUMB_SIZE = 100;
	//微信朋友圈接口
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	/**
	 * Static so that every instance and the static helpers use the same handle, created only once.
	 */
	private static IWXAPI api;
	/**
	 * Holds the registerApp result from construction; nothing else in this class changes it.
	 */
	private boolean bound;
	
	public WeiXinService() {
		if(api==null){
			api = WXAPIFactory.createWXAPI(RuntimeContext.getContext(), APP_ID, true);
		}
		// Registration runs on every construction, even when the shared handle already exists, so
		// each instance records its own result.
		bound = api.registerApp(APP_ID);
	}
	
	@Override
	public boolean isBound(String type) {
		return bound;
	}
	
	@Override
	public void bind(String type, LuaFunction success, LuaFunction failed) {

	}
	
	@Override
	public void bind(String type,SnsCallback callback) {

	}
	
	@Override
	public void unbind(String type, LuaFunction Success, LuaFunction Failed) {

	}

	@Override
	public void unbind(String type, SnsCallback callback) {
	}
	
	/**
	 * Appends the current milliseconds to the type, so "text" at 123456 ms gives "text123456", and
	 * a null type gives just "123456".
	 */
	private String buildTransaction(final String type) {  
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();  
	}  
	
	/**
	 * Sends plain text; the same string fills both the text object and the message description.
	 */
	public void publishText(String text,boolean isFriend){
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		// True targets the timeline and false a single chat, a mapping every scene-setting method
		// here uses.
		req.scene = isFriend ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	/**
	 * Shares an image from a URL or a local file; when imagePath is null the message is built but
	 * nothing is sent.
	 */
	public void publishTextAndImage(String title,String text,final String imagePath,final boolean isFrend){
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		
		final WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;
		msg.title=title;
		if(imagePath!=null){
			// The prefix test also matches "https" URLs; any other string is treated as a local
			// file path.
			if(imagePath.startsWith("http")){
				// The busy dialog opened here is closed only inside the load callback, once the
				// thumbnail has been made.
				CAPManager.getLastGlobalSandbox().dialogService.startBusy("","加载中...");
				ImageLoader.loadBitmap(imagePath,RuntimeContext.getContext().getCacheDir(),new ImageLoader.BitmapCallBack() {
					public void onLoaded(final Bitmap bitmap) {
						// Building and sending are posted to the UI thread; the final msg captured
						// from the outer call is changed there after this method has returned.
						RuntimeContext.runOnUiThread(new Runnable() {
							public void run() {
								WXImageObject imgObj = new WXImageObject(bitmap);
								msg.mediaObject = imgObj;
								
								Matrix matrix = new Matrix();
								// A 0.2 scale shrinks a 1000x800 image to a 200x160 thumbnail.
								matrix.postScale(0.2f, 0.2f);
								Bitmap thumbBmp = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
								// The thumbnail is recycled only after its bytes are taken, since
								// its pixels are not needed once converted.
								msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);
								if (thumbBmp != null && !thumbBmp.isRecycled()) {
									thumbBmp.recycle();
								}	
								CAPManager.getLastGlobalSandbox().dialogService.stopBusy();
								// Title and description are cleared so the sent message carries
								// only the image object set above and its thumbnail, not the
								// earlier text.
								msg.description = null;
								msg.title=null;
								SendMessageToWX.Req req = new SendMessageToWX.Req();
								// Uses bare milliseconds rather than buildTransaction, so this id
								// has no type prefix.
								req.transaction = String.valueOf(System.currentTimeMillis());
								req.message = msg;
								req.scene =  isFrend ?
								          SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
								
								api.sendReq(req);
							}
						});
					}
				}, CAPManager.getLastGlobalSandbox());
				
			}else{
				// The local branch decodes the file synchronously. If the file cannot be decoded,
				// decodeFile returns null and nothing is shared.
				Bitmap imgBmp = BitmapFactory.decodeFile(imagePath);
				if (imgBmp == null) {
					return;
				}
				WXImageObject imgObj = new WXImageObject(imgBmp);
				
				Matrix matrix = new Matrix();
				matrix.postScale(0.2f, 0.2f);
				Bitmap thumbBmp = Bitmap.createBitmap(imgBmp, 0, 0,imgBmp.getWidth(), imgBmp.getHeight(), matrix, true);
				
				msg.mediaObject = imgObj;
				msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);
				if (thumbBmp != null && !thumbBmp.isRecycled()) {
					thumbBmp.recycle();
				}
				// The decoded bitmap is recycled only after both the image object and the
				// thumbnail have been built from it.
				if (imgBmp != null && !imgBmp.isRecycled()) {
					imgBmp.recycle();
				}
				msg.description = null;
				msg.title=null;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene =  isFrend ?
				          SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
				
				api.sendReq(req);
			}
		}
	}
	
	/**
	 * Shares a bitmap the caller already holds; the caller's bitmap is not recycled here, only the
	 * thumbnail made from it.
	 */
	public void publishTextAndImage(String title,String text,Bitmap imageBMP,boolean isFrend){
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;
		msg.title=title;
	    WXImageObject imgObj = new WXImageObject(imageBMP);
		msg.mediaObject = imgObj;
		
		Matrix matrix = new Matrix();
		// A 0.5 scale turns a 400x300 bitmap into a 200x150 thumbnail, larger than the 0.2 used
		// for paths.
		matrix.postScale(0.5f, 0.5f);
		Bitmap thumbBmp = Bitmap.createBitmap(imageBMP, 0, 0,imageBMP.getWidth(), imageBMP.getHeight(), matrix, true);
		msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);
		if (thumbBmp != null && !thumbBmp.isRecycled()) {
			thumbBmp.recycle();
		}
		msg.description = null;
		msg.title=null;
	
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene =  isFrend ?
		          SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		
		//当参数为true时，表示发送到朋友圈
		//当参数为false时，为发送到朋友
		api.sendReq(req);
		// Reports the channel name and title through the logger only when one is set on the
		// service.
		if(logger != null){
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("method","微信");
			params.put("content", title);
			logger.executeWithReturnValue(params);
		}		
	}
	
	/**
	 * Same flow as the path overload with a scene flag, but req.scene is never assigned, so the
	 * request keeps its default scene.
	 */
	public void publishTextAndImage(String title,String text,String imagePath){
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		
		final WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;
		msg.title=title;
		if(imagePath!=null){
			if(imagePath.startsWith("http")){
				CAPManager.getLastGlobalSandbox().dialogService.startBusy("","加载中...");
				ImageLoader.loadBitmap(imagePath,RuntimeContext.getContext().getCacheDir(),new ImageLoader.BitmapCallBack() {
					public void onLoaded(final Bitmap bitmap) {
						RuntimeContext.runOnUiThread(new Runnable() {
							public void run() {
								WXImageObject imgObj = new WXImageObject(bitmap);
								msg.mediaObject = imgObj;
								
								Matrix matrix = new Matrix();
								matrix.postScale(0.2f, 0.2f);
								Bitmap thumbBmp = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
								msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);
								if (thumbBmp != null && !thumbBmp.isRecycled()) {
									thumbBmp.recycle();
								}	
								CAPManager.getLastGlobalSandbox().dialogService.stopBusy();
								msg.description = null;
								msg.title=null;
								SendMessageToWX.Req req = new SendMessageToWX.Req();
								req.transaction = String.valueOf(System.currentTimeMillis());
								req.message = msg;
								
								api.sendReq(req);
							}
						});
					}
				}, CAPManager.getLastGlobalSandbox());
				
			}else{
				Bitmap imgBmp = BitmapFactory.decodeFile(imagePath);
				if (imgBmp == null) {
					return;
				}
				WXImageObject imgObj = new WXImageObject(imgBmp);
				
				Matrix matrix = new Matrix();
				matrix.postScale(0.2f, 0.2f);
				Bitmap thumbBmp = Bitmap.createBitmap(imgBmp, 0, 0,imgBmp.getWidth(), imgBmp.getHeight(), matrix, true);
				
				msg.mediaObject = imgObj;
				msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);
				if (thumbBmp != null && !thumbBmp.isRecycled()) {
					thumbBmp.recycle();
				}
				if (imgBmp != null && !imgBmp.isRecycled()) {
					imgBmp.recycle();
				}
				msg.description = null;
				msg.title=null;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				
				api.sendReq(req);
			}
		}
	}
	/**
	 * Bitmap variant without a scene flag; like the path variant it leaves req.scene at its
	 * default and still reports to the logger.
	 */
	public void publishTextAndImage(String title,String text,Bitmap imageBMP){
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;
		msg.title=title;
	    WXImageObject imgObj = new WXImageObject(imageBMP);
		msg.mediaObject = imgObj;
		
		Matrix matrix = new Matrix();
		matrix.postScale(0.5f, 0.5f);
		Bitmap thumbBmp = Bitmap.createBitmap(imageBMP, 0, 0,imageBMP.getWidth(), imageBMP.getHeight(), matrix, true);
		msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);
		if (thumbBmp != null && !thumbBmp.isRecycled()) {
			thumbBmp.recycle();
		}
		msg.description = null;
		msg.title=null;
	
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		
		api.sendReq(req);
		if(logger != null){
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("method","微信");
			params.put("content", title);
			logger.executeWithReturnValue(params);
		}		
	}

	/**
	 * Picks the message type from which inputs are present: no bitmap sends text, a bitmap without
	 * text sends an image, and both send a web page link using the bitmap as its thumbnail.
	 */
	public void publishTextAndImage(String title, String text, Bitmap imageBMP,String url, boolean isFriend) {

		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();

		if (imageBMP == null) {
			//无图片时发送文本消息
			msg.mediaObject = textObj;

			// Here the title, not the text, becomes the description, and msg.title is left unset.
			msg.description = title;
		} else {
			if (text==null) {
				//无文本时发送图片消息
				WXImageObject imgObj = new WXImageObject(imageBMP);
				msg.mediaObject = imgObj;

				Matrix matrix = new Matrix();
				// The 0.1 scale gives the smallest thumbnail in this class, for example 1000x1000
				// becoming 100x100.
				matrix.postScale(0.1f, 0.1f);
				Bitmap thumbBmp = Bitmap.createBitmap(imageBMP, 0, 0,
						imageBMP.getWidth(), imageBMP.getHeight(), matrix, true);
				msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);
				if (thumbBmp != null && !thumbBmp.isRecycled()) {
					thumbBmp.recycle();
				}
				msg.description = null;
				msg.title = null;
			} else {
				//图文都有时发送网页消息，图片作为缩略图
				WXWebpageObject webpage = new WXWebpageObject();
				// The url is used only in this branch; the other two cases ignore it.
				webpage.webpageUrl = url;
				msg.mediaObject = webpage;


				msg.description = text;
				msg.title = title;

				Matrix matrix2 = new Matrix();
				matrix2.postScale(0.5f, 0.5f);
				Bitmap thumbBmp2 = Bitmap.createBitmap(imageBMP, 0, 0,
						imageBMP.getWidth(), imageBMP.getHeight(), matrix2, true);
				msg.thumbData = WXUtil.bmpToByteArray(thumbBmp2, true);
				if (thumbBmp2 != null && !thumbBmp2.isRecycled()) {
					thumbBmp2.recycle();
				}
			}
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;

		req.scene = isFriend ?	 SendMessageToWX.Req.WXSceneTimeline: SendMessageToWX.Req.WXSceneSession;
		// 当参数为true时，表示发送到朋友圈 // 当参数为false时，为发送到朋友
		api.sendReq(req);

		if(logger != null){

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("method", "微信");
			params.put("content", title);
			logger.executeWithReturnValue(params);
		}
	}
	
	  /**
	   * Reads a serialized Picture from path, renders it into a bitmap of the picture's size and
	   * writes that as a quality-100 JPEG next to the source, so "/a/p.pic" produces
	   * "/a/p.pic.bitmap".
	   */
	  public static void Picture2Bitmap(String path){  
		  Picture p=null;  
		    
		    FileInputStream is=null;  
		    FileOutputStream fos=null;  
		    try{  
		    //创建Picture   
		    	is=new FileInputStream(path);  
		        // If the file is missing, nothing is written.
		        p=Picture.createFromStream(is);  
		    }catch (FileNotFoundException e){  
		        return;
		    }finally{  
		        // The input stream is closed before rendering, since the Picture has already been
		        // read from it.
		        if(is!=null){  
		            try {  
		                is.close();  
		            } catch (IOException e1) {  
		            }   
		        }  
		    }  
		    //创建Bitmap   
		    Bitmap b=Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.RGB_565);  
		    //创建Canvas   
		    Canvas c=new Canvas(b);  
		    c.drawPicture(p);  
		    try{  
		       fos=new FileOutputStream(path+".bitmap"); 
		       b.compress(Bitmap.CompressFormat.JPEG, 100, fos); 
		    }catch (FileNotFoundException e) {  
		       e.printStackTrace();  
		    }finally{  
		       try {  
		           if(fos!=null)fos.close();  
		       } catch (IOException e) {  
		           e.printStackTrace();  
		       }  
		    }  
		    // The bitmap is recycled only after the finally block has closed the output file.
		    b.recycle();  
	  }
	
	public static boolean checkSupportFriendCircle(){
		// Relies on the static handle, so at least one instance must have been constructed before
		// this is called.
		return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
	}
}
