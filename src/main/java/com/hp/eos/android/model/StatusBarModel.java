package com.hp.eos.android.model;

/**
 * How a page wants the status bar: hidden, see-through, its style ("style.default" for dark
 * icons, "style.lightcontent" for light ones), and whether the navigation bar is hidden.
 */
public class StatusBarModel {

    /**
     * Plain fields: false or null until set.
     */
    public boolean isHidden;
    public boolean isHiddenNav;
    public boolean isTransparent;
    public String style;
}
