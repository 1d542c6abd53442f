/*
 * Builds an OverlayLink from an overlay element: the opening tag creates an Annotation from the
 * name, type and title attributes, and a nested property list, once finished, has each of its
 * entries appended to the overlay's properties.
 */
package com.zallato.reader.model.book.core;

import java.util.ArrayList;

class QPParserOverlay extends QPParserBase {

    public QPParserOverlay() {
        super(QPState.QPStateOverlay);
    }

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);

        if (parser.getState() == QPState.QPStatePropertyList) {
            final ListItem properties = (ListItem) ((QPParserPropertyList) parser).getResult();
            // Each entry is cast to ImageResource, which is the type QPParserProperty produces for
            // property children.
            for (final QPItem item: (ArrayList<QPItem>) properties.items) {
                ((OverlayLink) getResult()).getOverlay().properties.add((ImageResource) item);
            }
        }
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            final String overlayName = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeName));
            final String overlayType = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeType));
            final String overlayTitle = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeTitle));
            final String overlayPage = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributePage));

            final Annotation annotation = new Annotation(overlayName, overlayType);
            annotation.setTitle(overlayTitle);
            setItem(new OverlayLink(annotation));
            ((OverlayLink) getResult()).setPage(Integer.parseInt(overlayPage) - 1);

        } else if (name.equals(QPStates.tagName(QPState.QPStatePropertyList))) {
            states.create(QPState.QPStatePropertyList, name).startElement(name);
        }
    }
}
