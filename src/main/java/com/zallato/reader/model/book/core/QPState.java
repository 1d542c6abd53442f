package com.zallato.reader.model.book.core;

/**
 * The states of the book parser, one per element of the content file, each with its tag name.
 */
enum QPState {
	QPStateArray("array"),
	QPStateContentRef("contentref"),
	QPStateString("string"),
	QPStateDict("dict"),
	QPStateOption("option"),
	QPStateProperty("property"),
	QPStateOverlay("overlay"),
	QPStatePropertyList("propertylist"),
	QPStateOverlayList("overlaylist"),
	QPStateOverlayOutline("overlayoutline"),
	QPStateOverlayOutlineList("overlayoutlinelist"),
	QPStatePage("page"),
	QPStatePageList("pagelist"),
	QPStatePageOutline("pageoutline"),
	QPStatePageOutlineList("pageoutlinelist"),
	QPStateQuickPage("quickpage");

	/**
	 * Tag names must match the content file exactly; read() requires the root to be "quickpage".
	 */
	final String tag;

	QPState(String tag) {
		this.tag = tag;
	}
}
