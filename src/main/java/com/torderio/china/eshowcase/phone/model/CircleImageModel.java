/*
 * Holds the settings of a circular image view, read from script-supplied ModelData: mask type,
 * color, padding, offsets and alpha, plus border width and color, the photo source, a scale mode
 * and a placeholder. mergeFromModelData lets UIModel read its own keys first and then fills this
 * class's fields, and the getters and setters expose them to whatever draws the view. The border
 * accessors override UIModel's, so they read and write this class's fields.
 */
package com.torderio.china.eshowcase.phone.model;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class CircleImageModel extends UIModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 1, and mergeFromModelData also falls back to 1 when "type" is absent, so a model
	 * that was never merged and one merged without "type" agree.
	 */
	public Integer maskType = 1;
	/**
	 * Every PNum field stays at whatever getPNum returns for its key; none has a default here.
	 */
	private PNum mOffsetX;
	private PNum mOffsetY;
	private PNum mMaskAlpha;
	private Object mMaskColor;
	private PNum mMaskWidth;

	private PNum mBorderWidth;
	private Object mBorderColor;

	private Object src;

	private String scale;
	private String placeholder;

	/**
	 * Public and never assigned in this class; the "photo" key goes to src instead.
	 */
	public LuaImage photo;

	@Override
	public void mergeFromModelData(ModelData data) {
		super.mergeFromModelData(data);
		// Mask color is read as a string; border color below is kept as given, a number or a
		// string, as UIModel keeps backgroundColor.
		mMaskColor = data.getString("maskColor");
		// The script key is "maskPadding", not "maskWidth", so a script must use that name to set
		// this width.
		mMaskWidth = data.getPNum("maskPadding");
		mOffsetX = data.getPNum("offsetX");
		mOffsetY = data.getPNum("offsetY");
		mMaskAlpha = data.getPNum("maskAlpha");

		mBorderWidth = data.getPNum("borderWidth");
		mBorderColor = data.getObject("borderColor");
		// Kept as an untyped Object because the script may pass more than one kind of value for
		// "photo".
		src = data.getObject("photo");

		scale = data.getString("scale");
		placeholder = data.getString("placeholder");
		maskType = data.getInteger("type", 1);
	}

	public Integer getMaskType() {
		return maskType;
	}

	public void setMaskType(Integer maskType) {
		this.maskType = maskType;
	}

	public PNum getOffsetX() {
		return mOffsetX;
	}

	public void setOffsetX(PNum mOffsetX) {
		this.mOffsetX = mOffsetX;
	}

	public PNum getOffsetY() {
		return mOffsetY;
	}

	public void setOffsetY(PNum mOffsetY) {
		this.mOffsetY = mOffsetY;
	}

	public PNum getMaskAlpha() {
		return mMaskAlpha;
	}

	public void setMaskAlpha(PNum mMaskAlpha) {
		this.mMaskAlpha = mMaskAlpha;
	}

	public PNum getMaskWidth() {
		return mMaskWidth;
	}

	public void setMaskWidth(PNum mMaskWidth) {
		this.mMaskWidth = mMaskWidth;
	}

	public Object getMaskColor() {
		return mMaskColor;
	}

	public void setMaskColor(Object mMaskColor) {
		this.mMaskColor = mMaskColor;
	}

	/**
	 * With these overrides, any caller that uses the UIModel border accessors gets the
	 * "borderWidth" and "borderColor" values stored here.
	 */
	@Override
	public PNum getBorderWidth() {
		return mBorderWidth;
	}

	@Override
	public void setBorderWidth(PNum mBorderWidth) {
		this.mBorderWidth = mBorderWidth;
	}

	@Override
	public Object getBorderColor() {
		return mBorderColor;
	}

	@Override
	public void setBorderColor(Object mBorderColor) {
		this.mBorderColor = mBorderColor;
	}

	public Object getSrc() {
		return src;
	}

	public void setSrc(Object src) {
		this.src = src;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	/**
	 * Prints only the class name and src, for example "<...CircleImageModel src=a.png>"; the mask
	 * and border fields are left out.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("<").append(getClass().getName());
		builder.append(" src=").append(src);
		builder.append('>');

		return builder.toString();
	}
}
