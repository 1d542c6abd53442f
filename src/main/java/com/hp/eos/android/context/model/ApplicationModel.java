package com.hp.eos.android.context.model;

import java.io.Serializable;
import java.util.Stack;

/**
 * An open app in the navigation model: its id and the stack of its open pages.
 */
public class ApplicationModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    /**
     * The top of the stack is the app's current page.
     */
    private final Stack<PageModel> pageModels = new Stack<PageModel>();

    public ApplicationModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The live stack, not a copy: changes made through it change the model.
     */
    public Stack<PageModel> getPageModels() {
        return pageModels;
    }

    @Override
    public String toString() {
        return "<app " + id + " pages=" + pageModels.size() + ">";
    }
}
