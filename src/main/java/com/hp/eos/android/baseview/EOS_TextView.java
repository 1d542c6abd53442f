/*
 * TextView subclass offering the three standard View constructors; its dispatchDraw override only
 * calls the superclass, so it draws like a plain TextView.
 */
package com.hp.eos.android.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class EOS_TextView extends TextView{
	
	public EOS_TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EOS_TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EOS_TextView(Context context) {
		super(context);
	}
	
	@Override
	 protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	 }
	
}
