/*
 * Runs an Alipay payment for script code and hands back the result. pay returns at once, while a
 * new thread runs the SDK's PayTask on the signed order string and wraps the raw reply in
 * PayResult. When a global sandbox exists, its map is stored there as "$alipay_result". The same
 * map goes to the callback only if the callback is a LuaFunction.
 */
package com.hp.torderio.service;

import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;

public class AlipayServiceImpl implements IService {

	public AlipayServiceImpl(Context context) {
	}

	public void pay(final String signStr, final Object callFunc) {
		Runnable payRunnable = new Runnable() {

			public void run() {
				PayTask alipay = new PayTask(RuntimeContext.getRootActivity());
				String result = alipay.pay(signStr, true);
				PayResult resufeslt = new PayResult(result);
				if (GlobalSandbox.sandbox() != null)
					GlobalSandbox.sandbox().put("$alipay_result", resufeslt.toMap());

				if (null != callFunc && callFunc instanceof LuaFunction) {
					LuaFunction func = (LuaFunction) callFunc;
					func.executeWithoutReturnValue(resufeslt.toMap());
				}
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	@Override
	public boolean singleton() {
		return true;
	}

}
