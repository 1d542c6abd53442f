/*
 * Builds the fixtures the service tests share: a Robolectric activity installed as CAPManager's
 * context and current activity, a GlobalSandbox rooted in a given folder and configured from
 * properties, and pages of apps written to disk as a manifest plus index.lua. create must run
 * before page, because page writes under the global sandbox's apps root and rescans it. Every
 * create overwrites CAPManager's static context, activity and default config, so each test that
 * calls it starts from its own activity.
 */
package com.hp.eos.android.sandbox;

import android.support.v4.app.FragmentActivity;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.SystemConfig;

import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.utils.WidgetFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.robolectric.Robolectric;

/**
 * A global sandbox made as the start makes it, on an activity, with its storage under a folder.
 */
public class Sandboxes {

    /**
     * Starts from two fixed entries and then reads the varargs as key-value pairs. The loop runs
     * only while i + 1 < length, so an odd count drops the last key: ("a", "1", "b") sets only
     * a=1. Later pairs overwrite earlier ones and the fixed keys.
     */
    public static Properties properties(String... more) {
        Properties p = new Properties();
        p.setProperty("app.name", "test");
        p.setProperty("server.http", "http://127.0.0.1/");
        for (int i = 0; i + 1 < more.length; i += 2) {
            p.setProperty(more[i], more[i + 1]);
        }
        return p;
    }

    /**
     * Follows the start-up order: the activity and config go onto CAPManager before the sandbox is
     * built, and setConfig comes before createSandbox with the same config. The anonymous root
     * path returns the given folder as the storage root and "Bootstrap" as the boot name.
     */
    public static GlobalSandbox create(final File rootBase) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CAPManager.appContext = activity.getApplication();
        CAPManager.setCurrentActivity(activity);
        SystemConfig config = SystemConfig.load("default", properties());
        CAPManager.DEFAULT_CONFIG = config;
        GlobalSandbox sandbox = new GlobalSandbox(activity, new GlobalSandbox.GlobalRootPath() {
            @Override
            public File getRootFile() {
                return rootBase;
            }

            @Override
            public String boot() {
                return "Bootstrap";
            }
        });
        sandbox.setConfig(config);
        sandbox.createSandbox(config);
        return sandbox;
    }

    /** A page of a new app whose page script is {@code script}, its script run. */
    public static PageSandbox page(GlobalSandbox global, String appId, String script) throws Exception {
        // The manifest id equals appId, so the scan registers the app under that id; scanApps has
        // to follow the writes or getAppSandbox would not find it.
        File app = new File(global.getAppsRoot(), appId);
        write(new File(app, "manifest.json"), "{\"id\":\"" + appId + "\",\"version\":\"1\"}");
        write(new File(app, "index.lua"), script);
        global.scanApps();
        // The page model gets its app model before fillPageModel fills it from the global sandbox,
        // and loadScripts then runs the page script.
        PageModel model = new PageModel(null);
        model.setAppModel(new ApplicationModel(appId));
        WidgetFactory.fillPageModel(model, global);
        PageSandbox page = new PageSandbox(global.getAppSandbox(appId), model);
        page.loadScripts();
        return page;
    }

    public static void write(File file, String text) throws IOException {
        // Parent folders are created first so writing into a new app folder works; the text is
        // encoded as UTF-8 and replaces any existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
