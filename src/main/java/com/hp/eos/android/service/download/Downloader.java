/*
 * Downloads a URL into a local file over HTTP, resuming from a ".part" file beside the target when
 * one exists. Callers register a UUURL with prepareRequest and then call download, which runs on
 * the calling thread. abortRequest can stop a registered request at any time. The shared requests
 * map, locked by synchronizing on itself, supplies the HttpGet for each request and also acts as
 * the cancellation flag that the read loop checks after every buffer. Progress and outcome go to a
 * ProgressMonitor, and redirects go to an optional RedirectListener.
 */
package com.hp.eos.android.service.download;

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
import java.util.UUID;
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

public class Downloader {
	/**
	 * Pairs a URL with a random UUID, so two requests for the same URL are separate map keys.
	 * equals and hashCode both use both fields, so neither may be changed while the object is a
	 * key in requests, or lookups will no longer find it.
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
		public UUURL(String url) {
			this.url = url;
			this.uuid = UUID.randomUUID().toString();
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((url == null) ? 0 : url.hashCode());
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
	
	
    private final String TAG = this.getClass().getSimpleName();

    
    /**
     * Used both as the socket buffer size and as the size of the read buffer in doDownload.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    
    private static Downloader instance = new Downloader(); 
    
    /**
     * Matches a Content-Range value such as "bytes 4096-9999/10000": group 1 is the start offset
     * (4096), group 2 the last byte (9999) and group 3 the full length (10000).
     */
    private static final Pattern PATTERN_RANGE =
    		Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");

    
    /**
     * Holds the registered requests that are still wanted. A key's presence lets doDownload start
     * and keep writing, and removing it cancels the download. Every access synchronizes on this
     * map.
     */
    private Map<UUURL, HttpRequestBase> requests = new HashMap<UUURL, HttpRequestBase>();
    
    
    public static Downloader getInstance() {
        return instance;
    }
    
    
    private Downloader () {
        
    }
    
    /**
     * Calling it again for a request that is already registered keeps the existing HttpGet.
     */
    public void prepareRequest (UUURL request) {
    	synchronized (requests) {
    		if (!requests.containsKey(request)) {
    			requests.put(request, new HttpGet(request.getUrl()));
    		}
		}
    }
    
    private void removeRequest (UUURL request) {
    	synchronized (requests) {
    		if (requests.containsKey(request)) {
    			requests.remove(request);
    		}
		}
    }
    
    /**
     * The removal and abort run on a new thread, so this returns before they happen. Once the key
     * is gone, doDownload's loop stops at its next buffer, and the aborted connection may also
     * surface as an exception in that loop. Nothing happens for an unregistered request.
     */
    public void abortRequest (final UUURL request) {
    	new Thread (new Runnable() {
    		
			@Override
			public void run () {
				synchronized (requests) {
					if (requests.containsKey(request)) {
						requests.remove(request).abort();
					}
				}
			}
    		
    	}).start();
    }
    

    /**
     * Download the file from the specified URL to the target file
     * @param request The download request holding the URL
     * @param target The target file
     * @param monitor Monitor interface used to receive the progress/status
     * @param listener Listener notified of redirects, may be null
     */
    public void download (UUURL request, String target,
    		ProgressMonitor monitor, RedirectListener listener) {
        File file = new File(target);
        this.doDownload(request, file, monitor, listener);
    }
    
    
    /**
     * Builds a new client with a single-connection manager for each download. The timeouts and
     * user agent are set only when SystemConfig.CURRENT exists, and otherwise the library defaults
     * apply. The one configured value serves as both the connect timeout and the read timeout.
     */
    private static DefaultHttpClient createHttpClient () {
    	
    	HttpParams httpParams = new BasicHttpParams();
    	HttpConnectionParams.setSocketBufferSize(httpParams, DEFAULT_BUFFER_SIZE);
    	if (SystemConfig.CURRENT != null) {
	    	HttpConnectionParams.setConnectionTimeout(
	    			httpParams, SystemConfig.CURRENT.getHttpTimeout());
	    	HttpConnectionParams.setSoTimeout(
	    			httpParams, SystemConfig.CURRENT.getHttpTimeout());
	    	HttpProtocolParams.setUserAgent(httpParams, 
	    			SystemConfig.CURRENT.getHttpUserAgent() + " (Apache HttpClient)");
    	}

    	SchemeRegistry schemeRegistry = new SchemeRegistry();
    	schemeRegistry.register(new Scheme("http", 
    			PlainSocketFactory.getSocketFactory(), 80));
    	schemeRegistry.register(new Scheme("https", 
    			SSLSocketFactory.getSocketFactory(), 443));
    	ClientConnectionManager cm = new SingleClientConnManager(
    			httpParams, schemeRegistry);

    	return new DefaultHttpClient(cm, httpParams);
    
    }
    

    private void doDownload(final UUURL request, final File localFile, ProgressMonitor monitor,
    		final RedirectListener listener) {
    	// The length of an existing part file is the resume offset. For example, 4096 bytes
    	// already saved lead to the header "Range: bytes=4096-".
    	File filePart = new File(localFile + ".part");
        long partSize = 0;
        if (filePart.exists()) {
            partSize = filePart.length();
        } else {
            File directory = filePart.getParentFile();
            if (!directory.exists() || !directory.isDirectory()) {
                directory.mkdirs();
            }
        }
        
        HttpRequestBase httpRequest = null;
        synchronized (requests) {
        	httpRequest = requests.get(request);
        	// A request that was never prepared, or was already aborted, returns silently, and the
        	// monitor is not called.
        	if (httpRequest == null) {
        		return;
        	}
        }
        
        if (partSize != 0) {
        	httpRequest.addHeader("Range", "bytes=" + partSize + "-");
        }
        
        DefaultHttpClient client = createHttpClient();
        if (listener != null) {
        	// Wraps the default redirect handling only to report each new location. It passes null
        	// for the DownloadInfo argument.
        	client.setRedirectHandler(new DefaultRedirectHandler() {
				@Override
				public URI getLocationURI(HttpResponse response,
						HttpContext context) throws ProtocolException {
					URI uri = super.getLocationURI(response, context);
					listener.redirect(null, uri.toString());
					return uri;
				}
        		
			});
        }
        
        HttpResponse httpResponse = null;
        try {
            /* A http request is actually to be sent here */
            httpResponse = client.execute(httpRequest);
        } catch (IOException e) {
            Log.d(TAG, "Unable to execute the HTTP request to access: " + request.getUrl(), e);
            if (monitor != null) {
                monitor.cancel();
            }
			removeRequest(request);
            return;
        }
        
        StatusLine responseStatus = httpResponse.getStatusLine();
        if (responseStatus == null) {
            Log.d(TAG, "Unable to get the response status from: " + request.getUrl());
            if (monitor != null) {
                monitor.cancel();
            }
        	removeRequest(request);
            return;
        }
        
        HttpEntity httpEntity = httpResponse.getEntity();
        if (httpEntity == null) {
            Log.d(TAG, "Unable to get the response entry from: " + request.getUrl());
            if (monitor != null) {
                monitor.cancel();
            }
        	removeRequest(request);
            return;
        }

        int statusCode = responseStatus.getStatusCode();
        long size = 0;
        long total = 0;
        // A 200 reply carries the whole body, so size stays 0. HttpEntity gives a negative length
        // when it is unknown, and the completeness check further down then passes.
        if (statusCode == HttpStatus.SC_OK) {
            total = httpEntity.getContentLength();
        } else if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
            Header rangeHeader = httpResponse.getFirstHeader("Content-Range");
            if (rangeHeader == null) {
                Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: "
                        + request.getUrl());
                if (monitor != null) {
                    monitor.cancel();
                }
            	removeRequest(request);
                return;
            }
            Matcher matcher = PATTERN_RANGE.matcher(rangeHeader.getValue());
            if (!matcher.matches()) {
                Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: "
                        + request.getUrl());
                if (monitor != null) {
                    monitor.cancel();
                }
            	removeRequest(request);
                return;
            }
            
            // A start offset above the saved length would leave a gap in the file, so it is
            // rejected. A smaller start is accepted and overwrites from that offset. For example,
            // a saved length of 4096 with "bytes 4096-9999/10000" gives size 4096 and total 10000.
            size = Long.parseLong(matcher.group(1));
            total = Long.parseLong(matcher.group(3));
            if (size > partSize) {
                Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: "
                        + request.getUrl());
                if (monitor != null) {
                    monitor.cancel();
                }
            	removeRequest(request);
                return;
            }
        } else {
            // Any other status discards the part file, so the next attempt starts from byte 0.
            Log.d(TAG, "Get invalid status code " + statusCode
                    + " from: " + request.getUrl());
            if (monitor != null) {
                monitor.cancel();
            }
            if (filePart.exists()) {
                filePart.delete();
            }
        	removeRequest(request);
            return;
        }
        
        RandomAccessFile file = null;
        InputStream is = null;
        long sizeCurrent = 0;
        try {
            file = new RandomAccessFile(filePart, "rw");
            if (statusCode == HttpStatus.SC_OK) {
                // On 200 the server sent the full body despite any Range header, so stale partial
                // bytes are dropped before writing.
                file.setLength(0);
            }
            file.seek(size);
            sizeCurrent = size;
            
            if (monitor != null) {
                monitor.init(total, size);
            }
            
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            is = httpEntity.getContent();
            int len = -1;
            // Checks registration after each read. After an abort it returns without calling
            // removeRequest, because abortRequest has already removed the key. The part file stays
            // on disk for a later resume.
            while ((len = is.read(buf)) != -1) {
            	boolean exist = false;
            	synchronized (requests) {
					exist = requests.containsKey(request);
				}
            	if (exist) {
            		file.write(buf, 0, len);
            		sizeCurrent += len;
            		if (monitor != null) {
            			monitor.perform(len);
            		}
            	} else {
            		if (monitor != null) {
            			monitor.cancel();
            		}
            		return;
            	}
            }
            
        } catch (Exception e) {
            // Covers read and write failures, including the I/O error raised when abortRequest
            // aborts the connection during a read.
            if (StringUtils.isNotEmpty(e.getMessage())) {
                Log.e(TAG, e.getMessage());
            }
            if (monitor != null) {
                monitor.cancel();
            }
        	removeRequest(request);
            return;
        } finally {
            if (file != null) {
                try {file.close();} catch (IOException e) {}
            }
            if (is != null) {
                try {is.close();} catch (IOException e) {}
            }
        }
        
        // A short body leaves the part file in place, so the next download resumes from its
        // length.
        if (sizeCurrent < total) {
            if (monitor != null) {
                monitor.cancel();
            }
        	removeRequest(request);
            return;
        }
        
        // When the target already exists it is overwritten by copying, and the part file is
        // deleted whether or not the copy succeeds.
        if (localFile.exists()) {
            try {
                FileUtils.copyFile(filePart, localFile);
                filePart.delete();
            } catch (IOException e) {
                filePart.delete();
            }
        } else {
            filePart.renameTo(localFile);
        }
        
        // done is reported only after the data has been moved to the target path.
        if (monitor != null) {
            monitor.done();
        }
    	removeRequest(request);

    }
}
