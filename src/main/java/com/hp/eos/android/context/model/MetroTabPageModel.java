/*
 * Holds a metro tab page's parts as immutable, serializable values: the container view model the
 * tabs show in, the header view model, and a nested model of the tab strip's layout and title
 * fonts. Every field is final and set once through the constructors, and the getters only return
 * them.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.model.ViewModel;

import java.io.Serializable;

/**
 * A metro tab page: a header, a strip of tab controls and the container the tabs show in.
 */
public class MetroTabPageModel implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the fields keep their shape.
     */
    private static final long serialVersionUID = 1L;

    private final ViewModel containerModel;
    private final ViewModel header;
    private final MetroTabPageControlsModel controls;

    public MetroTabPageModel(ViewModel containerModel, ViewModel header, MetroTabPageControlsModel controls) {
        this.containerModel = containerModel;
        this.header = header;
        this.controls = controls;
    }

    public ViewModel getContainerModel() {
        return containerModel;
    }

    public ViewModel getHeader() {
        return header;
    }

    public MetroTabPageControlsModel getControls() {
        return controls;
    }

    /** The tab strip: its height and left margin in reference units, and the tab titles' fonts. */
    public static class MetroTabPageControlsModel implements Serializable {

        /**
         * The nested model is serialized with the page, so it also needs Serializable and its own
         * version id.
         */
        private static final long serialVersionUID = 1L;

        private final float height;
        private final float marginLeft;
        /**
         * Colors are kept as the strings given, with no parsing here; active and inactive settings
         * are stored apart, so the selected tab's title can look different from the others.
         */
        private final String activeFontColor;
        private final float activeFontSize;
        private final String inactiveFontColor;
        private final float inactiveFontSize;

        public MetroTabPageControlsModel(float height, float marginLeft, String activeFontColor, float activeFontSize,
                                         String inactiveFontColor, float inactiveFontSize) {
            this.height = height;
            this.marginLeft = marginLeft;
            this.activeFontColor = activeFontColor;
            this.activeFontSize = activeFontSize;
            this.inactiveFontColor = inactiveFontColor;
            this.inactiveFontSize = inactiveFontSize;
        }

        public float getHeight() {
            return height;
        }

        public float getMarginLeft() {
            return marginLeft;
        }

        public String getActiveFontColor() {
            return activeFontColor;
        }

        public float getActiveFontSize() {
            return activeFontSize;
        }

        public String getInactiveFontColor() {
            return inactiveFontColor;
        }

        public float getInactiveFontSize() {
            return inactiveFontSize;
        }
    }
}
