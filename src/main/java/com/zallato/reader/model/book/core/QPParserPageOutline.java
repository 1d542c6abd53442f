/*
 * Builds a content outline entry from a page outline element: the opening tag creates a
 * ContentOutlineNode and wraps it in an OutlineItem, a nested content reference copies its page
 * and options into the node's content, and a nested property list appends its entries to the
 * node's properties.
 */
package com.zallato.reader.model.book.core;

import java.util.ArrayList;

class QPParserPageOutline extends QPParserBase {

    public QPParserPageOutline() {
        super(QPState.QPStatePageOutline);
    }
    

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);

        if (parser.getState() == QPState.QPStateContentRef) {
            final PageContent content = (PageContent) parser.getResult();
            final ContentOutlineNode node = (ContentOutlineNode) ((OutlineItem) getResult()).getNode();

            // Only the page number is copied; unlike the overlay outline, leaf status is not
            // checked and no overlay name is carried over.
            node.getContent().target.page = content.target.page;

            for (final QPItem option: (ArrayList<QPItem>) content.attributes.items) {
                node.getContent().attributes.add((PageAttribute) option);
            }
        } else if (parser.getState() == QPState.QPStatePropertyList) {
            final ListItem properties = (ListItem) ((QPParserPropertyList) parser).getResult();
            for (final QPItem item: (ArrayList<QPItem>) properties.items) {
                ((OutlineItem) getResult()).getNode().properties.add((ImageResource) item);
            }
        }
    }

    @Override
    protected void startElement(String name) {
        if (name.equals(getElementName())) {
            final String number = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeNumber));
            final String isLeaf = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeIsLeaf));
            final String title = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeTitle));
            final String parent = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeParent));
            final String description = QPStates.get().parser.getAttributeValue(null, QPStates.attributeName(QPAttribute.QPAttributeDesc));

            // The node class is the same whether or not it is a leaf; isLeaf is true only for
            // "true" in any case.
            final ContentOutlineNode node = new ContentOutlineNode(Boolean.parseBoolean(isLeaf));
            node.setTitle(title);
            node.setDescription(description);

            // Every node registers its content in the base children list, leaf or not.
            super.getChildren().add(node.getContent());

            setItem(new OutlineItem(node));
            ((OutlineItem) getResult()).setNumber(Integer.parseInt(number));
            if (parent != null) {
                ((OutlineItem) getResult()).setParent(Integer.parseInt(parent));
            }

        } else if (name.equals(QPStates.tagName(QPState.QPStateContentRef))) {
            states.create(QPState.QPStateContentRef, name).startElement(name);
        } else if (name.equals(QPStates.tagName(QPState.QPStatePropertyList))) {
            states.create(QPState.QPStatePropertyList, name).startElement(name);
        }
    }
}
