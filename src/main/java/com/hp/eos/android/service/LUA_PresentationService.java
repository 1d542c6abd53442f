package com.hp.eos.android.service;

import android.app.Presentation;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "screen" service: the secondary (presentation) displays through DisplayManager, and a simple
 * text or image shown full screen on the first of them. Scripts read {@code screen.count}, the
 * number of those displays.
 */
public class LUA_PresentationService implements IService, LuaTableCompatible {

    private final Context context;
    private final DisplayManager displays;
    private Presentation presentation;

    public LUA_PresentationService(Context context) {
        this.context = context;
        // Read once; every count and list below asks it again, so they follow displays being added
        // and removed.
        displays = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    @Override
    public LuaTable toLuaTable() {
        LuaTable t = new LuaTable();
        // The count is taken when the table is built, not kept current.
        t.map.put("count", presentationDisplays().length);
        return t;
    }

    /** One table per secondary display: id, name, width, height (pixels) and density. */
    public List<Map<String, Object>> getDisplays() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Display display : presentationDisplays()) {
            DisplayMetrics metrics = new DisplayMetrics();
            // Real metrics: the whole display, with no area taken off for system bars.
            display.getRealMetrics(metrics);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", display.getDisplayId());
            map.put("name", display.getName());
            map.put("width", metrics.widthPixels);
            map.put("height", metrics.heightPixels);
            map.put("density", metrics.density);
            list.add(map);
        }
        return list;
    }

    /**
     * Shows {@code content} on the first secondary display, in place of what was shown before: a
     * text, or a table with text and/or image (a file path). False when there is no such display.
     */
    @UIThread
    public boolean show(Object content) {
        Display[] found = presentationDisplays();
        if (found.length == 0) {
            return false;
        }
        // Only one presentation at a time: the old one is dismissed before the new one is built.
        hide();
        presentation = new Presentation(context, found[0]);
        // Views must be built with the presentation's context so they take the secondary display's
        // metrics, not the phone's.
        Context display = presentation.getContext();
        FrameLayout root = new FrameLayout(display);
        root.setBackgroundColor(Color.BLACK);
        // A plain value is shown as text; a map gives its "text" and "image" entries.
        Object text = content instanceof Map ? ((Map<?, ?>) content).get("text") : content;
        Object image = content instanceof Map ? ((Map<?, ?>) content).get("image") : null;
        if (image != null) {
            ImageView view = new ImageView(display);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // decodeFile gives null for a path that does not decode, leaving the view empty.
            view.setImageBitmap(BitmapFactory.decodeFile(image.toString()));
            // -1 is MATCH_PARENT in both directions.
            root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        // Added after the image, so the text is drawn over it.
        if (text != null) {
            TextView view = new TextView(display);
            view.setText(text.toString());
            view.setTextColor(Color.WHITE);
            // 32 sp, the default unit of setTextSize.
            view.setTextSize(32);
            view.setGravity(Gravity.CENTER);
            root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        presentation.setContentView(root);
        presentation.show();
        return true;
    }

    /** Takes down what show put up. */
    @UIThread
    public void hide() {
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
    }

    private Display[] presentationDisplays() {
        // Only displays meant for presentations; empty on a device with a single screen.
        return displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
    }
}
