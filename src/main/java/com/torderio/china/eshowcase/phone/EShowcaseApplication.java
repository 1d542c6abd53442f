/*
 * Application class that sets up crash reporting and activity lifecycle callbacks at start, and
 * holds a process-wide map keyed by string that any component can reach through the application
 * object.
 */
package com.torderio.china.eshowcase.phone;

import com.hp.eos.android.CAPApplication;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

public class EShowcaseApplication extends CAPApplication {

	private Map<String, Object> localVariable = new HashMap<>();
	@Override
	public void onCreate() {
		super.onCreate();
		// An exception here is printed and swallowed, so the app still starts; if crash reporting
		// fails, the lifecycle handler is not registered either.
		try {
			CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
			registerActivityLifecycleCallbacks(new MyLifecycleHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置值进来
	 * @param key
	 * @param value
	 * @param <T>
     */
	public <T> void setValue(String key, T value) {
		localVariable.put(key, value);
	}

	/**
	 * 取值出来
	 * @param key
	 * @return
     */
	public Object getValue(String key) {
		return localVariable.get(key);
	}

	/**
	 * 删除某个健值对
	 * @param key
	 */
	public void removeValueByKey(String key) {
		localVariable.remove(key);
	}
}
