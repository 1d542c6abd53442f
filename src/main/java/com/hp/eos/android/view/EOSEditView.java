/*
 * EditText that behaves as normal but, while SystemConfig.isDebug is set, draws a 5-pixel blue
 * outline over its bounds so its layout box can be seen.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.hp.eos.android.conf.SystemConfig;

public class EOSEditView extends EditText{
	Paint paint = new Paint();
	private int width = 5;
	private int color = Color.BLUE;
	public EOSEditView(Context context) {
		super(context);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public EOSEditView(Context context, AttributeSet attr) {
		super(context, attr);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the content so the outline sits on top; isDebug is read on each draw.
		super.dispatchDraw(canvas);
		if(SystemConfig.isDebug){
			canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);
		}
	}
}
