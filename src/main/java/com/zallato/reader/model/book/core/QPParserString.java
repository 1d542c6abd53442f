/*
 * Parses a string element: when it sees its own tag name, it creates a string item whose value
 * starts empty.
 */
package com.zallato.reader.model.book.core;

class QPParserString extends QPParserBase {

	public QPParserString() {
		super(QPState.QPStateString);
	}

	@Override
	protected void handleText(String currentText) {
		if (currentText.equals(getTagName())) {
			setItem(StringItem.create(QPItemType.QPItemString));
			StringItem item = (StringItem) getItem();
			item.setValue("");
		}
	}
}
