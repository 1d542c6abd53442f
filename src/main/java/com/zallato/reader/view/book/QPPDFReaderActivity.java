/*
 * Drives a paged book reader built from a book folder. The host calls initFrameView first: it sets
 * the book path, shows a loading spinner and starts ParseContentTask, which works in the
 * background. decodeContentFile turns content.qpsd into the shared BookDocument and a map from
 * page numbers to titles. setMetadata copies the optional switches in metaData into the static
 * fields, and createUI later reads those fields to build the page view. The static fields are
 * shared by every instance, and ReaderSession holds the screen size, document and handlers for the
 * other reader classes.
 */
package com.zallato.reader.view.book;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zallato.reader.infrastructure.crypto.NativeAgent;
import com.zallato.reader.model.book.core.Annotation;
import com.zallato.reader.model.book.core.AnnotationList;
import com.zallato.reader.model.book.core.BookDocument;
import com.zallato.reader.model.book.core.ContentOutlineNode;
import com.zallato.reader.model.book.core.IndexEntry;
import com.zallato.reader.model.book.core.IndexSection;
import com.zallato.reader.model.book.core.NodeList;
import com.zallato.reader.model.book.core.OverlayItem;
import com.zallato.reader.model.book.core.PageAttribute;
import com.zallato.reader.model.book.core.PageContent;
import com.zallato.reader.model.book.core.PageList2;
import com.zallato.reader.support.BookStorage;
import com.zallato.reader.support.ReaderLog;
import com.zallato.reader.support.ReaderSession;
import com.zallato.reader.view.book.common.DisplayListener;
import com.zallato.reader.view.book.common.FullScreenLayout;
import com.zallato.reader.view.book.common.MediaPlaybackManager;
import com.zallato.reader.view.book.common.MediaPlaySource;
import com.zallato.reader.view.book.media.MediaOverlayItem;
import com.zallato.reader.view.book.model.QPContentOutline;
import com.zallato.reader.view.book.model.QPContentOutlineItem;
import com.zallato.reader.view.book.model.QPIndexOutline;
import com.zallato.reader.view.book.model.ScreenState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QPPDFReaderActivity {
	/**
	 * Static defaults below stay in force until setMetadata finds the matching key, and a later
	 * book can overwrite them for every instance.
	 */
	public static boolean isHighlightEnable = false;
	public static int ORIENTATION = 1;
	public static boolean NOTE_ENABLE = false;
	public static boolean BOOKMARK_ENABLE = false;
	public static boolean READING_PROGRESS_BAR_ENABLE = false;
	public static boolean INDEX_AUDIO_ENABLE = false;
	public static boolean INDEX_VIDEO_ENABLE = false;
	public static boolean TEXT_SEARCH_ENABLE = false;
	public static boolean SHARE_EMAIL_ENABLE = false;
	public static boolean SHARE_SINA_ENABLE = false;
	public static boolean SHARE_TENCENT_ENABLE = false;
	public static boolean TOC_IMAGE_TOC_ENABLE = false;
	public static boolean TOC_TEXT_TOC_ENABLE = false;
	public static String COLOR_BETWEEN_PAGES = "#000000";
	public static double WIDTH_BETWEEN_PAGES = 10;
	public static double ALPHA_BETWEEN_PAGES = 1.0;
	public static int TURN_ANIMATION = 0;
	public static boolean IS_PAD = false;
	/**
	 * Read from the document property named by PropertyPasswordForPDF in decodeContentFile.
	 */
	public static String PASSWORD_FOR_PDF;
	private static final String PropertyPasswordForPDF = "password4PDF";
	public int bookId;
	public boolean isLargeScreen;
	private HashMap pageData;
	private MuPDFCore core;
	BookDocument document;
	PageList2 pages;
	private QPContentOutline outLine;
	private LinkState mLinkState = LinkState.DEFAULT;
	/**
	 * Page count; it stays 1 until decodeContentFile finds a non-empty page list.
	 */
	public int currentPageNum = -1;
	private int pageNum = 1;
	public static Context mContext;
	public Handler pageHandler = new PageHandler(this);
	public Handler handler = new MainHandler(this);

	ReaderView mDocView;

	ProgressBar loadingView;

	private RelativeLayout rotateLoadingLayout;

	private ProgressBar loadingProgress;

	AlertDialog.Builder mAlertBuilder;

	DisplayListener displayListener = new DisplayListenerImpl(this);

	private AsyncTask parseContentThread;

	RelativeLayout rootLayout;
	RelativeLayout parentLayout;
	private FullScreenLayout fullScreenLayout;

	ReaderSession singleton;

	public QPPDFReaderActivity(Context context, Rect rect,
			QPPDFReaderListener listener) {
		mContext = context;

		// IS_PAD is static, so the most recently built instance decides it for all of them.
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			IS_PAD = true;
		} else {
			IS_PAD = false;
		}

		singleton = ReaderSession.getInstance();
		// Uses right and bottom as the width and height, so the rect is taken to start at the
		// origin.
		singleton.screenWidth = rect.right;
		singleton.screenHeight = rect.bottom;
		singleton.listener = listener;
	}

	final void decodeContentFile() {
		// Reads the whole file into memory and passes the bytes through NativeAgent.calcPlain
		// before BookDocument parses them.
		byte[] buffer = readFileToByteArray(BookStorage.getBookPath() + "/content.qpsd");

		buffer = NativeAgent.calcPlain(buffer);

		InputStream stream = new ByteArrayInputStream(buffer);
		try {
			document = BookDocument.parse(stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Published to the session so other reader classes and playMediaPlayer can reach the same
		// document.
		singleton.document = document;

		PageList2 pageList = document.getPages();

		if (pageList != null) {
			// password for the PDF
			PASSWORD_FOR_PDF = document.getProperty(PropertyPasswordForPDF);

			pageNum = pageList.size();
			if (pageNum > 0) {
				pageData = new HashMap();
				for (int i = 0; i < pageNum; i++) {

					OverlayItem item = (OverlayItem) pageList.get(i);

					PageContent pageContent = item.getContent();
					String title = pageContent.title.getText();

					// The first attribute of each page's attribute group holds its page number as
					// text. For example, an attribute value "3" with title "Intro" stores 3 →
					// "Intro". A non-numeric value makes Integer.parseInt throw
					// NumberFormatException.
					String targetItem = ((PageAttribute) pageContent.attributeGroup.items.get(0))
							.getValue().toString();

					int p = Integer.parseInt(targetItem);

					pageData.put(p, title);

				}
			}
		}
	}

	/**
	 * Reads the file in 2048-byte chunks until read returns no more bytes. It returns null if
	 * opening or reading fails, and closes both streams in every case.
	 */
	private static byte[] readFileToByteArray(String filename) {
		byte buf[] = new byte[2048];
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		int n = 0;
		byte[] data = null;
		try {
			fis = new FileInputStream(filename);
			baos = new ByteArrayOutputStream();
			while ((n = fis.read(buf, 0, buf.length)) > 0) {
				System.out.println("readFile bytes number: " + n);
				baos.write(buf, 0, n);
			}
			data = baos.toByteArray();
		} catch (IOException e) {
			// a failed read returns null
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Parses metaData as one JSON object. Every key is optional, and a missing key leaves the
	 * field's earlier value. A JSON type error stops parsing at that key, but fields set before it
	 * keep their new values.
	 */
	final void setMetadata() {

		try {
			String filePath = BookStorage.getBookPath() + "/metaData";
			FileInputStream fis = new FileInputStream(filePath);
			byte[] buffer = new byte[1024];
			StringBuffer stringBuffer = new StringBuffer();
			int len = 0;
			while (true) {
				len = fis.read(buffer);
				if (len == -1)
					break;
				String str = new String(buffer, 0, len);
				stringBuffer.append(str);
			}
			fis.close();
			String content = stringBuffer.toString();
			JSONObject json = new JSONObject(content);
			// An empty object returns early, so every setting keeps its earlier value.
			if (json.length() <= 0)
				return;

			if (json.has("highlightNoteEnabled")) {
				isHighlightEnable = json.getBoolean("highlightNoteEnabled");
			}

			if (json.has("orientation")) {
				String ori = json.getString("orientation");
				// Only "landscape" gives 0. "portrait" and any other string give 1.
				if (ori.equals("portrait")) {
					ORIENTATION = 1;
				} else if (ori.equals("landscape")) {
					ORIENTATION = 0;
				} else {
					ORIENTATION = 1;
				}
			}

			if (json.has("bookmarkEnabled")) {
				BOOKMARK_ENABLE = json.getBoolean("bookmarkEnabled");
			}
			if (json.has("readingProgressBarEnabled")) {
				READING_PROGRESS_BAR_ENABLE = json
						.getBoolean("readingProgressBarEnabled");

			}

			if (json.has("index")) {
				JSONObject indexJson = json.getJSONObject("index");
				if (indexJson.has("audioEnabled")) {
					INDEX_AUDIO_ENABLE = indexJson.getBoolean("audioEnabled");
				}
				if (indexJson.has("videoEnabled")) {
					INDEX_VIDEO_ENABLE = indexJson.getBoolean("videoEnabled");
				}
			}

			if (json.has("textSearchEnabled")) {
				TEXT_SEARCH_ENABLE = json.getBoolean("textSearchEnabled");
			}

			if (json.has("pageTurnEffect")) {
				JSONObject pageTurnObj = json.getJSONObject("pageTurnEffect");
				if (pageTurnObj.has("description")) {
					JSONObject desJsonObject = pageTurnObj
							.getJSONObject("description");
					if (desJsonObject.has("colorBetweenPages")) {
						COLOR_BETWEEN_PAGES = desJsonObject
								.getString("colorBetweenPages");
					}
					if (desJsonObject.has("widthBetweenPages")) {
						WIDTH_BETWEEN_PAGES = desJsonObject
								.getDouble("widthBetweenPages");
					}
					if (desJsonObject.has("alphaBetweenPages")) {
						ALPHA_BETWEEN_PAGES = desJsonObject
								.getDouble("alphaBetweenPages");
					}
				}
				if (pageTurnObj.has("animation")) {
					TURN_ANIMATION = pageTurnObj.getInt("animation");
				}
			}
			if (json.has("share")) {
				JSONObject shareJson = json.getJSONObject("share");
				if (shareJson.has("emailEnabled")) {
					SHARE_EMAIL_ENABLE = shareJson.getBoolean("emailEnabled");
				}
				if (shareJson.has("tencentEnabled")) {
					SHARE_TENCENT_ENABLE = shareJson
							.getBoolean("tencentEnabled");
				}
				if (shareJson.has("sinaEnabled")) {
					SHARE_SINA_ENABLE = shareJson.getBoolean("sinaEnabled");
				}

			}

			if (json.has("toc")) {
				JSONObject tocJson = json.getJSONObject("toc");
				if (tocJson.has("imageTOCEnabled")) {
					TOC_IMAGE_TOC_ENABLE = tocJson
							.getBoolean("imageTOCEnabled");
				}
				if (tocJson.has("textTOCEnabled")) {
					TOC_TEXT_TOC_ENABLE = tocJson.getBoolean("textTOCEnabled");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs initFrameView to have built parentLayout and fullScreenLayout, and needs pages to be
	 * set. The index is a page number starting at 1.
	 */
	public void createUI(int index) {
		mDocView = new DocumentView(this, mContext, (int) WIDTH_BETWEEN_PAGES);
		parentLayout.addView(mDocView);
		// Inserting "ff" makes a six-digit colour fully opaque ARGB, for example "#000000" becomes
		// "#ff000000". The alpha is applied separately on the next line.
		mDocView.setBackgroundColor(Color.parseColor(COLOR_BETWEEN_PAGES
				.replace("#", "#ff")));
		// Maps the 0.0–1.0 alpha onto 0–255. For example, 1.0 gives 255 and 0.5 gives 127.
		mDocView.getBackground().setAlpha(
				(int) ((double) 255 * ALPHA_BETWEEN_PAGES));
		parentLayout.setBackgroundColor(Color.BLACK);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		parentLayout.addView(fullScreenLayout, layoutParams);
		fullScreenLayout.setVisibility(View.GONE);

		mDocView.setAdapter(new PageAdapter(mContext, pages, fullScreenLayout,
				displayListener, parentLayout));

		// An out-of-range index falls back to page 1. The view itself counts pages from 0.
		if (index < 1 || index > pages.size()) {
			index = 1;
		}

		mDocView.goToPage(index - 1);
	}

	// 页码是从1开始
	public int currentPageNumber() {
		if (mDocView == null) {
			return 0;
		} else {
			return mDocView.getCurrentPage() + 1;
		}
	}

	/**
	 * Stores the new size in the shared session, passes the configuration to the view, then tells
	 * the media manager the orientation. Any orientation other than landscape is reported as
	 * portrait.
	 */
	public void didRotateFromInterfaceOrientation(int width, int height,
			Configuration newConfig) {
		singleton.screenWidth = width;
		singleton.screenHeight = height;

		mDocView.applyConfiguration(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			MediaPlaybackManager.getInstance().setScreenState(
					ScreenState.LANDSCAPE);

		} else {

			MediaPlaybackManager.getInstance().setScreenState(
					ScreenState.PORTRAIT);

		}
	}

	/**
	 * Frees resources in order: the title map, the background parse (cancel(true) may interrupt
	 * it), the session, then the view and the media manager. The media manager is released only if
	 * a view was created.
	 */
	public void finish() {

		if (pageData != null) {
			pageData.clear();
			pageData = null;
		}

		if (parseContentThread != null) {
			parseContentThread.cancel(true);
			parseContentThread = null;
		}

		if (singleton != null) {
			singleton.release();
			singleton = null;
		}

		if (mDocView != null) {
			mDocView.release();
			MediaPlaybackManager.getInstance().release();
		}

	}

	public MuPDFCore getCore() {
		return core;
	}

	public float getCurrentPageScale() {
		// Assumes the current child of the view is a PageView. Any other view type throws
		// ClassCastException.
		PageView pageView = (PageView) mDocView.getCurrentView();
		return pageView.scale;
	}

	/**
	 * Returns rootLayout at once, showing only the spinner. The document is parsed by
	 * ParseContentTask in the background, with frameId passed to it.
	 */
	public View initFrameView(int b_id, int frameId, String bookPath) {
		bookId = b_id;
		// 设置书籍路径
		BookStorage.setBookPath(bookPath);

		rootLayout = new RelativeLayout(mContext);
		parentLayout = new RelativeLayout(mContext);
		fullScreenLayout = new FullScreenLayout(mContext);
		singleton.pageHandler = pageHandler;
		parentLayout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		parentLayout.setLayoutParams(layoutParams);

		// 添加加载中界面
		loadingView = new ProgressBar(mContext);
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		loadingView.setLayoutParams(lParams);

		parentLayout.addView(loadingView);

		rootLayout.addView(parentLayout);

		parseContentThread = new ParseContentTask(this, frameId);
		parseContentThread.execute(new Integer[] { 0 });

		return rootLayout;
	}

	public boolean isPlayingCurrentMediaOverlay(int pn, String mId) {
		return MediaPlaybackManager.getInstance().isCurrent(pn, mId);
	}

	public MediaPlayer mediaPlayer() {

		return MediaPlaybackManager.getInstance().player;

	}

	/**
	 * Flattens every index section into one list of entries, each tagged with its section's title.
	 * It returns an empty list when no document has been decoded.
	 */
	public List overlayIndex() {
		List dataList = new ArrayList();
		if (document != null) {
			// Reads the session's document, not this.document. The null check above uses the
			// instance field.
			NodeList nodeArray = ReaderSession.getInstance().document.getIndex().sections;
			for (int i = 0; i < nodeArray.size(); i++) {

				IndexSection section = (IndexSection) nodeArray.get(i);

				NodeList entriesArray = section.entries;
				for (int j = 0; j < entriesArray.size(); j++) {
					IndexEntry entry = (IndexEntry) entriesArray.get(j);
					QPIndexOutline indexOutline = QPIndexOutline
							.parseIndexOutline(entry, section.getTitle());
					dataList.add(indexOutline);
				}
			}
			return dataList;
		} else {
			return dataList;
		}
	}

	/**
	 * Each media control below acts only when page pn and overlay mId are what the media manager
	 * is currently playing, otherwise it does nothing.
	 */
	public void pauseForDrageProgressBar(int pn, String mId) {
		if (MediaPlaybackManager.getInstance().isCurrent(pn, mId)) {
			MediaPlaybackManager.getInstance().pause();
		}

	}

	public void pauseMediaPlayer(int pn, String mId) {
		if (MediaPlaybackManager.getInstance().isCurrent(pn, mId)) {
			MediaPlaybackManager.getInstance().pause();
		}
	}

	public void playForDrageProgressBar(int pn, String mId) {
		if (MediaPlaybackManager.getInstance().isCurrent(pn, mId)) {
			MediaPlaybackManager.getInstance().resume();
		}
	}

	/**
	 * pn starts at 1. The first annotation on that page whose id equals mId is attached to its
	 * page and wrapped for playback. If none matches, a null item is passed to play.
	 */
	public MediaPlayer playMediaPlayer(int pn, String mId) {
		OverlayItem item = (OverlayItem) ReaderSession.getInstance().document
				.getPages().get(pn - 1);

		AnnotationList annotationList = item.getAnnotations();

		Annotation annotation = null;

		for (int j = 0; j < annotationList.size(); j++) {

			Annotation anno = (Annotation) annotationList.get(j);

			if (anno.annotationId.equals(mId)) {
				annotation = anno;
				break;
			}
		}

		MediaOverlayItem mediaItem = null;

		if (annotation != null) {
			annotation.attachTo(item);

			mediaItem = new MediaOverlayItem(annotation);

		}

		return MediaPlaybackManager.getInstance().play(mediaItem,
				MediaPlaySource.INDEX_PLAY);

	}

	public void setCore(MuPDFCore mCore) {
		this.core = mCore;
	}

	/**
	 * Builds a fresh two-level outline on each call: top-level items, their direct children keyed
	 * by the parent's page, and thumbnails keyed by page for both levels. Deeper levels are
	 * ignored. It returns null before a document is decoded.
	 */
	public QPContentOutline toc() {
		if (document != null) {
			outLine = new QPContentOutline();

			NodeList nodeArray = document.getOutline().children;

			for (int i = 0; i < nodeArray.size(); i++) {

				ContentOutlineNode contentOutlineNode = (ContentOutlineNode) nodeArray
						.get(i);

				QPContentOutlineItem item = QPContentOutlineItem
						.parseOutline(contentOutlineNode);
				outLine.fisrtLevelOutLines.add(item);
				outLine.thumbImages.put(item.page, item.thumbnailResource);

				if (contentOutlineNode.children != null) {

					if (contentOutlineNode.children.size() > 0) {

						List list = new ArrayList();

						for (int j = 0; j < contentOutlineNode.children.size(); j++) {

							ContentOutlineNode contentOutlineNode2 = (ContentOutlineNode) contentOutlineNode.children
									.get(j);

							QPContentOutlineItem item2 = QPContentOutlineItem
									.parseOutline(contentOutlineNode2);

							outLine.thumbImages.put(item2.page,
									item2.thumbnailResource);

							list.add(item2);
						}
						outLine.secondLevelOutLines.put(item.page, list);
					}
				}

			}
			return outLine;
		} else {
			return null;
		}
	}

	public int totalPageNumbers() {
		return pageNum;
	}

	public boolean turnPageEnable() {
		return mDocView.turnPageEnabled;
	}

	/**
	 * Accepts 1 to totalPageNumbers() and converts to the view's 0-based index. For example, page
	 * 5 becomes goToPage(4). Anything outside that range is only logged.
	 */
	public void turnPageWithPageNumber(int page) {
		if (page > 0 && page <= totalPageNumbers()) {
			mDocView.goToPage(page - 1);
		} else {
			ReaderLog.log("zallato", "page number error");
		}
	}
}
