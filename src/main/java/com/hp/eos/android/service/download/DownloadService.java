/*
 * Declares download operations by URL or id: add, query, pause, resume, stop, delete and URL
 * change, plus pausing all.
 */
package com.hp.eos.android.service.download;

public interface DownloadService {

	DownloadInfo add(String url);

	DownloadInfo add(String url, String name);

	DownloadInfo query(String id);
	
	DownloadInfo pause(String id);
	
	DownloadInfo resume(String id);
	
	DownloadInfo stop(String id);
	
	void pauseAll();

	boolean delete(String id);

	void updateUrl(String id, String url);
	
}
