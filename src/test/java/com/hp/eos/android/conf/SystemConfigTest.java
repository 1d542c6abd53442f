/*
 * Loads SystemConfig from property sets built by Sandboxes under Robolectric. Keys prefixed with
 * %test. must win when the environment is test, keys that are not given must fall back to
 * defaults, and each required key that is dropped must make the load throw an InitializeException
 * with the app's boot error text.
 */
package com.hp.eos.android.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.Sandboxes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SystemConfigTest {

    @Test
    public void envKeysOverridePlainOnesAndDefaultsApply() throws Exception {
        SystemConfig test = SystemConfig.load("test", Sandboxes.properties(
                "%test.server.http", "http://test/", "%test.omniture.trackingServer", "t.example", "fileprovider", "files"));
        assertEquals("http://test/", test.getServerHttp());
        // No https key is given, so it takes the http value.
        assertEquals("http://test/", test.getServerHttps());
        assertEquals("t.example", test.get("omniture.trackingServer"));
        assertEquals("files", test.getFileprovider());
        assertEquals("Bootstrap", test.getAppBootstrap());
        assertEquals(Storage.AUTO, test.getStorage());
        // The storage home follows the environment name passed to load.
        assertEquals("test", test.getStorageHome());
        assertEquals("eos.sqlite", test.getSystemDatabase());
        assertNull(test.get("missing"));
        // With no extra keys, the base set from Sandboxes gives this address.
        assertEquals("http://127.0.0.1/", SystemConfig.load("default", Sandboxes.properties()).getServerHttp());
    }

    @Test
    public void missingRequiredKeyFailsTheLoad() {
        // The expected message is an app string resource, so the application context is set before
        // any load fails.
        CAPManager.appContext = RuntimeEnvironment.getApplication();
        for (String required : new String[]{"app.name", "server.http"}) {
            // A fresh set for each key, so each load lacks just one required key.
            java.util.Properties p = Sandboxes.properties();
            p.remove(required);
            try {
                SystemConfig.load("default", p);
                fail("loaded without " + required);
            } catch (InitializeException expected) {
                assertEquals(RuntimeEnvironment.getApplication().getString(
                        com.torderio.china.eshowcase.phone.R.string.boot_error_property_notfound), expected.getMessage());
            }
        }
    }
}
