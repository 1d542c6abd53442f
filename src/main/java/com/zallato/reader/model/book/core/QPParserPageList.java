/*
 * Collects page elements into a PageList built with this parser, appending each finished page
 * child in document order; other nested tags are ignored.
 */
package com.zallato.reader.model.book.core;

class QPParserPageList extends QPParserBase {

    public QPParserPageList() {
        super(QPState.QPStatePageList);
    }

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);
        if (parser.getState() == QPState.QPStatePage) {
            ((PageList) getResult()).add((QPItem) parser.getResult());
        }
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            setItem(new PageList(this));
        } else if (name.equals(QPStates.tagName(QPState.QPStatePage))) {
            states.create(QPState.QPStatePage, name).startElement(name);
        }
    }
}
