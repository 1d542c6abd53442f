package com.zallato.reader.model.book.core;

import java.util.List;

/**
 * The parser of one element of a content file. The parse calls startElement with the tag of each
 * element opened inside it (its own first), text with the element's text, endElement when it
 * closes and handleChild with each child element's parser once that child is closed. A parser
 * overrides either startElement or handleText, endElement or onStartTag, handleChild or
 * onChildParsed: the two names of each pair lead to one another.
 */
abstract class QPParserBase {
	final QPStates states;
	final QPStates parserFactory;
	private final QPState state;
	private String tag;
	/**
	 * The XML depth at which the element opened; only the end tag at this same depth closes the
	 * parser.
	 */
	int depth;
	private Object item;
	private boolean opening;

	QPParserBase(QPState state) {
		this.state = state;
		// Parsers must be made during QPStates.read, because get() is null outside it.
		this.states = QPStates.get();
		this.parserFactory = states;
	}

	final void open(String tag, int depth) {
		this.tag = tag;
		this.depth = depth;
	}

	QPState getState() {
		return state;
	}

	String getElementName() {
		return tag;
	}

	String getTagName() {
		return tag;
	}

	/** The model item this element made. */
	Object getResult() {
		return item;
	}

	Object getItem() {
		return item;
	}

	void setItem(Object item) {
		this.item = item;
	}

	void handleChild(QPParserBase parser) {
		onChildParsed(parser);
	}

	void onChildParsed(QPParserBase parser) {
	}

	protected void startElement(String name) {
		handleText(name);
	}

	protected void handleText(String name) {
		// The flag stops startElement and handleText from calling each other without end when a
		// parser overrides neither; a start tag then does nothing.
		if (!opening) {
			opening = true;
			try {
				startElement(name);
			} finally {
				opening = false;
			}
		}
	}

	protected void endElement(String name) {
		onStartTag(name);
	}

	protected void onStartTag(String name) {
	}

	/** The text of the element: the value of a string or of an option. */
	void text(String text) {
		if (item instanceof StringItem && ((StringItem) item).getType() == QPItemType.QPItemString) {
			StringItem value = (StringItem) item;
			// Text may arrive in several pieces, which are joined. Only string values and options
			// take text; other items ignore it.
			value.setValue(value.getValue() == null ? text : value.getValue() + text);
		} else if (item instanceof PageAttribute) {
			PageAttribute option = (PageAttribute) item;
			option.setValue(option.getValue() == null ? text : option.getValue() + text);
		}
	}

	/** The page contents of the whole book, resolved once the book is read. */
	List getChildren() {
		// One list shared by every parser of the same read.
		return states.contents();
	}

	List getPageContents() {
		return states.contents();
	}
}
