/*
 * A view model that reads four gesture handlers, onTouch, onDoubleTouch, onLongPress and onSwipe,
 * from model data under keys with the same names. Each value is stored as an untyped Object, so it
 * can hold either a script string or a Lua function, and GestureView tells the two apart when an
 * event fires.
 */
package com.torderio.china.eshowcase.phone;

import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelData;

public class GestureModel extends ViewModel {

	private Object onTouch;
	
	private Object onDoubleTouch;
	
	private Object onLongPress;
	
	private Object onSwipe;
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public void mergeFromModelData(ModelData modelData) {
		// Base view properties are merged first, then the four handler keys are read.
		super.mergeFromModelData(modelData);
		
		this.onTouch = modelData.getObject("onTouch");
		
		this.onDoubleTouch = modelData.getObject("onDoubleTouch");
		
		this.onLongPress = modelData.getObject("onLongPress");
		
		this.onSwipe = modelData.getObject("onSwipe");
	}

	public Object getOnTouch() {
		return onTouch;
	}

	public void setOnTouch(Object onTouch) {
		this.onTouch = onTouch;
	}

	public Object getOnDoubleTouch() {
		return onDoubleTouch;
	}

	public void setOnDoubleTouch(Object onDoubleTouch) {
		this.onDoubleTouch = onDoubleTouch;
	}

	public Object getOnLongPress() {
		return onLongPress;
	}

	public void setOnLongPress(Object onLongPress) {
		this.onLongPress = onLongPress;
	}

	public Object getOnSwipe() {
		return onSwipe;
	}

	public void setOnSwipe(Object onSwipe) {
		this.onSwipe = onSwipe;
	}
}
