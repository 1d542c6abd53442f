/*
 * Routes share requests from Lua, given as a parameter map, either to an SMS compose screen or to
 * one of four network channels selected by the "method" key. For network channels, share first
 * reads the user serial. On the UI thread it then builds a progress dialog, and the channel
 * handler checks connectivity, ensures the account is bound and calls publish. publish works on a
 * background thread: it resolves an image through the Lua image callback, posts the dialog's
 * dismissal, then calls the channel's publish method, whose callbacks invoke the Lua success or
 * failure function and show toasts. imagePath, userSN and waitingDialog are instance fields shared
 * by these steps, so each request's state is set up in share before publish reads it.
 */
package com.hp.torderio.mycustomer.service;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.BitmapImageWrapper;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;
import com.hp.torderio.sns2.QzoneService;
import com.hp.torderio.sns2.SinaWeiBoService;
import com.hp.torderio.sns2.SnsService.SnsCallback;
import com.hp.torderio.sns2.TencentWeiBoService;
import com.hp.torderio.sns2.WeiXinService;
import com.hp.torderio.wxapi.WXEntryActivity;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SocialNetWorkServiceImpl extends AbstractLuaTableCompatible implements
		SocialNetWorkService, IService
{
	/**
	 * Static; doTxQZoneShare overwrites it each time a Qzone share starts, so it holds the Qzone
	 * service of whichever instance ran one most recently.
	 */
	public static QzoneService mQzoneService2;
	private static String TAG = "SocialNetWorkServiceImpl";
	private QzoneService qzoneService = new QzoneService();
	private SinaWeiBoService sinaWeiBoService = new SinaWeiBoService();
	private TencentWeiBoService tencentWeiBoService = new TencentWeiBoService();
	private WeiXinService weiXinService = new WeiXinService();
	private ProgressDialog waitingDialog;
	/**
	 * Reset to null at the start of every share call and filled by initImageData; the publish
	 * methods read it afterwards.
	 */
	private String imagePath;// 要分享的图片路径
	/**
	 * Set only on non-SMS paths, by getUserSn in share, and used for every isBound, bind and
	 * publish call that takes a serial.
	 */
	private String userSN;

	@SuppressWarnings("rawtypes")
	public void share(final Map<String, Object> params,
			final LuaFunction imageFunc, final LuaFunction successFunc,
			final LuaFunction failedFunc, final LuaFunction logFunc)
	{
		System.gc();
		if (params == null)
		{
			Log.e(TAG, "empty params!");
			return;
		}
		
		// Cleared so an image resolved by an earlier request is not reused when this one resolves
		// none, for example for a "text" type or a null image callback.
		imagePath = null;
		final String method = (String) params.get("method");
		Log.d(TAG, "method..." + params.get("method"));
		Log.d(TAG, "type..." + params.get("type"));
		Log.d(TAG, "text..." + params.get("text"));
		Log.d(TAG, "url..." + params.get("url"));
		Log.d(TAG, "photo..." + params.get("photo"));

		// SMS bypasses the connectivity check, the serial, the dialog and the Lua callbacks
		// entirely; it only launches a compose intent.
		if(method.equals("sms"))
		{
			doSmsShare(params, imageFunc, successFunc, failedFunc);
		}
		else 
		{
			userSN = getUserSn();
			// Handlers run on the UI thread because they create a dialog and toasts. A new
			// non-cancellable dialog is built per request, so the user cannot dismiss it by
			// tapping outside while work is pending.
			RuntimeContext.getRootActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					waitingDialog = new ProgressDialog(RuntimeContext.getContext());
					waitingDialog.setCancelable(false);
					
					if(method.equals("sina_weibo"))
					{
						sinaWeiBoService.logger = logFunc;
						doSinaWeiBoShare(params, imageFunc, successFunc, failedFunc);
					}					
					else if(method.equals("tencent_weibo"))
					{
						tencentWeiBoService.logger = logFunc;
						doTxWeiBoShare(params, imageFunc, successFunc, failedFunc);
					}
					else if(method.equals("tencent_qzon"))
					{
						qzoneService.logger = logFunc;
						doTxQZoneShare(params, imageFunc, successFunc, failedFunc);
					}
					else if(method.equals("tencent_weixin")||method.equals("tencent_friend"))
					{
						weiXinService.logger = logFunc;
						doTxWeiXinShare(params, imageFunc, successFunc, failedFunc);
					}
					else 
					{
						Log.e(TAG, "unknown share method:" + method);
					}
				}
			});
		}		
	}
	
	private void doTxWeiXinShare(final Map<String, Object> params,
			final LuaFunction imageFunc, final LuaFunction successFunc,
			final LuaFunction failedFunc)
	{
		// isNotifyNetError already shows the offline toast, so returning here without calling
		// failedFunc is the whole error path.
		if(isNotifyNetError())
		{
			return;
		}
		
		if(!checkApkExist("com.tencent.mm"))
		{
			Toast.makeText(RuntimeContext.getContext(),"您还没有安装微信，请先安装！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The friend-circle capability check applies only to "tencent_friend"; "tencent_weixin"
		// skips it.
		if(params.get("method").equals("tencent_friend")&&(!WeiXinService.checkSupportFriendCircle()))
		{
			Toast.makeText(RuntimeContext.getContext(),"您的微信版本过低，不能分享到朋友圈",
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// When the account is not bound, bind gets a null callback, so this call ends without
		// publishing and no Lua callback runs.
		if(weiXinService.isBound(userSN))
		{
			waitingDialog.show();
			new Thread()
			{
				public void run()
				{
					// publish shows the same dialog again, so it runs on the UI thread after the
					// dismiss.
					RuntimeContext.runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							waitingDialog.dismiss();
							publish(params, imageFunc, successFunc, failedFunc);
						}
					});
				};
			}.start();
		}
		else 
		{
			weiXinService.bind(userSN, null);
		}			
	}

	private void doTxQZoneShare(final Map<String, Object> params,
			final LuaFunction imageFunc, final LuaFunction successFunc,
			final LuaFunction failedFunc)
	{
		if(isNotifyNetError())
		{
			return;
		}
		
		// Assigned before the bound check, so the static reference is updated whether or not a
		// bind follows.
		mQzoneService2 = qzoneService;
		if (qzoneService.isBound(userSN))
		{
			Log.d(TAG, "already bound...");
			publish(params, imageFunc, successFunc, failedFunc);
		} 
		else
		{
			// On bind success publishing continues from the callback; on failure failedFunc
			// receives the bind result and nothing is published.
			qzoneService.bind(userSN, new SnsCallback()
			{
				public void success(Object result)
				{
					Log.d(TAG, "tencent weibo bind successful");
					Toast.makeText(RuntimeContext.getContext(), "绑定成功",
							Toast.LENGTH_SHORT).show();
					publish(params, imageFunc, successFunc, failedFunc);
				}

				public void fail(Object result)
				{
					failedFunc.executeWithoutReturnValue(result);
					Log.d(TAG, "tencent weibo bind fail");
				}
			});
		}
	}

	private void doTxWeiBoShare(final Map<String, Object> params,
			final LuaFunction imageFunc, final LuaFunction successFunc,
			final LuaFunction failedFunc)
	{
		if(isNotifyNetError())
		{
			return;
		}
		
		// Same bind-then-publish pattern as the Qzone handler, against the Tencent Weibo service.
		if (tencentWeiBoService.isBound(userSN))
		{
			Log.d(TAG, "already bound...");
			publish(params, imageFunc, successFunc, failedFunc);
		} 
		else
		{
			tencentWeiBoService.bind(userSN, new SnsCallback()
			{
				public void success(Object result)
				{
					Log.d(TAG, "tencent weibo bind successful");
					Toast.makeText(RuntimeContext.getContext(), "绑定成功",
							Toast.LENGTH_SHORT).show();
					publish(params, imageFunc, successFunc, failedFunc);
				}

				public void fail(Object result)
				{
					failedFunc.executeWithoutReturnValue(result);
					Log.d(TAG, "tencent weibo bind fail");
				}
			});
		}
	}

	private void doSinaWeiBoShare(final Map<String, Object> params,
			final LuaFunction imageFunc, final LuaFunction successFunc,
			final LuaFunction failedFunc)
	{
		if(isNotifyNetError())
		{
			return;
		}
		
		// Same bind-then-publish pattern again, against the Sina Weibo service.
		if (sinaWeiBoService.isBound(userSN))
		{
			
			publish(params, imageFunc, successFunc, failedFunc);
		} 
		else
		{
			sinaWeiBoService.bind(userSN, new SnsCallback()
			{
				public void success(Object result)
				{
					Log.d(TAG, "weibo bind successful");
					Toast.makeText(RuntimeContext.getContext(), "绑定成功",
							Toast.LENGTH_SHORT).show();
					publish(params, imageFunc, successFunc, failedFunc);
				}

				public void fail(Object result)
				{
					failedFunc.executeWithoutReturnValue(result);
					Log.d(TAG, "weibo bind fail");
				}
			});
		}		
	}

	private void doSmsShare(final Map<String, Object> params,
			final LuaFunction imageFunc, final LuaFunction successFunc,
			final LuaFunction failedFunc)
	{
		// A null mobile yields the URI "smsto:" with no recipient; text is passed as the sms_body
		// extra even if null.
		String mobile = (String) params.get("mobile");
		String text = (String) params.get("text");
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
				Uri.parse("smsto:" + (mobile==null?"":mobile)));
		sendIntent.putExtra("sms_body", text);
		CAPManager.startActivity(sendIntent);		
	}

	/**
	 * Returns true when offline, after showing a toast, so callers treat true as "abort".
	 */
	private boolean isNotifyNetError()
	{
		boolean isConnected = RuntimeContext.getGlobalSandbox().httpService.isConnected();
		if(!isConnected)
		{
			Toast.makeText(RuntimeContext.getContext(),"网络异常，请稍后重试！",Toast.LENGTH_SHORT).show();			
		}
		return !isConnected;
	}

	@SuppressWarnings({ "rawtypes" })
	private void publish(final Map<String, Object> params,
			final LuaFunction imageFunc, final LuaFunction successFunc,
			final LuaFunction failedFunc)
	{
		// The dialog is shown from the caller's thread before the background thread starts; the
		// image callback and file decoding then run off that thread.
		waitingDialog.show();
		new Thread()
		{
			public void run()
			{
				initImageData(params, imageFunc);
				
				// The dialog covers only image resolution: its dismissal is posted before channel
				// publishing begins.
				RuntimeContext.runOnUiThread(new Runnable()
				{
					public void run()
					{
						waitingDialog.dismiss();
					}
				});
				
				// Separate ifs rather than else-if, but the method keys are distinct strings, so
				// at most one branch runs per call.
				if(params.get("method").equals("sina_weibo"))
				{
					doSinaWeiBoPublish(params, successFunc, failedFunc);
				}
				if(params.get("method").equals("tencent_weibo"))
				{
					doTxWeiBoPublish(params, successFunc, failedFunc);
				}
				if(params.get("method").equals("tencent_qzon"))
				{
					doTxQZonePublish(params, successFunc, failedFunc);
				}
				if(params.get("method").equals("tencent_weixin")||params.get("method").equals("tencent_friend"))
				{
					doTxWeiXinPublish(params, successFunc, failedFunc);
				}
			}
		}.start();
	}

	private void initImageData(final Map<String, Object> params,
			final LuaFunction imageFunc)
	{
		// The Lua callback gets the method name as its only argument and can return a different
		// image per channel. A "text" type or a null callback leaves imagePath null.
		if (imageFunc != null && !params.get("type").equals("text"))
		{
			Object[] values = imageFunc.executeWithReturnValues(new Object[]{params.get("method")});
			if(values == null)
			{
				return;
			}
			// Only the first returned value is inspected. A wrapper yields its file path and then
			// has its bitmap recycled, a LuaImage yields its path field, and a String is treated
			// as a path; any other type leaves imagePath null.
			if(values[0] instanceof BitmapImageWrapper)
			{
				BitmapImageWrapper w = (BitmapImageWrapper) values[0];
				imagePath = w.getImageFile().getAbsolutePath();
				w.recycle();
			}
			else if(values[0] instanceof LuaImage)
			{
				LuaImage img = (LuaImage) values[0];
				imagePath = img.path;				
			}
			else if(values[0] instanceof String)
			{
				String img = (String) values[0];
				if(!img.startsWith("/"))
				{
					// relative paths are resolved against the app folder
					String appFolder = GlobalSandbox.sandbox().getAppFolder("VFace_phone").getAbsolutePath();
					Log.d(TAG, appFolder);
					// For example "img/a.png" becomes appFolder + "/img/a.png", while
					// "/sdcard/a.png" is kept as is because it starts with "/".
					img = appFolder+File.separator+img;
				}
				imagePath = new File(img).getAbsolutePath();
				Log.d(TAG, "imagePath:"+imagePath);
			}
			
		}
	}

	private void doTxQZonePublish(final Map<String, Object> params,
			final LuaFunction successFunc, final LuaFunction failedFunc)
	{		
		final String text = (String) params.get("text");
		String url = (String) params.get("url");
		String photo = (String) params.get("photo");		
		// An explicit "photo" parameter takes precedence over the callback image;
		// StringUtils.isEmpty treats null and "" alike.
		if(StringUtils.isEmpty(photo))
		{
			photo = imagePath;
		}
		qzoneService.publishTextAndImage(url, text, photo,
				new SnsCallback()
		{

					public void success(Object result)
					{
						successFunc.executeWithoutReturnValue(result);
						RuntimeContext.runOnUiThread(new Runnable()
						{
							public void run()
							{								
								Toast.makeText(RuntimeContext.getRootActivity(),
										"成功分享到qq空间！", Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
							public void fail(final Object data)
							{
								failedFunc.executeWithoutReturnValue(data);
								RuntimeContext.runOnUiThread(new Runnable()
								{
									public void run()
									{
										String errMsg = data.toString();
										// Result "-106" is replaced with a message asking not to
										// repeat the same content in a short time; any other
										// failure result is shown as its raw string.
										if(errMsg.equals("-106"))
										{
											errMsg = "请不要在短时间内分享相同的内容！";
										}
										Toast toast = Toast.makeText(RuntimeContext.getContext(), errMsg, Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
									}
								});
							}
					});
	}
	
	private void doTxWeiXinPublish(final Map<String, Object> params,
			final LuaFunction successFunc, final LuaFunction failedFunc)
	{
		// Hands this instance's service to WXEntryActivity's static field before publishing.
		WXEntryActivity.weiXinService2 = weiXinService;
		// The decoded bitmap goes into the caller's map under "image". A decode exception is
		// logged and the key is left unset.
		if(imagePath!=null)
		{
			try
			{
				Bitmap image = BitmapFactory.decodeFile(imagePath);
				params.put("image", image);
			}
			catch (Exception e)
			{
				Log.e(TAG, "load image fail!!"+imagePath);
				e.printStackTrace();
			}			
		}
		
		SnsCallback callback = new SnsCallback()
		{
			@Override
			public void success(Object result)
			{
				successFunc.executeWithoutReturnValue(result);
			}
			
			@Override
			public void fail(Object result)
			{
				failedFunc.executeWithoutReturnValue(result);
			}
		};
		// The callback is stored on the service as a field rather than passed in, so each publish
		// replaces the previous one.
		weiXinService.snsCallback = callback ;
		weiXinService.publishTextAndImage(params);
	}

	private void doSinaWeiBoPublish(final Map<String, Object> params,
			final LuaFunction successFunc, final LuaFunction failedFunc)
	{
		// 获取图片数据
		Bitmap image = null;
		try
		{
			// Unlike the Tencent Weibo path, there is no type or null check before decoding;
			// whatever results, possibly null, is passed on.
			image = BitmapFactory.decodeFile(imagePath);
		}
		catch (Exception e)
		{
			Log.e(TAG, "load image fail!!"+imagePath);
			e.printStackTrace();
		}
		
		// Mutates the caller's map, adding the serial, bitmap and path for sinaWeiBoService to
		// read.
		params.put("userSN", userSN);
		params.put("image", image);
		params.put("imagePath", imagePath);
		sinaWeiBoService.publishTextAndImage(params,
				new SnsCallback()
		{

					public void success(Object result)
					{
						successFunc.executeWithoutReturnValue(result);
						RuntimeContext.runOnUiThread(new Runnable()
						{
							public void run()
							{
								waitingDialog.dismiss();
								Toast.makeText(RuntimeContext.getRootActivity(),
										"成功分享到新浪微博！", Toast.LENGTH_SHORT).show();
							}
						});
					}

					public void fail(Object result)
					{
						Log.e(TAG, "share by sina fail:"+result);
						failedFunc.executeWithoutReturnValue(result);
						RuntimeContext.runOnUiThread(new Runnable()
						{
							public void run()
							{
								waitingDialog.dismiss();
								Toast.makeText(RuntimeContext.getRootActivity(),
										"分享失败:", Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
	}

	private void doTxWeiBoPublish(final Map<String, Object> params,
			final LuaFunction successFunc, final LuaFunction failedFunc)
	{
		String type = (String) params.get("type");
		final String text = (String) params.get("text");

		// 获取图片数据
		Bitmap image = null;
		// Text-only shares skip decoding even if imagePath happens to be set, so image stays null.
		if (!"text".equals(type))
		{
			if(imagePath!=null)
			{
				try
				{
					image = BitmapFactory.decodeFile(imagePath);
				}
				catch (Exception e)
				{
					Log.e(TAG, "load image fail!!"+imagePath);
					e.printStackTrace();
				}			
			}
		}

		tencentWeiBoService.publicTextAndImage(userSN, text, image,
				new SnsCallback()
				{
					public void success(Object result)
					{
						successFunc.executeWithoutReturnValue(result);
						RuntimeContext.runOnUiThread(new Runnable()
						{
							public void run()
							{
								waitingDialog.dismiss();
								Toast.makeText(RuntimeContext.getRootActivity(),
										"成功分享到腾讯微博！", Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void fail(final Object data)
					{
						failedFunc.executeWithoutReturnValue(data);
						RuntimeContext.runOnUiThread(new Runnable()
						{
							public void run()
							{
								waitingDialog.dismiss();
								// The string is reused as a toast suffix: a result containing
								// "error content len" gives a content-too-long hint, and anything
								// else gives an empty suffix, leaving just the generic failure
								// text.
								String size = data.toString();
								if(size.contains("error content len"))
								{
									size = "分享内容太长！";
								}
								else 
								{
									size = "";
								}
								Toast toast = Toast.makeText(RuntimeContext.getRootActivity(),
										"分享失败！"+size, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
					}
				});
	}

	private String getUserSn()
	{
		String userSn;
		// A missing "$sn" falls back to "test". Writing the value back means later reads of "$sn"
		// in the sandbox see that same value.
		if(GlobalSandbox.sandbox().get("$sn")==null)
		{
			userSn = "test";
		}
		else 
		{
			userSn = GlobalSandbox.sandbox().get("$sn").toString();
		}
		GlobalSandbox.sandbox().put("$sn", userSn);
		return userSn;
	}

	public boolean checkApkExist(String packageName)
	{
		// Null or empty names return false without a package-manager query. NameNotFoundException
		// means the package is absent; GET_UNINSTALLED_PACKAGES also matches packages whose data
		// remains after uninstall.
		if (packageName == null || "".equals(packageName))
			return false;
		try{
			RuntimeContext.getContext().getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);			
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	@Override
	public boolean singleton()
	{
		return false;
	}
}
