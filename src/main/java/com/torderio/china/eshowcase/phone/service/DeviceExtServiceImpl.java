/*
 * Opens URLs and installed apps through Android intents. It reports success as a boolean, and it
 * catches exceptions and returns false for them. Before building a VIEW intent it checks a URL
 * with java.net.URL. An app counts as present when PackageManager gives it a launch intent.
 * singleton() returns true.
 */
package com.torderio.china.eshowcase.phone.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.service.IService;

import java.net.URL;

public class DeviceExtServiceImpl implements DeviceExtService, IService {
    private static String TAG = "DeviceExtServiceImpl";
    
    /**
     * Only checks syntax with java.net.URL, which throws for a malformed URL or an unknown
     * protocol; it does not check whether any app can handle the URL.
     */
    public boolean canOpenURL(String url) {
        try {
            // validates the URL syntax
            new URL(url);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    @Override
    public boolean openURL(String url) {
        try {
            // Gives the same syntax check as canOpenURL, so a string that java.net.URL rejects
            // never reaches startActivity.
            new URL(url);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            RuntimeContext.startActivity(i);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    @Override
    public boolean hasApp(String appName) {
        PackageManager pm = RuntimeContext.getAppContext().getPackageManager();
        
        try {
            // A package with no launcher activity returns null here, so hasApp reports false even
            // if the package is installed.
            Intent i = pm.getLaunchIntentForPackage(appName);
            if (i != null) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "hasApp error" + appName, e);
            
        }
        
        return false;
    }
    
    @Override
    public boolean openApp(String appName) {
        PackageManager pm = RuntimeContext.getAppContext().getPackageManager();
        
        try {
            Intent i = pm.getLaunchIntentForPackage(appName);
            if (i != null) {
                // Starting the activity is also inside the try, so a failed start is logged and
                // reported as false.
                RuntimeContext.startActivity(i);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "openApp error" + appName, e);
        }
        
        return false;
        
    }

    @Override
    public boolean singleton() {
        return true;
    }
}
