package com.hp.eos.android.sandbox.app;

import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.AppSandbox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The installed apps' sandboxes, by app id.
 */
public class MobilityAppRegistry implements ManifestVersionMapping {

    /**
     * LinkedHashMap keeps first-registration order for the lists below; registering an id again
     * keeps its place.
     */
    private final Map<String, AppSandbox> apps = new LinkedHashMap<String, AppSandbox>();

    /** True for an app not registered yet, or registered with another version. */
    @Override
    public synchronized boolean isAppChanged(Manifest manifest) {
        AppSandbox app = apps.get(manifest.getAppId());
        // Versions are compared with equals, so any difference, newer or older, counts as a
        // change.
        return app == null || !app.getManifest().getVersion().equals(manifest.getVersion());
    }

    /** Registers the sandbox under its app id and gives back the one it replaces, if any. */
    public synchronized AppSandbox register(AppSandbox sandbox) {
        return apps.put(sandbox.getAppId(), sandbox);
    }

    public synchronized void unregister(AppSandbox sandbox) {
        // Identity check: a sandbox that was replaced under its id leaves the newer one
        // registered.
        if (apps.get(sandbox.getAppId()) == sandbox) {
            apps.remove(sandbox.getAppId());
        }
    }

    public synchronized AppSandbox getAppSandbox(String appId) {
        return apps.get(appId);
    }

    public synchronized List<AppSandbox> getAppSandboxes() {
        // A copy, so callers can iterate without holding the lock and can't change the registry
        // through it.
        return new ArrayList<AppSandbox>(apps.values());
    }

    /** The apps whose manifest has this mode; every app when the mode is null. */
    public synchronized List<AppSandbox> getAppSandboxes(String mode) {
        List<AppSandbox> found = new ArrayList<AppSandbox>();
        for (AppSandbox app : apps.values()) {
            if (mode == null || mode.equals(app.getManifest().getMode())) {
                found.add(app);
            }
        }
        return found;
    }

    /**
     * Each sandbox is destroyed before the map is cleared, all under the lock, so no registration
     * interleaves.
     */
    public synchronized void destroyAllApp() {
        for (AppSandbox app : apps.values()) {
            app.destroy();
        }
        apps.clear();
    }
}
