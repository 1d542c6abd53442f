package com.zallato.reader.model.book.core;

/**
 * An outline node as the content file lists it, with its number and its parent's number (0 for a
 * top-level node).
 */
public class OutlineItem extends QPItem {
	private final OutlineNode node;
	private int number;
	private int parent;

	public OutlineItem(OutlineNode node) {
		this.node = node;
	}

	public static OutlineItem create(OutlineNode node) {
		return new OutlineItem(node);
	}

	public OutlineNode getNode() {
		return node;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setParent(int parent) {
		this.parent = parent;
	}

	public int getId() {
		return number;
	}

	public int getParentId() {
		return parent;
	}

	@Override
	String key() {
		// The key is the number as text, so node 3 is found by "3".
		return String.valueOf(number);
	}

	@Override
	int order() {
		return number;
	}
}
