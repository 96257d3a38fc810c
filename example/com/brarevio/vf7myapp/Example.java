/*
 * Reads the url and playlist system properties and, for each one given, drives the app's services
 * inside Robolectric and prints what came of it. The audio branch binds AudioCacheService,
 * switches to a cache named example-cache, downloads the URL, asks the service to save the cache,
 * then reports the cached file. The playlist branch copies the file into the app's private files
 * and starts a PlaylistManager load. After each step, runAndPrint prints the service names
 * Host.runStartedServices returns and the broadcasts recorded so far.
 */
package com.brarevio.vf7myapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Starts the app's services in Robolectric, which stands for Android, on the user's own input:
 * mvn -q test -Dtest=Example -Durl=AUDIO_URL -Dplaylist=PLAYLIST_FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String CACHE = "com.brarevio.vf7myapp.AudioCache.broadcast.";
    private static final String MANAGER = "com.brarevio.vf7myapp.Audioplayer_1618893801_2f5a438104.PlaylistManager.broadcast.";

    /**
     * The list is emptied at the end, so the next call does not print these broadcasts again.
     */
    private static void runAndPrint(List<Intent> broadcasts) throws Exception {
        for (String service : Host.runStartedServices()) {
            System.out.println("started " + service);
        }
        for (Intent broadcast : broadcasts) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            for (String key : broadcast.getExtras().keySet()) {
                // Each extra key is cut to what follows its last dot, so
                // com.brarevio.vf7myapp.extra.FILENAME prints as FILENAME; a key with no dot gives
                // lastIndexOf -1 and is printed whole.
                line.append("\n    ").append(key.substring(key.lastIndexOf('.') + 1)).append(" = ").append(broadcast.getExtras().get(key));
            }
            System.out.println(line);
        }
        broadcasts.clear();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // An absent property defaults to empty and spaces are trimmed, so a blank value counts as
        // not given.
        String url = System.getProperty("url", "").trim();
        String playlist = System.getProperty("playlist", "").trim();
        Application app = RuntimeEnvironment.getApplication();

        if (url.isEmpty()) {
            System.out.println("No audio URL given (-Durl=...): nothing is downloaded.");
        } else {
            // The service is bound by calling onBind directly; the unchecked cast of the returned
            // binder to ServiceBinder<AudioCacheService> is what the method's SuppressWarnings
            // covers.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) Robolectric
                    .buildService(AudioCacheService.class).create().get().onBind(new Intent())).getService();
            List<Intent> broadcasts = Host.record(CACHE + "LOADED", CACHE + "CANCELLED", CACHE + "SAVED",
                    CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "DELETED", CACHE + "DOWNLOADING",
                    CACHE + "DOWNLOADED", CACHE + "STATUS_CHANGE");
            service.switchCache("example-cache", false);
            runAndPrint(broadcasts);
            service.downloadAudio(url);
            runAndPrint(broadcasts);
            service.onStartCommand(new Intent("com.brarevio.vf7myapp.AudioCache.action.SAVE_CACHE"), 0, 1);
            runAndPrint(broadcasts);
            File file = new File(service.getItemPath(url));
            System.out.println(file.isFile() ? "Cached file: " + file + " (" + file.length() + " bytes)"
                    : "Nothing was cached for " + url);
        }

        File source = new File(playlist);
        if (playlist.isEmpty()) {
            System.out.println("No playlist file given (-Dplaylist=...): no playlist is loaded.");
        } else if (!source.isFile()) {
            System.out.println("No playlist file at " + source.getAbsolutePath());
        } else {
            // The load intent carries only the file name, so the file is first copied into the
            // app's private files under that name; MODE_PRIVATE replaces an earlier copy.
            try (OutputStream out = app.openFileOutput(source.getName(), Context.MODE_PRIVATE)) {
                Files.copy(source.toPath(), out);
            }
            List<Intent> broadcasts = Host.record(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                    MANAGER + "ERROR");
            app.startService(PlaylistManager.createLoadIntent(app, source.getName()));
            runAndPrint(broadcasts);
            Playlist loaded = PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
                System.out.println("Playlist \"" + loaded.title + "\": " + loaded.tracks.size() + " tracks");
                for (Playlist.Track track : loaded.tracks) {
                    System.out.println("    " + track.file + "  " + track.title);
                }
            }
        }
    }
}
