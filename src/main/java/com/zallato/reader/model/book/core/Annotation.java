package com.zallato.reader.model.book.core;

/**
 * An overlay on a page (an audio or video player, a link, a picture): its name, type, title and
 * properties, and the page it sits on.
 */
public class Annotation extends QPItem {
	public final String id;
	public final String annotationId;
	private final String type;
	private String title;
	public final PropertyList properties = new PropertyList();
	private OverlayItem page;

	public Annotation(String name, String type) {
		// Both ids are the name, which is also the key the overlay is found by in a list.
		this.id = name;
		this.annotationId = name;
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void attachTo(OverlayItem page) {
		this.page = page;
	}

	/**
	 * Another name for attachTo.
	 */
	public void bind(OverlayItem page) {
		attachTo(page);
	}

	public OverlayItem getPage() {
		return page;
	}

	/** The string value of a property, or null. */
	public String getProperty(String name) {
		ImageResource property = properties.get(name);
		return property == null ? null : property.value.getValue();
	}

	public float getX() {
		return number("x");
	}

	public float getY() {
		return number("y");
	}

	public float getWidth() {
		return number("width");
	}

	public float getHeight() {
		return number("height");
	}

	private float number(String name) {
		String value = getProperty(name);
		// An absent property counts as 0, and surrounding spaces are dropped: " 12.5 " gives 12.5.
		// A value that is not a number throws NumberFormatException.
		return value == null ? 0 : Float.parseFloat(value.trim());
	}

	@Override
	String key() {
		return id;
	}
}
