package com.torderio.china.eshowcase.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.view.KeyEvent;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.Sandboxes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The program's start, from its launcher to the pages, and navigation driven by scripts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        RuntimeContext.setRootActivity(null);
        ApplicationModelManager.getInstance().appModels().clear();
        CAPManager.ALL_GLOBALSANDBOX.clear();
    }

    private static List<String> scriptLines() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("lua".equals(item.tag)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    private static String top() {
        return ApplicationModelManager.getInstance().currentApp().getId() + "/"
                + ApplicationModelManager.getInstance().currentApp().getPageModels().peek().getId();
    }

    /** The launcher, reading its settings from another package's assets. */
    public static class OtherSettings extends Bootstrap {
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    @Test
    public void badSettingsShowTheErrorDialog() throws Exception {
        File dir = folder.newFolder("bad");
        Sandboxes.write(new File(dir, "assets/app.properties"), "app.name=eshowcase\n");
        Sandboxes.write(new File(dir, "AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"bad.settings\"/>");
        File apk = new File(dir, "bad.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", new File(dir, "AndroidManifest.xml").getPath(),
                "-A", new File(dir, "assets").getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        OtherSettings.assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(OtherSettings.assets, apk.getPath());

        Robolectric.buildActivity(OtherSettings.class).setup();
        Start.idle(50);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.boot_error_property_notfound),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void startRunsTheBootAppsFirstPage() throws Exception {
        Start.launch(new File("src/main/apps"));
        assertTrue(scriptLines().contains("Bootstrap: the first page is created"));
        assertEquals("Bootstrap/index", top());
        GlobalSandbox sandbox = RuntimeContext.getGlobalSandbox();
        assertTrue(new File(sandbox.getAppsRoot(), "framework/apps.lua").exists());
        assertEquals("true", sandbox.getSystemDatabase().loadString("appsbuildin1.0.0"));
    }

    @Test
    public void scriptsPushAndPopPagesAndAppsAndBackGoesBack() throws Exception {
        File apps = folder.newFolder("apps");
        FileUtils.copyDirectory(new File("src/main/apps/framework"), new File(apps, "framework"));
        Sandboxes.write(new File(apps, "Bootstrap/manifest.json"), "{\"id\":\"Bootstrap\",\"version\":\"1\"}");
        Sandboxes.write(new File(apps, "Bootstrap/index.lua"), "local apps = require 'framework.apps'\n"
                + "function onCreated() print('index') apps.push(nil, 'second', {n = 2}) end");
        Sandboxes.write(new File(apps, "Bootstrap/second.lua"), "local apps = require 'framework.apps'\n"
                + "function onCreated(params) print('second ' .. params.n) apps.push('Other', nil, nil) end");
        Sandboxes.write(new File(apps, "Other/manifest.json"), "{\"id\":\"Other\",\"version\":\"1\",\"startPage\":\"main\"}");
        Sandboxes.write(new File(apps, "Other/main.lua"), "local apps = require 'framework.apps'\n"
                + "function onCreated() print('other') apps.pop('Bootstrap') end");

        PageContainerActivity pages = Start.launch(apps);
        Start.idle(300);
        assertEquals(java.util.Arrays.asList("index", "second 2", "other"), scriptLines());
        assertEquals("Bootstrap/second", top());
        assertEquals(1, ApplicationModelManager.getInstance().appCount());

        pages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Start.idle(100);
        assertEquals("Bootstrap/index", top());
        pages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Bootstrap/index", top());
        assertEquals(pages.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
    }
}
