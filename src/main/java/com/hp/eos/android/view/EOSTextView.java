/*
 * TextView that draws as usual and, in debug mode, adds a blue 5-pixel outline over its bounds to
 * make its measured size visible on screen.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hp.eos.android.conf.SystemConfig;

public class EOSTextView extends TextView{
	Paint paint = new Paint();
	private int width = 5;
	private int color = Color.BLUE;
	public EOSTextView(Context context) {
		super(context);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public EOSTextView(Context context, AttributeSet attr) {
		super(context, attr);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Runs after the text has been drawn, so the outline is never hidden under the content;
		// the flag is read every frame.
		super.dispatchDraw(canvas);
		if(SystemConfig.isDebug){
			canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);
		}
	}
}
