/*
 * Takes a photo for a script: it clears a fixed temp file, asks the script for a mask image, and
 * starts MyCameraActivity with both paths. When that activity returns, okFunc or failFunc gets a
 * LuaImage built from the temp path. singleton() returns false, so each caller gets a new
 * instance.
 */
package com.torderio.china.eshowcase.phone.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;
import com.torderio.china.eshowcase.phone.MyCameraActivity;

import java.io.File;

/**
 * Description：获取 拍摄的图片并将拍摄的图片路径 返回给 Lua
 */
public class CameraServiceImpl implements CameraService ,IService{
	
	private static String TAG = "CameraServiceImpl" ;
    /**
     * The result callback compares against this code, so results carrying another code are
     * ignored.
     */
    public static final int MY_CAMERA_REQUEST_CODE = 10086;

	@Override
	public void takePhoto(final LuaFunction okFunc,final LuaFunction failFunc,final LuaFunction maskImageFunc) {
		// The same file name is used on every call, so two captures that overlap would share one
		// file.
		String tempImagePath = GlobalSandbox.sandbox().getTempRoot()+ File.separator + "camera_temp.jpg";
		
		File file = new File(tempImagePath);
		// Removes an older photo so an OK result cannot hand back a stale image from an earlier
		// capture.
		if(file.exists()){
			file.delete();
		}
		
		// Runs the script function at once, before the camera opens; a LuaImage gives its path, a
		// String is used as is, and anything else leaves the mask path null.
		Object o  = maskImageFunc.executeWithReturnValue();
		String maskImagePath = null ;
		if(o instanceof LuaImage){
			maskImagePath	= ((LuaImage)o).path ;
		}else if(o instanceof String){
			maskImagePath = (String)o;
		}
		
		
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("maskImagePath", maskImagePath);
        bundle.putString("tempPath", tempImagePath);
        it.putExtras(bundle);
        it.setClass(RuntimeContext.getRootActivity(),MyCameraActivity.class);
        // The callback captures okFunc, failFunc and tempImagePath, and runs only when the started
        // activity finishes.
        RuntimeContext.getRootActivity().startActivityForResult(it, MY_CAMERA_REQUEST_CODE , new PageContainerActivity.PageActivityIntentCallback() {
			
			@Override
			public void onResult(int requestCode, int resultCode, Intent data) {
				 if (requestCode == MY_CAMERA_REQUEST_CODE) {
					if (resultCode == Activity.RESULT_OK) {
						//调用第一个 函数 ，给调用方
						okFunc.executeWithoutReturnValue(LuaImage.initByPath(tempImagePath));
						
						Log.d(TAG, "fetchFromCamera ok!");
					}else {
						//调用第二个函数
						failFunc.executeWithoutReturnValue(LuaImage.initByPath(tempImagePath));
						Log.d(TAG, "fetchFromCamera fail!");
					}
				}
			}
		});

	}

	@Override
	public boolean singleton() {
		return false;
	}

}
