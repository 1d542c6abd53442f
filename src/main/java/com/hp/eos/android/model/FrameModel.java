package com.hp.eos.android.model;

/**
 * A frame that shows a page of an app inside another page.
 */
public class FrameModel extends UIModel {

    private static final long serialVersionUID = 1L;

    /**
     * Together these two name the page shown in the frame.
     */
    public String appId;
    public String pageId;
}
