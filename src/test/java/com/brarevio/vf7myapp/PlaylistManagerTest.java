/*
 * Robolectric tests for PlaylistManager's load, expand, save and cancel actions. Each test starts
 * the manager with an intent and runs it through Host.runStartedServices. It reads the last
 * broadcast as an action suffix plus the STATUS extra, and checks the current playlist, the one
 * handed to AudioService and the status kept in shared preferences. setUp clears both static
 * playlists, which would otherwise carry over between tests.
 */
package com.brarevio.vf7myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String MANAGER = "com.brarevio.vf7myapp.Audioplayer_1618893801_2f5a438104.PlaylistManager.";
    private static final String EXTRA = "com.brarevio.vf7myapp.PlaylistManager.extra.";

    private Application app;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        broadcasts = Host.record(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
    }

    private void writeFile(String name, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Writes a playlist with id pl1, title Morning and two tracks; the timestamp decides whether a
     * load with a maximum age sees it as fresh or stale.
     */
    private void writePlaylist(String name, long timestamp) throws Exception {
        writeFile(name, "{\"id\": \"pl1\", \"title\": \"Morning\", \"timestamp\": " + timestamp + ", \"tracks\": ["
                + "{\"file\": \"/music/a.mp3\", \"title\": \"A\"}, {\"file\": \"/music/b.mp3\", \"title\": \"B\"}]}");
    }

    /**
     * Clearing first keeps only this intent's broadcasts. The result joins the last action's
     * suffix with the STATUS extra, which reads as null when absent.
     */
    private String run(Intent intent) throws Exception {
        broadcasts.clear();
        app.startService(intent);
        Host.runStartedServices();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        return last.getAction().substring(MANAGER.length() + "broadcast.".length()) + " "
                + last.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Files and descriptions both come from emailAddressTypes and titles from postalAddressTypes;
     * only the track-types array varies between tests.
     */
    private Intent expandIntent(int trackTypesResId) {
        return new Intent(MANAGER + "action.EXPAND", null, app, PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesResId);
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        writePlaylist("morning.json", System.currentTimeMillis());

        // A good load ends in PLAYLIST_LOADED without a status and names the file and playlist id.
        // It stores FRESH and hands the very same Playlist object to AudioService.
        assertEquals("PLAYLIST_LOADED null", run(PlaylistManager.createLoadIntent(app, "morning.json")));
        assertEquals("morning.json", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("pl1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", playlist.title);
        assertEquals("/music/b.mp3", playlist.tracks.get(1).file);
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingUndecodableAndUnnamedFiles() throws Exception {
        writePlaylist("old.json", 1000);
        writeFile("broken.json", "[1, 2");

        // A timestamp of 1000 is older than a 60000 ms maximum age allows, giving STALE. A missing
        // file gives NOT_FOUND and unparseable JSON gives ERROR_LOADING. An empty name is an ERROR
        // broadcast, not PLAYLIST_NOT_LOADED. None of these sets a current playlist.
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(PlaylistManager
                .createLoadIntent(app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(PlaylistManager.createLoadIntent(app, "none.json")));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(PlaylistManager.createLoadIntent(app, "broken.json")));
        assertEquals("ERROR ERROR_LOADING", run(PlaylistManager.createLoadIntent(app, "")));
        assertEquals(null, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandGivesOneTrackPerEntryToThePlayerAndSavesIt() throws Exception {
        writePlaylist("morning.json", System.currentTimeMillis());
        run(PlaylistManager.createLoadIntent(app, "morning.json"));
        String[] titles = app.getResources().getStringArray(android.R.array.postalAddressTypes);

        // With SAVE_AFTER_EXPANDING the manager broadcasts PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
        // The expanded playlist has one track per title, keeps id pl1 and becomes the player's
        // playlist. Loading the saved file returns the same titles.
        assertEquals("PLAYLIST_SAVED null", run(expandIntent(android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json")));
        assertEquals(Arrays.asList(MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED"),
                Arrays.asList(broadcasts.get(0).getAction(), broadcasts.get(1).getAction()));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals("pl1", expanded.id);
        assertSame(expanded, AudioService.playlist);

        assertEquals("PLAYLIST_LOADED null", run(PlaylistManager.createLoadIntent(app, "expanded.json")));
        assertEquals(titles[1], PlaylistManager.getCurrentPlaylist().tracks.get(1).title);
    }

    @Test
    public void expandFailsOnArraysOfDifferentLengthsOrWithoutAPlaylist() throws Exception {
        // Expanding with no current playlist fails. After a load, expanding with organizationTypes
        // as track types also fails and leaves the two loaded tracks unchanged.
        assertEquals("ERROR ERROR_EXPANDING", run(expandIntent(android.R.array.postalAddressTypes)));
        writePlaylist("morning.json", System.currentTimeMillis());
        run(PlaylistManager.createLoadIntent(app, "morning.json"));
        assertEquals("ERROR ERROR_EXPANDING", run(expandIntent(android.R.array.organizationTypes)));
        assertEquals(2, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void saveWritesThePlaylistThatLoadsBackOrFailsWithoutOne() throws Exception {
        // One save intent is run twice. Without a playlist it gives ERROR_SAVING. After a load it
        // writes copy.json, which loads back with title, file and track title intact once the
        // current playlist is cleared.
        Intent save = new Intent(MANAGER + "action.SAVE", null, app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "copy.json");
        assertEquals("ERROR ERROR_SAVING", run(save));

        writePlaylist("morning.json", System.currentTimeMillis());
        run(PlaylistManager.createLoadIntent(app, "morning.json"));
        assertEquals("PLAYLIST_SAVED null", run(save));
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", run(PlaylistManager.createLoadIntent(app, "copy.json")));
        Playlist copy = PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", copy.title);
        assertEquals("/music/a.mp3", copy.tracks.get(0).file);
        assertEquals("A", copy.tracks.get(0).title);
    }

    @Test
    public void cancelEndsALoadAndALaterExpandAndTheStoredStatusIsRead() throws Exception {
        writePlaylist("morning.json", System.currentTimeMillis());
        // The service is built by hand so CANCEL reaches onStartCommand before handleIntent
        // processes the queued load. The load then ends in an ERROR with CANCELLED_LOADING, and
        // that status is also stored.
        IntentServiceController<PlaylistManager> manager = Robolectric.buildIntentService(
                PlaylistManager.class,
                PlaylistManager.createLoadIntent(app, "morning.json")).create();
        manager.get().onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        manager.handleIntent();
        Host.runStartedServices();

        assertEquals(MANAGER + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
        // Writing EXPANDING straight into the manager's preferences makes isLoadingOrExpanding
        // true, so it follows the stored status.
        app.getSharedPreferences("com.brarevio.vf7myapp.Audioplayer_1618893801_2f5a438104.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));

        // A new load succeeds through a fresh service, but the cancelled instance turns a later
        // expand into one ERROR carrying CANCELLED_EXPANDING and the playlist id, and stores that
        // status.
        run(PlaylistManager.createLoadIntent(app, "morning.json"));
        broadcasts.clear();
        manager.get().onHandleIntent(expandIntent(android.R.array.postalAddressTypes));
        Host.runStartedServices();
        assertEquals(1, broadcasts.size());
        assertEquals(MANAGER + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("pl1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
    }
}
