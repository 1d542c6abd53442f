/*
 * Clips the corners of a FrameLayout so that its children draw inside a rounded shape. On each
 * draw the four corner pieces are traced into mPath and excluded from the canvas clip before the
 * children paint. With no radius set, half the height is used, which makes the short ends
 * semicircles.
 */
package com.torderio.china.eshowcase.phone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RadiusLayout extends FrameLayout
{

	private int roundWidth = 0;

	private int roundHeight = 0;

	/** 裁剪路径 */

	private Path mPath;

	public RadiusLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public RadiusLayout(Context context)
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
		if (roundWidth == 0)
		{
			// For example, an 80 px tall layout gets 40 px corners, so its left and right ends
			// become semicircles. Once set, the value is kept when the height changes.
			roundWidth = getHeight() / 2;
			roundHeight = getHeight() / 2;
		}
		// Heights of 0 or 1 px leave the radius at zero, so clipping is skipped and retried on the
		// next draw.
		if (roundWidth != 0)
		{
			// mPath is rebuilt each draw so the corners follow the current size.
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
		// Zero restores the half-height default at the next draw.
		roundWidth = rad;
		roundHeight = rad;
	}

	/**
	 * Each corner piece is the area between the corner point and its quarter circle of radius r.
	 * Clipping with DIFFERENCE cuts these pieces away.
	 */
	private void drawRadius(Canvas canva, Path mpPath)
	{
		mpPath.moveTo(0, roundHeight);
		mpPath.lineTo(0, 0);
		mpPath.lineTo(roundWidth, 0);
		mpPath.arcTo(new RectF(0, 0, roundWidth * 2, roundHeight * 2), -90, -90);

		mpPath.moveTo(getWidth(), roundHeight);
		mpPath.lineTo(getWidth(), 0);
		mpPath.lineTo(getWidth() - roundWidth, 0);
		mpPath.arcTo(new RectF(getWidth() - roundWidth * 2, 0 + 0, getWidth(), roundHeight * 2
				+ 0), -90, 90);

		mpPath.moveTo(getWidth() - roundWidth, getHeight());
		mpPath.lineTo(getWidth(), getHeight());
		mpPath.lineTo(getWidth(), getHeight() - roundHeight);
		// The arc starts at 0 degrees, which is (w, h - r), and sweeps 90 degrees to (w - r, h),
		// where this contour began.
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
