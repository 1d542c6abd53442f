/*
 * Robolectric tests that start the program through its launcher and the Start helpers and check
 * what follows: settings errors, the boot app's first page, events and push payloads reaching
 * scripts, reinstalling built-in apps, the storage clean prompt, a failing share, busy overlays,
 * images fetched over HTTP, the embeddable container, and navigation driven by scripts. Scripts
 * report through print, which the tests read back from the log under the lua tag, and the shown
 * page is read from the stack ApplicationModelManager keeps. The root activity, global sandbox,
 * app models and global sandboxes are static, so tearDown resets them after each test. Apps are
 * written under a temporary folder or taken from src/main/apps, relative to the working directory.
 */
package com.torderio.china.eshowcase.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.activity.PageViewActivity;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.event.notification.BroadcastEvent;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.android.widget.ImageWidget;
import com.hp.torderio.sns2.SnsConstants;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.torderio.china.eshowcase.phone.dialog.CBusyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The program's start, from its launcher to the pages, and navigation driven by scripts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Fresh for each test; settings and bootApp each create a named folder in it, so each can run
     * only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        RuntimeContext.setRootActivity(null);
        // Reflection clears the static globalSandbox field directly; without these resets the next
        // test would start on this one's root activity, sandbox and apps.
        ReflectionHelpers.setStaticField(RuntimeContext.class, "globalSandbox", null);
        ApplicationModelManager.getInstance().appModels().clear();
        CAPManager.ALL_GLOBALSANDBOX.clear();
    }

    /**
     * Collects, in logged order, the messages under the lua tag, where the tests expect a script's
     * print output; ShadowLog keeps them for the whole test.
     */
    private static List<String> scriptLines() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("lua".equals(item.tag)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    /**
     * Names the shown page as the current app's id and the id on top of its page stack, for
     * example Bootstrap/index; it fails if no app is current.
     */
    private static String top() {
        return ApplicationModelManager.getInstance().currentApp().getId() + "/"
                + ApplicationModelManager.getInstance().currentApp().getPageModels().peek().getId();
    }

    /** The launcher, reading its settings from another package's assets. */
    public static class OtherSettings extends Bootstrap {
        /**
         * Static because Robolectric creates the activity itself; settings fills it in before the
         * activity is built.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            // Every asset lookup of this launcher goes to the other package instead of this
            // program's own assets.
            return assets;
        }
    }

    /** Gives OtherSettings the assets of a package whose app.properties is {@code settings}. */
    private void settings(String settings) throws Exception {
        File dir = folder.newFolder("settings");
        Sandboxes.write(new File(dir, "assets/app.properties"), settings);
        Sandboxes.write(new File(dir, "AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"other.settings\"/>");
        File apk = new File(dir, "settings.apk");
        // aapt packages the manifest and assets into an apk against the framework resources; it
        // must be on the path, with framework-res.apk at that location, and a nonzero exit fails
        // the test.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", new File(dir, "AndroidManifest.xml").getPath(),
                "-A", new File(dir, "assets").getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        // The no-argument constructor and addAssetPath are reached by reflection; the new
        // AssetManager then reads the apk's assets, app.properties among them.
        OtherSettings.assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(OtherSettings.assets, apk.getPath());
    }

    /** The framework and a boot app of the given files (name, text, …). */
    private File bootApp(String... files) throws Exception {
        File apps = folder.newFolder("apps");
        // Boot apps need the framework's Lua modules, such as framework.apps, copied from the
        // program's sources.
        FileUtils.copyDirectory(new File("src/main/apps/framework"), new File(apps, "framework"));
        Sandboxes.write(new File(apps, "Bootstrap/manifest.json"), "{\"id\":\"Bootstrap\",\"version\":\"1\"}");
        // Arguments come as name, text pairs; an odd count throws once i + 1 runs past the end.
        for (int i = 0; i < files.length; i += 2) {
            Sandboxes.write(new File(apps, "Bootstrap/" + files[i]), files[i + 1]);
        }
        return apps;
    }

    /** The user leaves with back, twice, and Android destroys the finished page activity. */
    private static void leave(PageContainerActivity pages) throws Exception {
        // The first back press at the root page only shows the exit toast, as the last test
        // checks; the second finishes the activity.
        for (int i = 0; i < 2; i++) {
            pages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        assertTrue(pages.isFinishing());
        // Robolectric does not destroy a finishing activity by itself, so performDestroy runs its
        // teardown as Android would.
        ReflectionHelpers.callInstanceMethod(pages, "performDestroy");
        Start.idle(50);
    }

    @Test
    public void badSettingsShowTheErrorDialog() throws Exception {
        // Settings with only app.name lack a property the launcher looks for, which the dialog's
        // message reports.
        settings("app.name=eshowcase\n");

        // setup takes the launcher through create, start and resume, reading app.properties from
        // the other package.
        Robolectric.buildActivity(OtherSettings.class).setup();
        Start.idle(50);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.boot_error_property_notfound),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anEventReachesEachPageOnce() throws Exception {
        Start.launch(bootApp("index.lua", "function NetworkStateChanged(kind) print('network ' .. kind) end"));
        CAPManager.sendEvent(new BroadcastEvent("NetworkStateChanged", "wifi"));
        Start.idle(200);
        // Counting rather than checking presence catches the event reaching the one page twice.
        assertEquals(1, Collections.frequency(scriptLines(), "network wifi"));
    }

    @Test
    public void launchingAgainAfterLeavingOpensOnePageActivityOnTheBootPage() throws Exception {
        // The first launch is left with back, twice, and destroyed before the second starts.
        leave(Start.launch(new File("src/main/apps")));
        PageContainerActivity pages = Start.launch(new File("src/main/apps"));
        Start.idle(200);
        // No further activity is started, so the second launch does not open a second page
        // activity.
        assertNull(shadowOf(pages).getNextStartedActivity());
        assertEquals(1, ApplicationModelManager.getInstance().appCount());
        // The stack was rebuilt rather than added to: one app holding one page.
        assertEquals(1, ApplicationModelManager.getInstance().currentApp().getPageModels().size());
        assertEquals("Bootstrap/index", top());
    }

    @Test
    public void aLaunchsPushPayloadReachesTheScripts() throws Exception {
        // The push's JSON comes in the intent's body extra and reaches the script as text.
        Start.launch(bootApp("index.lua", "function PushNotification(payload) print('push ' .. payload) end"),
                new Intent().putExtra("body", "{\"title\":\"sale\",\"id\":7}"));
        assertTrue(scriptLines().contains("push {\"title\":\"sale\",\"id\":7}"));
    }

    @Test
    public void anUpdateRemovesAnAppThatItsPackageDrops() throws Exception {
        File apps = bootApp();
        // Old is a second built-in app with only a manifest.
        Sandboxes.write(new File(apps, "Old/manifest.json"), "{\"id\":\"Old\",\"version\":\"1\"}");
        PageContainerActivity pages = Start.launch(apps);
        for (int update = 1; update <= 2; update++) {
            // as after an update of the program, the next start installs the built-in apps anew
            RuntimeContext.getSystemDatabase().save("appsbuildin1.0.0", "false");
            leave(pages);
            // Old is dropped only before the second reinstall, so the first reinstall still
            // carries it and the check shows an installed app being removed, not one never
            // installed.
            if (update == 2) {
                FileUtils.deleteDirectory(new File(apps, "Old"));
            }
            pages = Start.launch(apps);
        }
        // The installed copies live under the global sandbox's apps root, apart from the source
        // folder apps.
        File installed = RuntimeContext.getGlobalSandbox().getAppsRoot();
        assertTrue(new File(installed, "Bootstrap/manifest.json").exists());
        assertFalse(new File(installed, "Old").exists());
    }

    @Test
    public void theCleanPromptDeletesTheSandboxsStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        // A file from an earlier run under filesDir/eshowcase, the storage the clean prompt should
        // empty.
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "eshowcase/old.txt");
        Sandboxes.write(old, "left by an earlier run");
        settings("app.name=eshowcase\nserver.http=http://127.0.0.1:8081/\nstorage=AUTO\nruntime=on\n");

        // After setup the launcher shows its dialog; clicking the first child of that dialog's
        // content opens the clean prompt, whose positive button the next line presses.
        Bootstrap launcher = Robolectric.buildActivity(OtherSettings.class).setup().get();
        ((ViewGroup) ((ViewGroup) launcher.dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle(200);
        // Even with external storage mounted, the sandbox root is filesDir, two levels above
        // old.txt, and old.txt is gone.
        assertEquals(old.getParentFile().getParentFile(), RuntimeContext.getGlobalSandbox().getRootBase());
        assertFalse(old.exists());
    }

    @Test
    public void aWeiboShareFailsWhenItsWebSignInIsLeft() throws Exception {
        // the app's own Weibo app id, which the SDK wants as a number
        SnsConstants.TX_WEIBO_APP_ID = "801000000";
        PageContainerActivity pages = Start.launch(bootApp("index.lua", "function onCreated()"
                + " sandbox:getGlobalSandbox():getESRegistry():getService('socialnetwork'):share({method = 'tencent_weibo',"
                + " type = 'text', text = 'hello'}, nil, nil, function() print('share failed') end, nil) end"));
        Start.idle(200);
        // One failure right after start, before the web sign-in below.
        assertEquals(1, Collections.frequency(scriptLines(), "share failed"));

        // without the Weibo app, the SDK signs in on its web page instead; the user leaves it
        ((OnAuthListener) ReflectionHelpers.getStaticField(AuthHelper.class, "listener")).onWeiBoNotInstalled();
        // The SDK's sign-in opens an Authorize activity for a result from the page activity.
        Intent signIn = shadowOf(pages).getNextStartedActivityForResult().intent;
        assertEquals(Authorize.class.getName(), signIn.getComponent().getClassName());
        // Returning RESULT_CANCELED, as when the user leaves the page, runs the failure callback a
        // second time.
        shadowOf(pages).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(2, Collections.frequency(scriptLines(), "share failed"));
    }

    @Test
    public void busyOverlaysStayAboveAPagePushedWhileBusy() throws Exception {
        // The index page starts a busy overlay and, while it shows, pushes a second page.
        PageContainerActivity pages = Start.launch(bootApp("index.lua", "local apps = require 'framework.apps'\n"
                + "function onCreated() sandbox:getGlobalSandbox().dialogService:startBusy(nil, 'wait') apps.push(nil, 'second', nil) end",
                "second.lua", "function onCreated() print('second') end"));
        Start.idle(200);
        assertEquals("Bootstrap/second", top());
        ViewGroup root = (ViewGroup) ((ViewGroup) pages.findViewById(android.R.id.content)).getChildAt(0);
        // The overlay must stay the last, and so topmost, child of the content's root after the
        // second page is added.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof CBusyDialog);
    }

    @Test
    public void anHttpImageIsShownAndTheAppLivesOn() throws Exception {
        // An 8 by 8 green PNG is served as the body of the one queued response.
        Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        Buffer png = new Buffer();
        green.compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(png));
        // A concurrent list, since an uncaught exception may come on any thread.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide handler during the launch so crashes are recorded instead of
        // ending the run; the finally block restores it and stops the server even if launch fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Start.launch(bootApp("index.json", "{\"subitems\": [{\"kind\": \"image\", \"itemId\": \"photo\", \"width\": 100,"
                    + " \"height\": 100, \"src\": \"" + server.url("/green.png") + "\"}]}"));
            Start.idle(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            server.shutdown();
        }
        assertEquals(Collections.emptyList(), crashes);
        // The image widget is the Lua global photo in the index page's state, named by its itemId.
        ImageWidget photo = (ImageWidget) RuntimeContext.getGlobalSandbox().getPageSandbox("Bootstrap", "index")
                .getLuaState().doString("return photo", "test")[0];
        assertNotNull(photo.getImage());
    }

    @Test
    public void theEmbeddableContainerStartsAsItsHostSetsItUp() throws Exception {
        leave(Start.launch(new File("src/main/apps"))); // the apps' package in place
        Robolectric.buildActivity(PageViewActivity.class).setup();
        Start.idle(50);
        // its host asks for the environment: the one its settings give, and the storage kept
        ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Polls up to 30 times, 100 ms each, until an app becomes current; if none does, top
        // fails.
        for (int i = 0; i < 30 && ApplicationModelManager.getInstance().currentApp() == null; i++) {
            Start.idle(100);
        }
        assertEquals("Bootstrap/index", top());
    }

    @Test
    public void startRunsTheBootAppsFirstPage() throws Exception {
        Start.launch(new File("src/main/apps"));
        assertTrue(scriptLines().contains("Bootstrap: the first page is created"));
        assertEquals("Bootstrap/index", top());
        GlobalSandbox sandbox = RuntimeContext.getGlobalSandbox();
        // The framework's scripts are installed under the sandbox's apps root, and the system
        // database's flag marks the built-in apps as installed, the flag the update test resets.
        assertTrue(new File(sandbox.getAppsRoot(), "framework/apps.lua").exists());
        assertEquals("true", sandbox.getSystemDatabase().loadString("appsbuildin1.0.0"));
    }

    @Test
    public void scriptsPushAndPopPagesAndAppsAndBackGoesBack() throws Exception {
        File apps = folder.newFolder("apps");
        FileUtils.copyDirectory(new File("src/main/apps/framework"), new File(apps, "framework"));
        Sandboxes.write(new File(apps, "Bootstrap/manifest.json"), "{\"id\":\"Bootstrap\",\"version\":\"1\"}");
        // index pushes page second of the same app, passing n = 2 as its params.
        Sandboxes.write(new File(apps, "Bootstrap/index.lua"), "local apps = require 'framework.apps'\n"
                + "function onCreated() print('index') apps.push(nil, 'second', {n = 2}) end");
        // second pushes the app Other, which opens on the startPage its manifest names.
        Sandboxes.write(new File(apps, "Bootstrap/second.lua"), "local apps = require 'framework.apps'\n"
                + "function onCreated(params) print('second ' .. params.n) apps.push('Other', nil, nil) end");
        Sandboxes.write(new File(apps, "Other/manifest.json"), "{\"id\":\"Other\",\"version\":\"1\",\"startPage\":\"main\"}");
        // Other pops back to Bootstrap, so Bootstrap's top page, second, is shown again and Other
        // leaves the stack.
        Sandboxes.write(new File(apps, "Other/main.lua"), "local apps = require 'framework.apps'\n"
                + "function onCreated() print('other') apps.pop('Bootstrap') end");

        PageContainerActivity pages = Start.launch(apps);
        Start.idle(300);
        // One line per page, in the order the pages were created.
        assertEquals(java.util.Arrays.asList("index", "second 2", "other"), scriptLines());
        assertEquals("Bootstrap/second", top());
        assertEquals(1, ApplicationModelManager.getInstance().appCount());

        // Back pops second off Bootstrap's stack.
        pages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Start.idle(100);
        assertEquals("Bootstrap/index", top());
        // At the root page back does not leave at once but shows the exit toast, which is why
        // leave presses back twice.
        pages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Bootstrap/index", top());
        assertEquals(pages.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
    }
}
