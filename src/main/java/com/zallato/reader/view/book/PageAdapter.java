/*
 * Builds the view of each book page when asked, sized to the reader frame, and places an audio or
 * video control bar over it for each annotation of those types. PDF cores are kept in a map by
 * full path, so pages of the same PDF file share one opened core until release closes them all.
 */
package com.zallato.reader.view.book;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.zallato.reader.common.ReaderEnvironment;
import com.zallato.reader.model.book.core.Annotation;
import com.zallato.reader.model.book.core.AnnotationList;
import com.zallato.reader.model.book.core.OverlayItem;
import com.zallato.reader.model.book.core.PageList2;
import com.zallato.reader.model.book.core.QPPageType;
import com.zallato.reader.support.ReaderLog;
import com.zallato.reader.support.ReaderSession;
import com.zallato.reader.view.book.common.DisplayListener;
import com.zallato.reader.view.book.common.FullScreenLayout;
import com.zallato.reader.view.book.common.QPAudioControlBar;
import com.zallato.reader.view.book.common.QPVideoControlBar;
import com.zallato.reader.view.book.overlay.MediaHost;
import com.zallato.reader.view.book.overlay.MediaOverlay;
import com.zallato.reader.view.book.overlay.PageLayout;
import com.zallato.reader.view.book.overlay.VideoHost;
import com.zallato.reader.view.book.overlay.VideoOverlay;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the view of each page of the book, the size of the reader frame: a PageView with a control
 * bar for each of its "audio" and "video" overlays. PDF files are opened once each.
 */
public class PageAdapter extends BaseAdapter {
	private final Context context;
	private final PageList2 pages;
	private final FullScreenLayout fullScreenLayout;
	private final DisplayListener displayListener;
	private final RelativeLayout frame;
	/**
	 * Keyed by the full file path; a value is null when that file could not be opened.
	 */
	private final Map<String, MuPDFCore> cores = new HashMap<String, MuPDFCore>();

	public PageAdapter(Context context, PageList2 pages, FullScreenLayout fullScreenLayout,
			DisplayListener displayListener, RelativeLayout frame) {
		this.context = context;
		this.pages = pages;
		this.fullScreenLayout = fullScreenLayout;
		this.displayListener = displayListener;
		this.frame = frame;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object getItem(int position) {
		return pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OverlayItem page = (OverlayItem) pages.get(position);
		// Before the frame is laid out its width and height are 0, so the session's screen size is
		// used instead; for example, an unmeasured frame on a 1080x1920 screen gives a 1080x1920
		// page.
		int width = frame.getWidth() > 0 ? frame.getWidth() : ReaderSession.getInstance().screenWidth;
		int height = frame.getHeight() > 0 ? frame.getHeight() : ReaderSession.getInstance().screenHeight;
		// Only PDF pages get a core. Its path joins the environment's base path with the page
		// content's path, and the same string is the cache key.
		MuPDFCore core = page.getType() == QPPageType.QPPagePDF
				? core(ReaderEnvironment.getBasePath() + page.getContent().path.getValue()) : null;
		PageView view = new PageView(context, page, core, width, height);
		// The layout is built from the scale that the PageView constructor computed, so overlays
		// use the same book-to-screen factor as the page's picture.
		PageLayout layout = new PageLayout(view.scale);
		AnnotationList annotations = page.getAnnotations();
		for (int i = 0; i < annotations.size(); i++) {
			Annotation annotation = (Annotation) annotations.get(i);
			// Types are compared ignoring case, and annotations of any other type get no bar.
			if ("audio".equalsIgnoreCase(annotation.getType())) {
				QPAudioControlBar bar = new QPAudioControlBar(context,
						new MediaHost(new MediaOverlay(annotation), layout));
				view.addOverlay(bar.getControlBar(), annotation, bar);
			} else if ("video".equalsIgnoreCase(annotation.getType())) {
				QPVideoControlBar bar = new QPVideoControlBar(context,
						new VideoHost(new VideoOverlay(annotation), layout, fullScreenLayout, displayListener));
				view.addOverlay(bar.getView(), annotation, bar);
			}
		}
		return view;
	}

	private MuPDFCore core(String path) {
		// A failed open is stored as null too, so a broken file is tried and logged only once.
		// Callers then receive null, and PageView logs the missing page.
		if (!cores.containsKey(path)) {
			MuPDFCore core = null;
			try {
				core = new MuPDFCore(path);
			} catch (IOException e) {
				ReaderLog.log("zallato", "cannot open " + path + ": " + e);
			}
			cores.put(path, core);
		}
		return cores.get(path);
	}

	/** Closes the PDF files. */
	void release() {
		// Null entries from failed opens are skipped. Clearing the map means a later getView would
		// open the files again.
		for (MuPDFCore core : cores.values()) {
			if (core != null) {
				core.onDestroy();
			}
		}
		cores.clear();
	}
}
