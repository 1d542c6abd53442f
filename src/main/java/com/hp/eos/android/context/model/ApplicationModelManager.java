package com.hp.eos.android.context.model;

import com.hp.eos.android.data.AppContext;

import java.util.Map;
import java.util.Stack;

/**
 * The navigation model: the stack of open apps, each with its stack of pages.
 */
public class ApplicationModelManager {

    /**
     * A single navigation model for the whole process.
     */
    private static final ApplicationModelManager instance = new ApplicationModelManager();

    private final Stack<ApplicationModel> appModels = new Stack<ApplicationModel>();

    public static ApplicationModelManager getInstance() {
        return instance;
    }

    public int appCount() {
        return appModels.size();
    }

    public Stack<ApplicationModel> appModels() {
        // The live stack, not a copy.
        return appModels;
    }

    /** The app on top, or null when none is open. */
    public ApplicationModel currentApp() {
        return appModels.isEmpty() ? null : appModels.peek();
    }

    /** Removes the app on top; null when none is open. */
    public ApplicationModel popApp() {
        return appModels.isEmpty() ? null : appModels.pop();
    }

    /** Opens the page's app on top, with the page as its first page. */
    public void pushApp(PageModel pageModel) {
        // The page must already carry its app, or this throws. Pushing the same app object twice
        // lists it twice.
        ApplicationModel app = pageModel.getAppModel();
        app.getPageModels().push(pageModel);
        appModels.push(app);
    }

    /** Opens the page on top of the current app (a new app without id when none is open). */
    public void pushPage(PageModel pageModel) {
        ApplicationModel app = currentApp();
        // A page pushed with nothing open gets an app with a null id.
        if (app == null) {
            app = new ApplicationModel(null);
            appModels.push(app);
        }
        pageModel.setAppModel(app);
        app.getPageModels().push(pageModel);
    }

    /**
     * Adds a tab to a tab page from its parameters: "label", "image", and the app and page it
     * opens ("appId"/"pageId", with "params"), which also make its tap action.
     */
    @SuppressWarnings("unchecked")
    public TabPageItemModel addTabModel(PageModel tabPage, Map<String, Object> params) {
        TabPageItemModel tab = new TabPageItemModel();
        tab.getMap().putAll(params);
        tab.setLabel(params.get("label") == null ? null : params.get("label").toString());
        tab.setImage(params.get("image") == null ? null : params.get("image").toString());
        Action action = new Action();
        // Without "appId", the tab stays in the tab page's own app.
        action.setApplicationId(params.get("appId") == null ? tabPage.getAppModel().getId() : params.get("appId").toString());
        action.setPageId(params.get("pageId") == null ? null : params.get("pageId").toString());
        // A "params" value that is not a Map is ignored.
        if (params.get("params") instanceof Map) {
            action.setAppContext(new AppContext((Map<String, Object>) params.get("params")));
        }
        tab.setOnclick(action);
        // Each tab starts with its own app, which holds one page: the one its action opens.
        PageModel first = new PageModel(action.getPageId());
        first.setAppContext(action.getAppContext());
        ApplicationModel app = new ApplicationModel(action.getApplicationId());
        first.setAppModel(app);
        app.getPageModels().push(first);
        tab.getAppModels().push(app);
        tabPage.getTabs().add(tab);
        // Adding any tab marks the page as a tab page.
        tabPage.setTab(true);
        return tab;
    }
}
