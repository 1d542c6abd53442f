/*
 * Parses the top-level book element. Text that matches one of five child list tags starts a child
 * parser from the factory, and onChildParsed stores each finished child's item in the matching
 * field. onStartTag then builds a BookDocument from the shared bookSource and fills it in a fixed
 * order. Pages go first, because overlay links are looked up among those pages. Overlays, image
 * resources and the two outline trees follow, and the page contents come last, just before
 * finishLoading.
 */
package com.zallato.reader.model.book.core;

import java.util.ArrayList;

class QPParserQuickPage extends QPParserBase {
	/**
	 * Each list field stays null until the child parser for that tag reports back, and every add
	 * method skips a null list.
	 */
	OverlayList overlayList;
	PageList pageList;
	OutlineList pageOutlineList;
	OutlineList overlayOutlineList;
	PropertyList propertyList;

	public QPParserQuickPage() {
		super(QPState.QPStateQuickPage);
	}

	@Override
	public void handleText(String currentText) {
		// The parser's own tag needs no child parser, so it is ignored; text that matches none of
		// the five tags is dropped as well.
		if (currentText.equals(getTagName()))
			return;
		// The new child parser gets the same text, so it handles its own opening tag right away.
		if (currentText.equals(QPStates.tagNameOf(QPState.QPStatePageList)))
			parserFactory.createParser(QPState.QPStatePageList, currentText).handleText(currentText);
		else if (currentText.equals(QPStates.tagNameOf(QPState.QPStateOverlayList)))
			parserFactory.createParser(QPState.QPStateOverlayList, currentText).handleText(currentText);
		else if (currentText.equals(QPStates.tagNameOf(QPState.QPStatePageOutlineList)))
			parserFactory.createParser(QPState.QPStatePageOutlineList, currentText).handleText(currentText);
		else if (currentText.equals(QPStates
				.tagNameOf(QPState.QPStateOverlayOutlineList)))
			parserFactory.createParser(QPState.QPStateOverlayOutlineList, currentText).handleText(
					currentText);
		else if (currentText.equals(QPStates.tagNameOf(QPState.QPStatePropertyList)))
			parserFactory.createParser(QPState.QPStatePropertyList, currentText).handleText(currentText);
	}

	@Override
	void onChildParsed(QPParserBase parser) {
		// The parent handling runs first. The state then picks which field takes the child's item,
		// and a state outside the five changes no field.
		super.onChildParsed(parser);
		if (parser.getState() == QPState.QPStatePageList)
			pageList = (PageList) ((QPParserPageList) parser)
					.getItem();
		else if (parser.getState() == QPState.QPStateOverlayList)
			overlayList = (OverlayList) ((QPParserOverlayList) parser)
					.getItem();
		else if (parser.getState() == QPState.QPStatePageOutlineList)
			pageOutlineList = (OutlineList) ((QPParserPageOutlineList) parser)
					.getItem();
		else if (parser.getState() == QPState.QPStateOverlayOutlineList)
			overlayOutlineList = (OutlineList) ((QPParserOverlayOutlineList) parser)
					.getItem();
		else if (parser.getState() == QPState.QPStatePropertyList)
			propertyList = (PropertyList) ((QPParserPropertyList) parser)
					.getItem();
	}

	/**
	 * Each link is added to the widgets of the page whose key equals its overlay key, so
	 * addPageItems must already have filled the pages. Afterwards each page is treated as an
	 * overlay and its widgets are sorted once, not after every add.
	 */
	void addOverlays() {

		if (overlayList != null) {
			/*
			 * Add all the overlay links to the widget for corresponding page
			 */
			for (QPItem item : (ArrayList<QPItem>) overlayList.items) {
				OverlayLink link = (OverlayLink) item;
				OverlayItem overlay = (OverlayItem) ((BookDocument) getItem())
						.getPages().getByKey(link.getOverlayKey());
				overlay.getWidgets().add(link.getWidget());
			}
			/*
			 * Enumerate and flush through overlays, sorting widgets
			 */
			for (QPItem item : (ArrayList<QPItem>) ((BookDocument) getItem()).getPages().items) {
				OverlayItem overlay = (OverlayItem) item;
				overlay.getWidgets().sort();
			}
		}
	}

	void addPageItems() {
		if (pageList != null) {
			// The list is sorted before copying, so pages enter the document in the list's sort
			// order.
			pageList.sort();
			for (QPItem pqItem : (ArrayList<QPItem>) pageList.items) {
				PageItem pageItem = (PageItem) pqItem;
				(((BookDocument) getItem()).getPages())
						.add((QPItem) pageItem.getPage());
			}
		}
	}

	@Override
	public void onStartTag(String tag) {

		// A new document is made on each call, and every add step below writes into it, so it must
		// exist before them.
		setItem(new BookDocument(QPStates.getInstance().bookSource));

		addPageItems();
		addOverlays();
		addProperties();
		addPageOutlines();
		addOverlayOutlines();

		/*
		 * Flush all the widgets
		 */
		flushWidgets();

		// The base handling runs only after the document has been filled.
		super.onStartTag(tag);
	}

	void addProperties() {
		if (propertyList != null) {
			for (QPItem item : (ArrayList<QPItem>) propertyList.items) {
				// Every property item is taken as an image resource and appended to the document's
				// resources.
				ImageResource imageRes = (ImageResource) item;
				((BookDocument) getItem()).resources.add(imageRes);
			}
		}
	}

	void addPageOutlines() {
		if (pageOutlineList != null) {
			// Sorting first sets the order in which siblings are appended to each node's children.
			pageOutlineList.sort();
			for (QPItem item : (ArrayList<QPItem>) pageOutlineList.items) {
				OutlineItem link = (OutlineItem) item;
				// A parent id of 0 marks a top-level entry, which is attached straight to the
				// document's page outline.
				if (link.getParentId() == 0)
					(((BookDocument) getItem()).getPageOutline().children)
							.add((QPItem) (link.getNode()));
				else {
					/*
					 * Find the parent entry by its id and attach this one to it
					 */
					for (int index = 0; index < pageOutlineList.size(); index++) {
						OutlineItem parent = (OutlineItem) pageOutlineList
								.getAt(index);
						if (parent.getId() == link.getParentId()) {
							parent.getNode().children
									.add((QPItem) (link.getNode()));
							break;
						}
					}
				}
			}
		}
	}

	void addOverlayOutlines() {
		if (overlayOutlineList != null) {
			overlayOutlineList.sort();
			for (QPItem item : (ArrayList<QPItem>) overlayOutlineList.items) {
				OutlineItem link = (OutlineItem) item;
				if (link.getParentId() == 0)
					(((BookDocument) getItem()).getOverlayOutline().children)
							.add((QPItem) (link.getNode()));
				else {
					// Here the parent is found by key, with the parent id turned into text: parent
					// id 12 gives key "12".
					OutlineItem parentLink = (OutlineItem) overlayOutlineList
							.getByKey(link.getParentId() + "");
					parentLink.getNode().children.add(
							(QPItem) (link.getNode()));
				}
			}
		}
	}

	void flushWidgets() {
		// Every collected page content is appended before finishLoading, which is the last step in
		// building the document.
		for (PageContent content : (ArrayList<PageContent>) getPageContents()) {
			((BookDocument) getItem()).contents.add(content);
		}
		(((BookDocument) getItem())).finishLoading();
	}
}
