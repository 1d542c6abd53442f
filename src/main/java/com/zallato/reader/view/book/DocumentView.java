package com.zallato.reader.view.book;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.zallato.reader.support.ReaderSession;

/**
 * The reader's pages: tells the host each page turned to (before and after), each page view made
 * and let go, and the page about to be laid out again when the screen turns; numbers count from 1.
 */
class DocumentView extends ReaderView {
	private final QPPDFReaderActivity reader;

	DocumentView(QPPDFReaderActivity reader, Context context, int gap) {
		super(context, gap);
		this.reader = reader;
	}

	private static QPPDFReaderListener listener() {
		return ReaderSession.getInstance().listener;
	}

	@Override
	protected void onPageWillShow(int index) {
		if (listener() != null) {
			// The view counts pages from 0 and the host counts from 1, so view index 0 is page 1.
			listener().willTurnPage(index + 1);
		}
	}

	@Override
	protected void onPageShown(int index) {
		if (listener() != null) {
			listener().didTurnPage(index + 1);
		}
	}

	@Override
	protected void onPageLoaded(int index, View page) {
		// Only group views reach the host, because the listener takes a ViewGroup.
		if (listener() != null && page instanceof ViewGroup) {
			listener().didLoadPage((ViewGroup) page, index + 1);
		}
	}

	@Override
	protected void onPageReleased(int index, View page) {
		// The page view lets go of its own state before the host is told.
		if (page instanceof PageView) {
			((PageView) page).release();
		}
		if (listener() != null) {
			listener().releasePage(index + 1);
		}
	}

	@Override
	public void applyConfiguration(Configuration configuration) {
		// The host is told about the current page before it is laid out again for the new
		// configuration.
		if (listener() != null && getCurrentView() instanceof ViewGroup) {
			listener().willAnimateRotatePageView(reader.currentPageNumber(), (ViewGroup) getCurrentView());
		}
		super.applyConfiguration(configuration);
	}

	@Override
	public void release() {
		// The adapter is let go before the view itself.
		if (getAdapter() instanceof PageAdapter) {
			((PageAdapter) getAdapter()).release();
		}
		super.release();
	}
}
