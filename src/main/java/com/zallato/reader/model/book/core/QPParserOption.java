/*
 * Turns an option element into a PageAttribute named by its name attribute, starting with an empty
 * value; nested tags are not handled.
 */
package com.zallato.reader.model.book.core;

class QPParserOption extends QPParserBase {

    public QPParserOption() {
        super(QPState.QPStateOption);
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            final String title = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeName));
            setItem(new PageAttribute(title));
            ((PageAttribute) getResult()).setValue("");
        }
    }
}
