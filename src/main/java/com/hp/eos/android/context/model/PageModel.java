/*
 * Holds one open page's state for the navigation model: identity and app, opening parameters,
 * layout view model, script path, metadata, the tab list with its selection and tab flag, and an
 * optional metro tab layout. The metadata map and the tab list are final and start empty, so
 * callers fill them in place through the getters instead of replacing them.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.model.ViewModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An open page in the navigation model: its id, its app, the parameters it was opened with, and
 * what {@code WidgetFactory.fillPageModel} read for it from the app (layout, metadata, tabs).
 * Each instance is one open page; its {@link #toString()} tags its fragment.
 */
public class PageModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Set after construction; ApplicationModelManager.pushPage and addTabModel assign it, and
     * toString shows "?" while it is still null.
     */
    private ApplicationModel appModel;
    private AppContext appContext;
    private ViewModel layout;
    private String script;
    private final Map<String, String> metadatas = new HashMap<String, String>();
    private final List<TabPageItemModel> tabs = new ArrayList<TabPageItemModel>();
    /**
     * An index into tabs that starts at 0; nothing here checks it against the list's size.
     */
    private int selectedTab;
    private boolean tab;
    private MetroTabPageModel metroTabPageModel;

    public PageModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ApplicationModel getAppModel() {
        return appModel;
    }

    public void setAppModel(ApplicationModel appModel) {
        this.appModel = appModel;
    }

    public AppContext getAppContext() {
        return appContext;
    }

    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    public ViewModel getLayout() {
        return layout;
    }

    public void setLayout(ViewModel layout) {
        this.layout = layout;
    }

    /** The page's script file, relative to its app's folder. */
    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public Map<String, String> getMetadatas() {
        return metadatas;
    }

    public List<TabPageItemModel> getTabs() {
        return tabs;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public boolean isTab() {
        return tab;
    }

    public void setTab(boolean tab) {
        this.tab = tab;
    }

    public MetroTabPageModel getMetroTabPageModel() {
        return metroTabPageModel;
    }

    public void setMetroTabPageModel(MetroTabPageModel metroTabPageModel) {
        this.metroTabPageModel = metroTabPageModel;
    }

    @Override
    public String toString() {
        // The identity hash, not the id, ends the tag, so two open pages with the same app and
        // page id still give distinct strings, such as "<page news/list@…>" twice with different
        // hex.
        return "<page " + (appModel == null ? "?" : appModel.getId()) + "/" + id + "@"
                + Integer.toHexString(System.identityHashCode(this)) + ">";
    }
}
