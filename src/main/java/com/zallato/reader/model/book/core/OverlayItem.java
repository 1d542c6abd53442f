package com.zallato.reader.model.book.core;

/**
 * A page of a book: how it is drawn, its number (counted from 1), its content (title, resource
 * file and options), its properties and its overlays.
 */
public class OverlayItem extends QPItem {
	private final QPPageType type;
	private int pageNumber;
	private final PageContent content = PageContent.create(QPReferenceType.QPReferenceResource);
	/**
	 * The list attaches each overlay added to it to this page.
	 */
	private final AnnotationList annotations = new AnnotationList(this);
	private PropertyList properties;

	public OverlayItem(QPPageType type) {
		this.type = type;
	}

	public QPPageType getType() {
		return type;
	}

	public void setTitle(String title) {
		content.title.setValue(title);
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
		// Keeps the content reference's page equal to this page's number; both fields can only
		// change here.
		content.target.page = pageNumber;
	}

	public PageContent getContent() {
		return content;
	}

	public void setProperties(PropertyList properties) {
		this.properties = properties;
	}

	public AnnotationList getWidgets() {
		return annotations;
	}

	public AnnotationList getAnnotations() {
		return annotations;
	}

	@Override
	String key() {
		// Key and order are both the page number, so page 5 is found by "5" and sorts fifth.
		return String.valueOf(pageNumber);
	}

	@Override
	int order() {
		return pageNumber;
	}
}
