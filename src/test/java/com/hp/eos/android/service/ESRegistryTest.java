/*
 * Checks how ESRegistry builds, caches and forgets registered services, then checks that after
 * start-up through InstallController each service name a script may ask for answers a real call
 * from Lua. registrationRules uses a fresh registry. The script test uses the shared instance the
 * sandbox holds, and tearDown destroys that instance's services after each test so cached objects
 * do not carry into the next one.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.hp.eos.android.activity.InstallControllCallBack;
import com.hp.eos.android.activity.InstallController;
import com.hp.eos.android.activity.PageControllerImpl;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.luajava.LuaState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ESRegistryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Keeps its constructor's arguments so the test can check what the registry passed in;
     * singleton() returns the flag, so the same class can be registered once as cached and once as
     * built per call.
     */
    public static class Counter implements IService {
        final Context context;
        final boolean shared;

        public Counter(Context context, Boolean shared) {
            this.context = context;
            this.shared = shared;
        }

        @Override
        public boolean singleton() {
            return shared;
        }
    }

    /**
     * Has only the default constructor and no IService, and is registered without arguments to
     * show that a plain class still resolves.
     */
    public static class Other {
    }

    @After
    public void tearDown() {
        ESRegistry.getInstance().destroyServices();
    }

    @Test
    public void registrationRules() {
        ESRegistry registry = new ESRegistry();
        Application app = RuntimeEnvironment.getApplication();
        // Registered with the application and true: the constructor receives the app and
        // singleton() is true, so getService hands back one cached instance until destroyServices.
        registry.registerService("count", Counter.class, app, true);
        Counter first = (Counter) registry.getService("count");
        assertSame(app, first.context);
        assertSame(first, registry.getService("count"));
        registry.destroyServices();
        // destroyServices empties the cache, so the next lookup builds a new instance.
        assertNotSame(first, registry.getService("count"));

        // Registering the same name again replaces the entry; with false, every getService builds
        // a new object.
        registry.registerService("count", Counter.class, app, false);
        assertNotSame(registry.getService("count"), registry.getService("count"));
        registry.registerService("count", Other.class);
        assertEquals(Other.class, registry.getService("count").getClass());
        // A String is passed where the constructor expects a Context, and the lookup is expected
        // to give null rather than throw; an unknown name also gives null.
        registry.registerService("count", Counter.class, "not a context", true);
        assertNull(registry.getService("count"));
        assertNull(registry.getService("missing"));
    }

    @Test
    public void scriptsFetchEveryRegisteredServiceAndCallIt() throws Exception {
        GlobalSandbox global = Sandboxes.create(folder.newFolder());
        FragmentActivity activity = (FragmentActivity) global.getContext();
        // The page container must be set before a page is made; the lambda supplies a fixed
        // 320x480 size.
        global.pageContainer = new PageControllerImpl(activity.getSupportFragmentManager(), global, 1, () -> new ESize(320, 480));
        // Host does nothing of its own, so whatever the shared registry holds afterwards comes
        // from onInitialize itself, checked by the next assertion.
        new InstallController(activity, global, new Host()).onInitialize();
        assertSame(ESRegistry.getInstance(), global.getESRegistry());

        // The empty page script is enough, since only the page's Lua state is needed to run the
        // calls with the registry exposed as a global.
        LuaState L = Sandboxes.page(global, "demo", "").getLuaState();
        L.setGlobal("registry", global.getESRegistry());
        // Each entry fetches a service by name and calls one method under pcall, storing true or
        // the error text, so one failing service does not stop the rest. doString takes a chunk
        // name, and element 0 of its results is the returned table as an EOSMap.
        EOSMap called = (EOSMap) L.doString(String.join("\n",
                "local calls = {",
                "  documentpreview = function(s) return s:preview('/missing.pdf') end,",
                "  location = function(s) return s:getLastLocation() end,",
                "  email = function(s) return s:compose({to = 'a@example.com', subject = 'hi'}) end,",
                "  contacts = function(s) return s:getContacts() end,",
                "  photo = function(s) return s:pickPhoto(function() end, nil) end,",
                "  image = function(s) return s:getInfo('/missing.png') end,",
                "  file = function(s) return s:exists('nothing') end,",
                "  localnotification = function(s) return s:cancelAll() end,",
                "  screen = function(s) return s:getDisplays() end,",
                "  beacon = function(s) return s:stopRanging() end,",
                "  zbar = function(s) return s:removeAllConfig() end,",
                "  mp3 = function(s) return s:isRecording() end,",
                "  weixin = function(s) return s:isInstalled() end,",
                "  device = function(s) return s:getNetworkType() end,",
                "  locale = function(s) return s:getLanguage() end,",
                "  appmanagement = function(s) return s:list(nil) end,",
                "}",
                "local done = {}",
                "for name, call in pairs(calls) do",
                "  local ok, err = pcall(call, registry:getService(name))",
                "  done[name] = ok or tostring(err)",
                "end",
                "return done"), "services")[0];
        // 16 names are in the table. Each key is the assertion message, so a failure names the
        // service and shows its error text as the actual value.
        assertEquals(16, called.size());
        for (java.util.Map.Entry<String, Object> each : called.entrySet()) {
            assertEquals(each.getKey(), true, each.getValue());
        }
    }

    /** The launcher's part: WeChat's id. */
    private static class Host implements InstallControllCallBack {
        /**
         * Every launcher callback is empty, and only the id getter returns a value, so
         * initialisation runs with the registry's own set-up alone.
         */
        public void initialEnvironment(GlobalSandbox globalSandbox) {
        }

        public void registerWidgets() {
        }

        public void registerGlobalServices(GlobalSandbox globalSandbox) {
        }

        public void installResources() {
        }

        public String getWeixinID() {
            return "wx0000";
        }

        public void initLuaPages() {
        }

        public void onSystemStop() {
        }

        public void dealInitializeException() {
        }
    }
}
