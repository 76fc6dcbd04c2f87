/*
 * Runs AudioCacheService against a local HTTP server: downloads and repeat downloads, refused
 * content types and error statuses, deletes, item setters used by bound clients, and eviction past
 * the default cache size. Each test gets a fresh server that counts its requests and a freshly
 * started service. The server is stopped after each test.
 */
package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String EXTRA = "com.example.audiocache.extra.";
    /**
     * 20000 zero bytes. The same count shows in the download notification as "20000/20000".
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Counts every request the server answers, including 404s, so tests can tell whether the cache
     * fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    /** Serves AUDIO as audio/mpeg, as text/html under /html/, and 404 under /missing/. */
    static HttpServer serve(AtomicInteger requests) throws IOException {
        // Port 0 lets the system choose a free loopback port, which the tests read back into the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/html/") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing/")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Builds the action intent for name, carrying fromUri as the FROM_URI extra.
     */
    static Intent action(String name, String fromUri) {
        return new Intent("com.example.audiocache.AudioCache.action." + name).putExtra(EXTRA + "FROM_URI", fromUri);
    }

    @Before
    public void setUp() throws IOException {
        server = serve(requests);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        service = host.startCacheService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The file is named after the last segment of the URL inside the cache directory.
     */
    @Test
    public void downloadLandsInCacheOnceAndAutoplays() throws IOException {
        String url = base + "song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.command(service, action("DOWNLOAD", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        String path = service.getCachePath(url);
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url) && service.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(host.actions().containsAll(Arrays.asList(
                "AudioCache.STATUS_CHANGE", "AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED")));
        assertEquals("Downloading 'song.mp3' 20000/20000", host.notifications.get(host.notifications.size() - 1));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second DOWNLOAD without OVERWRITE is answered with ALREADY_IN_CACHE and makes no
        // request, so the count stays at 1. OVERWRITE then fetches again, raising it to 2.
        host.command(service, action("DOWNLOAD", url));
        assertEquals(path, host.last("AudioCache.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());

        host.command(service, action("DOWNLOAD", url).putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(2, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndErrorStatusReportErrors() {
        // Each case pairs a URL with text that the error message must contain: the refused content
        // type, or the status code.
        String[][] cases = {{base + "html/page.mp3", "text/html"}, {base + "missing/gone.mp3", "404"}};
        for (String[] refused : cases) {
            host.command(service, action("DOWNLOAD", refused[0]));
            Intent error = host.last("AudioCache.ERROR");
            assertEquals(refused[0], error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(refused[1]));
            assertEquals(CacheItem.Status.ERROR, service.getItem(refused[0]).status);
            assertFalse(new File(service.getCachePath(refused[0])).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        String url = base + "song.mp3";
        host.command(service, action("DOWNLOAD", url));
        String path = service.getCachePath(url);

        host.command(service, action("DELETE", url));
        assertFalse(new File(path).exists());
        assertEquals(path, host.last("AudioCache.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isDownloaded(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);

        int broadcasts = host.broadcasts.size();
        // Deleting a URL the map never had sends no broadcast and does not add the URL as an item.
        host.command(service, action("DELETE", base + "other.mp3"));
        assertEquals(broadcasts, host.broadcasts.size());
        assertFalse(service.isCached(base + "other.mp3"));

        // A delete that ends after the service is destroyed still clears the item in its map.
        host.command(service, action("DOWNLOAD", url));
        // The map is captured first because the service is destroyed before the delete ends.
        AudioCacheMap map = service.cache;
        // onStartCommand is called directly, so the delete is still pending when onDestroy runs.
        // Only host.settle lets it finish.
        service.onStartCommand(action("DELETE", url), 0, 0);
        service.onDestroy();
        host.settle();
        assertFalse(new File(path).exists() || map.isDownloaded(url));
    }

    /**
     * The listener is called for setItemPriorityAndStatus but not for setItemReady, so only "a
     * QUEUED" is seen. An empty URL makes startDownload return false without starting a service or
     * posting a foreground notification.
     */
    @Test
    public void boundClientsReadAndSetItems() {
        List<String> seen = new ArrayList<>();
        service.setStatusListener((fromUri, status) -> seen.add(fromUri + " " + status));
        service.setItemPriorityAndStatus("a", 5, CacheItem.Status.QUEUED);
        service.setItemReady("a", true);
        assertEquals(5, service.getItem("a").priority);
        assertTrue(service.isDownloaded("a"));
        assertEquals(Arrays.asList("a QUEUED"), seen);

        assertFalse(service.startDownload(""));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void itemsPastCapacityAreDroppedWithTheirFiles() {
        String first = base + "song.mp3";
        host.command(service, action("DOWNLOAD", first));
        String path = service.getCachePath(first);
        // "stuck" is a directory that holds a child, so deleting it fails. Its path is set on the
        // item, so eviction tries to delete it and reports an error.
        File stuck = new File(service.getCacheDirectory(), "stuck");
        assertTrue(new File(stuck, "inside").mkdirs());
        service.setItemStatus("stuck", CacheItem.Status.READY);
        service.cache.setPath("stuck", stuck.getPath());

        // Queuing as many new items as the default cache size pushes the oldest items, first and
        // stuck, out of the map. item0 is kept.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("item" + i, CacheItem.Status.QUEUED);
        }
        host.settle();
        assertFalse(service.isCached(first) || service.isCached("stuck"));
        assertTrue(service.isCached("item0"));
        assertFalse(new File(path).exists());
        assertEquals(first, host.last("AudioCache.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        Intent error = host.last("AudioCache.ERROR");
        assertEquals("stuck", error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unable to delete file " + stuck.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
