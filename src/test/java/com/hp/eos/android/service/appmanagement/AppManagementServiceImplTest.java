/*
 * Runs AppManagementServiceImpl through install, list and remove on a sandbox inside a temporary
 * folder. A zip is built with its entries under a news/ folder and a manifest giving the id,
 * version and mode. After install, listing must filter by mode and the script must be unpacked
 * under the apps root. Removal must drop both the app sandbox and the folder. A second removal and
 * a missing archive both report false.
 */
package com.hp.eos.android.service.appmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.Sandboxes;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppManagementServiceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void installListAndRemoveApps() throws Exception {
        GlobalSandbox global = Sandboxes.create(folder.newFolder());
        AppManagementServiceImpl apps = new AppManagementServiceImpl(global);
        File zip = new File(folder.getRoot(), "news.zip");
        // Both entries are written inside one try-with-resources, so the zip is closed and
        // complete before install reads it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("news/manifest.json"));
            out.write("{\"id\":\"news\",\"version\":\"2.1\",\"mode\":\"widget\"}".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("news/index.lua"));
            out.write("x = 1".getBytes("UTF-8"));
        }
        assertTrue(apps.install(zip.getPath()));
        EOSList all = apps.list(null);
        assertEquals(1, all.size());
        assertEquals("2.1", ((EOSMap) all.get(0)).get("version"));
        // The manifest's mode is widget, so the widget filter keeps the app and the app filter
        // drops it. The null filter above also returned it.
        assertEquals(1, apps.list("widget").size());
        assertEquals(0, apps.list("app").size());
        assertTrue(new File(global.getAppsRoot(), "news/index.lua").exists());

        assertTrue(apps.remove("news"));
        assertNull(global.getAppSandbox("news"));
        assertFalse(new File(global.getAppsRoot(), "news").exists());
        assertFalse(apps.remove("news"));
        assertFalse(apps.install(new File(folder.getRoot(), "missing.zip").getPath()));
    }
}
