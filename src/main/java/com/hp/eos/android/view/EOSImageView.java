/*
 * ImageView that draws a blue stroked rectangle around its bounds in debug mode, on top of the
 * image, and otherwise draws like a plain ImageView.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.hp.eos.android.conf.SystemConfig;

public class EOSImageView extends ImageView{
	Paint paint = new Paint();
	private int width = 5;
	private int color = Color.BLUE;
	public EOSImageView(Context context) {
		super(context);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public EOSImageView(Context context, AttributeSet attr) {
		super(context, attr);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The image is drawn before dispatchDraw, so the outline that follows covers it; isDebug
		// is checked on every frame.
		super.dispatchDraw(canvas);
		if(SystemConfig.isDebug){
			canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);
		}
	}
}
