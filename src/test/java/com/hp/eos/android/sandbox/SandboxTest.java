/*
 * Exercises the sandbox layer under Robolectric, with files in a JUnit temporary folder. It covers
 * manifest choice by preferred language and scoped keys in the system database. It also covers the
 * app registry's version tracking and screen scale conversions. Last, it runs a Lua page script
 * that reads its sandbox and gets lifecycle calls and broadcast events.
 */
package com.hp.eos.android.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.event.notification.BroadcastEvent;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.app.MobilityAppRegistry;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.WidgetFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SandboxTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String text) throws Exception {
        Sandboxes.write(file, text);
    }

    /**
     * Builds a manifest with only an id and a version, which is enough for the registry checks
     * below.
     */
    private static Manifest manifest(String id, String version) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("id", id);
        values.put("version", version);
        return new Manifest(values);
    }

    @Test
    public void manifestFollowsThePreferredLanguageThenEnglishThenTheDefault() throws Exception {
        GlobalSandbox sandbox = Sandboxes.create(folder.newFolder());
        File app = folder.newFolder("app");
        write(new File(app, "manifest.json"), "{}");
        write(new File(app, "manifest.en.json"), "{}");
        write(new File(app, "manifest.zh.json"), "{}");
        // zh_CN_x picks manifest.zh.json by its language part, so the extra region and variant
        // parts do not stop the match.
        sandbox.getSystemDatabase().save("preferredLanguage", "zh_CN_x");
        assertEquals("manifest.zh.json", GlobalSandbox.getManifest(app, sandbox).getName());
        // There is no French manifest, so English is used.
        sandbox.getSystemDatabase().save("preferredLanguage", "fr_FR");
        assertEquals("manifest.en.json", GlobalSandbox.getManifest(app, sandbox).getName());
        // With English gone too, the plain manifest.json is used.
        new File(app, "manifest.en.json").delete();
        assertEquals("manifest.json", GlobalSandbox.getManifest(app, sandbox).getName());
    }

    @Test
    public void systemDatabaseKeepsScopesApart() throws Exception {
        SystemDatabase db = Sandboxes.create(folder.newFolder()).getSystemDatabase();
        db.save("token", "global");
        // The same key in the demo scope; the value saved without a scope is read back under
        // $global.
        db.save("token", "mine", "demo");
        assertEquals("global", db.loadString("token"));
        assertEquals("global", db.loadString("token", "$global"));
        assertEquals("mine", db.loadString("token", "demo"));
        // Saving null clears the global value only; the demo value stays.
        db.save("token", null);
        assertNull(db.loadString("token"));
        assertEquals("mine", db.loadString("token", "demo"));
    }

    @Test
    public void registryTellsNewAndChangedAppsAndReplacesThem() throws Exception {
        GlobalSandbox global = Sandboxes.create(folder.newFolder());
        MobilityAppRegistry registry = new MobilityAppRegistry();
        AppSandbox v1 = new AppSandbox(global, manifest("demo", "1.0"), folder.newFolder("v1"), folder.newFolder("d1"));
        // An unknown id counts as changed, and registering it returns null as nothing was
        // replaced.
        assertTrue(registry.isAppChanged(v1.getManifest()));
        assertNull(registry.register(v1));
        assertFalse(registry.isAppChanged(manifest("demo", "1.0")));
        // The same id with a new version counts as changed.
        assertTrue(registry.isAppChanged(manifest("demo", "2.0")));
        AppSandbox v2 = new AppSandbox(global, manifest("demo", "2.0"), folder.newFolder("v2"), folder.newFolder("d2"));
        // Registering v2 returns the v1 it replaced.
        assertSame(v1, registry.register(v2));
        // Unregistering the replaced v1 leaves v2 in place; only unregistering v2 empties the
        // slot.
        registry.unregister(v1);
        assertSame(v2, registry.getAppSandbox("demo"));
        registry.unregister(v2);
        assertNull(registry.getAppSandbox("demo"));
    }

    @Test
    public void screenScaleConvertsReferenceUnitsAndPixels() {
        // 720 pixels against a 320-unit reference gives 720 / 320 = 2.25 pixels per unit, so 100
        // units are 225 pixels.
        ScreenScale scale = new ScreenScale(720, 320);
        assertEquals(2.25f, scale.getDefaultScale(), 0);
        assertEquals(225, scale.getActualLength(100));
        assertEquals(100f, scale.getRefLength(225), 0.001);
        // Reference sizes divide by 2.25: 1280 / 2.25 is about 568.89, and multiplying back gives
        // 720 by 1280 again.
        ESize ref = scale.getRefSize(new ESize(720, 1280));
        assertEquals(320f, ref.width, 0.001);
        assertEquals(568.89f, ref.height, 0.01);
        ESize actual = scale.getActualSize(ref);
        assertEquals(720f, actual.width, 0);
        assertEquals(1280f, actual.height, 0);
    }

    @Test
    public void pageScriptSeesItsSandboxAndGetsItsLifecycleAndEvents() throws Exception {
        GlobalSandbox global = Sandboxes.create(folder.newFolder());
        File app = new File(global.getAppsRoot(), "demo");
        // One page, home, is the start page, with a script and a statusBarHidden metadata value.
        write(new File(app, "manifest.json"), "{\"id\":\"demo\",\"version\":\"1\",\"startPage\":\"home\","
                + "\"pages\":{\"home\":{\"script\":\"home.lua\",\"metadata\":{\"statusBarHidden\":\"true\"}}}}");
        // The script reads its page id at load time and defines onCreated for the lifecycle. It
        // also defines NetworkStateChanged for the broadcast of that name, and each function
        // stores what it got in the sandbox.
        write(new File(app, "home.lua"), "loadedIn = sandbox:getPageId()\n"
                + "function onCreated(params) sandbox:put('created', params.from) end\n"
                + "function NetworkStateChanged(kind) sandbox:put('network', kind) end");
        // Scanning finds demo under the apps root, so getAppSandbox can return it below.
        global.scanApps();
        PageModel page = new PageModel(null);
        page.setAppModel(new ApplicationModel("demo"));
        page.setAppContext(new AppContext(java.util.Collections.<String, Object>singletonMap("from", "test")));
        // The page model has no id, and after filling it holds the manifest's start page, home,
        // and its metadata.
        WidgetFactory.fillPageModel(page, global);
        assertEquals("home", page.getId());
        assertEquals("true", page.getMetadatas().get("statusBarHidden"));

        PageSandbox sandbox = new PageSandbox(global.getAppSandbox("demo"), page);
        sandbox.loadScripts();
        // doString returns the chunk's values; the first is the page id the script saw while
        // loading.
        assertEquals("home", sandbox.getLuaState().doString("return loadedIn", "t")[0]);
        sandbox.lifecycle.onCreated(page.getAppContext());
        assertEquals("test", sandbox.get("created"));
        // The event name matches the script's global function, which gets the event's argument.
        global.dispatchEvent(new BroadcastEvent("NetworkStateChanged", "wifi"));
        assertEquals("wifi", sandbox.get("network"));
        // The global sandbox returns this page sandbox under its app and page ids.
        assertSame(sandbox, global.getPageSandbox("demo", "home"));
    }
}
