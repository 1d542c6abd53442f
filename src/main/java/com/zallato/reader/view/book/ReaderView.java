package com.zallato.reader.view.book;

import android.content.Context;
import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Shows the pages an adapter makes, one at a time filling the view, with its neighbours beside it
 * a gap away. A horizontal drag moves the pages along; let go past a quarter of the width, it
 * turns to the next or previous page, unless page turning is off.
 */
public class ReaderView extends ViewGroup {
	public boolean turnPageEnabled = true;
	private final int gap;
	private Adapter adapter;
	/**
	 * -1 until goToPage shows a page; setAdapter sets it back.
	 */
	private int current = -1;
	/**
	 * Views kept by page index: at most the current page and its two neighbours.
	 */
	private final SparseArray<View> shown = new SparseArray<View>();
	private float downX;
	/**
	 * Drag distance in pixels; positive moves the pages right, towards the previous page.
	 */
	private int offset;

	public ReaderView(Context context, int gap) {
		super(context);
		this.gap = gap;
	}

	public void setAdapter(Adapter adapter) {
		clear();
		this.adapter = adapter;
		current = -1;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/** The page shown, counted from 0; -1 before the first is shown. */
	public int getCurrentPage() {
		return current;
	}

	public View getCurrentView() {
		return shown.get(current);
	}

	/** Shows a page (counted from 0); a page out of the adapter's range is ignored. */
	public void goToPage(int index) {
		if (adapter == null || index < 0 || index >= adapter.getCount()) {
			return;
		}
		// The hooks fire only when the page changes; going to the page already shown only redraws
		// it.
		boolean turning = index != current;
		if (turning) {
			onPageWillShow(index);
		}
		current = index;
		offset = 0;
		fill();
		requestLayout();
		invalidate();
		if (turning) {
			onPageShown(index);
		}
	}

	/** Makes the pages again at the new size. */
	public void applyConfiguration(Configuration configuration) {
		// Dropping all views makes the adapter build them again at the new frame size.
		clear();
		fill();
		requestLayout();
	}

	public void refresh() {
		requestLayout();
		invalidate();
	}

	/** Lets all pages go. */
	public void release() {
		clear();
		adapter = null;
	}

	/** Called before a page is shown in place of another (or of none, the first time). */
	protected void onPageWillShow(int index) {
	}

	/** Called once a page is shown in place of another (or of none, the first time). */
	protected void onPageShown(int index) {
	}

	/** Called when the view of a page is made. */
	protected void onPageLoaded(int index, View page) {
	}

	/** Called when the view of a page is let go. */
	protected void onPageReleased(int index, View page) {
	}

	/**
	 * Needs an adapter. Lets go of views more than one page from the current one, then makes any
	 * missing view of current-1 to current+1 that is in range.
	 */
	private void fill() {
		// Walks backwards because removeAt shifts the entries after it.
		for (int i = shown.size() - 1; i >= 0; i--) {
			int index = shown.keyAt(i);
			if (Math.abs(index - current) > 1) {
				View page = shown.valueAt(i);
				shown.removeAt(i);
				removeView(page);
				onPageReleased(index, page);
			}
		}
		for (int index = current - 1; index <= current + 1; index++) {
			if (index >= 0 && index < adapter.getCount() && shown.get(index) == null) {
				View page = adapter.getView(index, null, this);
				shown.put(index, page);
				addView(page);
				onPageLoaded(index, page);
			}
		}
	}

	private void clear() {
		for (int i = 0; i < shown.size(); i++) {
			View page = shown.valueAt(i);
			removeView(page);
			onPageReleased(shown.keyAt(i), page);
		}
		shown.clear();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every page is measured at the full size of this view.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < shown.size(); i++) {
			// Pages sit one width plus gap apart: with width 1000, gap 20 and offset -300, the
			// next page's left edge is 720.
			int left = (shown.keyAt(i) - current) * (width + gap) + offset;
			shown.valueAt(i).layout(left, 0, left + width, b - t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch to other views when turning is off.
		if (adapter == null || !turnPageEnabled) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				return true;
			case MotionEvent.ACTION_MOVE:
				offset = (int) (event.getX() - downX);
				// No drag past the first or last page.
				if ((offset > 0 && current == 0) || (offset < 0 && current == adapter.getCount() - 1)) {
					offset = 0;
				}
				requestLayout();
				return true;
			case MotionEvent.ACTION_UP:
				offset = (int) (event.getX() - downX);
				// Turns only past a quarter of the width: in a 1000-pixel view, a drag of more
				// than 250 pixels.
				if (offset < -getWidth() / 4 && current < adapter.getCount() - 1) {
					goToPage(current + 1);
				} else if (offset > getWidth() / 4 && current > 0) {
					goToPage(current - 1);
				}
				// A shorter drag snaps back to the current page.
				offset = 0;
				requestLayout();
				return true;
			case MotionEvent.ACTION_CANCEL:
				offset = 0;
				requestLayout();
				return true;
			default:
				return false;
		}
	}
}
