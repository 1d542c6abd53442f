package com.zallato.reader.view.book;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zallato.reader.common.ReaderEnvironment;
import com.zallato.reader.model.book.core.Annotation;
import com.zallato.reader.model.book.core.OverlayItem;
import com.zallato.reader.model.book.core.PageAttribute;
import com.zallato.reader.model.book.core.PageContent;
import com.zallato.reader.support.ReaderLog;
import com.zallato.reader.view.book.common.BitmapLoader;
import com.zallato.reader.view.book.common.QPAudioControlBar;
import com.zallato.reader.view.book.common.QPVideoControlBar;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the book filling the reader frame: its picture (an image file, or a page of a PDF
 * file drawn by the core, centred at the largest scale that fits), or an HTML file in a web view;
 * and its overlays' control bars on top, placed by their x, y, width and height on the book page.
 * scale is the scale from the book page to the screen.
 */
public class PageView extends RelativeLayout {
	/**
	 * 1 until fit runs. HTML pages and pages with no picture keep it, so their overlays are placed
	 * unscaled from the top left.
	 */
	public float scale = 1;
	private int contentLeft;
	private int contentTop;
	private int contentWidth;
	private int contentHeight;
	private Bitmap bitmap;
	private final List<Object> bars = new ArrayList<Object>();

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public PageView(Context context, OverlayItem page, MuPDFCore core, int width, int height) {
		super(context);
		setBackgroundColor(Color.WHITE);
		PageContent content = page.getContent();
		String path = ReaderEnvironment.getBasePath() + content.path.getValue();
		switch (page.getType()) {
			case QPPageHTML:
				WebView web = new WebView(context);
				web.getSettings().setJavaScriptEnabled(true);
				// Page scripts reach the interface under the name "reader".
				web.addJavascriptInterface(new QPHtmlWidgetOverlayJSInterface(context, web), "reader");
				web.loadUrl("file://" + path);
				addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// Returns early: an HTML page has no bitmap and no fitted box, so contentLeft and
				// contentTop stay 0.
				return;
			case QPPageIMG:
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				// Reads only the picture's size, without its pixels, so the page can be fitted
				// before loading.
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, bounds);
				if (bounds.outWidth > 0 && bounds.outHeight > 0) {
					fit(bounds.outWidth, bounds.outHeight, width, height);
					// Loads near the fitted size: a 2000x3000 picture in a 1000x1000 frame gets
					// scale 1/3, a target of 667x1000, and is read at 1000x1500.
					bitmap = BitmapLoader.loadScaled(path, bounds.outWidth * scale, bounds.outHeight * scale);
				} else {
					ReaderLog.log("zallato", "page " + page.getPageNumber() + ": no picture in " + path);
				}
				break;
			default:
				// Counted from 0 here; -1 when the option is not a number.
				int index = pdfPage(content);
				// An index outside the file's pages is logged, not drawn.
				if (core != null && index >= 0 && index < core.countPages()) {
					PointF size = core.getPageSize(index);
					fit(size.x, size.y, width, height);
					// Drawn at exactly the fitted size, so the ImageView does not stretch it.
					bitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
					core.drawPage(bitmap, index, contentWidth, contentHeight, 0, 0, contentWidth, contentHeight);
				} else {
					ReaderLog.log("zallato", "page " + page.getPageNumber() + ": no page " + (index + 1) + " in " + path);
				}
				break;
		}
		if (bitmap != null) {
			ImageView image = new ImageView(context);
			// FIT_XY shrinks a picture read larger than the box by loadScaled to the fitted size.
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setImageBitmap(bitmap);
			LayoutParams params = new LayoutParams(contentWidth, contentHeight);
			params.leftMargin = contentLeft;
			params.topMargin = contentTop;
			addView(image, params);
		}
	}

	/** The page of the PDF file a page shows: its first option, counted from 1. */
	private static int pdfPage(PageContent content) {
		// No option means the first page of the file.
		if (content.attributes.isEmpty()) {
			return 0;
		}
		try {
			// Option "3" gives index 2; a non-number gives -1, which the caller logs as no page 0.
			return Integer.parseInt(String.valueOf(((PageAttribute) content.attributes.get(0)).getValue()).trim()) - 1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void fit(float pageWidth, float pageHeight, int width, int height) {
		// The largest scale that fits both sides: a 600x800 page in 1200x1200 gets min(2, 1.5) =
		// 1.5, a 900x1200 box, left 150, top 0.
		scale = Math.min(width / pageWidth, height / pageHeight);
		// At least 1 pixel, so createBitmap never gets a zero size.
		contentWidth = Math.max(1, Math.round(pageWidth * scale));
		contentHeight = Math.max(1, Math.round(pageHeight * scale));
		contentLeft = (width - contentWidth) / 2;
		contentTop = (height - contentHeight) / 2;
	}

	/** Puts an overlay's control bar (QPAudioControlBar or QPVideoControlBar) over its place. */
	public void addOverlay(View view, Annotation annotation, Object bar) {
		LayoutParams params = new LayoutParams(Math.round(annotation.getWidth() * scale),
				Math.round(annotation.getHeight() * scale));
		params.leftMargin = contentLeft + Math.round(annotation.getX() * scale);
		params.topMargin = contentTop + Math.round(annotation.getY() * scale);
		addView(view, params);
		// Kept so release can release each bar.
		bars.add(bar);
	}

	/** Lets the control bars and the page's picture go. */
	public void release() {
		for (Object bar : bars) {
			if (bar instanceof QPAudioControlBar) {
				((QPAudioControlBar) bar).release();
			} else if (bar instanceof QPVideoControlBar) {
				((QPVideoControlBar) bar).release();
			}
		}
		bars.clear();
		removeAllViews();
		if (bitmap != null) {
			// Recycled after the views are removed, so no ImageView still draws it.
			bitmap.recycle();
			bitmap = null;
		}
	}
}
