/*
 * Callbacks the reader raises to its host: page turns, page loads and releases, rotation, media
 * playback requests, the location of downloaded online media, and the end of document parsing.
 */
package com.zallato.reader.view.book;

import android.view.ViewGroup;

import java.util.Map;

public interface QPPDFReaderListener {

	public void invokeEshowcasePlayer(
			@SuppressWarnings("rawtypes") Map annotationObject);

	public void didTurnPage(int pageNumber);

	public void willTurnPage(int pageNumber);

	public void didLoadPage(ViewGroup viewgroup, int pageNum);

	public void releasePage(int pageNum);

	public void willAnimateRotatePageView(int pageNum,
			ViewGroup pageViewContent);

	public String localPathForOnlineMedia(int pageNumber, String key,
			String contentType);

	public boolean onlineMediaDidDownload(String key);

	public void documentParsed();

}
