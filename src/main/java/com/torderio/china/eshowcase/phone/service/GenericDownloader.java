/*
 * Downloads a URL into a file with resume support, through one shared singleton. A caller first
 * registers a key with prepareRequest, which stores one HttpGet per UUURL in the shared requests
 * map. download then resumes from the length of an existing .part file via a Range header, accepts
 * only 200 or 206, writes the body at the right offset, and moves the finished .part onto the
 * target. The map also serves as the set of live tasks: abortRequest removes and aborts a key, the
 * copy loop stops when its key disappears, and the end paths remove the key again. Progress,
 * cancellation and completion are reported to an optional ProgressMonitor.
 */
package com.torderio.china.eshowcase.phone.service;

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

/**
 * download util with resume support
 */
public class GenericDownloader {

    /**
     * Built eagerly, and the private constructor keeps it the only instance, so every caller
     * shares one requests map.
     */
    private static GenericDownloader instance = new GenericDownloader();

    private static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * Parses a Content-Range value such as "bytes 500-999/1000" into first byte 500, last byte 999
     * and total 1000; matches() requires the whole header value to fit the pattern.
     */
    private static final Pattern PATTERN_RANGE = Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");

    private final String TAG = this.getClass().getSimpleName();

    // requests to download
    private Map<UUURL, HttpRequestBase> requests = new HashMap<UUURL, HttpRequestBase>();

    public static GenericDownloader getInstance() {
        return instance;
    }

    private GenericDownloader() {
    }

    /**
     * Registers a pending GET for the key, and a duplicate key keeps the first request. doDownload
     * does nothing for a key that was not registered here, so this must run first.
     */
    public void prepareRequest(UUURL key) {
        synchronized (requests) {
            if (!requests.containsKey(key)) {
                HttpRequestBase request = new HttpGet(key.getUrl());
                requests.put(key, request);
            }
        }
    }

    /**
     * Drops the key without aborting its request; doDownload calls this once a transfer ends, and
     * an absent key is a no-op.
     */
    private void removeRequest(UUURL key) {
        synchronized (requests) {
            if (requests.containsKey(key)) {
                requests.remove(key);
            }
        }
    }

    /**
     * Removes and aborts the request under the map lock. The running copy loop sees the key gone
     * at its next buffer and cancels the monitor. Unknown keys are ignored.
     */
    public void abortRequest(UUURL key) {
        synchronized (requests) {
            if (requests.containsKey(key)) {
                HttpRequestBase request = requests.remove(key);
                request.abort();
            }
        }
    }

    /**
     * Runs synchronously on the calling thread. downloadPath is the final file, and data first
     * goes to downloadPath plus ".part".
     */
    public void download(final UUURL key, String downloadPath,
                         final ProgressMonitor monitor, final GenericRedirectListener listener) {
        doDownload(key, new File(downloadPath), monitor, listener);
    }

    /**
     * Builds a new client for each download, with a single-connection manager, 8192-byte socket
     * buffers, plain http on 80 and https on 443. Timeouts and the user agent are set only when
     * SystemConfig.CURRENT is non-null, and the same value is used for both connect and read
     * timeout.
     */
    private static DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();

        HttpConnectionParams.setSocketBufferSize(params, DEFAULT_BUFFER_SIZE);

        if (SystemConfig.CURRENT != null) {
            HttpConnectionParams.setConnectionTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
            HttpConnectionParams.setSoTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
            HttpProtocolParams.setUserAgent(params,
                    SystemConfig.CURRENT.getHttpUserAgent() + " (Apache HttpClient)");
        }

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager manager = new SingleClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }

    private void doDownload(final UUURL key, final File file, ProgressMonitor monitor,
                            final GenericRedirectListener listener) {
        // temp file
        File destFile = new File(file + ".part");

        long totalSize = 0;
        long currentSize = 0;
        long startIndex = 0;

        // The length of an existing .part file is the resume offset; for example, 500 saved bytes
        // lead to a "bytes=500-" request. Otherwise the parent directories are created.
        if (destFile.exists()) {
            currentSize = destFile.length();
        } else {
            File parentFile = destFile.getParentFile();
            if (!parentFile.exists() || !parentFile.isDirectory()) {
                parentFile.mkdirs();
            }
        }

        HttpRequestBase request = null;
        // A key that was never prepared, or was already aborted, ends here without touching the
        // monitor.
        synchronized (requests) {
            request = requests.get(key);
            if (request == null) {
                // the request is not actived
                return;
            }
        }

        // with resume support
        if (currentSize != 0) {
            request.addHeader("Range", "bytes=" + currentSize + "-");
        }

        DefaultHttpClient client = createHttpClient();

        // listen the url redirection
        if (listener != null) {
            // Each redirect target resolved by the default handler is reported to the listener
            // before it is followed; the first argument is always null here.
            client.setRedirectHandler(new DefaultRedirectHandler() {

                @Override
                public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                    URI redirect = super.getLocationURI(response, context);

                    // new redirect URL
                    listener.redirect(null, redirect.toString());

                    return redirect;
                }

            });
        }

        HttpResponse response = null;
        try {
            response = client.execute(request);
        } catch (IOException e) {
            // On a connection failure the .part file is kept, so a later call can resume from it.
            Log.d(TAG, "Unable to execute the HTTP request to access: " + key.getUrl(), e);
            if (monitor != null) {
                monitor.cancel();
            }
            removeRequest(key);
            return;
        }

        StatusLine status = response.getStatusLine();
        if (status == null) {
            Log.d(TAG, "Unable to get the response status from: " + key.getUrl());
            if (monitor != null) {
                monitor.cancel();
            }
            removeRequest(key);
            return;
        }

        HttpEntity entity = response.getEntity();

        if (entity == null) {
            Log.d(TAG, "Unable to get the response entry from: " + key.getUrl());
            if (monitor != null) {
                monitor.cancel();
            }
            removeRequest(key);
            return;
        }

        // only 200 and 206 are respected, others will
        // be take as fatal errors
        int sc = status.getStatusCode();
        // A 200 means no range was applied, so writing restarts at 0 with the entity length as the
        // total. That length is negative when unknown, which lets the later completeness check
        // pass.
        if (sc == 200) {
            // download whole content
            startIndex = 0;
            totalSize = entity.getContentLength();
        } else if (sc == 206) {
            Header rangeHeader = response.getFirstHeader("Content-Range");
            if (rangeHeader == null) {
                Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + key.getUrl());
                if (monitor != null) {
                    monitor.cancel();
                }
                removeRequest(key);
                return;
            }
            String s_rangeHeader = rangeHeader.getValue();
            Matcher rangeMatcher = PATTERN_RANGE.matcher(s_rangeHeader);

            // fetch range
            if (rangeMatcher.matches()) {
                // With a 500-byte .part and "bytes 500-999/1000", lowerBound is 500 and totalSize
                // is 1000, so writing resumes at 500. A start below currentSize is accepted and
                // overwrites from there; a start above it would leave a gap, so it is refused.
                long lowerBound = Long.parseLong(rangeMatcher.group(1));
                totalSize = Long.parseLong(rangeMatcher.group(3));

                // the server must not start beyond what is already downloaded
                if (lowerBound > currentSize) {
                    Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + key.getUrl());
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    removeRequest(key);
                    return;
                }
                startIndex = lowerBound;
            } else {
                Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + key.getUrl());
                if (monitor != null) {
                    monitor.cancel();
                }
                removeRequest(key);
                return;
            }
        } else {
            // Any other status deletes the .part, so the next attempt starts from zero.
            Log.d(TAG, "Get invalid status code " + sc + " from: " + key.getUrl());
            if (monitor != null) {
                monitor.cancel();
            }
            // clean it
            if (destFile.exists()) {
                destFile.delete();
            }
            removeRequest(key);
            return;
        }

        RandomAccessFile raf = null;
        InputStream in = null;
        try {
            raf = new RandomAccessFile(destFile, "rw");
            if (sc == 200) {
                // A full 200 body replaces the old partial data, so any leftover bytes beyond the
                // new content are truncated first.
                raf.setLength(0);
            }
            raf.seek(startIndex);
            // currentSize is recounted from the real write offset, since it can be lower than the
            // .part length when the server starts earlier.
            currentSize = startIndex;

            // progress monitor
            if (monitor != null) {
                monitor.init(totalSize, startIndex);
            }

            in = entity.getContent();
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int reading = 0;
            while ((reading = in.read(buffer)) != -1) {
                // cancelled ?
                boolean stillAlive = false;
                // Checked for every buffer so that an abortRequest between reads stops the copy;
                // the key is already gone then, so it is not removed again.
                synchronized (requests) {
                    stillAlive = requests.containsKey(key);
                }
                if (stillAlive) {
                    raf.write(buffer, 0, reading);
                    currentSize += reading;
                    if (monitor != null) {
                        monitor.perform(reading);
                    }
                } else {
                    // cancel this task
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure while writing cancels and releases the key, and the .part keeps what was
            // written for a later resume. The finally block still closes both streams on every
            // return from this try.
            if (StringUtils.isNotEmpty(e.getMessage())) {
                Log.e(TAG, e.getMessage());
            }
            // Abort
            if (monitor != null) {
                monitor.cancel();
            }
            removeRequest(key);
            return;
        } finally {
            // safe close
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }

        }

        // process done, not finished yet ?
        if (currentSize < totalSize) {

            // task cancel
            if (monitor != null) {
                // A stream that ends short of totalSize, for example 800 of 1000 bytes, counts as
                // cancelled, and the .part is kept for resuming.
                monitor.cancel();
            }
            removeRequest(key);
            return;
        }

        if (file.exists()) {
            try {
                // When the target already exists, the data is copied over it and the .part file is
                // deleted afterwards, whether the copy succeeds or fails.
                FileUtils.copyFile(destFile, file);
                destFile.delete();
            } catch (IOException ioe) {
                // just delete temp file
                destFile.delete();
            }
        } else {

            // With no existing target, the finished .part is renamed onto it.
            destFile.renameTo(file);
        }

        // finish
        if (monitor != null) {
            // Reached only after the size check passed and the file was moved or copied.
            monitor.done();
        }
        removeRequest(key);
    }

    /**
     * Download key whose equality and hash use both url and uuid, so one URL under two ids gives
     * two separate requests. Its fields must not be changed through the setters while it is in the
     * requests map, or hash lookups will miss it.
     */
    public static class UUURL {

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

        private String url;

        public UUURL(String url, String infoId) {
            this.url = url;
            uuid = infoId;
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
