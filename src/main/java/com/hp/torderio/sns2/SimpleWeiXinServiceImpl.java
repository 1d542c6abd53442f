/*
 * A service that opens the app installed under the package named in open, using its launch intent
 * from the PackageManager. open returns false when any step throws, including when no launch
 * intent exists and the null intent is used.
 */
package com.hp.torderio.sns2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.hp.eos.android.service.IService;

public class SimpleWeiXinServiceImpl implements IService {
	Context context;

	public SimpleWeiXinServiceImpl(Context context) {
		this.context = context;
	}

	public boolean open() {

		PackageManager packageManager = context.getPackageManager(); // 获取packagemanager

		try {

			// 启动微信
			Intent it = packageManager
					.getLaunchIntentForPackage("com.tencent.mm");

			it.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(it);

		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean singleton() {
		return true;
	}
}
