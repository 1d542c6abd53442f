/*
 * Starts the app whose package is com.tencent.mm through its launch intent. When that package has
 * no launch intent, it shows a dialog on the root activity that offers to open the package's
 * app-store page. open returns true only when the launch was started.
 */
package com.hp.torderio.sns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.service.IService;

public class SimpleWeiXinServiceImpl implements IService {

	Context context;

	public SimpleWeiXinServiceImpl(Context c) {
		context = c;
	}

	@UIThread
	public boolean open() {
		PackageManager packageManager = context.getPackageManager();
		try {
			Intent intent = packageManager
					.getLaunchIntentForPackage("com.tencent.mm");
			// A null launch intent means no launchable activity exists for the package. open shows
			// the dialog and returns false at once, without waiting for the user's choice.
			if (intent == null) {
				new AlertDialog.Builder(
						RuntimeContext.getRootActivity())
						.setTitle("提示")
						.setMessage("尚未安装“微信”，无法使用此功能")
						.setPositiveButton("现在安装",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_VIEW);
											// If no installed app handles the market: URI,
											// startActivity throws. The exception is only printed,
											// and the dialog is still dismissed.
											intent.setData(Uri
													.parse("market://details?id=com.tencent.mm"));
											RuntimeContext.getRootActivity()
													.startActivity(intent);
										} catch (Exception e) {
											e.printStackTrace();
										}
										dialog.dismiss();
									}

								}).setNegativeButton("取消", null).show();

				return false;
			}
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean singleton() {
		return true;
	}
}
