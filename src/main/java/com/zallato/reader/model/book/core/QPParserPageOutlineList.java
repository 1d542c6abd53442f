/*
 * Collects page outline elements into an OutlineList, appending each finished child in document
 * order; child parsers are created through QPStates.get().
 */
package com.zallato.reader.model.book.core;

class QPParserPageOutlineList extends QPParserBase {

    public QPParserPageOutlineList() {
        super(QPState.QPStatePageOutlineList);
    }

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);

        if (parser.getState() == QPState.QPStatePageOutline) {
            ((OutlineList) getResult()).add((QPItem) parser.getResult());
        }
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            setItem(OutlineList.create(this));
        } else if (name.equals(QPStates.tagName(QPState.QPStatePageOutline))) {
            QPStates.get().create(QPState.QPStatePageOutline, name).startElement(name);
        }
    }
}
