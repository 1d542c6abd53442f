/*
 * Robolectric tests check that the presentation service finds secondary displays and shows content
 * on one as an Android Presentation. A display is added through ShadowDisplayManager. The
 * service's count property is read from Lua, and the shown dialog's view tree is inspected until
 * hide dismisses it.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Presentation;
import android.view.Display;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hp.eos.android.data.EOSMap;
import com.hp.eos.luajava.LuaState;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LUA_PresentationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LUA_PresentationService service = new LUA_PresentationService(app);

    /**
     * The qualifier gives a 640x360 dp display at mdpi, where one dp is one pixel, so the reported
     * size is 640x360.
     */
    private void addSecondDisplay() {
        // 2 is Display.TYPE_EXTERNAL, hidden from apps
        ShadowDisplayManager.addDisplay("w640dp-h360dp-mdpi", 2);
    }

    @Test
    public void listsTheSecondaryDisplays() {
        LuaState L = new LuaState();
        L.setGlobal("screen", service);
        // Lua reads "count" as a property; with only the default display it is 0, and show then
        // returns false.
        assertEquals(0.0, L.doString("return screen.count", "t")[0]);
        assertFalse(service.show("Hello"));
        addSecondDisplay();
        assertEquals(1.0, L.doString("return screen.count", "t")[0]);
        // Each entry is a map with the display's width and height in pixels.
        List<Map<String, Object>> displays = service.getDisplays();
        assertEquals(640, displays.get(0).get("width"));
        assertEquals(360, displays.get(0).get("height"));
    }

    @Test
    public void showsTextOnTheSecondDisplayUntilHidden() {
        addSecondDisplay();
        EOSMap content = new EOSMap();
        content.put("text", "Welcome");
        assertTrue(service.show(content));
        Presentation shown = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The presentation must be on the added display, never the default one.
        assertTrue(shown.getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY);
        FrameLayout root = (FrameLayout) shown.findViewById(android.R.id.content);
        // The text sits in a TextView, which is the first child of a FrameLayout that is the first
        // child of the content frame.
        assertEquals("Welcome", ((TextView) ((FrameLayout) root.getChildAt(0)).getChildAt(0)).getText().toString());
        // hide must dismiss the presentation it showed.
        service.hide();
        assertFalse(shown.isShowing());
    }
}
