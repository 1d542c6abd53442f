/*
 * Callback given the new location URL when a download's HTTP request is redirected.
 */
package com.hp.eos.android.service.download;

public interface RedirectListener {
	
	public void redirect(DownloadInfo info, String url);

}
