/*
 * Collects overlay elements into an OverlayList, appending each finished overlay child in document
 * order; other nested tags are ignored.
 */
package com.zallato.reader.model.book.core;

class QPParserOverlayList extends QPParserBase {

    public QPParserOverlayList() {
        super(QPState.QPStateOverlayList);
    }

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);

        if (parser.getState() == QPState.QPStateOverlay) {
            ((OverlayList) getResult()).add((QPItem) parser.getResult());
        }
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            // The list receives this parser itself, as the page and outline list parsers also pass
            // themselves.
            setItem(new OverlayList(this));
        } else if (name.equals(QPStates.tagName(QPState.QPStateOverlay))) {
            states.create(QPState.QPStateOverlay, name).startElement(name);
        }
    }
}
