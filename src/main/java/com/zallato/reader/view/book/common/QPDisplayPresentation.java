/*
 * Shows the reader's ReaderView on a secondary display, scaled uniformly to fit that display and
 * centred with equal margins on the sides that have spare room. The display size is captured in
 * the constructor and used in onCreate, which takes the view from any current parent and puts it
 * into a new full-screen FrameLayout.
 */
package com.zallato.reader.view.book.common;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zallato.reader.util.ReaderContext;
import com.zallato.reader.view.book.ReaderView;

public class QPDisplayPresentation extends Presentation
{
	final ReaderView readerView;
	/**
	 * Pixel size of the target display, filled once in the constructor.
	 */
	final Point size = new Point();
	final Context context;
	public QPDisplayPresentation(Context outerContext, Display display, ReaderView readerView) 
	{
		super(outerContext, display);
		display.getSize(size);
		this.context = outerContext;
		this.readerView = readerView;
	}

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout layout = new FrameLayout(context);
		int viewWidth = (int) ReaderContext.getInstance().width;
		int viewHeight = (int) ReaderContext.getInstance().height;
		// Uniform fit: a 1920x1080 display with a 1024x768 reader gives min(1.875, 1.40625) =
		// 1.40625, so the content is 1440x1080 with a left margin of 240 and a top margin of 0.
		float scale = Math.min((float)size.x/(float)viewWidth, (float)size.y/(float)viewHeight);
		int leftMargin = (int) ((size.x - viewWidth * scale) * 0.5f);
		int topMargin = (int) ((size.y - viewHeight * scale) *0.5f);
		FrameLayout.LayoutParams contentParam = new FrameLayout.LayoutParams((int)(viewWidth * scale), (int) (viewHeight * scale));
		contentParam.leftMargin = leftMargin;
		contentParam.topMargin = topMargin;
		// Android refuses to add a view that already has a parent, so it is detached from its old
		// container first.
		if (readerView.getParent() != null)
		{
			((ViewGroup)readerView.getParent()).removeView(readerView);
		}
		layout.addView(readerView, contentParam);
		setContentView(layout, params);
		readerView.refresh();
	}

}
