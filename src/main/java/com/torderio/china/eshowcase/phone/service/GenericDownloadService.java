/*
 * Operations on download tasks addressed by infoId: creating or reusing one, controlling its
 * transfer, looking it up, listing tasks and deleting one.
 */
package com.torderio.china.eshowcase.phone.service;

import com.hp.eos.android.data.EOSList;

public interface GenericDownloadService {
	public GenericDownloadInfo add(String url, String infoId, String defaultPath, boolean autoStart);
	public GenericDownloadInfo resume(String infoId);
	public GenericDownloadInfo stop(String infoId);
	public GenericDownloadInfo pause(String infoId);
	public GenericDownloadInfo query(String infoId);
	public EOSList allDownloadInfos();
	public boolean delete(String infoId);
}
