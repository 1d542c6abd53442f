package com.zallato.reader.model.book.core;

/**
 * How a page is drawn: from a page of a PDF file, from an image file, or from an HTML file.
 */
public enum QPPageType {
	QPPagePDF, QPPageIMG, QPPageHTML
}
