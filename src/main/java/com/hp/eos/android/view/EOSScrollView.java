/*
 * TextView with a debug aid: while SystemConfig.isDebug is true, it strokes a blue 5-pixel
 * rectangle around its area after drawing its normal content.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hp.eos.android.conf.SystemConfig;

public class EOSScrollView extends TextView{
	Paint paint = new Paint();
	private int width = 5;
	private int color = Color.BLUE;
	public EOSScrollView(Context context) {
		super(context);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public EOSScrollView(Context context, AttributeSet attr) {
		super(context, attr);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Running after the normal drawing puts the outline on top; turning isDebug off hides it
		// on the next redraw.
		super.dispatchDraw(canvas);
		if(SystemConfig.isDebug){
			canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);
		}
	}
}
