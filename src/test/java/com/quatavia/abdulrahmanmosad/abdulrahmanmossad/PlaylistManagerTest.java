/*
 * Tests PlaylistManager's save, load, expand and cancel work under Robolectric. Most tests queue
 * intents with startService and run them through Host.settle. The cancel test instead drives one
 * service instance directly. Results are read from the last matching local broadcast, the static
 * current playlist, AudioService.playlist and PlaylistManager.getStatus. Because both playlists
 * are static, setUp clears them before every test.
 */
package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;


@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.example.audioplayer.PlaylistManager.extra.";

    /**
     * A new Host is made per test; its constructor resets LocalBroadcastManager so receivers from
     * earlier tests are gone.
     */
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // The static playlists survive between tests, so they are cleared here to stop one test's
        // state reaching the next.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    /**
     * Builds an explicit intent. For example, intent("SAVE") sets the action prefix plus
     * "action.SAVE", and the component lets Host.settle pick the class.
     */
    private Intent intent(String action) {
        return new Intent(host.app, PlaylistManager.class)
                .setAction(PlaylistManager.getActionPrefix() + "action." + action);
    }

    /**
     * Adds the ids of four string arrays as the source of track fields for EXPAND; Example reuses
     * it.
     */
    static Intent expand(Intent intent) {
        return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void start(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    /**
     * Reads STATUS from the latest broadcast named by shortAction; Host.last returns null if there
     * is none.
     */
    private String lastStatus(String shortAction) {
        return host.last("PlaylistManager." + shortAction).getStringExtra(EXTRA + "STATUS");
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(host.app);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        // Non-default order, current track, position and settings let the round trip show each
        // field is written and read back.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Mine");
        builder.trackOrder = new int[] {1, 0};
        builder.currentTrack = 1;
        builder.currentPosition = 1500;
        builder.playbackSettings = 3;
        PlaylistManager.setCurrentPlaylist(builder.addTracks(
                new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"audio", "speech"}).build());
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "mine"));
        assertEquals("mine", host.last("PlaylistManager.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // The playlist is cleared so that everything asserted next can only come from the saved
        // file.
        PlaylistManager.setCurrentPlaylist(null);
        start(PlaylistManager.createLoadIntent(host.app, "mine"));
        assertEquals("p1", host.last("PlaylistManager.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mine", loaded.title);
        assertEquals("b.mp3 B second speech", loaded.tracks.get(1).file + " " + loaded.tracks.get(1).title
                + " " + loaded.tracks.get(1).description + " " + loaded.tracks.get(1).type);
        assertArrayEquals(new int[] {1, 0}, loaded.trackOrder);
        assertEquals("1 1500 3", loaded.currentTrack + " " + loaded.currentPosition + " " + loaded.playbackSettings);
        assertSame(loaded, AudioService.playlist);
        // After a load the status reads FRESH, while it read SAVED right after the save.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandRebuildsTheCurrentPlaylistAndSavesIt() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Mine");
        builder.currentPosition = 700;
        builder.playbackSettings = 2;
        PlaylistManager.setCurrentPlaylist(builder.build());
        start(expand(intent("EXPAND")).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "mine"));

        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_files).length, expanded.tracks.size());
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_titles)[2], expanded.tracks.get(2).title);
        assertEquals("p1 700 2", expanded.id + " " + expanded.currentPosition + " " + expanded.playbackSettings);
        assertSame(expanded, AudioService.playlist);
        assertEquals("p1", host.last("PlaylistManager.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("mine", host.last("PlaylistManager.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p1", "Mine").build());
        Intent[] work = {PlaylistManager.createLoadIntent(host.app, "mine"),
            expand(intent("EXPAND"))};
        String[] reported = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < work.length; i++) {
            // create() makes the instance without handling its intent, so CANCEL reaches it before
            // handleIntent runs the load or expand.
            IntentServiceController<PlaylistManager> controller = Robolectric
                    .buildIntentService(PlaylistManager.class, work[i]).create();
            controller.get().onStartCommand(intent("CANCEL"), 0, 2);
            controller.handleIntent();
            // Running the main looper delivers the queued broadcasts before asserting.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(reported[i], lastStatus("ERROR"));
            assertEquals(reported[i], status().name());
        }
    }

    @Test
    public void loadRejectsEmptyMissingAndStaleFiles() throws InterruptedException {
        // An empty filename gives ERROR_LOADING, while "mine", not yet saved, gives NOT_FOUND.
        start(PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
        start(PlaylistManager.createLoadIntent(host.app, "mine"));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p1", "Mine").build());
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "mine"));
        // The 5 ms sleep makes the saved file older than the 2 ms MAX_AGE_MILLISECS, so the load
        // reports STALE.
        Thread.sleep(5);
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "mine").putExtra(EXTRA + "MAX_AGE_MILLISECS", 2L));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // setUp left no current playlist, so both expand and save report an error.
        start(expand(intent("EXPAND")));
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "mine"));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
    }
}
