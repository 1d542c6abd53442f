/*
 * Builds an array item from an array element: the opening tag creates an empty array StringItem,
 * nested tags are delegated to newly created child parsers, and each finished child is folded into
 * the array in document order through handleChild. Only reference, string, array and dict children
 * are kept; any other child is ignored.
 */
package com.zallato.reader.model.book.core;

class QPParserArray extends QPParserBase {

    public QPParserArray() {
        super(QPState.QPStateArray);
    }

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);

        if (parser.getState() == QPState.QPStateContentRef) {
            // A content reference is not a StringItem itself, so it is wrapped in a reference item
            // before being appended, and the wrapper is also registered in the base children list.
            StringItem item = StringItem.create(QPItemType.QPItemReference);
            item.setReference((PageContent) parser.getResult());
            ((StringItem) getResult()).array().add(item);
            super.getChildren().add(item.asItem());
        } else if (parser.getState() == QPState.QPStateString
                || parser.getState() == QPState.QPStateArray
                || parser.getState() == QPState.QPStateDict) {
            ((StringItem) getResult()).array().add((QPItem) parser.getResult());
        }
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            setItem(StringItem.create(QPItemType.QPItemArray));
        } else if (name.equals(QPStates.tagName(QPState.QPStateContentRef))) {
            states.create(QPState.QPStateContentRef, name).startElement(name);
        } else if (name.equals(QPStates.tagName(QPState.QPStateString))) {
            states.create(QPState.QPStateString, name).startElement(name);
        } else if (name.equals(QPStates.tagName(QPState.QPStateArray))) {
            states.create(QPState.QPStateArray, name).startElement(name);
        } else if (name.equals(QPStates.tagName(QPState.QPStateDict))) {
            states.create(QPState.QPStateDict, name).startElement(name);
        }
    }
}
