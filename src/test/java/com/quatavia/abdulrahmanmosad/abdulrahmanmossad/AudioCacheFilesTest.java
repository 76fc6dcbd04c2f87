/*
 * Tests how AudioCacheService keeps its maps in files: saving and reloading across a restart,
 * merging items set while a load is pending, recording a download in the file of the map it began
 * in, folding a loaded file into the current map, and saving only when something changed. Each
 * test starts a service through Host and drives it with action intents or direct calls. Maps
 * registered by name are cleared after each test.
 */
package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import static com.quatavia.abdulrahmanmosad.abdulrahmanmossad.AudioCacheServiceTest.EXTRA;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * Action intents are named as this prefix plus the action, such as SAVE_CACHE or LOAD_CACHE.
     */
    private static final String ACTION = "com.example.audiocache.AudioCache.action.";

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /**
     * putCache and getCache are static, so a map registered under one of the names these tests use
     * would otherwise be found by the next test. Putting null for each name unregisters it.
     */
    @After
    public void forgetMaps() {
        for (String name : new String[] {"songs", "other", "old"}) {
            AudioCacheService.putCache(name, null);
        }
    }

    /**
     * Writes a file under the app's file-stream path holding one item marked downloaded, for the
     * service or loader to read.
     */
    private void writeCacheFile(String name, String downloadedKey) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setDownloaded(downloadedKey, true);
        map.save(host.app.getFileStreamPath(name));
    }

    /**
     * The item is given a priority, a status, a ready flag and a path before the save. All four
     * must come back from the file.
     */
    @Test
    public void savedItemsComeBackAfterARestart() {
        AudioCacheService first = host.startCacheService();
        first.switchCache("songs", false);
        host.settle();
        first.setItemPriorityAndStatus("a", 2, CacheItem.Status.ERROR);
        first.setItemReady("a", true);
        first.cache.setPath("a", "/music/a.mp3");
        host.command(first, new Intent(ACTION + "SAVE_CACHE"));
        assertEquals("songs", host.last("AudioCache.SAVED").getStringExtra(EXTRA + "FILENAME"));
        first.onDestroy();

        // Unregistering "songs" makes the second service read the saved file instead of reusing
        // the first service's map.
        AudioCacheService.putCache("songs", null);
        AudioCacheService second = host.startCacheService();
        second.switchCache("songs", false);
        host.settle();
        assertEquals("songs", host.last("AudioCache.LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = second.getItem("a");
        assertEquals("/music/a.mp3", item.path);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertEquals(2, item.priority);
    }

    /**
     * Item "b" is set between switchCache and settle, while the load of "songs" is still pending.
     * Both it and "a" from the file must be present afterwards.
     */
    @Test
    public void switchMergesItemsCollectedWhileLoading() throws IOException {
        writeCacheFile("songs", "a");
        AudioCacheService service = host.startCacheService();
        service.switchCache("songs", false);
        service.setItemStatus("b", CacheItem.Status.QUEUED);
        host.settle();
        assertTrue(service.isDownloaded("a"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("b").status);
        assertEquals("songs", host.last("AudioCache.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    /**
     * The download is queued in "songs", and the switch to "other" happens before it ends. Its
     * result must land in the "songs" file, with the same path, and not in the current map. The
     * autoplay broadcast and the stop of the foreground state must still happen.
     */
    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws IOException {
        HttpServer server = AudioCacheServiceTest.serve(new AtomicInteger());
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        AudioCacheService service = host.startCacheService();
        service.switchCache("songs", false);
        host.settle();
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.queueDownload(url, false, true, autoplay);
        service.switchCache("other", false);
        host.settle();
        server.stop(0);

        AudioCacheMap songs = AudioCacheMap.load(host.app.getFileStreamPath("songs"));
        assertTrue(songs.isDownloaded(url));
        assertEquals(service.cache.createPath(url), songs.getPath(url));
        assertFalse(service.isCached(url));
        assertEquals(url, host.last("AudioCacheUpdater.SAVED").getStringExtra(EXTRA + "KEY"));
        assertEquals(url, host.last("AudioCache.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The loader is asked to merge "old" and delete it. The service must keep "songs" as the
     * current map's name, drop "old" from the registry, delete its file, and record it as not
     * found in the "AudioCacheService" preferences.
     */
    @Test
    public void mergeAndDeleteFoldsCurrentItemsIntoTheLoadedFile() throws IOException {
        writeCacheFile("old", "a");
        AudioCacheService service = host.startCacheService();
        service.switchCache("songs", false);
        host.settle();
        service.setItemStatus("b", CacheItem.Status.QUEUED);

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.settle();
        assertTrue(service.isDownloaded("a") && service.isCached("b"));
        assertEquals(service.cache, AudioCacheService.getCache("songs"));
        assertNull(AudioCacheService.getCache("old"));
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
        assertEquals("old", host.last("AudioCache.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    /**
     * No file named "old" exists, so the last action broadcast is an error.
     */
    @Test
    public void missingFileIsAnErrorAndUnchangedCachesAreNotSavedAgain() throws InterruptedException, IOException {
        AudioCacheService service = host.startCacheService();
        host.command(service, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "old"));
        assertEquals("AudioCache.ERROR", host.actions().get(host.actions().size() - 1));

        // ONLY_IF_CHANGED is sent twice after one change. Only the first send may reach the saver,
        // so exactly one AudioCacheSaver.SAVED appears.
        Intent saveIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.setItemStatus("a", CacheItem.Status.READY);
        host.command(service, saveIfChanged);
        host.command(service, saveIfChanged);
        assertEquals(1, Collections.frequency(host.actions(), "AudioCacheSaver.SAVED"));

        // The sleep puts the next change at a later clock time than the previous save.
        Thread.sleep(2);
        service.setItemStatus("a", CacheItem.Status.QUEUED);
        host.command(service, saveIfChanged);
        assertEquals(2, Collections.frequency(host.actions(), "AudioCacheSaver.SAVED"));

        // A change made after the saver wrote the file, before its SAVED came back, is saved next.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs"), 0, 0);
        // The saver is built and its onHandleIntent is run directly on the intent the service
        // started, so the file is written now. The change below therefore comes after the write
        // but before the SAVED reply is handled in settle.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get()
                .onHandleIntent(shadowOf(host.app).getNextStartedService());
        Thread.sleep(2);
        service.setItemStatus("a", CacheItem.Status.DOWNLOADED);
        host.settle();
        host.command(service, saveIfChanged);
        assertEquals(CacheItem.Status.DOWNLOADED,
                AudioCacheMap.load(host.app.getFileStreamPath("songs")).getItem("a").status);
    }
}
