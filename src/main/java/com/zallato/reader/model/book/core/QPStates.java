package com.zallato.reader.model.book.core;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The state of one parse of a content file: the XML parser, the stack of element parsers (the
 * innermost on top) and the page contents the element parsers collect for the whole book. The
 * parse in progress is reached through get().
 */
final class QPStates {
	/**
	 * Only one read may run at a time, because a second would replace the instance the first one's
	 * parsers reach.
	 */
	private static QPStates instance;

	XmlPullParser parser;
	Object bookSource;
	private final ArrayList<QPParserBase> stack = new ArrayList<QPParserBase>();
	private final ArrayList<PageContent> contents = new ArrayList<PageContent>();

	private QPStates(XmlPullParser parser, Object bookSource) {
		this.parser = parser;
		this.bookSource = bookSource;
	}

	static QPStates get() {
		return instance;
	}

	static QPStates getInstance() {
		return instance;
	}

	static String tagName(QPState state) {
		return state.tag;
	}

	static String tagNameOf(QPState state) {
		return state.tag;
	}

	static String attributeName(QPAttribute attribute) {
		return attribute.xmlName;
	}

	/**
	 * Makes the parser of a state for the element just opened and puts it on top of the stack.
	 */
	QPParserBase create(QPState state, String tag) {
		QPParserBase element;
		switch (state) {
			case QPStateArray: element = new QPParserArray(); break;
			case QPStateContentRef: element = new QPParserContentRef(); break;
			case QPStateString: element = new QPParserString(); break;
			case QPStateDict: element = new QPParserDict(); break;
			case QPStateOption: element = new QPParserOption(); break;
			case QPStateProperty: element = new QPParserProperty(); break;
			case QPStateOverlay: element = new QPParserOverlay(); break;
			case QPStatePropertyList: element = new QPParserPropertyList(); break;
			case QPStateOverlayList: element = new QPParserOverlayList(); break;
			case QPStateOverlayOutline: element = new QPParserOverlayOutline(); break;
			case QPStateOverlayOutlineList: element = new QPParserOverlayOutlineList(); break;
			case QPStatePage: element = new QPParserPage(); break;
			case QPStatePageList: element = new QPParserPageList(); break;
			case QPStatePageOutline: element = new QPParserPageOutline(); break;
			case QPStatePageOutlineList: element = new QPParserPageOutlineList(); break;
			// Any other state, QPStateQuickPage included, gets the book parser.
			default: element = new QPParserQuickPage(); break;
		}
		// Every end tag is compared against this depth to decide whether it closes the parser.
		element.open(tag, parser.getDepth());
		stack.add(element);
		return element;
	}

	QPParserBase createParser(QPState state, String tag) {
		return create(state, tag);
	}

	ArrayList<PageContent> contents() {
		return contents;
	}

	/**
	 * Reads a content file: each start tag goes to the innermost element parser, which opens a
	 * child parser for the tags it knows; text goes to the innermost parser; the end of an element
	 * closes its parser and hands it to the one below. The root element must be the book's.
	 */
	static BookDocument read(InputStream in) throws IOException {
		try {
			XmlPullParser xml = Xml.newPullParser();
			xml.setInput(in, null);
			QPStates states = new QPStates(xml, in);
			// Set before any element parser is made, because their constructors read it.
			instance = states;
			QPParserBase root = null;
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG) {
					if (states.stack.isEmpty()) {
						// Only one root is allowed and it must be <quickpage>; a second top-level
						// element after the first has closed is refused.
						if (root != null || !xml.getName().equals(tagName(QPState.QPStateQuickPage))) {
							throw new IOException("not a book: <" + xml.getName() + ">");
						}
						states.create(QPState.QPStateQuickPage, xml.getName());
					}
					// The innermost parser sees every start tag, its own included. A tag it does
					// not know opens no parser, so that tag's text still goes to it.
					states.top().startElement(xml.getName());
				} else if (event == XmlPullParser.TEXT) {
					// Text that comes before the root opens has no parser to go to.
					if (!states.stack.isEmpty()) {
						states.top().text(xml.getText());
					}
				} else if (event == XmlPullParser.END_TAG) {
					QPParserBase top = states.top();
					// End tags of nested elements that opened no parser are skipped, because their
					// depth differs.
					if (top.depth == xml.getDepth()) {
						top.endElement(xml.getName());
						states.stack.remove(states.stack.size() - 1);
						if (states.stack.isEmpty()) {
							// The root parser is kept after the stack empties so its result can be
							// checked at the end.
							root = top;
						} else {
							states.top().handleChild(top);
						}
					}
				}
			}
			// An empty file, or a root whose parser made no book, is refused.
			if (root == null || !(root.getResult() instanceof BookDocument)) {
				throw new IOException("no book in the content file");
			}
			return (BookDocument) root.getResult();
		} catch (XmlPullParserException e) {
			throw new IOException("malformed content file: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			// A missing or malformed attribute or an element out of place breaks an element parser.
			throw new IOException("malformed content file: " + e, e);
		} finally {
			// Cleared on failure too, so that no later parser reaches a finished parse.
			instance = null;
		}
	}

	private QPParserBase top() {
		return stack.get(stack.size() - 1);
	}
}
