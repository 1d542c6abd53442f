package com.hp.eos.android.widget;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;

import java.io.File;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

/**
 * A page of an app "demo" for widget tests, at 2 pixels a reference unit, and the widgets of a
 * layout laid out in it.
 */
public class TestPages {

    public static PageSandbox page(File root) {
        // getAppsRoot is overridden so the sandbox finds the app in this folder, under apps/demo.
        final File apps = new File(root, "apps");
        File app = new File(apps, "demo");
        app.mkdirs();
        GlobalSandbox global = new GlobalSandbox(RuntimeEnvironment.getApplication(), null) {
            @Override
            public File getAppsRoot() {
                return apps;
            }
        };
        AppSandbox appSandbox = new AppSandbox(global, new Manifest(Collections.<String, Object>singletonMap("id", "demo")),
                app, new File(root, "data"));
        // 640 pixels across 320 reference units gives 2 pixels a unit, so a left of 10 lands at 20
        // pixels.
        appSandbox.scale = new ScreenScale(640, 320);
        return new PageSandbox(appSandbox, new PageModel("index"));
    }

    /** The widget of a JSON layout, measured in a parent of 320 x 500 units, made and laid out. */
    public static AbstractUIWidget<?> layOut(String json, PageSandbox page) {
        AbstractUIWidget<?> widget = WidgetFactory.createWidget(ModelDataFactory.parse(json), page);
        // The widget is measured before its rect is set and its views are made; reloadRect comes
        // last and sets the layout params that frame() reads.
        ERect frame = widget.measureRect(new ESize(320, 500));
        widget.setCurrentRect(frame);
        widget.createView();
        widget.reloadRect();
        return widget;
    }

    /** The index page of an app of the sandbox, opened as the start opens it, in the current activity. */
    public static PagePanel open(GlobalSandbox global, String appId) {
        // The app written under the apps root is scanned first, so it is known when its index page
        // is filled.
        global.scanApps();
        PageModel index = new PageModel("index");
        index.setAppModel(new ApplicationModel(appId));
        ApplicationModelManager.getInstance().pushApp(index);
        WidgetFactory.fillPageModel(index, global);
        PagePanel page = WidgetFactory.createPage(index, null);
        // The activity is given before onCreated and onFront, which run in the order a shown page
        // goes through them.
        page.setActivity(CAPManager.getCurrentActivity());
        page.onCreated();
        page.onFront();
        return page;
    }

    /** The script global of the page that holds a widget. */
    public static AbstractUIWidget<?> global(PageSandbox page, String name) {
        // An itemId becomes a script global. name is run as a Lua expression, and a value that is
        // not a widget fails the cast.
        return (AbstractUIWidget<?>) page.getLuaState().doString("return " + name, "test")[0];
    }

    /** A view's frame in pixels: x, y, width, height. */
    public static int[] frame(AbstractUIWidget<?> widget) {
        EOSLayout.LayoutParams params = (EOSLayout.LayoutParams) widget.innerView().getLayoutParams();
        // leftMargin and topMargin hold the position inside the parent EOSLayout.
        return new int[]{params.leftMargin, params.topMargin, params.width, params.height};
    }
}
