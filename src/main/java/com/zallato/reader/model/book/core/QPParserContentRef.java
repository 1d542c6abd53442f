/*
 * Parses a content-reference element into a PageContent whose target layout depends on the type
 * attribute, and collects nested option elements as its attributes. Attributes are read from the
 * shared parser held by QPStates while it sits on this start tag, so they must be read before
 * parsing moves on.
 */
package com.zallato.reader.model.book.core;

class QPParserContentRef extends QPParserBase {

    static String separator = ":";
    static String pageKeyword = "page";
    static String overlayKeyword = "overlay";
    static String resourceKeyword = "resource";

    public QPParserContentRef() {
        super(QPState.QPStateContentRef);
    }

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);

        if (parser.getState() == QPState.QPStateOption) {
            ((PageContent) getResult()).attributes.add((PageAttribute) parser.getResult());
        }
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            // Both attributes must be present: a missing type makes parseReferenceType fail on
            // toLowerCase, and a missing target fails in parseInt or split, since every type takes
            // one of the three branches below.
            final String type = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeType));
            final String target = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeTarget));

            setItem(PageContent.create(parseReferenceType(type)));

            // Page references parse the whole target as an integer, e.g. "12" gives page 12; a
            // non-numeric target throws NumberFormatException.
            if (((PageContent) getResult()).referenceType == QPReferenceType.QPReferencePage) {
                ((PageContent) getResult()).target.page = Integer.parseInt(target);
            } else if (((PageContent) getResult()).referenceType == QPReferenceType.QPReferenceOverlay) {
                // Overlay targets have the form page:name, e.g. "3:intro" sets page 3 and overlay
                // name intro; a target without a colon yields one token and leaves the target
                // unset, and tokens after the second are ignored.
                final String[] tokens = target.split(separator);
                if (tokens.length != 1) {
                    ((PageContent) getResult()).target.page = Integer.parseInt(tokens[0]);
                    ((PageContent) getResult()).target.setOverlayName(tokens[1]);
                }
            } else if (((PageContent) getResult()).referenceType == QPReferenceType.QPReferenceResource) {
                // Resource targets have the form name:type, e.g. "cover:png" sets resource name
                // cover and resource type png, with the same single-token rule.
                final String[] tokens = target.split(separator);
                if (tokens.length != 1) {
                    ((PageContent) getResult()).target.setResourceName(tokens[0]);
                    ((PageContent) getResult()).target.setResourceType(tokens[1]);
                }
            }


        } else if (name.equals(QPStates.tagName(QPState.QPStateOption))) {
            states.create(QPState.QPStateOption, name).startElement(name);
        }
    }

    /**
     * Matches case-insensitively, so "Page" selects a page reference; any unrecognised keyword
     * falls back to a resource reference.
     */
    QPReferenceType parseReferenceType(final String name) {
        QPReferenceType type = QPReferenceType.QPReferenceResource;
        final String lower = name.toLowerCase();
        if (lower.equals(pageKeyword)) {
            type = QPReferenceType.QPReferencePage;
        } else if (lower.equals(overlayKeyword)) {
            type = QPReferenceType.QPReferenceOverlay;
        } else if (lower.equals(resourceKeyword)) {
            type = QPReferenceType.QPReferenceResource;
        }
        return type;
    }
}
