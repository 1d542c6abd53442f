package com.zallato.reader.model.book.core;

/**
 * Where a content reference points: a page number, with an overlay name for an overlay, or a
 * resource's name and type for a file of the book.
 */
public class PageTarget {
	/**
	 * Counted from 1, as OverlayItem.setPageNumber sets it, and 0 until set. The names and the
	 * type are null until set.
	 */
	public int page;
	private String overlayName;
	private String resourceName;
	private String resourceType;

	public String getOverlayName() {
		return overlayName;
	}

	public void setOverlayName(String overlayName) {
		this.overlayName = overlayName;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}
}
