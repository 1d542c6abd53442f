package com.zallato.reader.model.book.core;

/**
 * A node of an outline: its title, description, properties, child nodes and the content it points
 * at.
 */
public class OutlineNode extends QPItem {
	public final boolean leaf;
	private String title;
	private String description;
	public final PropertyList properties = new PropertyList();
	/**
	 * attributes is the same list as properties.
	 */
	public final PropertyList attributes = properties;
	public final NodeList children = new NodeList();
	/**
	 * Every node has its own reference, made to point at a page.
	 */
	private final PageContent content = PageContent.create(QPReferenceType.QPReferencePage);

	OutlineNode(boolean leaf) {
		this.leaf = leaf;
	}

	/** An index entry for a leaf, a section otherwise. */
	public static OutlineNode create(boolean leaf) {
		// create never makes a ContentOutlineNode.
		return leaf ? new IndexEntry() : new IndexSection();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public PageContent getContent() {
		return content;
	}

	public Location getLocation() {
		// A new Location is built on each call from the reference's page and overlay name; the
		// overlay name is null unless it was set.
		return new Location(new Anchor(content.target.page, content.target.getOverlayName()));
	}

	/** Where in the book a node points. */
	public static class Location {
		public final Anchor anchor;

		Location(Anchor anchor) {
			this.anchor = anchor;
		}
	}

	/** A page number (counted from 1) and, for an overlay, its name. */
	public static class Anchor {
		public final int pageIndex;
		private final String overlayId;

		Anchor(int pageIndex, String overlayId) {
			this.pageIndex = pageIndex;
			this.overlayId = overlayId;
		}

		public String getOverlayId() {
			return overlayId;
		}
	}
}
