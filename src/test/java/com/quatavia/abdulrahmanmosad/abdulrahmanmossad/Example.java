/*
 * Drives the cache and playlist services end to end through Host and prints what they produce. The
 * cache part downloads each URL, saves the cache, loads it back and prints each item. The playlist
 * part loads the named playlist file. If no playlist results, it builds an empty one, expands it
 * from resources, saves it under that name and loads it again before printing the tracks.
 */
package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command: runs the app's services under Robolectric as Android would, with the least a
 * screen of the app would do. Run only when named:
 * mvn -q test -Dtest=Example -Dcache=NAME -Durls=URL,URL -Dplaylist=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * A full action is this prefix plus a short name, e.g. ACTION + "DOWNLOAD"; EXTRA is used the
     * same way for extra keys.
     */
    private static final String ACTION = "com.example.audiocache.AudioCache.action.";
    private static final String EXTRA = "com.example.audiocache.extra.";

    @Test
    public void run() {
        Host host = new Host();
        // Makes Host print each broadcast and download-notification change as it arrives.
        host.echo = true;
        String cacheFile = System.getProperty("cache", "example-cache");
        // An empty property splits into one empty string, not an empty array, which is why both
        // loops skip empty entries.
        String[] urls = System.getProperty("urls", "").split(",");
        String playlistFile = System.getProperty("playlist", "example-playlist");

        System.out.println("== cache " + cacheFile);
        AudioCacheService service = host.startCacheService();
        service.switchCache(cacheFile, false);
        // settle() runs the main looper and any services started by switchCache before commands
        // are sent.
        host.settle();
        for (String url : urls) {
            if (!url.isEmpty()) {
                host.command(service, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
            }
        }
        // The cache is saved and then loaded back from the same file before its items are read.
        host.command(service, new Intent(ACTION + "SAVE_CACHE"));
        host.command(service, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", cacheFile));
        for (String url : urls) {
            if (!url.isEmpty()) {
                CacheItem item = service.getItem(url);
                // File.length() gives 0 for a path with no file, so a missing download prints
                // bytes=0.
                System.out.println("item " + url + " " + item.status + " downloaded=" + item.downloaded
                        + " path=" + item.path + " bytes=" + new File(item.path).length());
            }
        }

        System.out.println("== playlist " + playlistFile);
        // startService only queues the intent; settle() then runs PlaylistManager on it.
        host.app.startService(PlaylistManager.createLoadIntent(host.app, playlistFile));
        host.settle();
        // A null current playlist after the load means nothing was loaded from playlistFile.
        if (PlaylistManager.getCurrentPlaylist() == null) {
            PlaylistManager.setCurrentPlaylist(
                    new Playlist.PlaylistBuilder(playlistFile, playlistFile).build());
            String expand = PlaylistManager.getActionPrefix() + "action.EXPAND";
            // setClass is required because Host.settle finds the service class through the
            // intent's component.
            host.app.startService(PlaylistManagerTest.expand(new Intent(expand)
                    .setClass(host.app, PlaylistManager.class))
                    .putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true)
                    .putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", playlistFile));
            host.settle();
            host.app.startService(PlaylistManager.createLoadIntent(host.app, playlistFile));
            host.settle();
        }
        for (Playlist.Track track : PlaylistManager.getCurrentPlaylist().tracks) {
            System.out.println("track " + track.file + " | " + track.title + " | " + track.description + " | " + track.type);
        }
    }
}
