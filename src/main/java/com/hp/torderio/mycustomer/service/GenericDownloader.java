/*
 * Downloads a URL into a local file over HTTP, resuming from a ".part" file when one is already on
 * disk. A caller first registers a GET with prepareRequest and then calls download, which looks
 * that request up, adds a Range header for the bytes already saved, accepts only a 200 or 206
 * reply, and streams the body into the part file. The shared requests map is both the registry and
 * the cancel signal: abortRequest removes the key and aborts the request, and the copy loop stops
 * writing once its key is gone. Progress and failures go to an optional monitor, and redirects can
 * be reported to an optional listener.
 */
package com.hp.torderio.mycustomer.service;

import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class GenericDownloader {
	private static GenericDownloader instance = new GenericDownloader();
	/**
	 * Matches a Content-Range value such as "bytes 1000-4999/5000"; group 1 is the first byte
	 * being sent and group 3 is the full size of the resource.
	 */
	private static final Pattern PATTERN_RANGE = Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Guarded by synchronizing on the map itself. A key being present means its download may keep
	 * writing; doDownload removes the key when it finishes or fails.
	 */
	private Map<UUURL, HttpRequestBase> requests = new HashMap<UUURL, HttpRequestBase>();

	public static GenericDownloader getInstance() {
		return instance;
	}

	private GenericDownloader() {
	}

	/**
	 * Only the first call for a key creates a GET; later calls keep the existing request object
	 * unchanged.
	 */
	public void prepareRequest(UUURL reqid) {
		synchronized (requests) {
			if (!requests.containsKey(reqid)) {
				requests.put(reqid, new HttpGet(reqid.getUrl()));
			}
		}
	}

	private void removeRequest(UUURL reqid) {
		synchronized (requests) {
			if (requests.containsKey(reqid)) {
				requests.remove(reqid);
			}
		}
	}

	/**
	 * The key is removed before abort(), so a running copy loop sees it missing on its next chunk
	 * and stops writing.
	 */
	public void abortRequest(UUURL reqid) {
		synchronized (requests) {
			if (requests.containsKey(reqid)) {
				HttpRequestBase rb = requests.remove(reqid);
				rb.abort();
			}
		}
	}

	public void download(UUURL reqid, String targetPath, ProgressMonitor monitor, GenericRedirectListener listener) {
		doDownload(reqid, new File(targetPath), monitor, listener);
	}

	/**
	 * Builds a new client for each download, with a single-connection manager. Timeouts and the
	 * user agent are set only when SystemConfig.CURRENT exists; otherwise the library defaults
	 * apply.
	 */
	private static DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSocketBufferSize(params, DEFAULT_BUFFER_SIZE);
		if (SystemConfig.CURRENT != null) {
			HttpConnectionParams.setConnectionTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
			HttpConnectionParams.setSoTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
			HttpProtocolParams.setUserAgent(params, SystemConfig.CURRENT.getHttpUserAgent() + " (Apache HttpClient)");
		}
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager cm = new SingleClientConnManager(params, registry);
		return new DefaultHttpClient(cm, params);
	}

	private void doDownload(UUURL reqid, File file, ProgressMonitor monitor, GenericRedirectListener listener) {
		long offset = 0;
		RandomAccessFile raf = null;
		InputStream stream = null;
		// The length of the part file is the resume offset: a 3000-byte part file leads to the
		// header "Range: bytes=3000-".
		File tmpFile = new File(file + ".part");
		if (tmpFile.exists()) {
			offset = tmpFile.length();
		} else {
			File path = tmpFile.getParentFile();
			if (!path.exists() || !path.isDirectory()) {
				path.mkdirs();
			}
		}
		HttpRequestBase req = null;
		synchronized (requests) {
			req = requests.get(reqid);
			// If the key was never prepared or was already aborted, nothing is fetched and the
			// monitor is not told.
			if (req == null) {
				return;
			}
		}
		if (offset != 0) {
			req.addHeader("Range", "bytes=" + offset + "-");
		}
		DefaultHttpClient client = createHttpClient();
		if (listener != null) {
			// The listener gets each redirect target before it is followed; its first argument is
			// always null here.
			client.setRedirectHandler(new DefaultRedirectHandler() {
				@Override
				public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
					URI target = super.getLocationURI(response, context);
					listener.redirect(null, target.toString());
					return target;
				}
			});
		}
		HttpResponse resp;
		try {
			resp = client.execute(req);
		} catch (IOException e) {
			Log.d(TAG, "Unable to execute the HTTP request to access: " + reqid.getUrl(), e);
			if (monitor != null) {
				monitor.cancel();
			}
			removeRequest(reqid);
			return;
		}
		StatusLine status = resp.getStatusLine();
		if (status == null) {
			Log.d(TAG, "Unable to get the response status from: " + reqid.getUrl());
			if (monitor != null) {
				monitor.cancel();
			}
			removeRequest(reqid);
			return;
		}
		HttpEntity entry = resp.getEntity();
		if (entry == null) {
			Log.d(TAG, "Unable to get the response entry from: " + reqid.getUrl());
			if (monitor != null) {
				monitor.cancel();
			}
			removeRequest(reqid);
			return;
		}
		long start = 0;
		long total = 0;
		int rc = status.getStatusCode();
		// A 200 means the server sent the whole body, so writing starts at byte 0 and the part
		// file is truncated below. The total is the Content-Length; when that is -1 (unknown), the
		// size check at the end always passes.
		if (rc == HttpStatus.SC_OK) {
			start = 0;
			total = entry.getContentLength();
		} else if (rc == HttpStatus.SC_PARTIAL_CONTENT) {
			Header range = resp.getFirstHeader("Content-Range");
			if (range == null) {
				Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + reqid.getUrl());
				if (monitor != null) {
					monitor.cancel();
				}
				removeRequest(reqid);
				return;
			}
			Matcher m = PATTERN_RANGE.matcher(range.getValue());
			if (!m.matches()) {
				Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + reqid.getUrl());
				if (monitor != null) {
					monitor.cancel();
				}
				removeRequest(reqid);
				return;
			}
			start = Long.parseLong(m.group(1));
			total = Long.parseLong(m.group(3));
			// A range that starts after the bytes on disk would leave a gap, so it is rejected. A
			// range that starts earlier is accepted and the overlap is rewritten: with offset 3000
			// and "bytes 2048-4999/5000", writing seeks to 2048.
			if (start > offset) {
				Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + reqid.getUrl());
				if (monitor != null) {
					monitor.cancel();
				}
				removeRequest(reqid);
				return;
			}
		} else {
			Log.d(TAG, "Get invalid status code " + rc + " from: " + reqid.getUrl());
			if (monitor != null) {
				monitor.cancel();
			}
			// Any other status discards the part file, so the next attempt starts from zero.
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			removeRequest(reqid);
			return;
		}
		long pos = start;
		try {
			raf = new RandomAccessFile(tmpFile, "rw");
			if (rc == HttpStatus.SC_OK) {
				raf.setLength(0);
			}
			raf.seek(start);
			if (monitor != null) {
				monitor.init(total, start);
			}
			stream = entry.getContent();
			byte[] data = new byte[DEFAULT_BUFFER_SIZE];
			while (true) {
				int len = stream.read(data);
				if (len == -1) {
					break;
				}
				boolean active;
				// The check runs once per chunk, so an abort takes effect within one 8192-byte
				// read.
				synchronized (requests) {
					active = requests.containsKey(reqid);
				}
				if (active) {
					raf.write(data, 0, len);
					pos = pos + len;
					if (monitor != null) {
						monitor.perform(len);
					}
				} else {
					if (monitor != null) {
						monitor.cancel();
					}
					// No removeRequest here because abortRequest already removed the key; the part
					// file is kept for a later resume.
					return;
				}
			}
		} catch (Exception e) {
			// Read or write failures keep the part file, so a retry resumes from its length.
			if (StringUtils.isNotEmpty(e.getMessage())) {
				Log.e(TAG, e.getMessage());
			}
			if (monitor != null) {
				monitor.cancel();
			}
			removeRequest(reqid);
			return;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ignore) {
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignore) {
				}
			}
		}
		// A short body, for example pos 4200 of total 5000, cancels the monitor and leaves the
		// part file in place for resuming.
		if (pos < total) {
			if (monitor != null) {
				monitor.cancel();
			}
			removeRequest(reqid);
		} else {
			// An existing target is replaced by copy-then-delete. If the copy fails, the part file
			// is dropped and done() is still reported.
			if (file.exists()) {
				try {
					FileUtils.copyFile(tmpFile, file);
					tmpFile.delete();
				} catch (IOException e) {
					tmpFile.delete();
				}
			} else {
				tmpFile.renameTo(file);
			}
			if (monitor != null) {
				monitor.done();
			}
			removeRequest(reqid);
		}
	}

	/**
	 * Download key: two keys are equal when both url and uuid are equal (null equals null), so the
	 * same URL can be downloaded under different uuids. The setters change hashCode, so changing a
	 * key while it sits in the requests map makes it impossible to find.
	 */
	public static class UUURL {

		private String url;

		private String uuid;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUuid() {
			return uuid;
		}

		public void setUuid(String uuid) {
			this.uuid = uuid;
		}

		public UUURL(String url, String uuid) {
			this.url = url;
			this.uuid = uuid;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UUURL other = (UUURL) obj;
			if (url == null) {
				if (other.url != null)
					return false;
			} else if (!url.equals(other.url))
				return false;
			if (uuid == null) {
				if (other.uuid != null)
					return false;
			} else if (!uuid.equals(other.uuid))
				return false;
			return true;
		}

	}

}
