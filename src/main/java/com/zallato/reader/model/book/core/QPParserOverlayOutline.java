/*
 * Builds an overlay outline entry: the opening tag creates an OutlineNode from its attributes and
 * wraps it in an OutlineItem, and finished children then fill it in. A content reference copies
 * its page, overlay name and options into a leaf node's content, and a property list appends its
 * entries to the node's properties. Non-leaf nodes ignore content references.
 */
package com.zallato.reader.model.book.core;

import java.util.ArrayList;

class QPParserOverlayOutline extends QPParserBase {

    public QPParserOverlayOutline() {
        super(QPState.QPStateOverlayOutline);
    }

    @Override
    void handleChild(QPParserBase parser) {
        super.handleChild(parser);

        if (parser.getState() == QPState.QPStateContentRef) {
            // Only leaf nodes carry content to fill; the node is cast to IndexEntry, so
            // OutlineNode.create must return one for leaves.
            if (((OutlineItem) getResult()).getNode().leaf) {
                final PageContent content = (PageContent) parser.getResult();
                final OutlineNode node = (OutlineNode) ((OutlineItem) getResult()).getNode();

                ((IndexEntry) node).getContent().target.page = content.target.page;
                ((IndexEntry) node).getContent().target.setOverlayName(content.target.getOverlayName());

                for (final QPItem option: (ArrayList<QPItem>) content.attributes.items) {
                    ((IndexEntry) node).getContent().attributes.add((PageAttribute) option);
                }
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

            // Boolean.parseBoolean yields true only for "true" in any case, so a missing isLeaf
            // attribute makes a non-leaf node.
            final OutlineNode node = OutlineNode.create(Boolean.parseBoolean(isLeaf));
            node.setTitle(title);
            node.setDescription(description);

            if (node.leaf) {
                // Only leaves register their content in the base children list.
                super.getChildren().add(((IndexEntry) node).getContent());
            }

            setItem(OutlineItem.create(node));
            ((OutlineItem) getResult()).setNumber(Integer.parseInt(number));
            if (parent != null) {
                ((OutlineItem) getResult()).setParent(Integer.parseInt(parent));
            }
        } else if (name.equals(QPStates.tagName(QPState.QPStateContentRef))) {
            QPStates.get().create(QPState.QPStateContentRef, name).startElement(name);
        } else if (name.equals(QPStates.tagName(QPState.QPStatePropertyList))) {
            QPStates.get().create(QPState.QPStatePropertyList, name).startElement(name);
        }
    }
}
