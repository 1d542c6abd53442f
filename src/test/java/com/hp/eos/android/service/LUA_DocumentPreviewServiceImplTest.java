/*
 * Robolectric tests check that the document preview service starts a view activity for a web URL
 * or a local file, and returns false when nothing can handle it. Each test calls preview and then
 * reads the intent it started from the shadow application. A local file is only reachable through
 * a content URI, so the static helper first registers the app's FileProvider under this test's
 * folders. The email test reuses that helper.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.torderio.china.eshowcase.phone.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LUA_DocumentPreviewServiceImplTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own service bound to the
     * Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LUA_DocumentPreviewServiceImpl service = new LUA_DocumentPreviewServiceImpl(app);

    /** Declares the app's FileProvider as the manifest does. */
    static void addFileProvider(Application app) throws Exception {
        // FileProvider keeps the roots it resolved per process; each test has new folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, so reflection must open it before it can be
        // cleared; the clear has to happen before any URI is built, or an earlier test's folders
        // would still be used.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ProviderInfo info = new ProviderInfo();
        // The file tests expect URIs under exactly this authority, so the service must ask
        // FileProvider for the same one.
        info.authority = app.getPackageName() + ".fileprovider";
        info.name = "android.support.v4.content.FileProvider";
        info.packageName = app.getPackageName();
        info.grantUriPermissions = true;
        info.metaData = new Bundle();
        // FileProvider refuses any file outside the folders listed in this resource, so a test
        // file must sit in one of them.
        info.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.eos_file_paths);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
    }

    @Test
    public void opensAUrlAsTheTypeOfItsExtension() {
        // The type comes from the extension alone: the query "?v=2" is ignored and the upper-case
        // "PDF" still maps to application/pdf, while the data URI is passed on unchanged.
        assertTrue(service.preview("https://example.com/docs/report.PDF?v=2"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/docs/report.PDF?v=2"), intent.getData());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void opensAFileThroughTheFileProvider() throws Exception {
        addFileProvider(app);
        File file = new File(app.getFilesDir(), "sheet.xlsx");
        assertTrue(file.createNewFile());
        // A plain path must become a content URI with a read grant, since the viewing app cannot
        // open a path in this app's private files folder.
        assertTrue(service.preview(file.getPath()));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("content", intent.getData().getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", intent.getData().getAuthority());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saysWhenNothingOpensIt() {
        // With activity checking on, starting an intent that no activity resolves fails, and
        // preview must answer false both for a URL and for a file that does not exist.
        shadowOf(app).checkActivities(true);
        assertFalse(service.preview("https://example.com/report.pdf"));
        assertFalse(service.preview(new File(app.getFilesDir(), "missing.pdf").getPath()));
    }
}
