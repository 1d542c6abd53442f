/*
 * Performs HTTP work over one OkHttp client: network-state checks, GET and form POST calls, and
 * resumable downloads either to files or to an in-memory image cache record. The GET and POST
 * paths append encoded query parameters to the URL with buildUrl and apply the caller's headers.
 * They then replace the User-Agent with the one from the default SystemConfig, and return either
 * the raw Response or body text for status 200 only. File downloads write through a ".part" file
 * next to the target, resume it with Range requests checked against Content-Range, then move or
 * copy it onto the target. Image downloads reuse a cached DBCache entry when the ETag is
 * unchanged, or collect the bytes in memory with an expiry taken from Last-Modified. Both
 * constructors build the client through initOkhttp before any request is made.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.ConfigurationException;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The deprecation suppression covers the NetworkInfo lookups and the single-argument
 * URLEncoder.encode used below.
 */
@SuppressWarnings("deprecation")
public class HttpServiceImpl implements HttpService {
    /**
     * Read buffer size for both download loops: each read copies at most 8192 bytes to the file or
     * memory buffer and reports that count to the monitor.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
    private static final String TAG = HttpServiceImpl.class.getSimpleName();

    /**
     * Parses the Content-Range of a 206 reply into first byte, last byte and full length; "bytes
     * 4000-9999/10000" yields 4000, 9999 and 10000. The whole header must match, so a "*" length
     * or extra text makes both downloaders give up.
     */
    private static final Pattern PATTERN_RANGE = Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");

    private static final String COOKIE_SPLIT = "|";

    /**
     * Supplies the temp directory for getTempFile; it stays null when the default constructor is
     * used.
     */
    private GlobalSandbox globalSandbox;

    /**
     * Shared by every request of this instance; it is assigned only in initOkhttp.
     */
    OkHttpClient mOkHttpClient;

    /**
     * Takes the connect timeout from the default SystemConfig in milliseconds, or 24000 ms when
     * that returns null; read and write timeouts are 60000 ms either way, and redirects are
     * followed, including ones that switch between http and https.
     */
    public void initOkhttp(){
        try {
            SystemConfig config = CAPManager.getDefaultConfig();

            if(config != null){
                mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(config.getHttpTimeout(), TimeUnit.MILLISECONDS)
                        .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .followRedirects(true).followSslRedirects(true)
                        .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .build();
            } else {
                mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(24 * 1000, TimeUnit.MILLISECONDS)
                        .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .followRedirects(true).followSslRedirects(true)
                        .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .build();
            }

        } catch (ConfigurationException e) {
            // A ConfigurationException is only printed, and no client is assigned in that case.
            e.printStackTrace();
        }
    }


    /**
     * Media type for JSON bodies; buildPostRequest uses it only when its post_json flag is true.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");



    /**
     * the constructor with the specific global sandbox.
     *
     * @param globalSandbox
     */
    public HttpServiceImpl(GlobalSandbox globalSandbox) {
        // getTempFile reads this sandbox, so the download overloads that return a File need an
        // instance built with this constructor.
        this.globalSandbox = globalSandbox;
        initOkhttp();
    }

    /**
     * the default constructor.
     */
    public HttpServiceImpl() {
        // The sandbox stays null here, so this instance can send requests but cannot serve the
        // download overloads that call getTempFile.
        initOkhttp();
    }

    @Override
    public boolean isConnected() {
        // Uses the application context from CAPManager; true only when an active network exists
        // and reports connected, so a network that is still connecting counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) CAPManager.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    @Override
    public boolean isWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) CAPManager.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks about the Wi-Fi network type rather than the active network, so this can be true
        // while another network is the default.
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (info != null && info.isConnected());
    }

    @Override
    public boolean isMobile() {
        ConnectivityManager connectivityManager = (ConnectivityManager) CAPManager.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Same check as isWifi for the mobile data type; a null NetworkInfo, as on a device
        // without that radio, gives false.
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (info != null && info.isConnected());
    }



    // --------------------- START OF GET ---------------------

    @Override
    public Response get(String url) {
        // The shorter overloads all pass null for whatever they omit and end in the three-argument
        // get or getAsString.
        return get(url, null, null);
    }

    @Override
    public String getAsString(String url) {
        return getAsString(url, null, null);
    }

    @Override
    public Response get(String url, HashMap<String, Object> params) {
        return get(url, params, null);
    }

    @Override
    public String getAsString(String url, HashMap<String, Object> params) {
        return getAsString(url, params, null);
    }

    @Override
    public Response get(String url, HashMap<String, Object> params, HashMap<String, String> headers) {
        if (url == null) {
            throw new NullArgumentException("url");
        }
        // Parameters are appended to the URL before the request is built, so a GET always sends
        // them in the query string.
        url = buildUrl(url, params);

        Request.Builder mBuilder = new Request.Builder()
                .url(url);

        // Headers.of becomes the builder's whole header set, so it must be applied before the
        // User-Agent step below or it would erase that header.
        if(headers != null && headers.size() > 0){
            mBuilder.headers(Headers.of(headers));
        }
        try {
            SystemConfig config = CAPManager.getDefaultConfig();
            // When a default config exists, any caller-supplied User-Agent is replaced by the
            // configured agent with " (okhttp)" appended; a config error leaves the caller's
            // headers as given.
            if(config != null){
                //add UA
                mBuilder.removeHeader("User-Agent").addHeader("User-Agent", config.getHttpUserAgent()+" (okhttp)");
            }
        } catch (ConfigurationException e1) {
            e1.printStackTrace();
        }

        Request mRequest = mBuilder.build();

        try {
            // The caller owns the returned Response and must close its body; an I/O failure is
            // printed and becomes a null return.
            return mOkHttpClient.newCall(mRequest).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getAsString(String url, HashMap<String, Object> params, HashMap<String, String> headers) {
        // Returns null both when the call fails and, through getResponseBodyAsString, when the
        // status is not 200 or the body cannot be read.
        Response response = get(url, params, headers);
        if (response == null) {
            return null;
        }
        return getResponseBodyAsString(response);
    }

    // --------------------- END OF GET ---------------------



    // --------------------- START OF POST ---------------------

    @Override
    public Response post(String url, HashMap<String, Object> body) {
        // The shorter POST overloads pass null for the missing query and headers maps.
        return post(url, body, null, null);
    }

    @Override
    public String postAsString(String url, HashMap<String, Object> body) {
        return postAsString(url, body, null, null);
    }

    @Override
    public Response post(String url, HashMap<String, Object> body, HashMap<String, Object> query) {
        return post(url, body, query, null);
    }

    @Override
    public String postAsString(String url, HashMap<String, Object> body, HashMap<String, Object> query) {
        return postAsString(url, body, query, null);
    }

    @Override
    public Response post(String url, HashMap<String, Object> body,
            HashMap<String, Object> query, HashMap<String, String> headers) {
        if (url == null) {
            throw new NullArgumentException("url");
        }

        Response response = null;
        // The query map goes into the URL while body becomes the form payload; a null headers map
        // becomes an empty header set.
        url = buildUrl(url, query);

        try {
            // The false flag makes buildPostRequest send a form-encoded body, never JSON; any
            // exception here, including one thrown while building the request, is printed and
            // leaves response null.
            Request mRequest = buildPostRequest(url, body, Headers.of(headers == null?new HashMap<String, String>():headers), false);
            response = mOkHttpClient.newCall(mRequest).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }



    @Override
    public String postAsString(String url, HashMap<String, Object> body,
            HashMap<String, Object> query, HashMap<String, String> headers) {
        // Null covers both a failed call and a reply whose status is not 200 or whose body cannot
        // be read.
        Response res = post(url, body, query, headers);
        if (res == null) {
            return null;
        }
        return getResponseBodyAsString(res);
    }

    /**
     *
     * @param url
     *          post request url
     * @param body
     * @param headers
     * @param post_json
     *          true , post with json
     *          false, post with normal parameter
     *
     * @return
     * @throws JSONException
     */
    private Request buildPostRequest(String url, HashMap<String, Object> body, Headers headers, boolean post_json) throws JSONException {

        // Picks the body encoding from post_json, then applies headers and the configured
        // User-Agent the same way get does.
        RequestBody requestBody = null;

        if(post_json){
            // JSON mode converts the whole map into one JSON object through JSONUtil and sends it
            // as UTF-8 application/json.
            JSONObject json = JSONUtil.fromJavaMap(body);
            requestBody = RequestBody.create(JSON, json.toString());
        } else {
            FormBody.Builder mFormBodyBuilder = new FormBody.Builder();
            // Form mode adds one field per entry; keys are cast to String and values go through
            // string concatenation, so 5 is sent as "5" and a null value as the text "null".
            Iterator<?> iter = body.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<?, ?> entry = (Entry<?, ?>) iter.next();
                String key = (String) entry.getKey();
                String val = "" + entry.getValue();
                mFormBodyBuilder.add(key, val);
            }
            requestBody = mFormBodyBuilder.build();
        }


        Request.Builder builder = new Request.Builder()
                .url(url);

        // set the headers first, since this replaces every header on the builder
        if(headers != null){
            builder.headers(headers);
        }

        try {
            SystemConfig config = CAPManager.getDefaultConfig();
            if(config != null){
                //add UA
                builder.removeHeader("User-Agent").addHeader("User-Agent", config.getHttpUserAgent()+" (okhttp)");
            }
        } catch (ConfigurationException e1) {
            e1.printStackTrace();
        }

        // Attaching the body last also sets the request method to POST.
        builder.post(requestBody);


        return builder.build();
    }

    // --------------------- END OF POST ---------------------



    /**
     * get the response body as string.
     *
     * @param res
     * @return null means unable to get a string
     */
    private String getResponseBodyAsString(Response res) {
        // Only status 200 counts as success; any other code, including 204 or 206, is logged and
        // gives null after the body is closed so its connection can be released.
        int responseCode = res.code();

        if (responseCode != HttpURLConnection.HTTP_OK) {
            Log.d(TAG, "Get invalid status code " + responseCode + " " + res.message());
            if (res.body() != null) {
                res.body().close();
            }
            return null;
        }

        ResponseBody entry = res.body();
        if (entry == null) {
            Log.d(TAG, "Unable to get the response entry.");
            return null;
        }

        String content = null;
        try {
            // ResponseBody.string reads the whole body into memory, decoding with the Content-Type
            // charset or UTF-8; a read failure leaves content null.
            content = entry.string();
        } catch (Exception e) {
            Log.w(TAG, "Unable to get the response body as text.", e);
            // does not matter: we prefer the text as null
        } finally {
            // The body is closed on every path, so the Response cannot be read again after this
            // call.
            entry.close();
        }

        return content;
    }

    /**
     * build the url with parameters.
     *
     * @param url
     * @param params
     * @return
     */
    private String buildUrl(String url, HashMap<String, Object> params) {

        // A null or empty map returns the url unchanged; otherwise the separator depends on
        // whether a query already exists, and each pair is followed by an ampersand. For
        // "base?a=1" with {b: "x y", c: null} the result is "base?a=1&b=x+y&c=", with pair order
        // following the HashMap.
        if (params != null && !params.isEmpty()) {
            StringBuilder builder = new StringBuilder(url);
            if (url.contains("?")) {
                builder.append('&');
            } else {
                builder.append('?');
            }

            Iterator<Entry<String, Object>> iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, Object> entry = iter.next();
                builder.append(URLEncoder.encode(entry.getKey()));
                builder.append('=');
                if (entry.getValue() != null) {
                    // A null value still emits its key and equals sign, leaving the value empty.
                    builder.append(URLEncoder.encode(entry.getValue() + ""));
                }
                builder.append('&');
            }

            // Drops the trailing ampersand left by the last pair; the map is non-empty here, so at
            // least one was appended.
            builder.setLength(builder.length() - 1);
            url = builder.toString();
        }

        return url;
    }


    /*
     * (non-Javadoc)
     * @see com.hp.eos.android.service.HttpService#download(java.lang.String,
     * com.hp.eos.android.view.ProgressMonitor)
     */
    @Override
    public File download(String fileUrl, ProgressMonitor monitor) {
        // Defaults to one attempt and to a file name that keeps the query string.
        return download(fileUrl, 1, true, monitor);
    }

    @Override
    public File download(String fileUrl, boolean keepUrlQuery, ProgressMonitor monitor) {
        return download(fileUrl, 1, keepUrlQuery, monitor);
    }

    @Override
    public File download(String fileUrl, int tryCount, ProgressMonitor monitor) {
        return download(fileUrl, tryCount, true, monitor);
    }

    /*
     * (non-Javadoc)
     * @see com.hp.eos.android.service.HttpService#download(java.lang.String,
     * int, boolean, com.hp.eos.android.view.ProgressMonitor)
     */
    @Override
    public File download(String fileUrl, int tryCount, boolean keepUrlQuery, ProgressMonitor monitor) {
        if (fileUrl == null) {
            throw new NullArgumentException("url");
        } else if (tryCount <= 0) {
            throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
        }

        // The destination is named from a hash of the URL, so repeated calls for the same URL
        // reuse the same file and its ".part" companion, which lets a later call resume.
        File file = getTempFile(fileUrl, keepUrlQuery);

        // try to download the file
        for (int i = 0; i < tryCount; i++) {
            // Each attempt runs the file overload with a single try, so exactly tryCount attempts
            // are made; after the last failure the destination is deleted and null returned.
            if (download(fileUrl, file, 1, monitor)) {
                // suc
                return file;
            }
        }

        // fail to download
        file.delete();
        return null;
    }

    @Override
    public boolean download(String fileUrl, File file, ProgressMonitor monitor) {
        return download(fileUrl, file, 1, monitor);
    }

    @Override
    public boolean download(String fileUrl, File file, int tryCount, ProgressMonitor monitor) {
        if (fileUrl == null) {
            throw new NullArgumentException("url");
        } else if (file == null) {
            throw new NullArgumentException("destFile");
        } else if (tryCount <= 0) {
            throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
        }

        // Data goes to a sibling file with a ".part" suffix; doDownload resumes from its current
        // length, so a part file left by an earlier failed call is continued rather than
        // restarted.
        File tmpFile = new File(file.getAbsolutePath() + ".part");
        for (int i = 0; i < tryCount; i++) {
            if (doDownload(fileUrl, tmpFile, monitor)) {
                // An existing target is overwritten by copying and the part file is then deleted
                // even if the copy throws; otherwise the part file is renamed into place. Both
                // branches return true.
                if (file.exists()) {
                    try {
                        FileUtils.copyFile(tmpFile, file);
                    } catch (IOException ii) {
                        // ignore
                    } finally {
                        tmpFile.delete();
                    }
                } else {
                    tmpFile.renameTo(file);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * download the image to the disk cache.
     *
     * @param imageUrl image url
     * @param eTag eTag value
     * @param monitor monitor
     * @param globalSandbox global sandbox
     * @return cache for the image
     */
    @Override
    public DBCache download(String imageUrl, int tryCount, String eTag, ProgressMonitor monitor, GlobalSandbox globalSandbox) {

        if (imageUrl == null) {
            throw new NullArgumentException("url");
        } else if (tryCount <= 0) {
            throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
        }

        DBCache dbCache = null;

        //check if there is any update for image
        for (int i = 0; i < tryCount; i++) {
            // An attempt counts only when it yields a record with non-empty data; a null result or
            // zero-length data starts the next attempt, and null is returned after the last.
            dbCache = doDownloadImage(imageUrl, eTag, monitor, globalSandbox);
            if (dbCache != null && dbCache.data.length > 0) {
                return dbCache;
            }
        }
        return null;
    }

    /**
     * download the image to the disk cache.
     *
     * @param imageUrl image url
     * @param eTag eTag value
     * @param monitor monitor
     * @param globalSandbox global sandbox
     * @return cache for the image
     */
    private DBCache doDownloadImage(String imageUrl, String eTag, ProgressMonitor monitor, GlobalSandbox globalSandbox) {


        Response response = null;
        InputStream in = null;


        // get the url hash
        String hash = OSUtils.getHash(imageUrl, globalSandbox);

        // Counts bytes held in baos; it decides whether a follow-up request carries a Range
        // header.
        long downloaded = 0;
        ResponseBody body = null;
        // One buffer spans every pass of this call, so bytes from a ranged follow-up are appended
        // to the earlier ones.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Each pass sends one request; the loop repeats only when the bytes read so far are fewer
        // than the length the reply announced.
        while (true) {
            try {

                Request.Builder mBuilder = new Request.Builder().url(imageUrl);
                if (downloaded != 0) {
                    // After a short read the next request asks for the rest, e.g. "bytes=4000-"
                    // once 4000 bytes are buffered.
                    mBuilder.addHeader("Range", "bytes=" + (downloaded)    + "-");
                }
                // Carries the system http.agent property with a "ua:" prefix instead of the
                // configured User-Agent used by get and post.
                mBuilder.addHeader("User-Agent","ua:"+ System.getProperty("http.agent"));
                Request mRequest = mBuilder.build();

                Call mCall = mOkHttpClient.newCall(mRequest);
                try {
                    response = mCall.execute();
                } catch (IOException e) {
                    // A transport failure cancels the monitor and ends the whole download with
                    // null, with no further pass.
                    Log.d(TAG, "Unable to execute the HTTP request to access: " + imageUrl, e);
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return null;
                }


                Headers mHeaders = response.headers();

                Set<String> keys = mHeaders.names();

                // get the header
                JSONObject headers = new JSONObject();
                int responseCode = response.code();


                // check the Etag for image
                String newETag = eTag;
                // Defaults before headers are read: the caller's ETag, an expiry a fixed 2592000
                // seconds after now in epoch seconds, cacheable, and type "image".
                long currTime = System.currentTimeMillis();
                long expires = currTime / 1000 + 2592000;
                boolean cacheable = true;
                String type = "image";
                // Names are compared in lower case because HTTP header names are case-insensitive;
                // Headers.get returns the last value of a repeated name, and every name and value
                // is also copied into the JSON header record.
                for (String key : keys) {
                    String value = mHeaders.get(key);
                    headers.put(key, value);

                    if ("cache-control".equals(key.toLowerCase())) {
                        // Only a Cache-Control value that is exactly "no-cache" marks the entry
                        // uncacheable; "no-cache, max-age=0" leaves it cacheable.
                        if (value != null && "no-cache".equals(value.toLowerCase())) {
                            cacheable = false;
                        }
                    } else if ("etag".equals(key.toLowerCase())) {
                        newETag = value;
                    } else if ("content-type".equals(key.toLowerCase())) {
                        type = value;
                    } else if ("last-modified".equals(key.toLowerCase())) {
                        // Last-Modified sets the expiry to half the resource's age past now: a
                        // date 10 days old gives an expiry 432000 seconds ahead. A date in another
                        // format makes parse throw, which the outer catch turns into null.
                        SimpleDateFormat format = new SimpleDateFormat(
                                "EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                        format.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date d = format.parse(value);
                        expires = System.currentTimeMillis() / 1000
                                + Math.abs((currTime - d.getTime()) / 2000);
                    }
                }

                // the image not changed
                if (eTag != null && eTag.equals(newETag)) {
                    // When the reply's ETag equals the one passed in, the stored entry is loaded
                    // by hash and only its metadata is refreshed, without reading the body. With
                    // no ETag header, newETag keeps the passed value, so any non-null eTag then
                    // counts as unchanged.
                    DBCache dbCache = globalSandbox.cacheImageDBService.load(hash);
                    dbCache.cacheable = (short) (cacheable ? 1 : 0);
                    dbCache.header = headers.toString();
                    dbCache.etag = newETag;
                    dbCache.expired = expires;
                    dbCache.type = type;
                    return dbCache;
                }

                body = response.body();
                if (body == null) {
                    Log.d(TAG, "Unable to get the response entry from: " + imageUrl);
                    if (monitor != null) {
                        monitor.cancel();
                    }

                    return null;
                }

                // 200 and 206 (Partial) are expected
                long total;
                long start;
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // A 200 restarts from zero; without a Content-Length, contentLength is -1, so
                    // the completeness check below passes after this single read.
                    long contentLength = body.contentLength();
                    total = contentLength;
                    start = 0;
                    // A 200 is the whole body again, so the bytes of earlier requests are dropped.
                    baos.reset();
                    downloaded = 0;
                } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    // A 206 needs a Content-Range that matches PATTERN_RANGE and starts no later
                    // than the bytes already buffered; otherwise the monitor is cancelled and null
                    // returned.
                    String range = response.header("Content-Range");
                    if (range == null) {
                        Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + imageUrl);
                        if (monitor != null) {
                            monitor.cancel();
                        }
                        return null;
                    }

                    Matcher m = PATTERN_RANGE.matcher(range);
                    if (m.matches()) {
                        start = Long.parseLong(m.group(1));
                        // The last-byte value is parsed only to check that it is a number; a value
                        // too large for a long throws and the outer catch returns null.
                        Long.parseLong(m.group(2));
                        total = Long.parseLong(m.group(3));
                        if (start > downloaded) {
                            Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + imageUrl);
                            if (monitor != null) {
                                monitor.cancel();
                            }
                            return null;
                        }
                    } else {
                        Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + imageUrl);
                        if (monitor != null) {
                            monitor.cancel();
                        }
                        return null;
                    }
                } else {
                    // Any other status, including 304, cancels the monitor and returns null.
                    Log.d(TAG, "Get invalid status code " + responseCode + " from: " + imageUrl);
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return null;
                }


                DBCache dbCache = null;
                try {
                    if (monitor != null) {
                        // The monitor gets the full length and the offset this reply starts at
                        // before any bytes arrive.
                        monitor.init(total, start);
                    }

                    in = body.byteStream();

                    byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];
                    int len = 0;
                    // Each chunk goes into the shared buffer and advances downloaded; the monitor
                    // receives the chunk size, not the running total.
                    while ((len = in.read(bytes)) != -1) {
                        baos.write(bytes, 0, len);
                        downloaded += len;
                        if (monitor != null) {
                            monitor.perform(len);
                        }
                    }

                    // A fresh DBCache is created for each request, while the byte buffer keeps the
                    // bytes of every request, so after a ranged retry the data holds all of them.
                    dbCache = new DBCache();
                    dbCache.cacheable = (short) (cacheable ? 1 : 0);
                    dbCache.header = headers.toString();
                    dbCache.etag = newETag;
                    dbCache.url_key = hash;
                    dbCache.expired = expires;
                    dbCache.type = type;
                    dbCache.data = baos.toByteArray();
                    // Closing a ByteArrayOutputStream has no effect, so a later pass can still
                    // append to it.
                    baos.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return null;
                } finally {
                    // The stream and body are closed after each pass, whether reading finished or
                    // threw.
                    IOUtils.closeQuietly(in);
                    try {
                        body.close();
                    } catch (Exception eex) {
                        // ignore
                    }
                }

                // the whole content has been received
                if (downloaded >= total) {
                    // Completion means the buffered count reached the announced total; with 10000
                    // announced and 6000 received, the loop asks again with "bytes=6000-".
                    if (monitor != null) {
                        monitor.done();
                    }
                    return dbCache;
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (monitor != null) {
                    monitor.cancel();
                }
                return null;
            } finally {
                // Closes this pass's response body on every exit, including each early return
                // above.
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
        } // end of while
    }


    /**
     * Download the url to the given file, resuming from the current length
     * of the file if it already exists.
     *
     * @param url the file url;
     * @param actualFile the actual file
     * @param monitor the progress monitor
     * @return true means suc, false means fail;
     */
    private boolean doDownload(String url, File actualFile, ProgressMonitor monitor) {

        // in is the file writer; it is declared outside the loop so the outer finally can close
        // one left open.
        Response response = null;
        RandomAccessFile in = null;
        InputStream inputStream = null;
        // Starts at the current file length, so a 4000-byte part file makes the first request ask
        // for "bytes=4000-".
        long downloaded = 0; // total downloaded data
        ResponseBody body = null;

        // download from the last position
        if (actualFile.exists()) {
            // file is a part file
            downloaded = actualFile.length();
        } else {
            // file never download
            File parent = actualFile.getParentFile();
            // A new file needs its parent directories, and mkdirs creates the whole chain.
            if (!parent.exists() || !parent.isDirectory()) {
                parent.mkdirs();
            }
        }

        try {

            while (true) {
                try {

                    Request.Builder mBuilder = new Request.Builder().url(url);

                    // Resumes with an open-ended Range from the current offset; the first request
                    // for a new file has no Range and expects a 200.
                    if(downloaded != 0){
                        mBuilder.addHeader("Range", "bytes=" + (downloaded) + "-");
                    }
                    mBuilder.addHeader("User-Agent","ua:"+ System.getProperty("http.agent"));
                    Request mRequest = mBuilder.build();

                    Call mCall = mOkHttpClient.newCall(mRequest);

                    try {
                        response = mCall.execute();
                    } catch (IOException e) {
                        Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
                        if (monitor != null) {
                            monitor.cancel();
                        }
                        return false;
                    }


                    body = response.body();
                    if (body == null) {
                        Log.d(TAG, "Unable to get the response entry from: " + url);
                        if (monitor != null) {
                            monitor.cancel();
                        }
                        return false;
                    }

                    int responseCode = response.code();


                    // 200 and 206 (Partial) are expected
                    long total;
                    // A 200 means the whole resource is sent again, so progress restarts at zero
                    // and the file is truncated below.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        long contentLength = body.contentLength();
                        total = contentLength;
                        downloaded = 0;
                    } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        String range = response.header("Content-Range");
                        if (range == null) {
                            Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + url);
                            if (monitor != null) {
                                monitor.cancel();
                            }
                            return false;
                        }

                        Matcher m = PATTERN_RANGE.matcher(range);
                        if (m.matches()) {
                            // On a valid 206, downloaded moves to the server's start so writing
                            // lands where the reply begins; a start beyond the current length
                            // would leave a gap and is refused.
                            long start = Long.parseLong(m.group(1));
                            Long.parseLong(m.group(2));
                            total = Long.parseLong(m.group(3));
                            if (start > downloaded) {
                                Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
                                if (monitor != null) {
                                    monitor.cancel();
                                }
                                return false;
                            }
                            downloaded = start;
                        } else {
                            Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
                            if (monitor != null) {
                                monitor.cancel();
                            }
                            return false;
                        }
                    } else {
                        // Any other status deletes the partial file so the next attempt starts
                        // from zero, then returns false.
                        if (actualFile.exists()) {
                            actualFile.delete();
                        }
                        Log.d(TAG, "Get invalid status code " + responseCode + " from: " + url);
                        if (monitor != null) {
                            monitor.cancel();
                        }
                        return false;
                    }


                    try {
                        // prepare the file
                        in = new RandomAccessFile(actualFile, "rw");
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            in.setLength(0);
                        }
                        (in).seek(downloaded);
                        if (monitor != null) {
                            // The monitor gets the full length and the offset already on disk, so
                            // its progress starts mid-way when resuming.
                            monitor.init(total, downloaded);
                        }

                        inputStream = body.byteStream();
                        byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];
                        int len = 0;
                        // Each chunk is written at the current file position and advances
                        // downloaded; the monitor receives the chunk size.
                        while ((len = inputStream.read(bytes)) != -1) {
                            in.write(bytes, 0, len);
                            downloaded += len;

                            if (monitor != null) {
                                monitor.perform(len);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (monitor != null) {
                            monitor.cancel();
                        }
                        return false;
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                        try {
                            body.close();
                        } catch (Exception eex) {
                            // ignore
                        }

                        // The writer is closed and cleared after each pass, so the outer finally
                        // does not close it again and the next pass opens a fresh one.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ee) {
                                // ignore
                            }
                            in = null;
                        }
                    }

                    // the whole content has been received
                    if (downloaded >= total) {
                        // Completes when the written offset reaches the announced total; an
                        // unknown length of -1 always counts as complete.
                        if (monitor != null) {
                            monitor.done();
                        }
                        return true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (monitor != null) {
                        monitor.cancel();
                    }
                    return false;
                } finally {
                    // Closes this pass's response body on every exit, including each early return
                    // above.
                    if (response != null && response.body() != null) {
                        response.body().close();
                    }
                }
            } // end of while
        } catch (Exception e) {
            // Catches anything thrown outside the per-pass handler, cancels the monitor and
            // reports false.
            e.printStackTrace();
            if (monitor != null) {
                monitor.cancel();
            }
            return false;
        } finally {
            // Closes a writer still open when the method leaves through a path that skipped the
            // per-pass cleanup.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ee) {
                    // ignore
                }
            }
        }
    }

    /**
     * get the temp file.
     *
     * @param fileUrl file url
     * @param keepUrlQuery keep url query
     * @return temp file
     */
    protected File getTempFile(String fileUrl, boolean keepUrlQuery) {
        // Without keepUrlQuery everything from the first question mark is dropped, so "a.png?v=1"
        // and "a.png?v=2" map to the same file. The name is the 32-character lowercase hex MD5 of
        // that string, placed in the sandbox temp root.
        String name = fileUrl;
        if (!keepUrlQuery && fileUrl.contains("?")) {
            name = fileUrl.substring(0, fileUrl.indexOf("?"));
        }
        return new File(globalSandbox.getTempRoot(), new String(Hex.encodeHex(DigestUtils.md5(name))));
    }
}
