/*
 * Declares the HTTP operations that the framework's services call, with getAsString and
 * postAsString variants that return the body text beside the ones that return the okhttp Response.
 * The static httpService handle forwards to the current sandbox's implementation. Two default
 * posts live on the interface itself: a Map body is copied into a HashMap and routed to the
 * HashMap overload, and an HttpEntity body goes through Apache HttpClient rather than through the
 * implementation.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.view.ProgressMonitor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * HTTP for the framework and its services: requests with query, body and headers, and downloads
 * into files or, for images, into the image cache.
 */
public interface HttpService {

    HttpService httpService = CurrentService.of(HttpService.class, "httpService");

    boolean isConnected();

    boolean isWifi();

    boolean isMobile();

    Response get(String url);

    String getAsString(String url);

    Response get(String url, HashMap<String, Object> params);

    String getAsString(String url, HashMap<String, Object> params);

    Response get(String url, HashMap<String, Object> params, HashMap<String, String> headers);

    String getAsString(String url, HashMap<String, Object> params, HashMap<String, String> headers);

    Response post(String url, HashMap<String, Object> body);

    /** Posts a body given as any map. */
    default Response post(String url, Map<String, Object> body) {
        // The copy makes overload resolution pick the HashMap method; passing the Map as it is
        // would resolve to this method again and recurse.
        return post(url, body == null ? null : new HashMap<String, Object>(body));
    }

    /** Posts raw bytes; null when the request fails. */
    default HttpResponse post(String url, HttpEntity entity) {
        HttpPost request = new HttpPost(url);
        request.setEntity(entity);
        try {
            // Builds a new default client for each call; an IOException gives null, so callers
            // must check for null before reading the status or the entity.
            return HttpClients.createDefault().execute(request);
        } catch (IOException e) {
            return null;
        }
    }

    String postAsString(String url, HashMap<String, Object> body);

    Response post(String url, HashMap<String, Object> body, HashMap<String, Object> query);

    String postAsString(String url, HashMap<String, Object> body, HashMap<String, Object> query);

    Response post(String url, HashMap<String, Object> body, HashMap<String, Object> query, HashMap<String, String> headers);

    String postAsString(String url, HashMap<String, Object> body, HashMap<String, Object> query, HashMap<String, String> headers);

    File download(String fileUrl, ProgressMonitor monitor);

    File download(String fileUrl, boolean keepUrlQuery, ProgressMonitor monitor);

    File download(String fileUrl, int tryCount, ProgressMonitor monitor);

    File download(String fileUrl, int tryCount, boolean keepUrlQuery, ProgressMonitor monitor);

    boolean download(String fileUrl, File file, ProgressMonitor monitor);

    boolean download(String fileUrl, File file, int tryCount, ProgressMonitor monitor);

    /**
     * Returns a DBCache, the row type that CacheImageDBService stores, for an image URL; it takes
     * the earlier eTag and the sandbox as well.
     */
    DBCache download(String imageUrl, int tryCount, String eTag, ProgressMonitor monitor, GlobalSandbox globalSandbox);
}
