/*
 * FrameLayout that can clip its children to rounded corners and, in debug mode, outlines itself in
 * blue. setCornerRadius stores one radius for both axes, and each dispatchDraw rebuilds the corner
 * path for the current size. The nested LayoutParams place a child by absolute left and top
 * margins.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.hp.eos.android.conf.SystemConfig;

public class EOSLayout extends FrameLayout implements BorderInterFace{

	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int width = 5;
	private int color = Color.BLUE;
	private int roundWidth = 0;
	private int roundHeight = 0;
	private Path mPath;
	
	public EOSLayout(Context context) {
		super(context);
		mPaint.setColor(color);
		mPaint.setStrokeWidth(width);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); 
		
		mPath = new Path();
	}
	
	public EOSLayout(Context context, AttributeSet attr) {
		super(context, attr);
		mPaint.setColor(color);
		mPaint.setStrokeWidth(width);
		mPaint.setStyle(Paint.Style.STROKE);
		
		mPath = new Path();
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The clip is set before super.dispatchDraw, so it applies to the children and the debug
		// outline; a radius of 0 skips it.
		if(roundWidth!=0){
			drawRadius(canvas,mPath);
		}
		super.dispatchDraw(canvas);
		if(SystemConfig.isDebug){
			canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, mPaint);
		}
	}
	
	@Override
	public void setCornerRadius(int r){
		this.roundWidth=r;
		this.roundHeight=r;
	}
	/**
	 * Each corner gets a closed wedge between the square corner and a quarter circle, and
	 * DIFFERENCE clipping removes those wedges. With r=20 and width 200, the top-right piece runs
	 * from (200,20) to (200,0) to (180,0), then arcs through rect (160,0,200,40) back to (200,20).
	 */
	private void drawRadius(Canvas canvas, Path path) {
		path.reset();
		path.moveTo(0, roundHeight);
		path.lineTo(0, 0);
		path.lineTo(roundWidth, 0);

		RectF rect = new RectF(0, 0, roundWidth * 2, roundHeight * 2);
		path.arcTo(rect, -90, -90);

		path.moveTo(getWidth(), roundHeight);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth() - roundWidth, 0);

		RectF rect2 = new RectF(getWidth() - roundWidth * 2, 0, getWidth(),
				0 + roundHeight * 2);
		path.arcTo(rect2, -90, 90);

		path.moveTo(getWidth() - roundWidth, getHeight());
		path.lineTo(getWidth(), getHeight());
		path.lineTo(getWidth(), getHeight() - roundHeight);

		RectF rect3 = new RectF(getWidth() - roundWidth * 2, getHeight()
				- roundHeight * 2, getWidth(), getHeight());
		path.arcTo(rect3, 0, 90);

		path.moveTo(0, getHeight() - roundHeight);
		path.lineTo(0, getHeight());
		path.lineTo(roundWidth, getHeight());

		RectF rect4 = new RectF(0, getHeight() - roundHeight * 2,
				0 + roundWidth * 2, getHeight());
		path.arcTo(rect4, 90, 90);
		path.close();
		canvas.clipPath(path, Region.Op.DIFFERENCE);
	}
	
	public static class LayoutParams extends FrameLayout.LayoutParams {
		/**
		 * The first two values become the width and height, truncated to int; NO_GRAVITY leaves
		 * placement to the left and top margins.
		 */
		public LayoutParams(float screenWidth, float itemDislayWidth,
				float leftMargin, float topMargin) {
			super((int) screenWidth, (int) itemDislayWidth);
			gravity = Gravity.NO_GRAVITY;
			setMargins((int) leftMargin, (int) topMargin, 0, 0);
		}
	}
}
