/*
 * Collects overlay outline elements into an OutlineList, appending each finished outline child in
 * document order; child parsers are created through QPStates.get() rather than the states field.
 */
package com.zallato.reader.model.book.core;

class QPParserOverlayOutlineList extends QPParserBase {

    public QPParserOverlayOutlineList() {
        super(QPState.QPStateOverlayOutlineList);
    }

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);

        if (parser.getState() == QPState.QPStateOverlayOutline) {
            ((OutlineList) getResult()).add((QPItem) parser.getResult());
        }
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            setItem(OutlineList.create(this));
        } else if (name.equals(QPStates.tagName(QPState.QPStateOverlayOutline))) {
            QPStates.get().create(QPState.QPStateOverlayOutline, name).startElement(name);
        }
    }
}
