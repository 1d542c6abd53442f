package com.torderio.china.eshowcase.phone.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * A grid whose items can be reordered: in edit mode, an item pressed and dragged over another
 * takes that one's place.
 */
public class DynamicGridView extends GridView {

	private boolean editMode;

	/** The position of the item being dragged, or INVALID_POSITION. */
	private int dragged = INVALID_POSITION;

	public DynamicGridView(Context context) {
		super(context);
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void startEditMode() {
		editMode = true;
	}

	public void stopEditMode() {
		editMode = false;
		dragged = INVALID_POSITION;
	}

	/** Drops the children now; the next layout makes them anew from the adapter. */
	@Override
	public void removeViews(int start, int count) {
		removeViewsInLayout(start, count);
		requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!editMode || !(getAdapter() instanceof BaseDynamicGridAdapter)) {
			return super.onTouchEvent(event);
		}
		int position = pointToPosition((int) event.getX(), (int) event.getY());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A press between items gives INVALID_POSITION, and then moves do nothing until the
			// finger lifts.
			dragged = position;
			setPressedChild(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragged != INVALID_POSITION && position != INVALID_POSITION && position != dragged) {
				// The old child is restored before the adapter swaps items, so the view left at
				// that place does not stay faded.
				setPressedChild(false);
				((BaseDynamicGridAdapter) getAdapter()).reorderItems(dragged, position);
				// The dragged item now sits at the target, so the next move reorders from there.
				dragged = position;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressedChild(false);
			dragged = INVALID_POSITION;
			return true;
		default:
			return true;
		}
	}

	/** Shows the dragged item lifted. */
	private void setPressedChild(boolean lifted) {
		// The child index counts from the first visible item, so position 12 with item 10 first on
		// screen is child 2; an item scrolled off screen has no child and is skipped.
		View child = dragged == INVALID_POSITION ? null : getChildAt(dragged - getFirstVisiblePosition());
		if (child != null) {
			child.setAlpha(lifted ? 0.6f : 1f);
		}
	}
}
