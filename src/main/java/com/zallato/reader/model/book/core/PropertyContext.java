package com.zallato.reader.model.book.core;

/**
 * What a property list belongs to; the parser makes its lists without one.
 */
public interface PropertyContext {
}
