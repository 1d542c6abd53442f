/*
 * Builds an index record from an index entry, then finds the annotation matching its overlay id on
 * that page's overlay to copy a media URL and online flag.
 */
package com.zallato.reader.view.book.model;

import com.zallato.reader.common.ReaderContext;
import com.zallato.reader.model.book.core.Annotation;
import com.zallato.reader.model.book.core.AnnotationList;
import com.zallato.reader.model.book.core.IndexEntry;
import com.zallato.reader.model.book.core.OverlayItem;
import com.zallato.reader.view.book.overlay.MediaOverlayItem;

/**
 * 索引封装类
 */
public class QPIndexOutline {

	public String label;
	public int pageNumber;
	public String type;
	public String overlayId;

	public String resourceURL;
	public boolean isOnlineResource;

	public static QPIndexOutline parseIndexOutline(IndexEntry ie, String type) {

		QPIndexOutline qp = new QPIndexOutline();
		qp.label = ie.getLabel();
		qp.pageNumber = ie.getLocation().anchor.pageIndex;
		qp.type = type;
		qp.overlayId = ie.getLocation().anchor.getOverlayId();

		int pageIndex = ie.getLocation().anchor.pageIndex;
		// Overlays are indexed from zero while page indexes start at one, so page 3 reads overlay
		// 2.
		OverlayItem ol = (OverlayItem) ReaderContext.getInstance().bookModel.getOverlays()
				.get(pageIndex - 1);

		AnnotationList anotList = ol.getAnnotations();
		MediaOverlayItem mItem = null;
		// Scans every annotation without stopping, so if several share the overlay id the last
		// match wins; with none, URL and flag stay at defaults.
		for (int m = 0; m < anotList.size(); m++) {
			Annotation anotation = (Annotation) anotList.get(m);
			if (anotation.id.equals(ie.getLocation().anchor.getOverlayId())) {
				anotation.bind(ol);
				mItem = new MediaOverlayItem(anotation);
			}
		}
		if (mItem != null) {
			qp.resourceURL = mItem.url;
			qp.isOnlineResource = mItem.online;
		}
		return qp;
	}

}
