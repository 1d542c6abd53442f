/*
 * Parses a property element into an ImageResource in two phases: the opening tag records the name,
 * nested children store either a content reference or a value item, and endElement builds the
 * final result from these. setItem is called only in endElement, so the finished result exists
 * only after the closing tag.
 */
package com.zallato.reader.model.book.core;

class QPParserProperty extends QPParserBase {

    private String name;
    /**
     * Holds the value child's item, kept apart from the base result, which is set only at the end.
     */
    private StringItem item;
    /**
     * When set, takes precedence over item in deciding the resource type.
     */
    private PageContent reference;

    public QPParserProperty() {
        super(QPState.QPStateProperty);
    }

    StringItem getItem() {
        return item;
    }

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);

        if (parser.getState() == QPState.QPStateContentRef) {
            setReference((PageContent) parser.getResult());
        } else if (parser.getState() == QPState.QPStateString
                || parser.getState() == QPState.QPStateArray
                || parser.getState() == QPState.QPStateDict) {
            // With several value children, the last one to finish wins.
            setValueItem((StringItem) parser.getResult());
        }
    }

    void setReference(PageContent reference) {
        this.reference = reference;
    }

    void setValueItem(StringItem item) {
        this.item = item;
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            setName(QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeName)));
        } else if (name.equals(QPStates.tagName(QPState.QPStateContentRef))) {
            QPStates.get().create(QPState.QPStateContentRef, name).startElement(name);
        } else if (name.equals(QPStates.tagName(QPState.QPStateString))) {
            QPStates.get().create(QPState.QPStateString, name).startElement(name);
        } else if (name.equals(QPStates.tagName(QPState.QPStateArray))) {
            QPStates.get().create(QPState.QPStateArray, name).startElement(name);
        } else if (name.equals(QPStates.tagName(QPState.QPStateDict))) {
            QPStates.get().create(QPState.QPStateDict, name).startElement(name);
        }
    }

    String getName() {
        return name;
    }

    @Override
    protected void endElement(String name) {
        // The initial string type is always overwritten by one of the two branches below.
        QPItemType type = QPItemType.QPItemString;

        if (getReference() != null) {
            type = QPItemType.QPItemReference;
        } else {
            // Requires a reference or a value child; with neither, getItem() returns null here.
            type = getItem().getType();
        }

        setItem(ImageResource.create(getName(), type));

        switch (type) {
            // Array and dictionary values copy their entries one by one into the new resource's
            // value rather than reusing the child item.
            case QPItemArray:
                for (final Object item: getItem().array().items) {
                    ((ImageResource) getResult()).value.array().add((QPItem) item);
                }
                break;
            // The reference is stored on the resource value, and that value is registered in the
            // base children list.
            case QPItemReference:
                ((ImageResource) getResult()).value.setReference(getReference());
                super.getChildren().add(((ImageResource) getResult()).value.asItem());
                break;
            case QPItemDictionary:
                for (final Object item: getItem().dictionary.items) {
                    ((ImageResource) getResult()).value.dictionary.add((QPItem) item);
                }
                break;
            // String values copy only the text; any other item type copies nothing.
            case QPItemString:
                ((ImageResource) getResult()).value.setValue(getItem().getValue());
                break;
        }
    }

    PageContent getReference() {
        return reference;
    }

    void setName(String name) {
        this.name = name;
    }
}
