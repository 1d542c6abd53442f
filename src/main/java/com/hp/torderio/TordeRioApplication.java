/*
 * Application setup that runs the base setup, turns off CAPManager's padding-top flag, and starts
 * Bugly crash reporting with debug output off.
 */
package com.hp.torderio;

import com.hp.eos.android.CAPApplication;
import com.hp.eos.android.conf.CAPManager;
import com.tencent.bugly.crashreport.CrashReport;

public class TordeRioApplication extends CAPApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        CAPManager.isSupportPaddingTopModel = false;

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

}
