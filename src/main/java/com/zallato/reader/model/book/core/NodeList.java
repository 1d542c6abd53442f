package com.zallato.reader.model.book.core;

/**
 * The child nodes of an outline node.
 */
public class NodeList extends ListItem {
}
