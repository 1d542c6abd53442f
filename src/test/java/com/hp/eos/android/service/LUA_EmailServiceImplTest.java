/*
 * Robolectric tests check how the email service turns a Lua-style parameter map into a mail intent
 * and reports whether one could be started. A message without attachments becomes a mailto SENDTO
 * intent. A message with attachments becomes a SEND intent that carries FileProvider URIs and has
 * a mailto selector. The attachment test borrows the FileProvider setup from the document preview
 * test.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.data.EOSMap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LUA_EmailServiceImplTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LUA_EmailServiceImpl service = new LUA_EmailServiceImpl(app);

    @Test
    public void fillsInAMailtoMessage() {
        EOSMap params = new EOSMap();
        params.put("to", "a@example.com, b@example.com");
        EOSList cc = new EOSList();
        cc.add("c@example.com");
        params.put("cc", cc);
        params.put("subject", "Hi");
        params.put("body", "Text");
        assertTrue(service.compose(params));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Without attachments the data is the bare "mailto:" URI, and the addresses, subject and
        // body travel as extras.
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(Uri.parse("mailto:"), intent.getData());
        assertArrayEquals(new String[]{"a@example.com", "b@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"c@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sendsAttachmentsToMailAppsOnly() throws Exception {
        // Attachments are shared as content URIs, so the provider must be registered before
        // compose builds them.
        LUA_DocumentPreviewServiceImplTest.addFileProvider(app);
        File file = new File(app.getCacheDir(), "report.pdf");
        assertTrue(file.createNewFile());
        EOSMap params = new EOSMap();
        params.put("to", "a@example.com");
        EOSList attachments = new EOSList();
        attachments.add(file.getPath());
        params.put("attachments", attachments);
        assertTrue(service.compose(params));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Attachments need ACTION_SEND to carry EXTRA_STREAM; the mailto selector keeps resolution
        // to mail apps, and the read-grant flag lets the chosen app open the stream.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(Uri.parse("mailto:"), intent.getSelector().getData());
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", stream.getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saysWhenThereIsNoMailApp() {
        // With activity checking on and no mail app present, compose must return false instead of
        // failing.
        shadowOf(app).checkActivities(true);
        EOSMap params = new EOSMap();
        params.put("to", "a@example.com");
        assertFalse(service.compose(params));
    }
}
