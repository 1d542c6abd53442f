package com.zallato.reader.view.book.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The reader's full screen layer: shows one view over the pages and gives it back to where it was.
 */
public class FullScreenLayout extends FrameLayout {
	private View content;
	private ViewGroup home;
	private ViewGroup.LayoutParams homeParams;
	private int homeIndex;

	public FullScreenLayout(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}

	/** Moves a view from its parent onto this layer and shows the layer. */
	public void show(View view) {
		// Gives back any view shown before, so the layer holds one view at a time.
		restore();
		home = (ViewGroup) view.getParent();
		if (home != null) {
			// Params and index are kept so restore puts the view back in the same place and order.
			homeParams = view.getLayoutParams();
			homeIndex = home.indexOfChild(view);
			home.removeView(view);
		}
		content = view;
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setVisibility(View.VISIBLE);
		bringToFront();
	}

	/** Gives the view shown back to its parent and hides the layer. */
	public void restore() {
		if (content != null) {
			removeView(content);
			if (home != null) {
				home.addView(content, homeIndex, homeParams);
			}
			content = null;
			home = null;
		}
		// Hidden even when nothing was shown.
		setVisibility(View.GONE);
	}
}
