/*
 * Builds a container's settings and children from its widget definition. mergeFromModelData first
 * lets UIModel read the shared keys. It then replaces the four paddings, switches overflow and
 * layout when the data asks for it, and turns each table under "subitems" into a child model
 * through WidgetFactory. The getters hand out what that merge stored.
 */
package com.hp.eos.android.model;

import android.util.Log;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A container: its padding, how it treats children that overflow it, and its children, made from
 * the tables in "subitems" by WidgetFactory.
 */
public class ViewModel extends UIModel {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "ViewModel";

    public enum OverflowType {
        OverflowTypeVisible, OverflowTypeHidden
    }

    public enum LayoutType {
        LayoutTypeDefault, LayoutTypeAbsolute
    }

    /**
     * Each padding starts as the PNum of null. A missing key in the data gives that same value
     * back, because getPNum wraps getObject, which is null for an absent key.
     */
    public PNum paddingTop = PNum.pnumWithObject(null);
    public PNum paddingRight = PNum.pnumWithObject(null);
    public PNum paddingBottom = PNum.pnumWithObject(null);
    public PNum paddingLeft = PNum.pnumWithObject(null);
    public OverflowType overflow = OverflowType.OverflowTypeVisible;
    private LayoutType layout = LayoutType.LayoutTypeDefault;
    private List<UIModel> subitems = new ArrayList<UIModel>();

    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        paddingTop = data.getPNum("paddingTop");
        paddingRight = data.getPNum("paddingRight");
        paddingBottom = data.getPNum("paddingBottom");
        paddingLeft = data.getPNum("paddingLeft");
        // Only the exact string "hidden" changes overflow. Any other value, or no value, leaves
        // the current one, so the merge never sets it back to visible; layout follows the same
        // rule with "absolute".
        if ("hidden".equals(data.getString("overflow"))) {
            overflow = OverflowType.OverflowTypeHidden;
        }
        if ("absolute".equals(data.getString("layout"))) {
            layout = LayoutType.LayoutTypeAbsolute;
        }
        // each gives an empty list when "subitems" is missing or is not a list, so the container
        // then gets no children. Children are appended to the current list in the order of the
        // data.
        for (ModelData item : data.each("subitems")) {
            UIModel child = WidgetFactory.createModel(item);
            // A null from the factory is logged with the item's kind and dropped, so the list
            // holds only built models.
            if (child == null) {
                Log.w(TAG, "a subitem of " + kind + " names no registered widget: " + item.getString(WidgetFactory.KIND));
            } else {
                subitems.add(child);
            }
        }
    }

    public PNum getPaddingTop() {
        return paddingTop;
    }

    public LayoutType getLayout() {
        return layout;
    }

    /**
     * This is the live list, not a copy, so a change made through it changes the model.
     */
    public List<UIModel> getSubitems() {
        return subitems;
    }
}
