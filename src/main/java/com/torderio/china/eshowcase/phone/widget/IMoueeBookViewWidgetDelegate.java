/*
 * Operations for loading a book file, moving between pages, and reading its contents and page
 * counts.
 */
package com.torderio.china.eshowcase.phone.widget;

import com.hp.eos.android.delegate.Delegate;

import java.util.List;

public interface IMoueeBookViewWidgetDelegate extends Delegate {
	void loadBook(String fileName);

	void switchToPage(int pageNumber);

	List<Object> tableOfContent();

	int currentPageNumber();

	int totalPageNumber();
}
