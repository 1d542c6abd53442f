package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

import java.io.Serializable;

/**
 * What every widget of a layout has: its kind, the itemId scripts reach it by, its frame (PNums
 * against the parent's content size) and its style. Subclasses read their own keys in
 * {@link #mergeFromModelData(ModelData)} after calling it here.
 */
public class UIModel implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** The name the widget is registered under in WidgetFactory. */
    public String kind;
    public String itemId;

    /**
     * Null-kind PNums rather than Java null, so isNull() works on a model that was never merged.
     */
    public PNum left = PNum.pnumWithObject(null);
    public PNum top = PNum.pnumWithObject(null);
    public PNum right = PNum.pnumWithObject(null);
    public PNum bottom = PNum.pnumWithObject(null);
    public PNum width = PNum.pnumWithObject(null);
    public PNum height = PNum.pnumWithObject(null);
    public PNum marginLeft = PNum.pnumWithObject(null);
    public PNum marginTop = PNum.pnumWithObject(null);
    public PNum marginRight = PNum.pnumWithObject(null);
    public PNum marginBottom = PNum.pnumWithObject(null);

    /** A colour ("#RRGGBB", "#AARRGGBB", a name or a number), or null. */
    public Object backgroundColor;
    /** A file of the app or a LuaImage, or null. */
    public Object backgroundImage;
    /** 0 to 1; NaN when the layout doesn't say. */
    public float alpha = Float.NaN;
    public boolean hidden;
    public boolean touchDisabled;
    /**
     * Kept apart because getBoolean alone can't tell an absent key from false.
     */
    private boolean hasTouchDisabled;

    /**
     * Not read by mergeFromModelData: these are null until a setter is called.
     */
    private PNum borderWidth;
    private Object borderColor;

    /**
     * Every field it reads is assigned, so a key left out does not keep an earlier value.
     */
    public void mergeFromModelData(ModelData data) {
        itemId = data.getString("itemId");
        left = data.getPNum("left");
        top = data.getPNum("top");
        right = data.getPNum("right");
        bottom = data.getPNum("bottom");
        width = data.getPNum("width");
        height = data.getPNum("height");
        marginLeft = data.getPNum("marginLeft");
        marginTop = data.getPNum("marginTop");
        marginRight = data.getPNum("marginRight");
        marginBottom = data.getPNum("marginBottom");
        backgroundColor = data.getObject("backgroundColor");
        backgroundImage = data.getObject("backgroundImage");
        // NaN tells an absent alpha from 0. Test it with Float.isNaN, since NaN != NaN.
        alpha = data.getFloat("alpha", Float.NaN);
        hidden = data.getBoolean("hidden");
        hasTouchDisabled = data.has("touchDisabled");
        touchDisabled = data.getBoolean("touchDisabled");
    }

    /** A shallow copy: the widget keeps one as the state it last applied. */
    public UIModel copy() {
        try {
            return (UIModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // Can't happen: this class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public PNum getHeight() {
        return height;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isTouchDisabled() {
        return touchDisabled;
    }

    /** Whether the layout said whether the widget takes touches. */
    public boolean isHasTouchDisabled() {
        return hasTouchDisabled;
    }

    public float getAlpha() {
        return alpha;
    }

    public Object getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Object backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Object getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(Object backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public PNum getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(PNum borderWidth) {
        this.borderWidth = borderWidth;
    }

    public Object getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Object borderColor) {
        this.borderColor = borderColor;
    }
}
