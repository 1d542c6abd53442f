package com.hp.eos.android.context.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * One tab of a tab page: its label, image, the action of a tap, and the apps opened in it.
 */
public class TabPageItemModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The apps opened inside this tab, with the shown one on top. addTabModel starts it with one
     * app.
     */
    private final Stack<ApplicationModel> appModels = new Stack<ApplicationModel>();
    /**
     * The tab's parameters are copied in, including "label" and "image".
     */
    private final HashMap<String, Object> map = new HashMap<String, Object>();
    private String image;
    private String label;
    /**
     * Built by addTabModel from "appId", "pageId" and "params".
     */
    private Action onclick;

    public Stack<ApplicationModel> getAppModels() {
        return appModels;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The parameters the tab was added with. */
    public Map<String, Object> getMap() {
        return map;
    }

    public Action getOnclick() {
        return onclick;
    }

    public void setOnclick(Action onclick) {
        this.onclick = onclick;
    }
}
