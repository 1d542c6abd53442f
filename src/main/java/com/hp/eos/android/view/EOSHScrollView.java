/*
 * ScrollView whose only addition is a blue 5-pixel debug outline, drawn over its content whenever
 * SystemConfig.isDebug is true.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.hp.eos.android.conf.SystemConfig;

public class EOSHScrollView extends ScrollView{

	Paint paint = new Paint();
	private int width = 5;
	private int color = Color.BLUE;
	public EOSHScrollView(Context context) {
		super(context);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public EOSHScrollView(Context context, AttributeSet attr) {
		super(context, attr);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the rectangle, inset one pixel from each edge, appears
		// above them.
		super.dispatchDraw(canvas);
		if(SystemConfig.isDebug){
			canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);
		}
	}
}
