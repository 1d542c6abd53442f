/*
 * Builds a dictionary StringItem from a dict element and appends each finished property child to
 * it in document order; other children are ignored.
 */
package com.zallato.reader.model.book.core;

class QPParserDict extends QPParserBase {

    public QPParserDict() {
        super(QPState.QPStateDict);
    }

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);

        if (parser.getState() == QPState.QPStateProperty) {
            ((StringItem) getResult()).dictionary.add((QPItem) parser.getResult());
        }
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            setItem(StringItem.create(QPItemType.QPItemDictionary));
        } else if (name.equals(QPStates.tagName(QPState.QPStateProperty))) {
            // Only property tags get a child parser here; any other nested tag is passed over.
            states.create(QPState.QPStateProperty, name).startElement(name);
        }
    }
}
