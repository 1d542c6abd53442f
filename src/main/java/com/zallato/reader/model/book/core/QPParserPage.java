/*
 * Builds a PageItem from a page element: the opening tag creates an OverlayItem typed by the type
 * attribute and wraps it, then a nested content reference supplies the resource name, resource
 * type and options for the page content, and a nested property list becomes the overlay's
 * properties.
 */
package com.zallato.reader.model.book.core;

import java.util.ArrayList;

class QPParserPage extends QPParserBase {

    static String pdfType = "pdf";
    static String imageType = "image";
    static String htmlType = "html";

    public QPParserPage() {
        super(QPState.QPStatePage);
    }

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);

        if (parser.getState() == QPState.QPStateContentRef) {
            final PageContent content = (PageContent) parser.getResult();
            ((PageItem) getResult()).getOverlayItem().getContent().target.setResourceName(content.target.getResourceName());
            ((PageItem) getResult()).getOverlayItem().getContent().target.setResourceType(content.target.getResourceType());

            if (!content.attributes.isEmpty()) {
                for (final QPItem option: (ArrayList<QPItem>) content.attributes.items) {
                    ((PageItem) getResult()).getOverlayItem().getContent().attributes.add((PageAttribute) option);
                }
            }

        } else if (parser.getState() == QPState.QPStatePropertyList) {
            ((PageItem) getResult()).getOverlayItem().setProperties((PropertyList) ((QPParserPropertyList) parser).getResult());
        }
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            final String type = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeType));
            final String title = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeTitle));
            final String number = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeNumber));

            final OverlayItem overlay = new OverlayItem(toPageType(type));
            overlay.setTitle(title);

            setItem(new PageItem(overlay));
            ((PageItem) getResult()).getOverlayItem().setPageNumber(Integer.parseInt(number));
            // Registers the overlay's content in the base children list as soon as the page opens,
            // before any reference child fills it.
            super.getChildren().add(((PageItem) getResult()).getOverlayItem().getContent());
        } else if (name.equals(QPStates.tagName(QPState.QPStateContentRef))) {
            states.create(QPState.QPStateContentRef, name).startElement(name);
        } else if (name.equals(QPStates.tagName(QPState.QPStatePropertyList))) {
            states.create(QPState.QPStatePropertyList, name).startElement(name);
        }
    }

    /**
     * Case-insensitive match: "IMAGE" gives an image page, and anything unrecognised falls back to
     * PDF; a missing type attribute makes toLowerCase throw.
     */
    QPPageType toPageType(final String name) {
        QPPageType type = QPPageType.QPPagePDF;

        final String lower = name.toLowerCase();
        if (lower.equals(pdfType)) {
            type = QPPageType.QPPagePDF;
        } else if (lower.equals(imageType)) {
            type = QPPageType.QPPageIMG;
        } else if (lower.equals(htmlType)) {
            type = QPPageType.QPPageHTML;
        }
        return type;
    }


}
