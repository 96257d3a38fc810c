/*
 * Holds a playlist's fields and tracks, plus two helpers that produce one. PlaylistFile reads or
 * writes a playlist as JSON among the app's private files and tracks its progress in a volatile
 * state that another thread can set to CANCELLED; load checks it between reads and after parsing.
 * PlaylistExpander builds a playlist from four parallel arrays and can be cancelled between
 * tracks. The Playlist(PlaylistFile, Context) constructor copies a file's loaded playlist into a
 * new object.
 */
package com.brarevio.vf7myapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
public class Playlist {
    /**
     * One track: its file, title, description and track type.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String title;
    public String fileName;
    public String description;
    public String trackType;
    public String owner;
    /**
     * The list reference is final but its contents are not; tracks themselves have only final
     * fields.
     */
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Makes a playlist from a loaded file.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.playlist must already be set, by a finished load or by the saving constructor. The
        // track list is new but holds the same Track objects.
        this(file.playlist.id, file.playlist.title);
        fileName = file.playlist.fileName;
        description = file.playlist.description;
        trackType = file.playlist.trackType;
        owner = file.playlist.owner;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist file among the app's private files: a JSON object with id, title, description,
     * trackType, owner, timestamp (milliseconds since 1970, when it was saved) and tracks, an array
     * of objects with file, title, description and trackType.
     */
    public static class PlaylistFile {
        public enum FileState {
            LOADING, READY, SAVING, SAVED, CANCELLED
        }

        /**
         * Volatile because it may be set to CANCELLED from another thread while load runs.
         */
        public volatile FileState state;
        /**
         * When the playlist was saved.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * A file to load.
         */
        public PlaylistFile() {
        }

        /**
         * A file to save the playlist to.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void load(Context context, String name) throws IOException {
            // Setting LOADING here overwrites a CANCELLED set before the call, so cancelling only
            // takes effect during a load.
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled read returns without parsing, so the previous playlist and timestamp
            // stay and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // Missing top-level strings become empty through optString, but tracks and each
                // track's file are required; their absence throws JSONException, reported as
                // IOException, with the state left at LOADING.
                Playlist loaded = new Playlist(json.optString("id"), json.optString("title"));
                // The name comes from the argument, not the JSON; save does not write fileName.
                loaded.fileName = name;
                loaded.description = json.optString("description");
                loaded.trackType = json.optString("trackType");
                loaded.owner = json.optString("owner");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                // A missing timestamp gives 0.
                timestamp = json.optLong("timestamp");
                // The playlist is replaced only after the whole file has parsed.
                playlist = loaded;
            } catch (JSONException e) {
                throw new IOException("Not a playlist file: " + e.getMessage(), e);
            }
            // A cancel during parsing still leaves the new playlist set but keeps the state at
            // CANCELLED.
            if (!isCancelled()) {
                state = FileState.READY;
            }
        }

        public void save(Context context, String name) throws IOException {
            state = FileState.SAVING;
            // The timestamp is taken before writing, so it is the time save started.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                json.put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("trackType", playlist.trackType)
                        .put("owner", playlist.owner)
                        .put("timestamp", timestamp);
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // toString(2) indents by two spaces and declares JSONException, hence the second
                // catch.
                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // On any failure the state stays SAVING.
            state = FileState.SAVED;
        }
    }

    /**
     * Makes a new playlist with one track per entry of four parallel arrays. It can be cancelled.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, EXPANDING, EXPANDED, CANCELLED
        }

        private final String id;
        private final String title;
        public String fileName;
        public String description;
        public String trackType;
        public String owner;
        /**
         * Volatile so that a cancel from another thread is seen by the expand loop.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        private Playlist playlist;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Afterwards getPlaylist() is the expanded playlist, or null when the expander was
         * cancelled or the arrays differ in length.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Cleared first so a refused or cancelled call never leaves an earlier result behind.
            playlist = null;
            // Example: three files but two titles returns at once with no playlist and the state
            // unchanged, PENDING or CANCELLED.
            if (isCancelled() || files.length != titles.length || files.length != descriptions.length ||
                    files.length != trackTypes.length) {
                return this;
            }
            state = ExpandState.EXPANDING;
            Playlist expanded = new Playlist(id, title);
            expanded.fileName = fileName;
            expanded.description = description;
            expanded.trackType = trackType;
            expanded.owner = owner;
            // Cancellation is checked before each track is added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                expanded.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // After a cancel midway, the partly built playlist is dropped and the state stays
            // CANCELLED.
            if (!isCancelled()) {
                playlist = expanded;
                state = ExpandState.EXPANDED;
            }
            // Returning this lets a caller write expand(...).getPlaylist().
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }
    }
}
