package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.hp.eos.luajava.LuaState;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Scripts fetch the services from the registry by the names the launcher registers and call them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScriptServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ESRegistry.getInstance().destroyServices();
        LUA_DeviceInfoService.batteryLevel = null;
    }

    @Test
    public void scriptsCallRegisteredServicesByName() {
        ESRegistry registry = ESRegistry.getInstance();
        registry.registerService("device", LUA_DeviceInfoService.class, app);
        registry.registerService("locale", LUA_LocaleService.class);
        registry.registerService("localnotification", LUA_LocalNotificationService.class, app);
        LuaState L = new LuaState();
        L.setGlobal("registry", registry);

        LUA_DeviceInfoService.batteryLevel = "77";
        assertEquals(77.0, L.doString("local d = registry:getService('device') return d:getBatteryLevel()", "t")[0]);
        assertEquals(app.getPackageName(),
                L.doString("local d = registry:getService('device') return d:getInfo().packageName", "t")[0]);
        assertEquals(Locale.getDefault().getLanguage(),
                L.doString("return registry:getService('locale'):getLanguage()", "t")[0]);

        Object id = L.doString("local n = registry:getService('localnotification')"
                + " return n:show({title = 'From Lua', text = 'Hello'})", "t")[0];
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(((Double) id).intValue());
        assertEquals("From Lua", shown.extras.getString(Notification.EXTRA_TITLE));
    }
}
