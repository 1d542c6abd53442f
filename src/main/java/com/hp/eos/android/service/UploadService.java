/*
 * Declares queuing a routed value for upload and scheduling a delayed upload; uploadService holds
 * the shared instance.
 */
package com.hp.eos.android.service;

public interface UploadService {

	public static final UploadService uploadService = new UploadServiceImpl();

	boolean asyncPostRoute(String route, String value, String id);

	void asyncUpload(double s);

}
