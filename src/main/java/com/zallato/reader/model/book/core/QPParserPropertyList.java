/*
 * Collects property elements into a PropertyList created without a context, appending each
 * finished property's ImageResource in document order.
 */
package com.zallato.reader.model.book.core;

class QPParserPropertyList extends QPParserBase {

    public QPParserPropertyList() {
        super(QPState.QPStatePropertyList);
    }

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);

        if (parser.getState() == QPState.QPStateProperty) {
            ((PropertyList) getResult()).add((ImageResource) parser.getResult());
        }
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            // The cast on null selects the PropertyContext overload of create.
            setItem(PropertyList.create((PropertyContext) null));
        } else if (name.equals(QPStates.tagName(QPState.QPStateProperty))) {
            states.create(QPState.QPStateProperty, name).startElement(name);
        }
    }
}
