package com.hp.eos.android.utils;

import android.util.Log;

import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.model.BusyModel;
import com.hp.eos.android.model.ImageModel;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.model.TabWebViewModel;
import com.hp.eos.android.model.ToolBarModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.page.MetroTabPage;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.page.TabPage;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.BusyWidget;
import com.hp.eos.android.widget.ImageWidget;
import com.hp.eos.android.widget.ScrollViewWidget;
import com.hp.eos.android.widget.TabWebViewWidget;
import com.hp.eos.android.widget.ToolBarWidget;
import com.hp.eos.android.widget.VBoxWidget;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.android.widget.WebViewWidget;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The widgets pages are built from, by name: a layout table names its widget's kind under
 * {@link #KIND} ("view" when it names none), and the kind gives the model class that reads the
 * table and the widget class that shows the model. The framework's own kinds are registered
 * first; an app registers more, and a later registration of a name replaces the earlier one.
 * Also reads a page's script, metadata and layout from its app (see the README).
 */
public class WidgetFactory {

    private static final String TAG = "WidgetFactory";

    /** The key of a layout table that names the widget's kind. */
    public static final String KIND = "kind";

    /** The kind of a layout table that names none. */
    public static final String DEFAULT_KIND = "view";

    /**
     * Both maps are guarded by the class lock. They keep insertion order, which widgetClass relies
     * on to find the latest registration of a model class.
     */
    private static final Map<String, Class<? extends UIModel>> MODELS = new LinkedHashMap<String, Class<? extends UIModel>>();
    private static final Map<String, Class<? extends AbstractUIWidget>> WIDGETS = new LinkedHashMap<String, Class<? extends AbstractUIWidget>>();

    static {
        register("view", ViewModel.class, ViewWidget.class);
        register("vbox", VBoxModel.class, VBoxWidget.class);
        register("scrollview", ScrollViewModel.class, ScrollViewWidget.class);
        register("webview", WebViewModel.class, WebViewWidget.class);
        register("image", ImageModel.class, ImageWidget.class);
        register("toolbar", ToolBarModel.class, ToolBarWidget.class);
        register("busy", BusyModel.class, BusyWidget.class);
        register("tabwebview", TabWebViewModel.class, TabWebViewWidget.class);
    }

    public static synchronized void register(String kind, Class<? extends UIModel> modelClass,
            Class<? extends AbstractUIWidget> widgetClass) {
        // Removing first moves a re-registered kind to the end of both maps, so widgetClass counts
        // it as the latest; a plain put would keep its old place.
        MODELS.remove(kind);
        WIDGETS.remove(kind);
        MODELS.put(kind, modelClass);
        WIDGETS.put(kind, widgetClass);
    }

    /** The model of a widget table; null when the table names no registered kind. */
    public static UIModel createModel(ModelData data) {
        if (data == null) {
            return null;
        }
        String kind = data.getString(KIND);
        if (kind == null) {
            kind = DEFAULT_KIND;
        }
        Class<? extends UIModel> modelClass;
        // Only the lookup holds the lock; the model is built outside it.
        synchronized (WidgetFactory.class) {
            modelClass = MODELS.get(kind);
        }
        if (modelClass == null) {
            Log.w(TAG, "no widget registered as " + kind);
            return null;
        }
        UIModel model;
        try {
            // Each model class needs a public no-argument constructor. Without one this throws
            // instead of returning null.
            model = modelClass.getConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("unable to make a " + modelClass.getName(), e);
        }
        // The recorded kind picks the widget class later, even when several kinds share this model
        // class.
        model.kind = kind;
        model.mergeFromModelData(data);
        return model;
    }

    public static AbstractUIWidget<?> createWidget(ModelData data, PageSandbox pageSandbox) {
        UIModel model = createModel(data);
        return model == null ? null : createWidget(model, pageSandbox);
    }

    /** The widget of a model: of the model's kind, or of the latest kind registered with its class. */
    public static AbstractUIWidget<?> createWidget(UIModel model, PageSandbox pageSandbox) {
        // constructor gives null for an unregistered kind too, so that case is logged here as
        // well.
        Constructor<?> constructor = constructor(widgetClass(model), model, PageSandbox.class);
        if (constructor == null) {
            Log.w(TAG, "no widget takes a " + model.getClass().getName());
            return null;
        }
        return newWidget(constructor, model, pageSandbox);
    }

    /** A container widget that shows itself in {@code view}; another widget is made as usual. */
    public static AbstractUIWidget<?> createWidget(UIModel model, EOSLayout view, PageSandbox pageSandbox) {
        // With no (model, EOSLayout, PageSandbox) constructor, this falls back to the two-argument
        // form, which logs when that is missing too.
        Constructor<?> constructor = constructor(widgetClass(model), model, EOSLayout.class, PageSandbox.class);
        if (constructor == null) {
            return createWidget(model, pageSandbox);
        }
        return newWidget(constructor, model, view, pageSandbox);
    }

    private static synchronized Class<? extends AbstractUIWidget> widgetClass(UIModel model) {
        // A model with a kind is looked up by name, so re-registering that name changes which
        // widget it gets.
        if (model.kind != null) {
            return WIDGETS.get(model.kind);
        }
        Class<? extends AbstractUIWidget> found = null;
        // With no kind, the last matching entry wins. The class must match exactly, so a subclass
        // of a registered model finds nothing.
        for (Map.Entry<String, Class<? extends UIModel>> entry : MODELS.entrySet()) {
            if (entry.getValue() == model.getClass()) {
                found = WIDGETS.get(entry.getKey());
            }
        }
        return found;
    }

    /** A public constructor whose first parameter takes the model and whose others take the types. */
    private static Constructor<?> constructor(Class<?> widgetClass, UIModel model, Class<?>... rest) {
        if (widgetClass == null) {
            return null;
        }
        for (Constructor<?> constructor : widgetClass.getConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            // isInstance rather than equality lets the first parameter be a superclass of the
            // model or an interface it implements.
            if (params.length != rest.length + 1 || !params[0].isInstance(model)) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < rest.length; i++) {
                // Each parameter must accept the given type; for example, a parameter of type
                // Object accepts PageSandbox.
                fits &= params[i + 1].isAssignableFrom(rest[i]);
            }
            if (fits) {
                // The first fitting constructor is taken. getConstructors has no set order, so two
                // fitting constructors make the choice arbitrary.
                return constructor;
            }
        }
        return null;
    }

    private static AbstractUIWidget<?> newWidget(Constructor<?> constructor, Object... args) {
        try {
            return (AbstractUIWidget<?>) constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A runtime exception from the widget's constructor is rethrown as it is; checked
            // exceptions and errors are wrapped.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The page of a model: a MetroTabPage, a TabPage or a Page, with a page sandbox in the app
     * sandbox given (or else the current one of the page's app).
     */
    public static PagePanel createPage(PageModel pageModel, AppSandbox appSandbox) {
        if (appSandbox == null) {
            appSandbox = GlobalSandbox.sandbox().getAppSandbox(pageModel.getAppModel().getId());
        }
        PageSandbox pageSandbox = new PageSandbox(appSandbox, pageModel);
        // A metro tab model comes before the tab flag.
        if (pageModel.getMetroTabPageModel() != null) {
            return new MetroTabPage(pageModel, pageSandbox);
        } else if (pageModel.isTab()) {
            return new TabPage(pageModel, pageSandbox);
        }
        return new Page(pageModel, pageSandbox);
    }

    public static void fillPageModel(PageModel pageModel) {
        fillPageModel(pageModel, GlobalSandbox.sandbox());
    }

    /**
     * Reads the page from its app's manifest: the page (the app's start page when the model names
     * none), its script, its metadata and its layout, whose root must be a view.
     */
    public static void fillPageModel(PageModel pageModel, GlobalSandbox globalSandbox) {
        // With no app sandbox the model is left as it was, with only a warning.
        AppSandbox appSandbox = globalSandbox.getAppSandbox(pageModel.getAppModel().getId());
        if (appSandbox == null) {
            Log.w(TAG, "no app " + pageModel.getAppModel().getId() + " for " + pageModel);
            return;
        }
        Manifest manifest = appSandbox.getManifest();
        // The start page is written back into the model, so later reads see the id.
        if (pageModel.getId() == null) {
            pageModel.setId(manifest.getStartPage());
        }
        String pageId = pageModel.getId();
        Map<String, Object> page = manifest.getPage(pageId);

        Object script = page.get("script");
        // By default the script is named after the page: page "home" gives "home.lua".
        pageModel.setScript(script == null ? pageId + ".lua" : script.toString());

        Object metadata = page.get("metadata");
        if (metadata instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) metadata).entrySet()) {
                Object value = entry.getValue();
                // Values are stored as strings and null stays null. Entries are added to the
                // existing metadata, so a key already there is overwritten and the others stay.
                pageModel.getMetadatas().put(String.valueOf(entry.getKey()), value == null ? null : value.toString());
            }
        }

        Object layout = page.get("layout");
        // By default the layout is named after the page, "home.json" for "home".
        File layoutFile = appSandbox.resolveFile(layout == null ? pageId + ".json" : layout.toString());
        if (layoutFile == null) {
            // A missing default layout is silent; only a layout the manifest names is logged.
            if (layout != null) {
                Log.w(TAG, "no layout " + layout + " in " + appSandbox.getAppId());
            }
            return;
        }
        try {
            // toHashMap reports invalid JSON itself; only I/O errors are caught here.
            Map<String, Object> table = JSONUtil.toHashMap(FileUtils.readFileToString(layoutFile, "UTF-8"));
            UIModel root = createModel(ModelDataFactory.parse(table));
            // An unknown kind gives null and ends in the else branch, as does any root model that
            // isn't a ViewModel.
            if (root instanceof ViewModel) {
                pageModel.setLayout((ViewModel) root);
            } else {
                Log.w(TAG, "the layout of " + pageId + " in " + appSandbox.getAppId() + " is not a view");
            }
        } catch (IOException e) {
            Log.w(TAG, "unable to read " + layoutFile, e);
        }
    }
}
