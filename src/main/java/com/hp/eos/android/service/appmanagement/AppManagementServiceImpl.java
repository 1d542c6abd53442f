package com.hp.eos.android.service.appmanagement;

import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.IService;

/**
 * "appmanagement": the installed apps of the sandbox, for scripts to list, install, remove and
 * scan again.
 */
public class AppManagementServiceImpl implements IService {

    private final GlobalSandbox globalSandbox;

    public AppManagementServiceImpl(GlobalSandbox globalSandbox) {
        this.globalSandbox = globalSandbox;
    }

    /** The installed apps of a mode (null: all), each as {id, version, mode}. */
    public EOSList list(String mode) {
        EOSList apps = new EOSList();
        // A null mode lists the apps of all modes.
        for (AppSandbox app : globalSandbox.doListApps(mode)) {
            EOSMap entry = new EOSMap();
            entry.put("id", app.getAppId());
            // Version and mode are read from each app's manifest.
            entry.put("version", app.getManifest().getVersion());
            entry.put("mode", app.getManifest().getMode());
            apps.add(entry);
        }
        return apps;
    }

    /** Unpacks an app's zip (its top folder is the app) into the apps folder and registers it. */
    public boolean install(String zipPath) {
        if (!globalSandbox.installFile(zipPath, null)) {
            return false;
        }
        // Scanned only after a successful install, so the new app gets registered; a failed
        // install leaves the registry as it was.
        globalSandbox.scanApps();
        return true;
    }

    /** Removes an app with its data. */
    public boolean remove(String appId) {
        return globalSandbox.removeApp(appId);
    }

    /** Registers the apps found in the apps folder again, new and changed ones. */
    public void scan() {
        globalSandbox.scanApps();
    }
}
