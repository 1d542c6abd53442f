/*
 * Clips rounded corners out of this LinearLayout's children. Before the children draw,
 * dispatchDraw builds a path of four corner wedges and clips them away with DIFFERENCE, so only
 * the output of super.dispatchDraw is cut; the background, which the view draws earlier, is not.
 * The radius comes from setCornerRadius or, while it is 0, from a sixth of the height.
 */
package com.torderio.china.eshowcase.phone.live.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CircularLayout extends LinearLayout {
	private Path mPath;
	private int roundWidth = 0;
	private int roundHeight = 0;

	public CircularLayout(Context context) {
		super(context);
		init();
	}

	public CircularLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		mPath = new Path();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// A zero radius, including one set by setCornerRadius(0), is replaced by height/6 on each
		// draw; for example, a height of 120 gives 20. Before layout the height is 0, so the
		// radius stays 0 and no clip is applied.
		if (roundWidth == 0) {
			roundWidth = getHeight() / 6;
			roundHeight = getHeight() / 6;
		}
		if (roundWidth != 0) {
			drawRadius(canvas, mPath);
		}
		super.dispatchDraw(canvas);
	}

	public void setCornerRadius(int len) {
		roundWidth = len;
		roundHeight = len;
	}

	/**
	 * Each corner adds a closed wedge of corner point, two edges and arc. The path is reset first,
	 * so each draw starts from the current size and radius.
	 */
	private void drawRadius(Canvas canvas, Path path) {
		path.reset();
		// 左上角
		path.moveTo(0, roundHeight);
		path.lineTo(0, 0);
		path.lineTo(roundWidth, 0);
		// The arc's box is twice the radius, so from (roundWidth, 0) the arc bends back to (0,
		// roundHeight), which closes the wedge with the corner point.
		RectF oval1 = new RectF(0, 0, roundWidth * 2, roundHeight * 2);
		path.arcTo(oval1, -90, -90);

		// 右上角
		path.moveTo(getWidth(), roundHeight);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth() - roundWidth, 0);
		RectF oval2 = new RectF(getWidth() - roundWidth * 2, 0, getWidth(),
				roundHeight * 2 + 0);
		path.arcTo(oval2, -90, 90);

		// 右下角
		path.moveTo(getWidth() - roundWidth, getHeight());
		path.lineTo(getWidth(), getHeight());
		path.lineTo(getWidth(), getHeight() - roundHeight);
		RectF oval3 = new RectF(getWidth() - roundWidth * 2, getHeight()
				- roundHeight * 2, getWidth(), getHeight());
		path.arcTo(oval3, 0, 90);

		// 左下角
		path.moveTo(0, getHeight() - roundHeight);
		path.lineTo(0, getHeight());
		path.lineTo(roundWidth, getHeight());
		RectF oval4 = new RectF(0, getHeight() - roundHeight * 2, roundWidth
				* 2 + 0, getHeight());
		path.arcTo(oval4, 90, 90);
		path.close();
		canvas.clipPath(path, Region.Op.DIFFERENCE);
	}

}
