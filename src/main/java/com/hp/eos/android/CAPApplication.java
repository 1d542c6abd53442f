package com.hp.eos.android;

import android.app.Application;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.exception.InitializeException;

/**
 * The application base of apps on the framework: it starts {@link CAPManager}.
 */
public class CAPApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // A failed start is only logged, so the application still comes up, without the framework.
        try {
            CAPManager.initCAP(this);
        } catch (InitializeException e) {
            Log.e("CAPApplication", "unable to start the framework", e);
        }
    }
}
