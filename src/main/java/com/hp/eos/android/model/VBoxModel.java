package com.hp.eos.android.model;

/**
 * A container whose children flow from top to bottom.
 */
public class VBoxModel extends ViewModel {

    /**
     * Holds no fields of its own; the class itself marks the top-to-bottom flow.
     */
    private static final long serialVersionUID = 1L;
}
