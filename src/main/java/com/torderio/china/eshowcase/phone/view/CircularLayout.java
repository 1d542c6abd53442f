/*
 * Clips the four corners of a LinearLayout so that its children draw inside a rounded rectangle.
 * On each dispatchDraw the corner path is rebuilt from the current size and removed from the
 * canvas clip before the children draw. The radius comes from setCornerRadius, or from a sixth of
 * the height when none is set.
 */
package com.torderio.china.eshowcase.phone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CircularLayout extends LinearLayout
{

	private int roundWidth = 0;

	private int roundHeight = 0;

	/** 裁剪路径 */

	private Path mPath;

	public CircularLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CircularLayout(Context context)
	{
		super(context);
		init();
	}

	public void init()
	{
		// 初始化路径

		mPath = new Path();

	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// A zero radius becomes height / 6 on the first draw; for example, a 120 px tall layout
		// gets 20 px corners. The value is then kept if the height changes, and setCornerRadius(0)
		// makes it be recomputed.
		if (roundWidth == 0)
		{
			roundWidth = getHeight() / 6;
			roundHeight = getHeight() / 6;
		}
		// A height under 6 px still gives zero, so nothing is clipped and the check repeats on the
		// next draw.
		if (roundWidth != 0)
		{
			// The path is reset before each draw so its figures match the current size.
			mPath.reset();
			drawRadius(canvas, mPath);
		}
		super.dispatchDraw(canvas);

	}

	/**
	 * 设置圆角的大小
	 * 
	 * @param rad
	 */
	public void setCornerRadius(int rad)
	{
		// Only stores the radius; it takes effect on the next draw.
		roundWidth = rad;
		roundHeight = rad;
	}

	/**
	 * Each corner is its own contour, running from an edge point into the corner, along the other
	 * edge, then along an arc of a 2r oval back to the start. DIFFERENCE then removes these four
	 * pieces, leaving the rounded interior drawable.
	 */
	private void drawRadius(Canvas canva, Path mpPath)
	{
		mpPath.moveTo(0, roundHeight);
		mpPath.lineTo(0, 0);
		mpPath.lineTo(roundWidth, 0);
		// Starting at -90 (top of the oval) and sweeping -90 ends at (0, r), where the contour
		// began.
		mpPath.arcTo(new RectF(0, 0, roundWidth * 2, roundHeight * 2), -90, -90);

		mpPath.moveTo(getWidth(), roundHeight);
		mpPath.lineTo(getWidth(), 0);
		mpPath.lineTo(getWidth() - roundWidth, 0);
		mpPath.arcTo(new RectF(getWidth() - roundWidth * 2, 0 + 0, getWidth(), roundHeight * 2
				+ 0), -90, 90);

		mpPath.moveTo(getWidth() - roundWidth, getHeight());
		mpPath.lineTo(getWidth(), getHeight());
		mpPath.lineTo(getWidth(), getHeight() - roundHeight);
		mpPath.arcTo(new RectF(getWidth() - roundWidth * 2, getHeight()
				- roundHeight * 2, getWidth(), getHeight()), 0, 90);

		mpPath.moveTo(0, getHeight() - roundHeight);
		mpPath.lineTo(0, getHeight());
		mpPath.lineTo(0 + roundWidth, getHeight());
		mpPath.arcTo(new RectF(0, getHeight() - roundHeight * 2, 0 + roundWidth * 2, getHeight()),
				90, 90);
		mpPath.close();
		canva.clipPath(mpPath, Region.Op.DIFFERENCE);
	}

}
