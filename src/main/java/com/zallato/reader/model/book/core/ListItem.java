package com.zallato.reader.model.book.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list of model items, found by position or by key and sorted by each item's order.
 */
public class ListItem extends QPItem {
	public ArrayList items = new ArrayList();

	public void add(QPItem item) {
		items.add(item);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int size() {
		return items.size();
	}

	public QPItem get(int index) {
		return (QPItem) items.get(index);
	}

	public QPItem getAt(int index) {
		return get(index);
	}

	/** The first item whose key is the one given, or null. */
	public QPItem getByKey(String key) {
		for (Object item : items) {
			// A null key finds nothing, and an item whose key() is null never matches.
			if (key != null && key.equals(((QPItem) item).key())) {
				return (QPItem) item;
			}
		}
		return null;
	}

	/** Sorts by order; items of the same order keep their places. */
	public void sort() {
		// Collections.sort is stable, so items of equal order keep their places; items that do not
		// override order() count as 0. Every item must be a QPItem.
		Collections.sort((ArrayList<QPItem>) items, new Comparator<QPItem>() {
			@Override
			public int compare(QPItem a, QPItem b) {
				return Integer.compare(a.order(), b.order());
			}
		});
	}
}
