/*
 * Runs the sandbox's HTTP service and ImageLoader against an okhttp MockWebServer that is started
 * before each test. Queued responses answer in order, and the recorded requests are checked
 * afterwards. The image tests watch the entries that cacheImageDBService keys by OSUtils.getHash
 * of the URL: fresh entries skip the network, expired ones revalidate by ETag, two 206 parts are
 * joined, and Last-Modified sets the expiry.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.android.utils.OSUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Requests of the HTTP service, and images fetched through the image cache, against a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpServiceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One server per test instance, shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private GlobalSandbox sandbox;

    @Before
    public void setUp() throws Exception {
        server.start();
        sandbox = Sandboxes.create(folder.newFolder());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void getAndPostCarryQueryAndBody() throws Exception {
        // Responses answer in the order they were queued: the first goes to the GET, the second to
        // the POST.
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setBody("posted"));
        HashMap<String, Object> query = new HashMap<String, Object>();
        // A value with a space checks that the query is encoded and that the server decodes it
        // back to the same text.
        query.put("q", "a b");
        assertEquals("got", sandbox.httpService.getAsString(server.url("/get").toString(), query));
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("name", "x");
        assertEquals("posted", sandbox.httpService.postAsString(server.url("/post").toString(), body));

        RecordedRequest get = server.takeRequest();
        assertEquals("GET", get.getMethod());
        assertEquals("a b", get.getRequestUrl().queryParameter("q"));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertTrue(post.getBody().readUtf8().contains("x"));
    }

    /**
     * Turns the callback into a blocking wait. A null file is queued as "none" because
     * LinkedBlockingQueue refuses null, and both "none" and a 10-second timeout return null.
     */
    private File load(String url) throws Exception {
        final BlockingQueue<Object> loaded = new LinkedBlockingQueue<Object>();
        ImageLoader.loadFile(url, folder.getRoot(), new ImageLoader.FileCallBack() {
            @Override
            public void onLoaded(File file) {
                loaded.add(file == null ? "none" : file);
            }
        }, sandbox);
        Object result = loaded.poll(10, TimeUnit.SECONDS);
        return result instanceof File ? (File) result : null;
    }

    @Test
    public void imagesComeFromTheCacheWhileFreshOrUnchanged() throws Exception {
        String url = server.url("/logo.png").toString();
        // The first load fetches the file and caches it with ETag v1; the second is served from
        // the cache, so the request count stays at 1.
        server.enqueue(new MockResponse().setBody("first").setHeader("ETag", "v1"));
        assertEquals("first", new String(Files.readAllBytes(load(url).toPath()), "UTF-8"));

        // fresh: no request
        assertEquals("first", new String(Files.readAllBytes(load(url).toPath()), "UTF-8"));
        assertEquals(1, server.getRequestCount());

        // expired but the ETag is the same: the cached bytes stay
        DBCache cached = sandbox.cacheImageDBService.load(OSUtils.getHash(url, sandbox));
        // Setting expired to 0 forces a revalidation. With the same ETag v1 the body "second" is
        // ignored and the cached bytes are returned; ETag v2 then brings "third", for 3 requests
        // in all.
        cached.expired = 0;
        sandbox.cacheImageDBService.save(cached);
        server.enqueue(new MockResponse().setBody("second").setHeader("ETag", "v1"));
        assertEquals("first", new String(Files.readAllBytes(load(url).toPath()), "UTF-8"));

        // a new ETag brings the new bytes
        cached = sandbox.cacheImageDBService.load(OSUtils.getHash(url, sandbox));
        cached.expired = 0;
        sandbox.cacheImageDBService.save(cached);
        server.enqueue(new MockResponse().setBody("third").setHeader("ETag", "v2"));
        assertEquals("third", new String(Files.readAllBytes(load(url).toPath()), "UTF-8"));
        assertEquals(3, server.getRequestCount());

        // A 404 yields no file, so load returns null.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertNull(load(server.url("/missing.png").toString()));
    }

    @Test
    public void anImageSentInTwoRangesIsKeptWhole() throws Exception {
        // Two 206 parts of an 8-byte body. After the first 4 bytes, the second request asks for
        // Range bytes=4-, and the saved file holds both halves.
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-3/8").setBody("abcd"));
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 4-7/8").setBody("efgh"));
        assertEquals("abcdefgh", new String(Files.readAllBytes(load(server.url("/big.png").toString()).toPath()), "UTF-8"));
        server.takeRequest();
        assertEquals("bytes=4-", server.takeRequest().getHeader("Range"));
    }

    @Test
    public void anImageJustModifiedExpiresSoonInAnyTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is moved to UTC+8 while Last-Modified is written in GMT. The expiry, in
        // epoch seconds, must land within 60 s of now, so an offset of hours would fail; finally
        // restores the zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            String url = server.url("/new.png").toString();
            server.enqueue(new MockResponse().setBody("new").setHeader("Last-Modified",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))));
            load(url);
            long expires = sandbox.cacheImageDBService.load(OSUtils.getHash(url, sandbox)).expired;
            assertTrue(Math.abs(expires - System.currentTimeMillis() / 1000) < 60);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
