/*
 * Toggle button with the same three-drawable state background and debug outline as StateButton.
 * Here the state-list builder is private. Only the single-argument constructor clears the on and
 * off labels, so only the background shows; the attrs constructor keeps whatever labels the
 * attributes or defaults give.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.hp.eos.android.conf.SystemConfig;

public class StateSwitch extends ToggleButton {
	Paint paint=new Paint();
	private int width=5;
	private int color=Color.BLUE;
	public StateSwitch(Context context) {
		super(context);
		setTextOff("");
		setTextOn("");
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * 由普通、获得焦点、按下三种状态图片构造背景StateListDrawable的统一方法
	 */
	private StateListDrawable createBackgroundDrawable(Drawable bg, Drawable bgFocus, Drawable bgPressed) {
        // Entries are matched in insertion order, so pressed-and-enabled must come before the
        // focused sets, and the empty set must be last as the catch-all.
        StateListDrawable bd = new StateListDrawable();
        bd.addState(View.PRESSED_ENABLED_STATE_SET, bgPressed);
        bd.addState(View.ENABLED_FOCUSED_STATE_SET, bgFocus);
        // View确实实现了Enabled和Focused两个状态。
        bd.addState(View.ENABLED_STATE_SET, bg);
        // 这个只是实现了Enabled状态。
        bd.addState(View.FOCUSED_STATE_SET, bgFocus);
        // 这个只是实现了Focused状态。
        bd.addState(View.EMPTY_STATE_SET, bg);
        // 到这里处理，只可能是状态集合为{}。
        return bd;
    }
	public StateListDrawable setBackgroundDrawable(Drawable bg, Drawable bgFocus, Drawable bgPressed) {
        // Returns the built drawable so callers can keep or modify it after it is applied.
        StateListDrawable bd = createBackgroundDrawable(bg, bgFocus, bgPressed);
        setBackgroundDrawable(bd);
        return bd;
    }	
	
	public StateSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Draws only in debug builds, after the children so the outline sits on top.
		if(SystemConfig.isDebug)canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);
	}
}
