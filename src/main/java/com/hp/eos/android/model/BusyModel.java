package com.hp.eos.android.model;

/**
 * A busy indicator; it has nothing beyond a frame and a style.
 */
public class BusyModel extends UIModel {

    /**
     * Fixed so serialized models stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
}
