/*
 * Checks the share editor ShareActivity: it shows the count of characters used against the limit,
 * and when a share is answered with not signed in, it shows that answer as a toast and stays open.
 * setUp uses reflection to put a sandbox holding "42" under "$sn" into RuntimeContext's private
 * static globalSandbox field. tearDown clears that field so later tests do not inherit it.
 */
package com.hp.torderio.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.torderio.lib.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The share editor, opened as the share panel opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Field running;

    @Before
    public void setUp() throws Exception {
        GlobalSandbox global = Sandboxes.create(folder.newFolder());
        global.put("$sn", "42");
        running = RuntimeContext.class.getDeclaredField("globalSandbox");
        running.setAccessible(true);
        // The null target is used because the field is static.
        running.set(null, global);
    }

    @After
    public void tearDown() throws Exception {
        running.set(null, null);
    }

    @Test
    public void qzoneShareShowsWhatQQAnswers() throws Exception {
        // as the panel's QZone button does: it asks the service whether the user is bound, then opens the editor
        QzoneService qzone = new QzoneService();
        qzone.isBound("42");
        // Assigned to a static field before the activity is built, so the service is in place when
        // the activity starts.
        ShareActivity.qzoneService = qzone;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("title", "title").putExtra("content", "hello");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The content "hello" has 5 characters, counted against a limit of 140.
        assertEquals("5/140", ((TextView) activity.findViewById(R.id.limit)).getText().toString());

        activity.findViewById(R.id.share).performClick();
        // QQ answers on a thread of its own, and the answer is shown on the main thread
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            // Idling runs what was posted to the main looper, including the toast. The loop ends
            // once a toast exists or after about 500 rounds of 10 ms.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("not signed in to QQ", ShadowToast.getTextOfLatestToast());
        // The activity stays open after the failed share.
        assertFalse(activity.isFinishing());
    }
}
