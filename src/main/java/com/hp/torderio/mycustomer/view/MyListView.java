/*
 * A ListView that draws each child as a cached bitmap scaled by its distance from a perspective
 * center, mimicking a curved picker wheel. drawChild computes that distance and the scale, colours
 * the nearly unscaled item red and stores its tag in select_number, and drawFace applies the
 * camera and matrix transform. Every child must be a TextView tagged with an Integer.
 */
package com.hp.torderio.mycustomer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class MyListView extends ListView{
	
	private static final float SCALE_DOWN_FACTOR = 1.7f; // 缩小因子，因子越大，距离中心越远的item看起来越小
	private static final int sPerspectiveHeight = 300; // 视角的高度，值越大，球面值越大
	private Matrix mMatrix;
	private Camera mCamera;
	private Paint mPaint;
	public int select_number;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyListView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		canvas.drawColor(Color.parseColor("#00000000"));
		final int left = child.getLeft();
		final int top = child.getTop();
		final int childWidth = child.getWidth() / 2;
		final int childHeight = child.getHeight() / 2;

		final int childCenter = child.getTop()+childHeight;
		// 高度的一半, 即Y轴中心
		final float perspectiveCenter = MyCalendar_All.dip2px(getContext(), sPerspectiveHeight) / 2;

		// pos is the child's offset from the center in units of half the band; e.g. center 300 px
		// and child center 450 give pos 0.5, so scale = 1 - (1 - cos 0.5) * 1.7 ≈ 0.79.
		final float pos = (childCenter - perspectiveCenter)
				/ (float) perspectiveCenter;
		float scale = (float) (1 - (1 - Math.cos(pos))
				* SCALE_DOWN_FACTOR);
		float translate = (float) (1 - (1 - Math.tan(pos)) * 1.8);
		TextView textView = (TextView) child;
		
		// scale above 0.98 needs |pos| under about 0.15, so only items near the center turn red; a
		// non-Integer tag throws here.
		if(scale>0.98){
			textView.setTextColor(Color.RED);
			select_number = (Integer) textView.getTag();
		}
		else{
			textView.setTextColor(Color.parseColor("#6f6f6f"));
		}
		child.setDrawingCacheEnabled(true);
		Bitmap bitmap = child.getDrawingCache();
		// Without a drawing cache the child is drawn normally, untransformed.
		if (bitmap == null) {
			return super.drawChild(canvas, child, drawingTime);
		}
		drawFace(canvas, bitmap, top, left, childWidth, childHeight, scale,
				translate);

		return true;
	}

	private void drawFace(Canvas canvas, Bitmap cacheBitmap, int top,
			int left, int childWidth, int childHeight, float scale,
			float translate) {

		if (mCamera == null) {
			mCamera = new Camera();
		}
		// save and restore keep the camera's translation from piling up across children.
		mCamera.save();
		mCamera.translate(5, 0, 0);
		if (mMatrix == null) {
			mMatrix = new Matrix();
		}
		mCamera.getMatrix(mMatrix);
		mCamera.restore();

		// The child's center is moved to the origin, scaled, then moved back to its horizontal
		// center, with the vertical position scaled by -translate.
		mMatrix.preTranslate(-childWidth, -childHeight);
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(left + childWidth, top + childHeight
				* -(translate));
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);
		}
		// Opacity follows scale, e.g. 0.79 gives alpha 201.
		mPaint.setAlpha((int) (255 * scale));
		canvas.drawBitmap(cacheBitmap, mMatrix, mPaint);
	}
}
