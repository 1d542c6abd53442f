package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tool bar: a row of items from the tables in "subitems". An item's "type" is "button" (the
 * default), "fill" (a space that takes what the others leave) or "fixed" (a space of "width").
 */
public class ToolBarModel extends UIModel {

    private static final long serialVersionUID = 1L;

    public enum ToolBarItemMType {
        ToolBarItemMTypeButton, ToolBarItemMTypeSpaceFill, ToolBarItemMTypeSpaceFix
    }

    private List<ToolBarItemModel> subitems = new ArrayList<ToolBarItemModel>();

    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        // Items are appended to the ones already in the list; the list is not cleared first.
        for (ModelData itemData : data.each("subitems")) {
            ToolBarItemModel item = new ToolBarItemModel();
            updateItemModel(item, itemData);
            subitems.add(item);
        }
    }

    /**
     * The live list is returned, so changes to it show in the model.
     */
    public List<ToolBarItemModel> getSubitems() {
        return subitems;
    }

    /** Reads an item's keys; an unknown type leaves the item without one. */
    public static void updateItemModel(ToolBarItemModel item, ModelData data) {
        String type = data.getString("type");
        // A missing type counts as a button.
        if (type == null || "button".equals(type)) {
            item.type = ToolBarItemMType.ToolBarItemMTypeButton;
        } else if ("fill".equals(type)) {
            item.type = ToolBarItemMType.ToolBarItemMTypeSpaceFill;
        } else if ("fixed".equals(type)) {
            item.type = ToolBarItemMType.ToolBarItemMTypeSpaceFix;
        } else {
            // An unknown type sets the type to null, even if the item had one, so callers must
            // handle a null type.
            item.type = null;
        }
        item.label = data.getString("label");
        item.image = data.getString("image");
        item.width = data.getPNum("width");
        item.done = data.getBoolean("done");
        item.border = data.getBoolean("border");
        item.onclick = data.getObject("onclick");
    }

    /**
     * One item of the bar; "onclick" is Lua source or a function.
     */
    public static class ToolBarItemModel implements Serializable {

        private static final long serialVersionUID = 1L;

        private ToolBarItemMType type;
        private String label;
        private String image;
        /**
         * Starts as a null-kind PNum, not Java null, so isNull() works before any merge.
         */
        private PNum width = PNum.pnumWithObject(null);
        private boolean done;
        private boolean border;
        private Object onclick;

        public ToolBarItemMType getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        public String getImage() {
            return image;
        }

        public PNum getWidth() {
            return width;
        }

        public boolean isDone() {
            return done;
        }

        public boolean isBorder() {
            return border;
        }

        public Object getOnclick() {
            return onclick;
        }
    }
}
