/*
 * Text view used as a button. Its background can be built from three drawables into a state list,
 * and it outlines its bounds with a 5-pixel blue stroke when SystemConfig.isDebug is set. Both
 * constructors configure the same outline paint.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.hp.eos.android.conf.SystemConfig;

public class StateButton extends AppCompatTextView {
	Paint paint=new Paint();
	private int width=5;
	private int color=Color.BLUE;
	public StateButton(Context context) {
		super(context);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * 由普通、获得焦点、按下三种状态图片构造背景StateListDrawable的统一方法
	 */
	public static StateListDrawable createBackgroundDrawable(Drawable bg, Drawable bgFocus, Drawable bgPressed) {
        // StateListDrawable uses the first entry whose state set matches the view's states, so
        // order matters: pressed-and-enabled wins over focus, and the empty set added last is the
        // fallback.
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
	/**
	 * Overloads the deprecated single-drawable setter and returns the built drawable so the caller
	 * can keep it.
	 */
	public StateListDrawable setBackgroundDrawable(Drawable bg, Drawable bgFocus, Drawable bgPressed) {
        StateListDrawable bd = createBackgroundDrawable(bg, bgFocus, bgPressed);
        setBackgroundDrawable(bd);
        return bd;
    }	
	
	public StateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The rectangle is inset by one pixel, but a STROKE of width 5 is centred on the edge, so
		// part of it still falls outside and is clipped.
		if(SystemConfig.isDebug)canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);
	}
}
