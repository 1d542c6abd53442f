package com.zallato.reader.model.book.core;

/**
 * The pages of a loaded book in reading order, each found by its page number as key.
 */
public class PageList2 extends ListItem {
}
