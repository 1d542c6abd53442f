/*
 * Shares text and images from a Lua-driven page to SMS, Sina Weibo, Tencent Weibo, QZone or
 * WeChat, selected by the "method" entry of the parameter map. share() resets per-call state,
 * resolves the user serial and creates a progress dialog, then hands off to a per-platform
 * do*Share method that checks connectivity and binding. publish() is the common next step: it
 * shows the dialog, prepares the image on a worker thread through the Lua image function, and
 * dispatches to the matching do*Publish method. Results go back to Lua through the success and
 * failure functions, with toasts posted on the UI thread. The fields userSN, imagePath and
 * waitingDialog are overwritten on every share() call and read later from background threads and
 * callbacks.
 */
package com.torderio.china.eshowcase.phone.service;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.BitmapImageWrapper;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;
import com.torderio.china.eshowcase.phone.EshowCasePagControllerActivity;
import com.torderio.china.eshowcase.phone.sns.QzoneService;
import com.torderio.china.eshowcase.phone.sns.SinaWeiBoService;
import com.torderio.china.eshowcase.phone.sns.SnsService.SnsCallback;
import com.torderio.china.eshowcase.phone.sns.TencentWeiBoService;
import com.hp.torderio.sns2.WeiXinService;
import com.torderio.china.eshowcase.phone.wxapi.WXEntryActivity;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SocialNetWorkServiceImpl implements SocialNetWorkService,IService {
	private static String TAG = SocialNetWorkServiceImpl.class.getSimpleName();
	/**
	 * Set by share() for every method except "sms" and passed to the bind, isBound and publish
	 * calls of each platform service.
	 */
	private String userSN;
	/**
	 * Local file path of the image to upload. It is filled by initImageData on the publish worker
	 * thread and read by the do*Publish methods that run afterwards on the same thread.
	 */
	private String imagePath;
	/**
	 * Recreated on each non-SMS share() call. It is shown by publish() and dismissed from
	 * UI-thread runnables, some of them inside the platform callbacks.
	 */
	private ProgressDialog waitingDialog;
	/**
	 * One service instance per platform, kept for the life of this object so that bind state and
	 * the logger assigned in share() persist between calls.
	 */
	private QzoneService qzoneService=new QzoneService();
	private SinaWeiBoService sinaWeiBoService=new SinaWeiBoService();
	private TencentWeiBoService tencentWeiBoService=new TencentWeiBoService();
	private WeiXinService weiXinService=new WeiXinService();
	
	@Override
	public void share(Map<String, Object> params, LuaFunction imageFunc,
			final LuaFunction successFunc, final LuaFunction failedFunc,final LuaFunction logFunc) {
		System.gc();
		// A null map logs an error and returns without calling either Lua callback.
		if(params ==null){
			Log.e(TAG, "empty params!");
			return;
		}
		// Cleared first so that a text-only share, or an image function that returns nothing
		// usable, does not reuse the previous share's image.
		imagePath=null;
		String method = (String) params.get("method");
		Log.d(TAG,"method..."+params.get("method"));
		Log.d(TAG,"type..."+params.get("type"));
		Log.d(TAG,"text..."+params.get("text"));
		Log.d(TAG,"url..."+params.get("url"));
		Log.d(TAG,"photo..."+params.get("photo"));

		
		// SMS branches off before userSN and waitingDialog are set, and doSmsShare uses neither of
		// them.
		if(method.equals("sms")){ //短信分享
			doSmsShare(params, imageFunc, successFunc, failedFunc);
			return;
		}

		//其余分享到微博或qq空间或朋友圈
		userSN=getUserSn();
		
		waitingDialog = new ProgressDialog(RuntimeContext.getContext());
		waitingDialog.setCancelable(false);
		
		if(method.equals("sina_weibo")){	//新浪微博分享
			// The Lua log function is handed only to the service that handles this method.
			sinaWeiBoService.logger = logFunc;
			doSinaWeiBoShare(params, imageFunc, successFunc, failedFunc);
		}else if(method.equals("tencent_weibo")){	//腾讯微博分享
			tencentWeiBoService.logger = logFunc;
			doTxWeiBoShare(params, imageFunc, successFunc, failedFunc);
		}else if(method.equals("tencent_qzon")){	//qzone空间分享
			qzoneService.logger = logFunc;
			doTxQZoneShare(params, imageFunc, successFunc, failedFunc);
		}else if(method.equals("tencent_weixin")||method.equals("tencent_friend")){	//微信分享到心情或分享到朋友圈
			weiXinService.logger = logFunc;
			doTxWeiXinShare(params, imageFunc, successFunc, failedFunc);
		}else{	//其他分享
			Log.e(TAG, "unknown share method:"+method);
		}
	}
	private void doTxWeiXinShare(final Map<String, Object> params,final LuaFunction imageFunc, final LuaFunction successFunc, final LuaFunction failedFunc) {
		if(isNotifyNetError()){
			return;
		}
		// WeChat's package must be installed. For "tencent_friend" the installed version must also
		// support the friend circle. Only after both checks does the bound state decide between
		// publishing and binding.
		if(!checkApkExist("com.tencent.mm")){
			Toast.makeText(RuntimeContext.getContext(), "您还没有安装微信，请先安装！",Toast.LENGTH_SHORT).show();
		}else if(params.get("method").equals("tencent_friend") && !WeiXinService.checkSupportFriendCircle()){
			Toast.makeText(RuntimeContext.getContext(), "您的微信版本过低，不能分享到朋友圈",Toast.LENGTH_SHORT).show();
		}else if(weiXinService.isBound(userSN)){
			waitingDialog.show();
			// The dialog is shown and then dismissed on the UI thread, where publish() shows it
			// again while the image is prepared.
			new Thread(){ 
				@Override 
				public void run() { 
					RuntimeContext.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							waitingDialog.dismiss();
							publish(params, imageFunc, successFunc, failedFunc);
						}
					});
				} 
			}.start(); 
		}else{
			// Binding is started with no callback, so nothing is published in this call. The user
			// has to share again once bound.
			weiXinService.bind(userSN, null);
		}
	}
	private void doTxQZoneShare(final Map<String, Object> params,final LuaFunction imageFunc,final LuaFunction successFunc,final LuaFunction failedFunc) {
		if(isNotifyNetError()){
			return;
		}
		
        // Publishes the service through a static field on the page activity so that code outside
        // this class can reach this QZone instance.
        EshowCasePagControllerActivity.mQzoneService = qzoneService ;  
		// isBound sets up the QZone client that publishing shares through.
		qzoneService.isBound(userSN);
		// Publishing goes ahead whatever isBound returns.
		publish(params, imageFunc, successFunc, failedFunc);
	}
	private void doTxWeiBoShare(final Map<String, Object> params,final LuaFunction imageFunc,final LuaFunction successFunc,final LuaFunction failedFunc) {
		if(isNotifyNetError()){
			return;
		}
		
		if(tencentWeiBoService.isBound(userSN)){
			Log.d(TAG,"already bound...");
			publish(params, imageFunc, successFunc, failedFunc);
		}else{
			// When the account is not yet bound, publish runs only from the bind success callback.
			// A bind failure passes the data straight to the Lua failure function.
			tencentWeiBoService.bind(userSN, new SnsCallback() {
				
				@Override
				public void success(Object data) {
					Log.d(TAG,"tencent weibo bind successful");
					Toast.makeText(RuntimeContext.getContext(), "绑定成功", Toast.LENGTH_SHORT).show();
					publish(params, imageFunc, successFunc, failedFunc);
				}
				
				@Override
				public void fail(Object data) {
					failedFunc.executeWithoutReturnValue(data);
					Log.d(TAG,"tencent weibo bind fail");
				}
			});	
		}
	}
	private void doSinaWeiBoShare(final Map<String, Object> params,
			final LuaFunction imageFunc, final LuaFunction successFunc,
			final LuaFunction failedFunc) {
		if(isNotifyNetError()){
			return;
		}
		
		if(sinaWeiBoService.isBound(userSN)){
			publish(params, imageFunc, successFunc, failedFunc);
		}else{
			sinaWeiBoService.bind(userSN, new SnsCallback() {
				
				@Override
				public void success(Object data) {
					Log.d(TAG,"weibo bind successful");
					Toast.makeText(RuntimeContext.getContext(), "绑定成功", Toast.LENGTH_SHORT).show();
					publish(params, imageFunc, successFunc, failedFunc);
				}
				
				@Override
				public void fail(Object data) {
					failedFunc.executeWithoutReturnValue(data);
					Log.d(TAG,"weibo bind fail"+data);
					Toast.makeText(RuntimeContext.getContext(), "绑定失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	private void doSmsShare(Map<String, Object> params, LuaFunction imageFunc, final LuaFunction successFunc, final LuaFunction failedFunc) {
		String mobile=(String) params.get("mobile");
		String text= (String) params.get("text");
		// A null mobile becomes "smsto:" with no recipient, so the messaging app opens and the
		// user picks one. The body is the "text" entry. Neither Lua callback is called on this
		// path.
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+(mobile==null?"":mobile)));
		sendIntent.putExtra("sms_body", text); 
		RuntimeContext.startActivity(sendIntent);
	}
	
	@Override
	public boolean singleton() {
		// Returning false tells the service container that this implementation is not a singleton.
		return false;
	}
	
	/**
	 * Returns true when there is no connection, after showing a toast, so callers can simply
	 * return. It returns false when a connection exists.
	 */
	private boolean isNotifyNetError() {
		String msg = "网络异常，请稍后重试！";
		boolean isconnected=HttpService.httpService.isConnected();
		if (!isconnected) {
			Toast.makeText(RuntimeContext.getContext(), msg, Toast.LENGTH_SHORT).show();
		}
		return !isconnected;
	}

	/**
	 * Called on the UI thread. The dialog is shown before the worker starts, and the worker posts
	 * the dismiss once image preparation finishes, before the network publish begins.
	 */
	private void publish(final Map<String, Object> params, final LuaFunction imageFunc,final LuaFunction successFunc, final LuaFunction failedFunc) {	
		waitingDialog.show();
		
		Thread thread=new Thread(){ 
			@Override 
			public void run() { 
				// Runs the Lua image function off the UI thread. It must finish before dispatch
				// because every publish method reads imagePath.
				initImageData(params,imageFunc);
				RuntimeContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						waitingDialog.dismiss();
					}
				});
				// The method names are distinct, so at most one of these branches runs. Each
				// publish method runs on this worker thread, and its callbacks post toasts back to
				// the UI thread.
				if(params.get("method").equals("sina_weibo")){
					doSinaWeiBoPublish(params, successFunc, failedFunc);
				}
				if(params.get("method").equals("tencent_weibo")){
					doTxWeiBoPublish(params, successFunc, failedFunc);
				}
				if(params.get("method").equals("tencent_qzon")){
					doTxQZonePublish(params, successFunc, failedFunc);
				}
				if(params.get("method").equals("tencent_weixin")||params.get("method").equals("tencent_friend")){
					doTxWeiXinPublish(params, successFunc, failedFunc);
				}
			} 
		};
		thread.start(); 		
	}

	private void initImageData(Map<String, Object> params,LuaFunction imageFunc) {
		// Nothing is prepared when there is no image function or when the share type is "text".
		// imagePath then stays null from share().
		if (imageFunc == null || params.get("type").equals("text")) {
			// 没有图片需上传
			return;
		}
		
		//luafunction appImage may return a object of BitmapImageWrapper,LuaImage,String(path)
		Object objs[]= imageFunc.executeWithReturnValues(new Object[]{params.get("method")});
		if(objs == null){
			return;
		}
	
		if(objs[0] instanceof BitmapImageWrapper){
			BitmapImageWrapper fileImageWrapper=(BitmapImageWrapper) objs[0];
			imagePath =fileImageWrapper.getImageFile().getAbsolutePath();
			// Only the file path is kept, so the wrapper's bitmap is recycled straight away.
			fileImageWrapper.recycle();
		}else if(objs[0] instanceof LuaImage){
			LuaImage luaimg=(LuaImage) objs[0];
			imagePath=luaimg.path;
		}else if(objs[0] instanceof String){
			String path=(String) objs[0];
			// A relative path is resolved against the app folder. For example, "img/a.png" becomes
			// root + "/img/a.png". Any other result type leaves imagePath unchanged.
			if(path != null && !path.startsWith("/")){//for the file path is relative,append the full path.
				File appFolder=GlobalSandbox.sandbox().getAppFolder("VFace_phone");
				String root = appFolder.getAbsolutePath();
				Log.d(TAG, root);
				path=root + File.separator+path;
			}
			imagePath=new File(path).getAbsolutePath();
			Log.d(TAG, "imagePath:"+imagePath);
		}
	}

	private void doTxQZonePublish(Map<String, Object> params,final LuaFunction successFunc, final LuaFunction failedFunc) {
		String text = (String) params.get("text");
		String url = (String) params.get("url");
		String photo = (String) params.get("photo");
		// An explicit "photo" entry takes precedence, and imagePath is used only when "photo" is
		// null or empty.
		if(StringUtils.isEmpty(photo)){
			photo=imagePath; //default to imagePath
		}
		qzoneService.publishTextAndImage(url, text, photo,new SnsCallback() {
			
			@Override
			public void success(Object data) {
				successFunc.executeWithoutReturnValue(data);
				RuntimeContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast toast = Toast.makeText(RuntimeContext.getRootActivity(), "成功分享到qq空间！", Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			}
			
			@Override
			public void fail(final Object data) {
				failedFunc.executeWithoutReturnValue(data);
				RuntimeContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String msg = data.toString();
						// The error code "-106" is replaced with a message telling the user not to
						// share the same content again so soon. Other codes are shown as they are,
						// in a centered toast.
						if(msg.equals("-106")){
							msg="请不要在短时间内分享相同的内容！";
						}
						Toast toast = Toast.makeText(RuntimeContext.getContext(), msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}
		});
	}

	private void doTxWeiXinPublish(Map<String, Object> params,final LuaFunction successFunc, final LuaFunction failedFunc) {
		// Stores this WeChat service in a static field of the WeChat entry activity so the
		// activity can reach it.
		WXEntryActivity.weiXinService2=weiXinService;
		// The bitmap is decoded only when an image path was prepared. It is passed to the WeChat
		// service under the "image" key of the caller's map.
		if(imagePath!=null){
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
			params.put("image", bitmap);
		} catch (Exception e) {
			Log.e(TAG,"load image fail!!"+imagePath);
			e.printStackTrace();
		}
		}
		
		SnsCallback cb=new SnsCallback() {
			
			@Override
			public void success(Object data) {
				successFunc.executeWithoutReturnValue(data);
			}
			
			@Override
			public void fail(Object data) {
				failedFunc.executeWithoutReturnValue(data);
			}
		};
				
		// The callback is set on the service field before publishing so that the service can
		// report results through it.
		weiXinService.snsCallback=cb;
		weiXinService.publishTextAndImage(params);
	}

	private void doSinaWeiBoPublish(Map<String, Object> params,final LuaFunction successFunc, final LuaFunction failedFunc) {
		Bitmap image=null;
		try {
			image = BitmapFactory.decodeFile(imagePath);
		} catch (Exception e) {
			Log.e(TAG,"load image fail!!"+imagePath);
			e.printStackTrace();
		}
				
		// Writes userSN and the decoded image, which may be null, into the caller's map, because
		// the Sina service reads everything from that map.
		params.put("userSN", userSN);
		params.put("image", image);
		sinaWeiBoService.publishTextAndImage(params, new SnsCallback() {
			@Override
			public void success(Object data) {
				successFunc.executeWithoutReturnValue(data);
				RuntimeContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The dialog was already dismissed by publish(). It is dismissed again
						// here before the toast.
						waitingDialog.dismiss();
						Toast toast = Toast.makeText(RuntimeContext.getRootActivity(), "成功分享到新浪微博！", Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			}
			
			@Override
			public void fail(final Object data) {
				Log.e(TAG, "share by sina fail:"+data);
				failedFunc.executeWithoutReturnValue(data);
				RuntimeContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						waitingDialog.dismiss();
						Toast toast = Toast.makeText(RuntimeContext.getRootActivity(), "分享失败:", Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			}
		});
	}
	
	private void doTxWeiBoPublish(final Map<String, Object> params,final LuaFunction successFunc, final LuaFunction failedFunc) {
		String type=(String) params.get("type");
		String text= (String) params.get("text");

		Bitmap showBitmap=null;
		// No bitmap is decoded for the "text" type or when no image path was prepared, so a null
		// bitmap is sent with the text.
		if(!"text".equals(type) && imagePath!=null){
			try {
				showBitmap = BitmapFactory.decodeFile(imagePath);
			} catch (Exception e) {
				Log.e(TAG,"load image fail!!"+imagePath);
				e.printStackTrace();
			}
		}
		
		tencentWeiBoService.publicTextAndImage(userSN, text, showBitmap, new SnsCallback() {
			
			@Override
			public void success(Object data) {
				successFunc.executeWithoutReturnValue(data);
				RuntimeContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						waitingDialog.dismiss();
						Toast toast = Toast.makeText(RuntimeContext.getRootActivity(), "成功分享到腾讯微博！", Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			}
			
			@Override
			public void fail(final Object data) {
				failedFunc.executeWithoutReturnValue(data);
				RuntimeContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						waitingDialog.dismiss();
						String msg="";
						// An error containing "error content len" adds a "content too long" note
						// to the failure toast. Any other error shows the generic failure text
						// only.
						if(data.toString().contains("error content len")){
							msg="分享内容太长！";
						}
						Toast toast = Toast.makeText(RuntimeContext.getRootActivity(), "分享失败！"+msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}
		});
	}
	
	private String getUserSn() {
		String ret = null;
		// When the sandbox has no "$sn" value, "test" is used. The value is written back so that
		// later reads find the same serial.
		if (GlobalSandbox.sandbox().get("$sn") == null) {
			ret = "test";// 模拟
		} else {
			ret = GlobalSandbox.sandbox().get("$sn").toString();
		}
		GlobalSandbox.sandbox().put("$sn", ret);
		return ret;
	}
	
	public boolean checkApkExist(String pkgName) {
		// A null or empty name returns false without asking the package manager.
		if (pkgName == null || "".equals(pkgName))
			return false;
		try {
			RuntimeContext.getContext().getPackageManager().getApplicationInfo(pkgName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}	
}
