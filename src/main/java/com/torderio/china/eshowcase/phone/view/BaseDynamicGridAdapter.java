package com.torderio.china.eshowcase.phone.view;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter of a DynamicGridView: a list of items the grid can reorder by dragging; subclasses
 * make the items' views.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {

	protected Context mContext;

	private final List<Object> items = new ArrayList<Object>();

	public BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
		this.mContext = context;
		// The items are copied into this adapter's own list, and columnCount is not kept.
		this.items.addAll(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when it moves.
		return position;
	}

	/** Drops the first item (the grid's leading tile). */
	public void removeFirtItem() {
		if (!items.isEmpty()) {
			items.remove(0);
			notifyDataSetChanged();
		}
	}

	/** Moves the item at {@code from} to {@code to}, shifting those between. */
	void reorderItems(int from, int to) {
		// remove shifts the later items first, so to is an index into the shortened list. Moving 0
		// to 2 in [a,b,c] gives [b,c,a].
		items.add(to, items.remove(from));
		notifyDataSetChanged();
	}
}
